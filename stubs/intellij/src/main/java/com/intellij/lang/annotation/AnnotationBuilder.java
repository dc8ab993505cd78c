// Stand-in for the IntelliJ Platform API (com.intellij.lang.annotation.AnnotationBuilder). The stand-in's PSI has
// no element ranges to default to, so create() needs range().
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

public final class AnnotationBuilder {
  private final AnnotationHolder holder;
  private final HighlightSeverity severity;
  private final String message;
  private final List<IntentionAction> fixes = new ArrayList<>();
  private TextRange range;

  AnnotationBuilder(AnnotationHolder holder, HighlightSeverity severity, String message) {
    this.holder = holder;
    this.severity = severity;
    this.message = message;
  }

  /**
   * Takes any range as given, while the platform's builder rejects a range that lies outside the
   * element being annotated.
   */
  public AnnotationBuilder range(TextRange range) {
    this.range = range;
    return this;
  }

  public AnnotationBuilder withFix(IntentionAction fix) {
    fixes.add(fix);
    return this;
  }

  public void create() {
    if (range == null) {
      throw new IllegalStateException("Annotation without range");
    }
    holder.add(new Annotation(severity, message, range, List.copyOf(fixes)));
  }
}
