// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.FileEditorManager): the files open in
// a project, each with the text editor and the editors of every registered provider accepting it;
// the first is selected. Editors are disposed with the project.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FileEditorManager {
  private static final Map<Project, FileEditorManager> managers = new WeakHashMap<>();
  private final Project project;
  private final Map<VirtualFile, List<FileEditorProvider>> providers = new LinkedHashMap<>();
  private final Map<VirtualFile, List<FileEditor>> editors = new LinkedHashMap<>();
  private final Map<VirtualFile, FileEditor> selected = new LinkedHashMap<>();

  private FileEditorManager(Project project) {
    this.project = project;
  }

  public static synchronized FileEditorManager getInstance(Project project) {
    return managers.computeIfAbsent(project, FileEditorManager::new);
  }

  /**
   * focusEditor is ignored and nothing appears on screen, where IntelliJ opens a tab for the file
   * and, when it is true, moves focus to it.
   */
  public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    // Each file's editors are created once and kept until the project is disposed; this stub has
    // no closeFile, unlike IntelliJ.
    if (!editors.containsKey(file)) {
      List<FileEditorProvider> accepting = new ArrayList<>();
      if (TextEditorProvider.getInstance().accept(project, file)) {
        accepting.add(TextEditorProvider.getInstance());
      }
      for (FileEditorProvider provider : FileEditorProvider.EP_FILE_EDITOR_PROVIDER.getExtensionList()) {
        if (ReadAction.compute(() -> provider.accept(project, file))) {
          accepting.add(provider);
        }
      }
      List<FileEditor> created = new ArrayList<>();
      for (FileEditorProvider provider : accepting) {
        FileEditor editor = provider.createEditor(project, file);
        Disposer.register(project, editor);
        created.add(editor);
      }
      providers.put(file, accepting);
      editors.put(file, created);
      if (!created.isEmpty()) {
        selected.put(file, created.get(0));
      }
    }
    return editors.get(file).toArray(FileEditor[]::new);
  }

  /** An editor type that is not open for the file leaves the selection as it was. */
  public synchronized void setSelectedEditor(VirtualFile file, String editorTypeId) {
    List<FileEditorProvider> open = providers.getOrDefault(file, List.of());
    for (int i = 0; i < open.size(); i++) {
      if (open.get(i).getEditorTypeId().equals(editorTypeId)) {
        selected.put(file, editors.get(file).get(i));
      }
    }
  }

  public synchronized FileEditor getSelectedEditor(VirtualFile file) {
    return selected.get(file);
  }

  public synchronized VirtualFile[] getOpenFiles() {
    return editors.keySet().toArray(VirtualFile[]::new);
  }
}
