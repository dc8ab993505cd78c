/*
 * Adds a second editor tab for files whose extension is fxml, in any letter case, and never for
 * directories. The tab sits after the platform's default text editor, and each accepted file gets
 * its own DesignerFileEditor.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class DesignerEditorProvider implements FileEditorProvider, DumbAware {
  @Override
  public boolean accept(Project project, VirtualFile file) {
    // Example: "View.FXML" is accepted because the comparison ignores case, but a directory named
    // "x.fxml" is rejected.
    return !file.isDirectory() && "fxml".equalsIgnoreCase(file.getExtension());
  }

  @Override
  public FileEditor createEditor(Project project, VirtualFile file) {
    return new DesignerFileEditor(project, file);
  }

  @Override
  public String getEditorTypeId() {
    // The platform uses this id to tell this editor type apart from others, so it should stay
    // stable.
    return "welredex-fx-designer";
  }

  @Override
  public FileEditorPolicy getPolicy() {
    // The text editor stays the default tab, and the designer opens as an extra tab after it.
    return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
  }
}
