// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.FileEditorPolicy). The stand-in always
// places the text editor first and the providers' editors after it, in registration order.
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy {
  PLACE_AFTER_DEFAULT_EDITOR
}
