// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.Document): text with a modification stamp
// that every change advances. A change inside a write command is recorded for undo; listeners
// of the document and of the editor event multicaster hear every change.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Document {
  private final StringBuilder text;
  private final boolean writable;
  private long stamp;
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

  public Document(CharSequence text, boolean writable) {
    this.text = new StringBuilder(text);
    this.writable = writable;
  }

  public synchronized String getText() {
    return text.toString();
  }

  public synchronized int getTextLength() {
    return text.length();
  }

  public synchronized int getLineNumber(int offset) {
    if (offset < 0 || offset > text.length()) {
      throw new IndexOutOfBoundsException("Offset " + offset);
    }
    int line = 0;
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  public synchronized int getLineStartOffset(int line) {
    // A negative line gives 0 here, where the platform's document throws
    // IndexOutOfBoundsException.
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = text.indexOf("\n", offset) + 1;
      if (offset == 0) {
        throw new IndexOutOfBoundsException("Line " + line);
      }
    }
    return offset;
  }

  public synchronized long getModificationStamp() {
    return stamp;
  }

  public boolean isWritable() {
    return writable;
  }

  public void replaceString(int start, int end, CharSequence replacement) {
    String removed;
    synchronized (this) {
      if (!writable) {
        // Throws IllegalStateException, where the platform throws ReadOnlyModificationException.
        throw new IllegalStateException("Document is read-only");
      }
      if (start < 0 || end < start || end > text.length()) {
        throw new IndexOutOfBoundsException("Range " + start + ".." + end);
      }
      removed = text.substring(start, end);
      text.replace(start, end, replacement.toString());
      // Counts this document's changes from 0, while the platform takes stamps from one counter
      // shared by every document.
      stamp++;
    }
    UndoManager.changed(this, start, removed, replacement.toString());
    DocumentEvent event = new DocumentEvent(this);
    listeners.forEach(l -> l.documentChanged(event));
    EditorFactory.getInstance().getEventMulticaster().documentChanged(event);
  }

  public void setText(CharSequence replacement) {
    replaceString(0, getTextLength(), replacement);
  }

  public void addDocumentListener(DocumentListener listener, Disposable parent) {
    listeners.add(listener);
    Disposer.register(parent, () -> listeners.remove(listener));
  }
}
