// Stand-in for the IntelliJ Platform API (com.intellij.codeInsight.daemon.DaemonCodeAnalyzer): restart runs the
// registered annotators over the file at once and keeps the annotations they make until the next
// restart. The stand-in's PSI has a single language, so annotators' language attributes are not
// consulted.
package com.intellij.codeInsight.daemon;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class DaemonCodeAnalyzer {
  private static final ExtensionPointName<Annotator> ANNOTATORS = ExtensionPointName.create("com.intellij.annotator");
  private static final Map<Project, DaemonCodeAnalyzer> analyzers = new WeakHashMap<>();
  private final Map<PsiFile, List<Annotation>> annotations = new ConcurrentHashMap<>();

  public static synchronized DaemonCodeAnalyzer getInstance(Project project) {
    return analyzers.computeIfAbsent(project, p -> new DaemonCodeAnalyzer());
  }

  public void restart(PsiFile file) {
    AnnotationHolder holder = new AnnotationHolder();
    for (Annotator annotator : ANNOTATORS.getExtensionList()) {
      annotator.annotate(file, holder);
    }
    annotations.put(file, holder.getAnnotations());
  }

  /** What the editor shows for the file: the annotations of the last run. */
  public List<Annotation> getAnnotations(PsiFile file) {
    return annotations.getOrDefault(file, List.of());
  }
}
