// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.event.DocumentEvent).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

/**
 * Carries only the document, while the platform's event also gives the changed offset and text.
 */
public final class DocumentEvent {
  private final Document document;

  public DocumentEvent(Document document) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }
}
