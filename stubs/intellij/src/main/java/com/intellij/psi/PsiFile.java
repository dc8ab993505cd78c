// Stand-in for the IntelliJ Platform API (com.intellij.psi.PsiFile): the stand-in's PSI is one element per file,
// whose text is the file's document.
package com.intellij.psi;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class PsiFile implements PsiElement {
  private final Project project;
  private final VirtualFile file;

  PsiFile(Project project, VirtualFile file) {
    this.project = project;
    this.file = file;
  }

  @Override
  public Project getProject() {
    return project;
  }

  public VirtualFile getVirtualFile() {
    return file;
  }

  public String getName() {
    return file.getName();
  }

  public int getTextLength() {
    return FileDocumentManager.getInstance().getDocument(file).getTextLength();
  }
}
