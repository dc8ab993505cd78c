// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.impl.text.TextEditorProvider): the
// IDE's default text editor; getTextEditor gives the one TextEditor of an Editor.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JTextArea;

public final class TextEditorProvider implements FileEditorProvider {
  public static final String TYPE_ID = "text-editor";
  private static final TextEditorProvider instance = new TextEditorProvider();
  private final Map<Editor, TextEditor> wrappers = new WeakHashMap<>();

  private TextEditorProvider() {
  }

  public static TextEditorProvider getInstance() {
    return instance;
  }

  public synchronized TextEditor getTextEditor(Editor editor) {
    return wrappers.computeIfAbsent(editor, e -> new Text(e, null));
  }

  @Override
  public boolean accept(Project project, VirtualFile file) {
    return !file.isDirectory() && FileDocumentManager.getInstance().getDocument(file) != null;
  }

  @Override
  public synchronized FileEditor createEditor(Project project, VirtualFile file) {
    Editor editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project);
    Text text = new Text(editor, file);
    wrappers.put(editor, text);
    return text;
  }

  @Override
  public String getEditorTypeId() {
    return TYPE_ID;
  }

  @Override
  public FileEditorPolicy getPolicy() {
    // IntelliJ's text editor provider gives NONE; this is the only policy the stub defines.
    return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
  }

  /** A file's own editor (file not null) releases its Editor when disposed. */
  private record Text(Editor editor, VirtualFile file) implements TextEditor {
    @Override
    public Editor getEditor() {
      return editor;
    }

    @Override
    public JComponent getComponent() {
      // Builds a new text area holding a copy of the text on each call, where IntelliJ gives the
      // editor's own live component.
      return new JTextArea(editor.getDocument().getText());
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
      return getComponent();
    }

    @Override
    public String getName() {
      return "Text";
    }

    @Override
    public boolean isModified() {
      return FileDocumentManager.getInstance().isDocumentUnsaved(editor.getDocument());
    }

    @Override
    public boolean isValid() {
      return file == null || file.isValid();
    }

    @Override
    public VirtualFile getFile() {
      return file;
    }

    /**
     * The state is ignored; IntelliJ's text editor restores caret and scroll position from it.
     */
    @Override
    public void setState(FileEditorState state) {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void dispose() {
      if (file != null) {
        EditorFactory.getInstance().releaseEditor(editor);
      }
    }
  }
}
