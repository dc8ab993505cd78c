// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.Editor): a view onto a Document with a caret.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public final class Editor {
  private final Document document;
  private final Project project;
  private final CaretModel caret = new CaretModel();

  Editor(Document document, Project project) {
    this.document = document;
    this.project = project;
  }

  public Document getDocument() {
    return document;
  }

  public CaretModel getCaretModel() {
    return caret;
  }
}
