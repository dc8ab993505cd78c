/*
 * Starts the JavaFX designer, takes the first FXML file from the arguments or a file chooser, and
 * opens one editor window per real file path over a single shared StandaloneHost. The host is
 * created by the first open and closed once the window count falls to zero. Its navigation
 * callbacks lead back into open, so links reuse or add windows. If loading the configuration or
 * opening the first window fails, a source-only window is shown instead, over a host whose runtime
 * and navigation requests always fail with that error.
 */
package de.welredex.fxdesigner.standalone;

import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.kit.DesignerPane;
import de.welredex.fxdesigner.kit.SourceOnlyPane;
import de.welredex.fxdesigner.workflow.HostLaunch;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Manages standalone windows over one host and runtime registry.
 */
public final class DesignerApplication extends Application {

    private HostLaunch launch;
    private StandaloneHost host;
    /**
     * Editor windows shown and not yet hidden; decides when the host closes and whether closing
     * prompts about drafts.
     */
    private int windows;
    /**
     * Keyed by real path so one file never gets two windows; entries leave only when their window
     * is hidden.
     */
    private final Map<Path, Stage> editors = new HashMap<>();

    @Override
    public void start(Stage stage) throws Exception {
        var options = StandaloneOptions.parse(getParameters().getRaw());
        var file = options.document();
        if (file == null) {
            var chooser = new FileChooser();
            chooser.setTitle("Open FXML View");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("FXML Views", "*.fxml"));
            var selected = chooser.showOpenDialog(stage);
            // Cancelling the chooser ends the application before any host exists.
            if (selected == null) {
                Platform.exit();
                return;
            }
            file = selected.toPath();
        }
        try {
            launch = options.load();
            open(stage, file);
        } catch (Exception setup) {
            // open may have created the host before failing, so that host is closed before it is
            // replaced.
            if (host != null) {
                host.close();
            }
            host = new StandaloneHost(
                    (name, role) -> CompletableFuture.failedFuture(setup),
                    location -> CompletableFuture.failedFuture(setup),
                    diagnostic -> System.err.println(diagnostic.message()));
            var source = new SourceOnlyPane(host.services(), file, String.valueOf(setup.getMessage()));
            stage.setTitle("Welredex FX Designer — source");
            stage.setScene(new Scene(source, 1000, 700));
            stage.setOnCloseRequest(event -> {
                // Only a dirty draft prompts. Closing the dialog without a button counts as
                // Cancel, and because the event was consumed the window stays open.
                if (!source.dirty()) return;
                event.consume();
                var save = new ButtonType("Save");
                var discard = new ButtonType("Discard");
                var choice = new Alert(Alert.AlertType.CONFIRMATION,
                        "Unsaved FXML draft", save, discard, ButtonType.CANCEL).showAndWait().orElse(ButtonType.CANCEL);
                if (choice == discard) {
                    stage.setOnCloseRequest(null);
                    stage.close();
                } else if (choice == save) {
                    // The window closes only after the save succeeds, back on the FX thread; a
                    // failed save keeps it open.
                    source.save().whenComplete((v, error) -> Platform.runLater(() -> {
                        if (error == null) {
                            stage.setOnCloseRequest(null);
                            stage.close();
                        }
                    }));
                }
            });
            stage.setOnHidden(event -> {
                source.close();
                host.close();
            });
            stage.show();
        }
    }

    /**
     * Host navigation may call in off the FX thread, so the work moves there and reports through
     * the returned future. The path is made real to match the editors keys; if the file is already
     * open, open just brings that window forward. With source set, the window's pane shows the
     * source at the location offset.
     */
    private CompletableFuture<Void> navigate(HostServices.Location location, boolean source) {
        var result = new CompletableFuture<Void>();
        Platform.runLater(() -> {
            try {
                var file = Path.of(location.document()).toRealPath();
                open(new Stage(), file);
                if (source) {
                    ((DesignerPane) editors.get(file).getScene().getRoot()).showSource(location.offset());
                }
                result.complete(null);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /**
     * Focuses the existing window for the file or builds and registers a new one; must run on the
     * FX thread after launch is loaded.
     */
    private void open(Stage stage, Path file) throws Exception {
        var identity = file.toRealPath();
        var existing = editors.get(identity);
        if (existing != null) {
            existing.show();
            existing.toFront();
            existing.requestFocus();
            return;
        }
        if (host == null) {
            host = new StandaloneHost(launch.runtimes(), new HostServices.Navigation() {
                @Override
                public CompletionStage<Void> open(HostServices.Location location) {
                    return navigate(location, false);
                }
                @Override
                public CompletionStage<Void> openSource(HostServices.Location location) {
                    return navigate(location, true);
                }
            }, d -> System.err.println(d.message()));
        }
        var pane = new DesignerPane(host.services(), launch, file);
        stage.setTitle("Welredex FX Designer — " + file.getFileName()
                + " [" + launch.context() + "]");
        stage.setScene(new Scene(pane, 1300, 850));
        windows++;
        editors.put(identity, stage);
        // A one-element array because the lambda can only capture effectively final locals; it
        // keeps a repeated close request from starting a second flush.
        var closing = new boolean[] {false};
        stage.setOnCloseRequest(event -> {
            // The request is always consumed; the window closes later from the async chain, after
            // the pane flushes pending edits and the host lists its unsaved drafts.
            event.consume();
            if (closing[0]) return;
            closing[0] = true;
            pane.flush()
                    .thenCompose(v -> host.services().documents().unsaved())
                    .whenComplete((drafts, error) -> Platform.runLater(() -> {
                        // A failed flush or query re-arms closing and shows the error. Drafts live
                        // in the shared host, so only the last window prompts. Example: with two
                        // windows, closing one sees windows equal to 2 and closes at once; its
                        // hidden handler lowers the count to 1, so the next close prompts.
                        if (error != null) {
                            closing[0] = false;
                            new Alert(Alert.AlertType.ERROR, error.getMessage()).show();
                        } else if (windows > 1 || drafts.isEmpty()) {
                            stage.setOnCloseRequest(null);
                            stage.close();
                        } else {
                            var save = new ButtonType("Save all");
                            var discard = new ButtonType("Discard drafts");
                            var dialog = new Alert(
                                    Alert.AlertType.CONFIRMATION, String.join("\n",
                                            drafts.stream().map(d -> d.document().toString()).toList()),
                                    save, discard, ButtonType.CANCEL);
                            dialog.setHeaderText("Unsaved FXML drafts");
                            var choice = dialog.showAndWait().orElse(ButtonType.CANCEL);
                            if (choice == ButtonType.CANCEL) {
                                closing[0] = false;
                                return;
                            }
                            if (choice == discard) {
                                stage.setOnCloseRequest(null);
                                stage.close();
                                return;
                            }
                            // Runs on a virtual thread because each step blocks on get. Every
                            // draft is saved through its own handle at the revision it was listed
                            // with, and the handle is closed even on failure. The first failure
                            // stops the loop and keeps the window open.
                            Thread.ofVirtual().start(() -> {
                                try {
                                    for (var draft : drafts) {
                                        var document = host.services().documents().open(draft.document())
                                                .toCompletableFuture().get();
                                        try {
                                            document.save(draft.revision()).toCompletableFuture().get();
                                        } finally {
                                            document.close();
                                        }
                                    }
                                    Platform.runLater(() -> {
                                        stage.setOnCloseRequest(null);
                                        stage.close();
                                    });
                                } catch (Exception failure) {
                                    Platform.runLater(() -> {
                                        closing[0] = false;
                                        new Alert(Alert.AlertType.ERROR,
                                                "Save failed: " + failure.getMessage()).show();
                                    });
                                }
                            });
                        }
                    }));
        });
        stage.setOnHidden(event -> {
            // The two-argument remove drops the entry only while it still maps to this stage.
            editors.remove(identity, stage);
            pane.close();
            if (--windows == 0) {
                host.close();
            }
        });
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
