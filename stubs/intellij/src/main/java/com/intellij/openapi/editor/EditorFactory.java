// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.EditorFactory): creates editors and insists
// that each is released exactly once.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class EditorFactory {
  private static final EditorFactory instance = new EditorFactory();
  private final EditorEventMulticaster multicaster = new EditorEventMulticaster();
  private final Set<Editor> editors = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  private EditorFactory() {
  }

  public static EditorFactory getInstance() {
    return instance;
  }

  public EditorEventMulticaster getEventMulticaster() {
    return multicaster;
  }

  public Editor createEditor(Document document, Project project) {
    Editor editor = new Editor(document, project);
    editors.add(editor);
    return editor;
  }

  /**
   * Only forgets the editor, so unlike on the platform the released editor stays usable.
   */
  public void releaseEditor(Editor editor) {
    if (!editors.remove(editor)) {
      throw new IllegalStateException("Editor not created here or already released");
    }
  }
}
