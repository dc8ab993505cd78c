/*
 * Adapts host diagnostics to two IDE surfaces: rows in the Problems view and, through
 * DiagnosticAnnotations, in-editor highlights with quick fixes. report only forwards to the
 * wrapped output. replace and clear group published problems by owner and defer their work to the
 * Swing thread under a write-intent read action, and that work is skipped once the project is
 * disposed. A replace is applied only when the IDE document's text equals the snapshot's text, so
 * the offsets line up. close marks the instance closed and queues removal of every owner.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.analysis.problemsView.FileProblem;
import com.intellij.analysis.problemsView.Problem;
import com.intellij.analysis.problemsView.ProblemsCollector;
import com.intellij.analysis.problemsView.ProblemsProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.host.HostServices;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class IntellijDiagnostics implements HostServices.Diagnostics, ProblemsProvider, AutoCloseable {
  /**
   * The generated getter supplies the project that ProblemsProvider asks for.
   */
  @Getter private final Project project;
  private final HostServices.Diagnostics output;
  /**
   * Only read and written inside edt callbacks, all of which run on the Swing thread.
   */
  private final Map<String, List<Problem>> owned = new HashMap<>();
  /**
   * Set by close and read inside queued Swing-thread callbacks, hence volatile.
   */
  private volatile boolean closed;

  @Override
  public void report(HostServices.Diagnostic diagnostic) {
    // Forwards only, and adds nothing to the Problems view.
    output.report(diagnostic);
  }

  private void edt(Runnable action) {
    // The action runs later, and becomes a no-op if the project was disposed in the meantime.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (!project.isDisposed()) {
        WriteIntentReadAction.run(action);
      }
    });
  }

  public void replace(String owner, DocumentSnapshot source, String context, List<HostServices.Diagnostic> diagnostics) {
    // The apply callback in this variant ignores every fix.
    replace(owner, source, context, diagnostics, fix -> {});
  }

  public void replace(String owner, DocumentSnapshot source, String context, List<HostServices.Diagnostic> diagnostics,
                      Consumer<HostServices.QuickFix> apply) {
    // Copied before queuing, so the deferred work does not see later changes to the caller's list.
    List<HostServices.Diagnostic> captured = List.copyOf(diagnostics);
    edt(() -> {
      // The owner's old entries are removed first, so a closed instance, a missing file or a
      // mismatched text leaves that owner with nothing published.
      remove(owner);
      if (closed) {
        return;
      }
      // Also refreshes the virtual file system, so a file recently written on disk can be found.
      VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(source.document()));
      if (file == null) {
        return;
      }
      Document document = FileDocumentManager.getInstance().getDocument(file);
      // Snapshot offsets only match the document when the texts are equal.
      if (document == null || !document.getText().equals(source.text())) {
        return;
      }
      ArrayList<Problem> entries = new ArrayList<>();
      for (var d : captured) {
        // Only diagnostics located in the snapshot's own document become Problems rows, while the
        // annotation store gets the full list and filters it itself.
        if (d.location().isEmpty() || !d.location().get().document().equals(source.document())) {
          continue;
        }
        int offset = Math.min(d.location().get().offset(), document.getTextLength());
        int line = document.getLineNumber(offset);
        int column = offset - document.getLineStartOffset(line);
        var p = new Entry(this, owner, file, line, column, d, context);
        entries.add(p);
        ProblemsCollector.getInstance(project).problemAppeared(p);
      }
      // Stored even when empty, so the owner stays tracked for later removal.
      owned.put(owner, entries);
      // The annotation store stamps the document's version at this moment, so any later edit hides
      // these highlights.
      DiagnosticAnnotations.get(project).replace(owner, file, document, captured, apply);
    });
  }

  public void clear(String owner) {
    // Deferred like replace, so it queues in order behind a pending replace for the same owner.
    edt(() -> remove(owner));
  }

  private void remove(String owner) {
    DiagnosticAnnotations.get(project).clear(owner);
    List<Problem> old = owned.remove(owner);
    if (old != null) {
      old.forEach(ProblemsCollector.getInstance(project)::problemDisappeared);
    }
  }

  @Override
  public void close() {
    closed = true;
    // The keys are copied first, because remove deletes entries from the map during the loop.
    edt(() -> new ArrayList<>(owned.keySet()).forEach(this::remove));
  }

  @Override
  public void dispose() {
    // The platform's disposal goes through the same path as close.
    close();
  }

  /**
   * One Problems-view row, whose line and column are zero-based values taken from the Document.
   */
  private record Entry(ProblemsProvider provider, String owner, VirtualFile file, int line, int column,
                       HostServices.Diagnostic diagnostic, String context) implements FileProblem {
    @Override
    public ProblemsProvider getProvider() {
      return provider;
    }

    @Override
    public VirtualFile getFile() {
      return file;
    }

    @Override
    public int getLine() {
      return line;
    }

    @Override
    public int getColumn() {
      return column;
    }

    @Override
    public String getText() {
      // Example: a warning renders as "WARNING: " followed by the message.
      return diagnostic.severity() + ": " + diagnostic.message();
    }

    @Override
    public String getGroup() {
      return "Acme FX Designer";
    }

    @Override
    public String getDescription() {
      return diagnostic.operation() + " · " + context;
    }

    @Override
    public Icon getIcon() {
      return switch (diagnostic.severity()) {
        case ERROR -> AllIcons.General.Error;
        case WARNING -> AllIcons.General.Warning;
        case INFO -> AllIcons.General.Information;
      };
    }
  }
}
