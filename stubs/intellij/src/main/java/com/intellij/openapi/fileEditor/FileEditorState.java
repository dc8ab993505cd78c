// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.FileEditorState).
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
}
