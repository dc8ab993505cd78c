// Stand-in for the IntelliJ Platform API (com.intellij.lang.annotation.Annotation): one highlighted range.
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.TextRange;

import java.util.List;

public record Annotation(HighlightSeverity severity, String message, TextRange range, List<IntentionAction> fixes) {
}
