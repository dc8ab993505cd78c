// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.event.DocumentListener).
package com.intellij.openapi.editor.event;

public interface DocumentListener {
  default void documentChanged(DocumentEvent event) {
  }
}
