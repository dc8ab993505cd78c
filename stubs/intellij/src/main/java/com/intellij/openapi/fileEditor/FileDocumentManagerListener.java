// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.FileDocumentManagerListener).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.util.messages.Topic;

public interface FileDocumentManagerListener {
  Topic<FileDocumentManagerListener> TOPIC = new Topic<>("File document saves", FileDocumentManagerListener.class);

  default void afterDocumentSaved(Document document) {
  }
}
