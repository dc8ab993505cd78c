// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.FileEditor): one editor tab of a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public interface FileEditor extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusedComponent();

  String getName();

  boolean isModified();

  boolean isValid();

  VirtualFile getFile();

  void setState(FileEditorState state);

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
