/*
 * Tests the IntelliJ integration inside a project opened on a temp folder, with the plugin's
 * extensions loaded once for the whole class. The tests cover the editor provider's file filter,
 * IntellijDocuments on IDE documents, IntellijDiagnostics publishing to the Problems view and
 * annotations, IntellijHost navigation, and the designer tab on a copy of the example project.
 * Each test opens its own project into the project field, and closeProject disposes it after the
 * test. The helpers run work on the Swing or JavaFX thread, find files through the virtual file
 * system, and unwrap completion stages.
 */
package de.welredex.fxdesigner.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.analysis.problemsView.FileProblem;
import com.intellij.analysis.problemsView.ProblemsCollector;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.plugins.PluginLoader;
import com.intellij.idea.StandInIde;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.kit.DesignerPane;

import java.awt.Component;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntellijPluginTest {
  @TempDir
  Path dir;
  /**
   * Set by each test after it opens a project, and disposed after each test so no project outlives
   * its test.
   */
  private Project project;

  @BeforeAll
  static void loadPlugin() throws Exception {
    // Loads the plugin through the test's class loader, so extension lists such as the file editor
    // providers include DesignerEditorProvider.
    PluginLoader.load(IntellijPluginTest.class.getClassLoader());
  }

  @AfterEach
  void closeProject() {
    if (project != null) {
      Disposer.dispose(project);
    }
  }

  @Test
  void providerAcceptsFxmlFilesOnly() throws Exception {
    project = ProjectManager.getInstance().openProject(dir);
    FileEditorProvider provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.getExtensionList().stream()
      .filter(DesignerEditorProvider.class::isInstance).findFirst().orElseThrow();
    // The extension match ignores case, so View.FXML is accepted. A .xml file and a folder named
    // Folder.fxml are both rejected.
    assertTrue(provider.accept(project, file(write("View.FXML", "<VBox/>"))));
    assertFalse(provider.accept(project, file(write("View.xml", "<VBox/>"))));
    assertFalse(provider.accept(project, file(Files.createDirectories(dir.resolve("Folder.fxml")))));
  }

  @Test
  void documentsApplyUndoRedoAndSaveThroughIdeDocuments() throws Exception {
    project = ProjectManager.getInstance().openProject(dir);
    Path path = write("View.fxml", "<VBox/>");
    IntellijDocuments documents = new IntellijDocuments(project);
    List<URI> saved = new CopyOnWriteArrayList<>();
    documents.onSave(saved::add);
    // Offsets 1 to 5 cover "VBox" in "<VBox/>", so the edit gives "<HBox/>".
    var session = join(documents.open(path.toUri()));
    DocumentSnapshot first = join(session.snapshot());
    DocumentSnapshot edited = join(session.apply(edit(first.revision(), 1, 5, "HBox")));
    assertEquals("<HBox/>", edited.text());
    assertTrue(edited.dirty());
    // The applied edit is visible in IntelliJ's own document for the file.
    assertEquals("<HBox/>", FileDocumentManager.getInstance().getDocument(file(path)).getText());
    // An edit against the first revision is refused once a newer revision exists, and the stage
    // fails with ConcurrentModificationException.
    failsWith(ConcurrentModificationException.class, session.apply(edit(first.revision(), 0, 0, " ")));
    assertEquals("<VBox/>", join(session.undo()).text());
    DocumentSnapshot redone = join(session.redo());
    assertEquals("<HBox/>", redone.text());

    // Save also checks the revision: the stale first revision is refused and nothing is written.
    failsWith(ConcurrentModificationException.class, session.save(first.revision()));
    DocumentSnapshot written = join(session.save(redone.revision()));
    assertFalse(written.dirty());
    assertEquals("<HBox/>", Files.readString(path));
    // The save listener gets the URI of the file's real path, written once.
    assertEquals(List.of(path.toRealPath().toUri()), saved);

    // A draft over a file changed outside the IDE is kept, and the outside change is not overwritten.
    DocumentSnapshot draft = join(session.apply(edit(written.revision(), 1, 5, "Pane")));
    // Changes the file on disk behind the IDE while the session holds an unsaved draft.
    Files.writeString(path, "<GridPane/>");
    failsWith(ConcurrentModificationException.class, session.save(draft.revision()));
    assertEquals("<GridPane/>", Files.readString(path));
    assertEquals("<Pane/>", join(session.snapshot()).text());
    documents.close();

    // A clean document cached before an outside edit shows the edited file once opened.
    Path cached = write("Cached.fxml", "<VBox/>");
    // Loads the IDE document before the file changes on disk, so a stale cached copy exists.
    FileDocumentManager.getInstance().getDocument(file(cached));
    Files.writeString(cached, "<HBox/>");
    IntellijDocuments reopened = new IntellijDocuments(project);
    assertEquals("<HBox/>", join(join(reopened.open(cached.toUri())).snapshot()).text());
    reopened.close();
  }

  @Test
  void diagnosticsReachProblemsAndAnnotationsWhoseFixCallsBack() throws Exception {
    project = ProjectManager.getInstance().openProject(dir);
    String text = "<VBox>\n  <Labl/>\n</VBox>";
    Path path = write("View.fxml", text);
    URI uri = path.toUri();
    var fix = new HostServices.QuickFix("Use Label", List.of(new EditBatch.Replacement(10, 14, "Label")));
    var here = new HostServices.Diagnostic("bindings", HostServices.Severity.ERROR, "Unknown type Labl",
        Optional.of(new HostServices.Location(uri, 10)), Optional.of(new HostServices.SourceRange(10, 14)), List.of(fix));
    // Points at Other.fxml, so it must not show as a problem for View.fxml; the single-problem
    // check below relies on that.
    var elsewhere = new HostServices.Diagnostic("bindings", HostServices.Severity.WARNING, "Other view",
        Optional.of(new HostServices.Location(dir.resolve("Other.fxml").toUri(), 0)), Optional.of(new HostServices.SourceRange(0, 5)), List.of());
    List<HostServices.QuickFix> applied = new ArrayList<>();
    IntellijDiagnostics diagnostics = new IntellijDiagnostics(project, d -> { });
    // Publishes both diagnostics under the key "view". Fixes picked in the IDE are handed to
    // applied::add.
    diagnostics.replace("view", new DocumentSnapshot(uri, 0, text, true, false), "example", List.of(here, elsewhere), applied::add);
    // An empty task run and waited for on the Swing thread, so work queued there earlier has run
    // before the checks.
    SwingUtilities.invokeAndWait(() -> { });

    FileProblem problem = assertInstanceOf(FileProblem.class, single(ProblemsCollector.getInstance(project).getProblems()));
    assertEquals(List.of(1, 3, "ERROR: Unknown type Labl"), List.of(problem.getLine(), problem.getColumn(), problem.getText()));
    PsiFile psi = PsiManager.getInstance(project).findFile(file(path));
    var annotation = single(DaemonCodeAnalyzer.getInstance(project).getAnnotations(psi));
    assertEquals(HighlightSeverity.ERROR, annotation.severity());
    assertEquals(new TextRange(10, 14), annotation.range());
    var action = single(annotation.fixes());
    assertEquals("Use Label", action.getText());
    // Invoking the IDE action does not edit the file here; it passes the QuickFix back to the
    // callback.
    action.invoke(project, null, psi);
    assertEquals(List.of(fix), applied);

    // Once the document is edited, the published offsets are stale and the fix is withdrawn.
    var document = FileDocumentManager.getInstance().getDocument(file(path));
    // Inserting one character at offset 0 shifts every offset, so the range 10 to 14 no longer
    // fits the text.
    WriteCommandAction.runWriteCommandAction(project, "Type", "typing", () -> document.replaceString(0, 0, " "));
    assertFalse(action.isAvailable(project, null, psi));
    // Clearing the key removes both the problems and the annotations, checked after flushing the
    // Swing thread again.
    diagnostics.clear("view");
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(List.of(), ProblemsCollector.getInstance(project).getProblems());
    assertEquals(List.of(), DaemonCodeAnalyzer.getInstance(project).getAnnotations(psi));
  }

  @Test
  void navigationOpensFxmlInDesignerTabAndJavaAtOffset() throws Exception {
    project = ProjectManager.getInstance().openProject(dir);
    Path view = write("src/main/resources/a/View.fxml", "<VBox/>");
    Path java = write("src/main/java/a/View.java", "package a;\nclass View {}\n");
    // The runtime lookup fails for every name, so navigation must work without resolving any
    // runtime.
    IntellijHost host = new IntellijHost(project,
        (name, role) -> CompletableFuture.failedFuture(new IllegalStateException(name)), d -> { });
    var navigation = host.services().navigation();
    // The class name a.View maps to its FXML under src/main/resources, at offset 0.
    assertEquals(List.of(new HostServices.Location(view.toUri(), 0)), join(navigation.componentSources("a.View")));
    join(navigation.open(new HostServices.Location(view.toUri(), 0)));
    FileEditorManager editors = FileEditorManager.getInstance(project);
    assertInstanceOf(DesignerFileEditor.class, editors.getSelectedEditor(file(view)));
    // Offset 11 is the first character after "package a;\n", the start of the class line, and the
    // caret must land there.
    join(navigation.open(new HostServices.Location(java.toUri(), 11)));
    TextEditor source = assertInstanceOf(TextEditor.class, editors.getSelectedEditor(file(java)));
    assertEquals(11, source.getEditor().getCaretModel().getOffset());
    host.close();
  }

  @Test
  void designerTabOpensOnTheExampleViewAndShowsTheDesignerPane() throws Exception {
    Path example = dir.resolve("example");
    Path origin = Path.of("../example").toRealPath();
    // Copies the example project into the temp folder. Its target output and its designer state
    // folder are left out, so the tab starts from the sources alone.
    try (Stream<Path> files = Files.walk(origin)) {
      for (Path from : (Iterable<Path>) files::iterator) {
        Path relative = origin.relativize(from);
        if (!relative.startsWith("target") && !relative.startsWith(".welredex-fx-designer")) {
          Path to = example.resolve(relative.toString());
          if (Files.isDirectory(from)) {
            Files.createDirectories(to);
          } else {
            Files.copy(from, to);
          }
        }
      }
    }
    // Opening the tab starts no worker; the launch only requires its tool jars to exist.
    Path tool = Path.of(DocumentSnapshot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // The configuration and settings paths point one folder up from host.properties, into the
    // copied project root. The tool is the jar or folder holding DocumentSnapshot.
    Files.createDirectories(example.resolve(".welredex-fx-designer"));
    Files.writeString(example.resolve(".welredex-fx-designer/host.properties"),
        "configuration=../welredex-fx-designer.json\nsettings=../runtimes.json\ntools=" + tool + "\n");
    project = ProjectManager.getInstance().openProject(example);
    // Opens the example view through StandInIde and returns the designer editor shown for it.
    var editor = StandInIde.open(project, example.resolve("src/main/resources/de/welredex/example/ExampleView.fxml"));

    DesignerPane pane = null;
    String status = "";
    // Polls up to 300 times at 200 ms, about 60 seconds. It stops early when the label reports
    // "Designer unavailable" or when a DesignerPane has loaded its document.
    for (int i = 0; i < 300 && !status.startsWith("Designer unavailable") && (pane == null || !loaded(pane)); i++) {
      Thread.sleep(200);
      // Swing components are read on the Swing thread.
      Component[] parts = onEdt(() -> editor.getComponent().getComponents());
      for (Component part : parts) {
        if (part instanceof JLabel label) {
          status = label.getText();
        } else if (part instanceof JFXPanel bridge && bridge.getScene() != null) {
          Scene scene = bridge.getScene();
          pane = scene.getRoot() instanceof DesignerPane designer ? designer : null;
        }
      }
    }
    // The last status label text serves as the failure message, so a failed start shows why.
    assertNotNull(pane, status);
    assertTrue(loaded(pane), status);
  }

  /**
   * Reads the editor's FXOM document on the JavaFX thread and waits for the answer. The pane
   * counts as loaded once that document is not null.
   */
  private static boolean loaded(DesignerPane pane) throws Exception {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    Platform.runLater(() -> result.complete(pane.kit().editor().getFxomDocument() != null));
    return result.get();
  }

  /**
   * Runs the action on the Swing thread and returns its value. Errors come back through the
   * future, so get throws them wrapped in ExecutionException.
   */
  private static <T> T onEdt(java.util.concurrent.Callable<T> action) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.complete(action.call());
      } catch (Exception e) {
        result.completeExceptionally(e);
      }
    });
    return result.get();
  }

  private Path write(String name, String text) throws Exception {
    Path path = dir.resolve(name);
    Files.createDirectories(path.getParent());
    return Files.writeString(path, text);
  }

  /**
   * Refreshes before looking up, so files just written through java.nio are known to the virtual
   * file system.
   */
  private static VirtualFile file(Path path) {
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
  }

  private static EditBatch edit(long revision, int start, int end, String text) {
    return new EditBatch(revision, "Edit", List.of(new EditBatch.Replacement(start, end, text)));
  }

  /**
   * join wraps a failure in CompletionException, which failsWith unwraps to check the real cause.
   */
  private static <T> T join(CompletionStage<T> stage) {
    return stage.toCompletableFuture().join();
  }

  private static void failsWith(Class<? extends Throwable> type, CompletionStage<?> stage) {
    assertInstanceOf(type, assertThrows(CompletionException.class, () -> join(stage)).getCause());
  }

  /**
   * On a count other than one, the assertion message lists the items found.
   */
  private static <T> T single(List<T> items) {
    assertEquals(1, items.size(), items.toString());
    return items.get(0);
  }
}
