// Stand-in for the IntelliJ IDE itself: the example that does the IDE's part for the plug-in and no
// more. It opens a project folder, loads the plug-ins' META-INF/plugin.xml from the class path,
// creates the editor of the registered FileEditorProvider that accepts the given file, shows the
// editor's component in a window and disposes editor and project when the window closes.
//   java -cp <plug-in and its libraries>:<this stand-in> com.intellij.idea.StandInIde <project> <file>
package com.intellij.idea;

import com.intellij.ide.plugins.PluginLoader;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class StandInIde {
  private StandInIde() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: StandInIde <project folder> <file>");
      System.exit(2);
    }
    Project project = ProjectManager.getInstance().openProject(Path.of(args[0]));
    FileEditor editor = open(project, Path.of(args[1]));
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(editor.getName() + " - " + editor.getFile().getName());
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add(editor.getComponent());
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          Disposer.dispose(project);
          // Editors may finish closing on other threads (the designer flushes for up to 5 s), and
          // a started JavaFX runtime keeps the process alive, so the IDE ends it after that grace.
          new Timer(5000, done -> System.exit(0)).start();
        }
      });
      frame.setSize(1280, 900);
      frame.setVisible(true);
    });
  }

  /** Creates the editor of the first plug-in provider accepting the file; the project owns it. */
  public static FileEditor open(Project project, Path path) throws Exception {
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
    if (file == null) {
      throw new IllegalArgumentException("No such file: " + path);
    }
    for (Object extension : PluginLoader.load(StandInIde.class.getClassLoader())) {
      if (extension instanceof FileEditorProvider provider && provider.accept(project, file)) {
        FileEditor editor = provider.createEditor(project, file);
        Disposer.register(project, editor);
        return editor;
      }
    }
    throw new IllegalArgumentException("No plug-in editor accepts " + path);
  }
}
