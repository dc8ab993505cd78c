// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.TextEditor).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends FileEditor {
  Editor getEditor();
}
