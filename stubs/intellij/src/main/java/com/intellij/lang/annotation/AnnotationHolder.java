// Stand-in for the IntelliJ Platform API (com.intellij.lang.annotation.AnnotationHolder): keeps every annotation
// its builders create.
package com.intellij.lang.annotation;

import java.util.ArrayList;
import java.util.List;

public final class AnnotationHolder {
  private final List<Annotation> annotations = new ArrayList<>();

  public AnnotationBuilder newAnnotation(HighlightSeverity severity, String message) {
    return new AnnotationBuilder(this, severity, message);
  }

  void add(Annotation annotation) {
    annotations.add(annotation);
  }

  public List<Annotation> getAnnotations() {
    return List.copyOf(annotations);
  }
}
