// Stand-in for the IntelliJ Platform API (com.intellij.openapi.command.undo.UndoManager): per document stacks
// of undo and redo steps. A step holds the changes one command made to the document; undoing
// replays their inverses (last first) while recording them, and that recording is the redo step.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class UndoManager {
  private record Change(Document document, int offset, String removed, String inserted) {
  }

  private static final Map<Project, UndoManager> managers = new WeakHashMap<>();
  private static final ThreadLocal<List<Change>> recording = new ThreadLocal<>();
  private final Map<Document, Deque<List<Change>>> undo = new IdentityHashMap<>();
  private final Map<Document, Deque<List<Change>>> redo = new IdentityHashMap<>();

  public static synchronized UndoManager getInstance(Project project) {
    return managers.computeIfAbsent(project, p -> new UndoManager());
  }

  /** Called by Document for every change; kept only while a command runs on this thread. */
  public static void changed(Document document, int offset, String removed, String inserted) {
    List<Change> changes = recording.get();
    if (changes != null) {
      changes.add(new Change(document, offset, removed, inserted));
    }
  }

  /** Runs a command; a command started inside another one joins it. */
  public void command(Runnable runnable) {
    if (recording.get() != null) {
      runnable.run();
      return;
    }
    // Splits a command's changes by document into separate steps, each undone on its own, whereas
    // the platform undoes a command that touched several documents as one global step.
    Map<Document, List<Change>> steps = new LinkedHashMap<>();
    for (Change change : record(runnable)) {
      steps.computeIfAbsent(change.document(), d -> new ArrayList<>()).add(change);
    }
    synchronized (this) {
      steps.forEach((document, step) -> {
        undo.computeIfAbsent(document, d -> new ArrayDeque<>()).push(step);
        redo.remove(document);
      });
    }
  }

  public synchronized boolean isUndoAvailable(FileEditor editor) {
    return !stack(undo, editor).isEmpty();
  }

  public synchronized boolean isRedoAvailable(FileEditor editor) {
    return !stack(redo, editor).isEmpty();
  }

  public void undo(FileEditor editor) {
    replay(undo, redo, editor);
  }

  public void redo(FileEditor editor) {
    replay(redo, undo, editor);
  }

  private void replay(Map<Document, Deque<List<Change>>> from, Map<Document, Deque<List<Change>>> to,
                      FileEditor editor) {
    List<Change> step;
    synchronized (this) {
      step = stack(from, editor).poll();
    }
    if (step == null) {
      throw new IllegalStateException("Nothing to replay");
    }
    // Restores only the text, while the platform's undo also brings back the editor's caret and
    // selection.
    List<Change> inverse = record(() -> {
      for (int i = step.size() - 1; i >= 0; i--) {
        Change c = step.get(i);
        c.document().replaceString(c.offset(), c.offset() + c.inserted().length(), c.removed());
      }
    });
    synchronized (this) {
      to.computeIfAbsent(step.get(0).document(), d -> new ArrayDeque<>()).push(inverse);
    }
  }

  private static List<Change> record(Runnable runnable) {
    List<Change> changes = new ArrayList<>();
    recording.set(changes);
    try {
      runnable.run();
    } finally {
      recording.remove();
    }
    return changes;
  }

  private Deque<List<Change>> stack(Map<Document, Deque<List<Change>>> stacks, FileEditor editor) {
    if (!(editor instanceof TextEditor text)) {
      return new ArrayDeque<>();
    }
    return stacks.computeIfAbsent(text.getEditor().getDocument(), d -> new ArrayDeque<>());
  }
}
