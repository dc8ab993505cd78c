// Stand-in for the IntelliJ Platform API (com.intellij.psi.PsiManager): one PsiFile per text file of a project.
package com.intellij.psi;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PsiManager {
  private static final Map<Project, PsiManager> managers = new WeakHashMap<>();
  private final Project project;
  private final Map<VirtualFile, PsiFile> files = new HashMap<>();

  private PsiManager(Project project) {
    this.project = project;
  }

  public static synchronized PsiManager getInstance(Project project) {
    return managers.computeIfAbsent(project, PsiManager::new);
  }

  public synchronized PsiFile findFile(VirtualFile file) {
    // A file without a document gives null here, whereas IntelliJ still gives a PsiFile for a
    // binary file.
    if (!file.isValid() || FileDocumentManager.getInstance().getDocument(file) == null) {
      return null;
    }
    return files.computeIfAbsent(file, f -> new PsiFile(project, f));
  }
}
