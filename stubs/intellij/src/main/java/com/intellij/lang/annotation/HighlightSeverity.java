// Stand-in for the IntelliJ Platform API (com.intellij.lang.annotation.HighlightSeverity).
package com.intellij.lang.annotation;

public enum HighlightSeverity {
  INFORMATION,
  WARNING,
  ERROR
}
