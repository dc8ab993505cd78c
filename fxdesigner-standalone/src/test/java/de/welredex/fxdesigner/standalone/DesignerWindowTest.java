/*
 * All UI access goes through fx, which runs a Callable on the JavaFX thread and waits up to 30
 * seconds. Asynchronous results are awaited with until, which polls a condition on that thread.
 * Tests find controls by button text or CSS id, trigger them, and check the source text area, the
 * status label, dialogs or the file on disk. The host's open-location callback only records URIs
 * in opened, and tests remove the expected URI to prove a window request happened. Static state
 * and files are shared across tests, so the @Order numbers decide which drafts and builds each
 * test sees.
 */
package de.welredex.fxdesigner.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.javafx.scenebuilder.kit.fxom.FXOMFxIdIndex;

import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.kit.DesignerPane;
import de.welredex.fxdesigner.kit.SnapshotRegion;
import de.welredex.fxdesigner.workflow.HostLaunch;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives real DesignerPane windows over one StandaloneHost on a copy of the example project; the
 * build-dependent jobs run after Build and Refresh in method order. An FXML file opened in the
 * session joins every worker request as a draft, and a saved or cancelled build makes the current
 * build outdated, so the jobs creating views, saving or cancelling come after those needing it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesignerWindowTest {
    /**
     * Static, so one directory is created for the class and shared by every test.
     */
    @TempDir static Path temp;
    static Path project, view;
    static HostLaunch launch;
    static StandaloneHost host;
    /**
     * Written by the host's open callback and drained by the tests; the copy-on-write list keeps
     * these accesses consistent across threads.
     */
    static final List<URI> opened = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit is already running, which
        // is ignored.
        try { Platform.startup(() -> {}); } catch (IllegalStateException running) {}
        // Without this, closing the last window would stop the JavaFX toolkit that later tests
        // need.
        Platform.setImplicitExit(false);
        project = temp.resolve("example");
        var example = Path.of("../example").toAbsolutePath().normalize();
        try (var files = Files.walk(example)) {
            // Leaves out the example's target output; Files.walk yields a directory before its
            // contents, so directories exist before files are copied into them.
            for (var file : files.filter(f -> !example.relativize(f).startsWith("target")).toList())
                if (Files.isDirectory(file)) Files.createDirectories(project.resolve(example.relativize(file).toString()));
                else Files.copy(file, project.resolve(example.relativize(file).toString()));
        }
        // Declares the JDK running the tests as the only runtime, with both BUILD and TARGET
        // roles.
        Files.writeString(project.resolve("runtimes.json"), "{\"runtimes\":[{\"name\":\"jdk\",\"roles\":[\"BUILD\",\"TARGET\"],"
                + "\"javaHome\":\"" + System.getProperty("java.home") + "\",\"javaFeature\":" + Runtime.version().feature() + "}]}");
        view = project.resolve("src/main/resources/de/welredex/example/ExampleView.fxml");
        // Needs the maven.home system property; without it Path.of gets null and throws.
        var maven = Path.of(System.getProperty("maven.home"), "bin", "mvn");
        launch = StandaloneOptions.parse(List.of("--configuration", project.resolve("welredex-fx-designer.json").toString(),
                "--settings", project.resolve("runtimes.json").toString(), "--maven", maven.toString())).load();
        // Open requests complete at once without opening anything; diagnostics go to stderr.
        host = new StandaloneHost(launch.runtimes(), location -> {
            opened.add(location.document());
            return CompletableFuture.completedFuture(null);
        }, diagnostic -> System.err.println(diagnostic.message()));
    }

    @AfterAll
    static void stop() { host.close(); }

    /**
     * Must not be called on the JavaFX thread: the task would queue behind the caller and get
     * would time out. Exceptions from the action come back wrapped in ExecutionException.
     */
    static <T> T fx(java.util.concurrent.Callable<T> action) throws Exception {
        var task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls every 100 ms; on timeout the message gathers label and text-area texts with
     * failure-like words from every window.
     */
    static void until(long seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        var end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!fx(condition)) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out; log: " + fx(() -> Window.getWindows().stream()
                    .flatMap(w -> w.getScene().getRoot().lookupAll(".text-area, .label").stream())
                    .map(n -> n instanceof Label l ? l.getText() : ((TextArea) n).getText())
                    .filter(text -> text.matches("(?s).*(unavailable|Exception|Designer:|failed|blocked|Build).*")).toList()));
            Thread.sleep(100);
        }
    }

    /**
     * Builds the pane in its own 1300×850 stage and returns once the source text and the FXOM
     * document are both loaded.
     */
    static DesignerPane open(Path file) throws Exception {
        var pane = fx(() -> {
            var designer = new DesignerPane(host.services(), launch, file);
            var stage = new Stage();
            stage.setScene(new Scene(designer, 1300, 850));
            stage.show();
            return designer;
        });
        until(20, () -> !source(pane).getText().isEmpty() && pane.kit().editor().getFxomDocument() != null);
        return pane;
    }

    static void close(DesignerPane pane) throws Exception {
        fx(() -> { pane.close(); pane.getScene().getWindow().hide(); return null; });
    }

    /**
     * The first node with the text-area style class is taken as the source editor.
     */
    static TextArea source(DesignerPane pane) { return (TextArea) pane.lookup(".text-area"); }

    /**
     * lookupAll("*") covers the whole subtree; throws NoSuchElementException when nothing matches.
     */
    static <T extends Node> T find(Node root, Class<T> type, java.util.function.Predicate<T> test) {
        return root.lookupAll("*").stream().filter(type::isInstance).map(type::cast).filter(test).findFirst().orElseThrow();
    }

    static void click(Node root, String text) throws Exception {
        fx(() -> { find(root, Button.class, b -> b.getText().equals(text)).fire(); return null; });
    }

    static String disk() throws Exception { return Files.readString(view); }

    /**
     * id is a CSS selector such as "#direct-control".
     */
    static void set(Node root, String id, String text) throws Exception {
        fx(() -> { ((TextInputControl) root.lookup(id)).setText(text); return null; });
    }

    /**
     * Matches items by toString, so item must be the displayed text.
     */
    static void select(Node root, String id, String item) throws Exception {
        fx(() -> {
            var list = (ListView<?>) root.lookup(id);
            list.getSelectionModel().select(list.getItems().stream().map(Object::toString).toList().indexOf(item));
            return null;
        });
    }

    /** The pane's status line. */
    static String status(DesignerPane pane) { return ((Label) ((VBox) pane.getBottom()).getChildren().getFirst()).getText(); }

    /**
     * The build test waits until every region in the pane has an image.
     */
    static List<SnapshotRegion> regions(DesignerPane pane) {
        return pane.lookupAll("*").stream().filter(SnapshotRegion.class::isInstance).map(SnapshotRegion.class::cast).toList();
    }

    /**
     * Returns 0 until the full preview image exists, so callers can poll for an exact width.
     */
    static double width(DesignerPane pane) {
        return pane.lookup("#full-preview-image") instanceof ImageView image && image.getImage() != null ? image.getImage().getWidth() : 0;
    }

    /** Answers the modal dialog that the action opens, returning its header and content. */
    @SuppressWarnings("unchecked")
    static String answer(Runnable action, String button, String choice) throws Exception {
        // Runs through runLater instead of fx because a modal dialog blocks the action until
        // answered, and fx would then wait for it.
        Platform.runLater(action);
        until(10, () -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        return fx(() -> {
            var dialog = (DialogPane) Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).findFirst().orElseThrow();
            // A choice, when given, is set on the dialog's combo box before the button is pressed.
            if (choice != null) ((ComboBox<Object>) dialog.lookup(".combo-box")).setValue(choice);
            ((Button) dialog.lookupButton(dialog.getButtonTypes().stream().filter(t -> t.getText().equals(button))
                    .findFirst().orElseThrow())).fire();
            // Header and content joined by a newline; tests compare the tail or the whole text.
            return dialog.getHeaderText() + "\n" + dialog.getContentText();
        });
    }

    static String answer(Node root, String text, String button, String choice) throws Exception {
        return answer(() -> find(root, Button.class, b -> b.getText().equals(text)).fire(), button, choice);
    }

    /** Starts the real application the way Application.launch would, on a new stage. */
    static Stage application(String... args) throws Exception {
        return fx(() -> {
            var application = new DesignerApplication();
            // Registers args so getParameters() inside start sees them, as a launched application
            // would.
            com.sun.javafx.application.ParametersImpl.registerParameters(application,
                    new com.sun.javafx.application.ParametersImpl(args));
            var stage = new Stage();
            application.start(stage);
            return stage;
        });
    }

    /**
     * A synthetic close request, like the user closing the window; the application's handler
     * decides whether it closes.
     */
    static void closeRequest(Stage stage) {
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @Test
    @Order(1)
    void sourceEditUndoRedoAndSave() throws Exception {
        var pane = open(view);
        var original = disk();
        // 11 is the length of text="Done", so exactly that attribute becomes text="Finished".
        fx(() -> { var at = source(pane).getText().indexOf("text=\"Done\""); source(pane).replaceText(at, at + 11, "text=\"Finished\""); return null; });
        until(10, () -> status(pane).endsWith("unsaved"));
        click(pane, "Undo");
        // Undo must restore the exact text read from disk.
        until(10, () -> source(pane).getText().equals(original));
        click(pane, "Redo");
        until(10, () -> source(pane).getText().contains("text=\"Finished\""));
        click(pane, "Save");
        until(10, () -> disk().contains("text=\"Finished\""));
        close(pane);
    }

    @Test
    @Order(2)
    void canvasInspectorEditBecomesSourceEdit() throws Exception {
        var pane = open(view);
        fx(() -> {
            var editor = pane.kit().editor();
            // Selecting the clear button in the FXOM document makes the inspector show its
            // properties.
            editor.getSelection().select(new FXOMFxIdIndex(editor.getFxomDocument()).lookup("clear"));
            var label = find(pane, Label.class, l -> l.getText().equals("text") && l.getParent() instanceof GridPane);
            // The text field sits in the same GridPane row as the "text" label.
            var field = find(label.getParent(), TextField.class, f -> GridPane.getRowIndex(f).equals(GridPane.getRowIndex(label)));
            field.setText("Reset tags");
            // The action event commits the field the way Enter would.
            field.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        until(10, () -> source(pane).getText().contains("<Button fx:id=\"clear\" text=\"Reset tags\"/>"));
        close(pane);
    }

    @Test
    @Order(3)
    void buildAndRefreshRendersComponentsAndFormPreview() throws Exception {
        var pane = open(view);
        click(pane, "Build and Refresh");
        // Allows 300 seconds because the Maven build runs first.
        until(300, () -> !regions(pane).isEmpty() && regions(pane).stream().allMatch(r -> r.image() != null));
        click(pane, "Form preview");
        // The form preview starts at 760; one spinner increment raises it to 800.
        until(60, () -> width(pane) == 760);
        fx(() -> { ((javafx.scene.control.Spinner<?>) pane.lookup("#preview-width")).increment(); return null; });
        until(60, () -> width(pane) == 800);
        close(pane);
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void directBindingValidatedIntoProblemsAndQuickFixed() throws Exception {
        var pane = open(view);
        click(pane, "New binding");
        set(pane, "#direct-control", "title");
        set(pane, "#direct-property", "promptText");
        set(pane, "#direct-path", "nosuch");
        click(pane, "Apply binding");
        until(10, () -> source(pane).getText().contains("DirectBinding control=\"title\" property=\"promptText\" path=\"nosuch\""));
        click(pane, "Validate View");
        // Validation relies on the successful build from the earlier Build and Refresh test.
        until(60, () -> ((Label) pane.lookup("#diagnostics-state")).getText().startsWith("Current successful build"));
        fx(() -> {
            var problems = (ListView<de.welredex.fxdesigner.host.HostServices.Diagnostic>) pane.lookup("#diagnostics-list");
            // Picks the unresolved-path problem by message, then its first offered fix.
            problems.getSelectionModel().select(problems.getItems().stream()
                    .filter(d -> d.message().equals("Unknown or unresolved Model path: nosuch")).findFirst().orElseThrow());
            ((ComboBox<?>) pane.lookup("#diagnostic-fixes")).getSelectionModel().selectFirst();
            return null;
        });
        click(pane, "Apply diagnostic fix");
        until(10, () -> !source(pane).getText().contains("nosuch"));
        close(pane);
    }

    @Test
    @Order(8)
    void generateViewCreatesAndOpensNewView() throws Exception {
        var pane = open(view);
        var generation = pane.lookup("#view-generation");
        // Waits until the Model field is filled from the view's model declaration.
        until(10, () -> ((TextField) generation.lookup("#generate-model")).getText().equals("de.welredex.example.ExampleModel"));
        click(generation, "Load Model fields");
        until(60, () -> !((ListView<?>) generation.lookup("#generate-fields")).getItems().isEmpty());
        // The proposed Repeat of rows needs its Component chosen.
        select(generation, "#generate-fields", "✓ rows · Repeat");
        fx(() -> { ((ComboBox<?>) generation.lookup("#generate-component")).getEditor().setText("de.welredex.example.MemberView"); return null; });
        set(generation, "#generate-file", "GeneratedView.fxml");
        click(generation, "Review generated View");
        // Creating is possible only after review enables the button.
        until(60, () -> !generation.lookup("#generate-create").isDisabled());
        click(generation, "Create reviewed View");
        var created = view.resolveSibling("GeneratedView.fxml");
        // remove returns true once the host was asked to open the created file, and clears it for
        // later tests.
        until(20, () -> opened.remove(created.toUri()));
        assertTrue(Files.readString(created).contains("<Repeat pane=\"field2\" collection=\"rows\" component=\"de.welredex.example.MemberView\"/>"));
        close(pane);
    }

    @Test
    @Order(10)
    void buildAsksToSaveInputsThenCancelAndPreviewLastSuccessful() throws Exception {
        var pane = open(view);
        var java = project.resolve("src/main/java/de/welredex/example/ExampleModel.java");
        // Opens the Java model through the host's documents and edits it at offset 0 without
        // saving, so Build must ask to save it.
        var model = host.services().documents().open(java.toUri()).toCompletableFuture().get();
        model.apply(new EditBatch(0, "edit", List.of(new EditBatch.Replacement(0, 0, "// edited\n")))).toCompletableFuture().get();
        // The dialog content ends with the URI of the unsaved input; OK saves it before building.
        assertTrue(answer(pane, "Build and Refresh", "OK", null).endsWith(java.toUri().toString()));
        until(120, () -> status(pane).startsWith("Rendered snapshot"));
        assertTrue(Files.readString(java).startsWith("// edited"));
        click(pane, "Build and Refresh");
        click(pane, "Cancel");
        // Either status is accepted after cancelling.
        until(60, () -> status(pane).equals("Build cancelled") || status(pane).startsWith("Binding validation unavailable"));
        click(pane, "Preview last successful");
        until(60, () -> status(pane).startsWith("Rendered snapshot"));
        close(pane);
    }

    @Test
    @Order(5)
    void interactivePreviewStartsAndStops() throws Exception {
        var pane = open(view);
        // The second label in the bottom box shows the interactive preview state.
        var interactive = (Label) ((VBox) pane.getBottom()).getChildren().get(1);
        click(pane, "Preview last successful");
        click(pane, "Interactive preview");
        until(60, () -> interactive.getText().equals("Interactive preview running from captured drafts"));
        // The worker's pid lets the test prove the process exits after Stop.
        var worker = ProcessHandle.of(fx(pane::interactivePid)).orElseThrow();
        click(pane, "Stop preview");
        worker.onExit().get(20, TimeUnit.SECONDS);
        close(pane);
    }

    @Test
    @Order(6)
    void openComponentRowComponentAndJava() throws Exception {
        var pane = open(view);
        var member = view.resolveSibling("MemberView.fxml").toUri();
        // "members" is chosen in the dialog's combo box; the host is then asked to open
        // MemberView.fxml.
        answer(pane, "Open Component", "OK", "members");
        until(20, () -> opened.remove(member));
        answer(pane, "Open Row Component", "OK", null);
        until(20, () -> opened.remove(member));
        // With members selected, Open Java asks for the MemberView Java source.
        fx(() -> { var editor = pane.kit().editor(); editor.getSelection().select(new FXOMFxIdIndex(editor.getFxomDocument()).lookup("members")); return null; });
        click(pane, "Open Java");
        until(20, () -> opened.remove(project.resolve("src/main/java/de/welredex/example/MemberView.java").toUri()));
        close(pane);
    }

    @Test
    @Order(7)
    @SuppressWarnings("unchecked")
    void discoverTargetsAndEveryBindingTabMakesItsEdit() throws Exception {
        var pane = open(view);
        // Disk text kept so the draft can be reset before closing.
        var saved = disk();
        click(pane, "Discover bindings");
        // Discovery fills the targets table, which the binding tabs use.
        until(60, () -> !((javafx.scene.control.TableView<?>) pane.lookup("#binding-targets")).getItems().isEmpty());
        click(pane, "New Computed binding");
        set(pane, "#computed-control", "title"); set(pane, "#computed-property", "promptText"); set(pane, "#computed-method", "#summary");
        click(pane, "Apply Computed binding");
        until(10, () -> source(pane).getText().contains("ComputedBinding control=\"title\" property=\"promptText\" method=\"#summary\""));
        click(pane, "New Command binding");
        set(pane, "#command-control", "done"); set(pane, "#command-path", "clear");
        click(pane, "Apply Command binding");
        until(10, () -> source(pane).getText().contains("CommandBinding control=\"done\" path=\"clear\""));
        click(pane, "New Repeat binding");
        set(pane, "#repeat-pane", "tags"); set(pane, "#repeat-collection", "rows"); set(pane, "#repeat-component", "de.welredex.example.MemberView");
        click(pane, "Apply Repeat binding");
        until(10, () -> source(pane).getText().contains("Repeat pane=\"tags\""));
        // The first table binding must be selected before a column can be added.
        fx(() -> { ((ListView<?>) pane.lookup("#table-bindings")).getSelectionModel().select(0); return null; });
        click(pane, "New Column");
        set(pane, "#table-attribute", "name"); set(pane, "#table-header", "Again");
        click(pane, "Apply Column");
        until(10, () -> source(pane).getText().contains("Column attribute=\"name\" header=\"Again\""));
        fx(() -> {
            var nodes = (ListView<Object>) pane.lookup("#structure-nodes");
            // The structure item whose text contains summary is renamed; the check expects both
            // its fx:id and its control reference to change.
            nodes.getSelectionModel().select(nodes.getItems().stream().filter(n -> n.toString().contains("summary")).findFirst().orElseThrow());
            return null;
        });
        set(pane, "#structure-name", "total");
        click(pane, "Rename identifier");
        until(10, () -> source(pane).getText().contains("<Label fx:id=\"total\"/>") && source(pane).getText().contains("control=\"total\""));
        fx(() -> {
            var palette = (ComboBox<Object>) pane.lookup("#form-controls-inspector").lookup(".combo-box");
            palette.getSelectionModel().select(palette.getItems().stream().filter(c -> c.toString().equals("Button")).findFirst().orElseThrow());
            return null;
        });
        click(pane, "Insert control");
        // An inserted Button gets fx:id "button" and text "Button".
        until(10, () -> source(pane).getText().contains("<Button fx:id=\"button\" text=\"Button\"/>"));
        // Back to the saved text, so later windows open a clean draft.
        fx(() -> { source(pane).setText(saved); return null; });
        until(10, () -> !status(pane).endsWith("unsaved"));
        close(pane);
    }

    @Test
    @Order(12)
    void dataGridTabAddsAColumn() throws Exception {
        // A separate file, so this DataGrid view does not touch ExampleView.fxml.
        var grid = Files.writeString(view.resolveSibling("GridView.fxml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <?import javafx.scene.layout.VBox?>
                <?import de.welredex.fx.view.DataGrid?>
                <?import de.welredex.fx.view.DataGridColumn?>
                <VBox xmlns:fx="http://javafx.com/fxml/1">
                  <DataGrid fx:id="grid"><columns><DataGridColumn attribute="name"/></columns></DataGrid>
                </VBox>
                """);
        var gridPane = open(grid);
        // Selects the first row of the declaration tree before adding a column.
        fx(() -> { ((javafx.scene.control.TreeView<?>) gridPane.lookup("#declaration-tree")).getSelectionModel().select(0); return null; });
        click(gridPane, "Add column");
        // A new column is written with no attributes.
        until(10, () -> source(gridPane).getText().contains("<DataGridColumn/>"));
        close(gridPane);
    }

    @Test
    @Order(11)
    void sourceOnlyWindowWhenSetupFailsEditsAndSavesOnClose() throws Exception {
        // The configuration file does not exist, so setup fails and the window edits the source
        // only.
        var stage = application("--configuration", temp.resolve("missing.json").toString(), "--settings", "x.json", view.toString());
        var root = fx(() -> stage.getScene().getRoot());
        var area = (TextArea) root.lookup(".text-area");
        until(10, () -> !area.getText().isEmpty());
        var saved = disk();
        fx(() -> { area.appendText("<!-- x -->"); return null; });
        // The appended comment becomes a draft only after Apply source.
        click(root, "Apply source");
        until(10, () -> root.lookupAll(".label").stream().anyMatch(l -> ((Label) l).getText().equals("Unsaved draft")));
        click(root, "Undo");
        until(10, () -> area.getText().equals(saved));
        click(root, "Redo");
        until(10, () -> area.getText().endsWith("<!-- x -->"));
        // Closing with a draft opens a dialog; Save writes the draft and then closes.
        assertTrue(answer(() -> closeRequest(stage), "Save", null).endsWith("\nUnsaved FXML draft"));
        until(10, () -> !stage.isShowing());
        assertTrue(disk().endsWith("<!-- x -->"));
    }

    @Test
    @Order(9)
    void oneWindowPerFileAndLastCloseOffersToSaveDrafts() throws Exception {
        // Uses the real application with a valid configuration, so the Component opens in another
        // window of the same process.
        var main = application("--configuration", project.resolve("welredex-fx-designer.json").toString(),
                "--settings", project.resolve("runtimes.json").toString(), view.toString());
        var pane = (DesignerPane) fx(() -> main.getScene().getRoot());
        until(20, () -> !source(pane).getText().isEmpty());
        answer(pane, "Open Component", "OK", "members");
        until(20, () -> Window.getWindows().size() == 2);
        // Asking again for the same file must not add a third window; the pause gives a stray
        // window time to appear.
        answer(pane, "Open Component", "OK", "members");
        Thread.sleep(1000);
        var windows = fx(() -> List.copyOf(Window.getWindows()));
        assertEquals(2, windows.size());
        var member = (Stage) windows.stream().filter(w -> w != main).findFirst().orElseThrow();
        var memberPane = (DesignerPane) fx(() -> member.getScene().getRoot());
        until(20, () -> !source(memberPane).getText().isEmpty());
        fx(() -> { source(memberPane).appendText("<!-- m -->"); return null; });
        // Only the member window has an unsaved draft.
        until(10, () -> status(memberPane).endsWith("unsaved"));
        // Only the last window asks about the drafts.
        fx(() -> { closeRequest(main); return null; });
        until(10, () -> !main.isShowing());
        var file = view.resolveSibling("MemberView.fxml");
        // The dialog lists each unsaved file's URI after its header line; Save all writes them.
        assertEquals("Unsaved FXML drafts\n" + file.toUri(), answer(() -> closeRequest(member), "Save all", null));
        until(10, () -> !member.isShowing());
        assertTrue(Files.readString(file).endsWith("<!-- m -->"));
    }
}
