// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.OpenFileDescriptor): opens the file in
// its text editor and puts the caret at the offset.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class OpenFileDescriptor {
  private final Project project;
  private final VirtualFile file;
  private final int offset;

  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    this.project = project;
    this.file = file;
    this.offset = offset;
  }

  public void navigate(boolean requestFocus) {
    FileEditorManager manager = FileEditorManager.getInstance(project);
    manager.openFile(file, requestFocus);
    manager.setSelectedEditor(file, TextEditorProvider.TYPE_ID);
    if (manager.getSelectedEditor(file) instanceof TextEditor text) {
      text.getEditor().getCaretModel().moveToOffset(offset);
    }
  }
}
