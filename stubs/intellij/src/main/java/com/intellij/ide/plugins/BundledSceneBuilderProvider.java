// Stand-in for the IntelliJ Platform API: the IDE's bundled JavaFX plug-in's Scene Builder editor
// provider. It accepts FXML files only while the registry key embed.scene.builder is on; the
// stand-in has no Scene Builder, so its editor only says so.
package com.intellij.ide.plugins;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;

final class BundledSceneBuilderProvider implements FileEditorProvider {
  @Override
  public boolean accept(Project project, VirtualFile file) {
    return Registry.is("embed.scene.builder") && "fxml".equals(file.getExtension());
  }

  @Override
  public FileEditor createEditor(Project project, VirtualFile file) {
    JLabel label = new JLabel("Scene Builder is not part of the IntelliJ stand-in");
    return new FileEditor() {
      @Override public JComponent getComponent() { return label; }
      @Override public JComponent getPreferredFocusedComponent() { return label; }
      @Override public String getName() { return "Scene Builder"; }
      @Override public boolean isModified() { return false; }
      @Override public boolean isValid() { return file.isValid(); }
      @Override public VirtualFile getFile() { return file; }
      @Override public void setState(FileEditorState state) { }
      @Override public void addPropertyChangeListener(PropertyChangeListener listener) { }
      @Override public void removePropertyChangeListener(PropertyChangeListener listener) { }
      @Override public void dispose() { }
    };
  }

  @Override
  public String getEditorTypeId() {
    return "JavaFX-Scene-Builder";
  }

  @Override
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
  }
}
