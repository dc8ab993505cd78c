// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.event.EditorEventMulticaster): passes the
// changes of every document to the listeners added here.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EditorEventMulticaster implements DocumentListener {
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

  public void addDocumentListener(DocumentListener listener, Disposable parent) {
    listeners.add(listener);
    Disposer.register(parent, () -> listeners.remove(listener));
  }

  @Override
  public void documentChanged(DocumentEvent event) {
    listeners.forEach(l -> l.documentChanged(event));
  }
}
