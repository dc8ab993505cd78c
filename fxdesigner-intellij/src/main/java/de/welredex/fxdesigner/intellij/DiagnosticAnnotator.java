/*
 * Turns the current publications from DiagnosticAnnotations into editor annotations on fxml files.
 * For each diagnostic located in the same file with a range inside the text, it maps the severity
 * to an IDE highlight level and attaches one intention per quick fix. Each intention keeps the
 * publication it came from and asks the store again before applying, so fixes from a replaced or
 * edited publication do nothing.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import de.welredex.fxdesigner.host.HostServices;

import java.nio.file.Path;

public final class DiagnosticAnnotator implements Annotator {
  @Override
  public void annotate(PsiElement element, AnnotationHolder holder) {
    // The annotator is called for each element, and only the file element passes, so each file's
    // diagnostics are added once per pass.
    if (!(element instanceof PsiFile file) || !file.getName().endsWith(".fxml")) {
      return;
    }
    DiagnosticAnnotations store = DiagnosticAnnotations.get(file.getProject());
    for (DiagnosticAnnotations.Publication publication : store.current(file)) {
      for (HostServices.Diagnostic d : publication.diagnostics()) {
        // Diagnostics located in another document are skipped; their ranges point into that text.
        if (d.range().isEmpty() || d.location().isEmpty()
            || !Path.of(d.location().get().document()).normalize().equals(Path.of(publication.file().getPath()))) {
          continue;
        }
        // Example: a location path "a/./View.fxml" normalizes to "a/View.fxml" and so still
        // matches the publication file.
        HostServices.SourceRange r = d.range().get();
        // A range ending past the file text, for example end 120 in a 100-character file, is
        // skipped.
        if (r.end() > file.getTextLength()) {
          continue;
        }
        // The switch covers all three severities, and INFO maps to the platform's INFORMATION
        // level.
        HighlightSeverity severity = switch (d.severity()) {
          case ERROR -> HighlightSeverity.ERROR;
          case WARNING -> HighlightSeverity.WARNING;
          case INFO -> HighlightSeverity.INFORMATION;
        };
        AnnotationBuilder builder = holder.newAnnotation(severity, d.message())
            .range(new TextRange(r.start(), r.end()));
        // Each quick fix becomes its own intention, bound to this publication.
        for (HostServices.QuickFix fix : d.fixes()) {
          builder.withFix(new Fix(store, publication, fix));
        }
        builder.create();
      }
    }
  }

  /**
   * Holds the publication itself rather than looking it up later, so the store's identity and
   * stamp checks decide whether the fix still applies.
   */
  private record Fix(DiagnosticAnnotations store, DiagnosticAnnotations.Publication publication,
                     HostServices.QuickFix fix) implements IntentionAction {
    @Override
    public String getText() {
      return fix.label();
    }

    @Override
    public String getFamilyName() {
      return "Acme FX Designer diagnostic fixes";
    }

    @Override
    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
      // Offered only for the file the publication covers, and only while the store reports it
      // current, writable and still listing the fix.
      return !project.isDisposed() && file != null && publication.file().equals(file.getVirtualFile())
          && store.available(publication, fix);
    }

    @Override
    public void invoke(Project project, Editor editor, PsiFile file) {
      // Checked again at invoke time, because the document can change between showing the menu and
      // choosing the item.
      if (isAvailable(project, editor, file)) {
        publication.apply().accept(fix);
      }
    }

    @Override
    public boolean startInWriteAction() {
      // Returning false runs invoke without a surrounding write action, so the apply callback is
      // not wrapped in one.
      return false;
    }
  }
}
