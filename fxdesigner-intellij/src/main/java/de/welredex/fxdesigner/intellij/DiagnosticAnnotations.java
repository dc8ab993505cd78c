/*
 * Keeps one diagnostic publication per owner string for the project, and the annotator reads these
 * to draw highlights and quick fixes. Each publication records the document's modification stamp
 * at publish time. A publication counts as current only while it is still its owner's entry, its
 * file is valid and that stamp is unchanged, so any edit hides it until the owner publishes again.
 * Every replace or clear restarts highlighting for the affected file so annotations refresh.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import de.welredex.fxdesigner.host.HostServices;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@Service(Service.Level.PROJECT)
@RequiredArgsConstructor
public final class DiagnosticAnnotations {
  /**
   * A ConcurrentHashMap, because the annotator reads it from highlighting passes while publishers
   * replace and clear entries.
   */
  private final Map<String, Publication> owners = new ConcurrentHashMap<>();
  private final Project project;

  static DiagnosticAnnotations get(Project project) {
    return project.getService(DiagnosticAnnotations.class);
  }

  record Publication(String owner, VirtualFile file, Document document, long stamp,
                     List<HostServices.Diagnostic> diagnostics,
                     Consumer<HostServices.QuickFix> apply) {
  }

  void replace(String owner, VirtualFile file, Document document, List<HostServices.Diagnostic> diagnostics,
               Consumer<HostServices.QuickFix> apply) {
    // Clearing first also restarts highlighting on the old file, which matters when the owner's
    // previous publication covered a different file.
    clear(owner);
    // The diagnostics are copied, so later changes to the caller's list do not reach the store.
    owners.put(owner, new Publication(owner, file, document, document.getModificationStamp(), List.copyOf(diagnostics), apply));
    restart(file);
  }

  void clear(String owner) {
    Publication old = owners.remove(owner);
    if (old != null) {
      restart(old.file());
    }
  }

  private void restart(VirtualFile file) {
    // Nothing is restarted once the project is disposed or the file is no longer valid.
    if (project.isDisposed() || !file.isValid()) {
      return;
    }
    PsiFile psi = PsiManager.getInstance(project).findFile(file);
    if (psi != null) {
      DaemonCodeAnalyzer.getInstance(project).restart(psi);
    }
  }

  List<Publication> current(PsiFile file) {
    // Example: after the user types one character the document stamp moves, so this list is empty
    // until the owner republishes.
    return owners.values().stream().filter(p -> p.file().equals(file.getVirtualFile()) && current(p)).toList();
  }

  boolean current(Publication p) {
    // Uses identity, so a publication its owner has since replaced is stale even when its content
    // is equal.
    return owners.get(p.owner()) == p && p.file().isValid() && p.document().getModificationStamp() == p.stamp();
  }

  boolean available(Publication p, HostServices.QuickFix fix) {
    // A fix is offered only from a current publication whose document and file are both writable
    // and which still lists that exact fix.
    return current(p) && p.document().isWritable() && p.file().isWritable()
        && p.diagnostics().stream().anyMatch(d -> d.fixes().contains(fix));
  }

}
