/*
 * A fallback editor that shows a file's FXML as plain text when the designer cannot start, and
 * still applies, saves, undoes and redoes through a DocumentSession. The session opens
 * asynchronously, and every result is handled on the FX thread. Each successful result replaces
 * baseline with the latest snapshot and resets the text. The text area stays read-only until a
 * snapshot arrives, and whenever the baseline is not writable.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.DocumentSession;
import de.welredex.fxdesigner.host.HostServices;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public final class SourceOnlyPane extends BorderPane implements AutoCloseable {
    private final TextArea source = new TextArea();
    private final Label status = new Label();
    private DocumentSession document;
    private DocumentSnapshot baseline;
    private boolean closed;

    public SourceOnlyPane(HostServices host, Path file, String reason) {
        var unavailable = new Label("Designer unavailable: " + reason + " — correct local setup and reopen");
        var apply = new Button("Apply source");
        var save = new Button("Save");
        var undo = new Button("Undo");
        var redo = new Button("Redo");
        setTop(unavailable); setCenter(source);
        setBottom(new VBox(new ToolBar(apply, save, undo, redo), status));
        source.setEditable(false);
        apply.setOnAction(_ -> apply(false));
        save.setOnAction(_ -> apply(true));
        undo.setOnAction(_ -> { if (document != null) update(document.undo()); });
        redo.setOnAction(_ -> { if (document != null) update(document.redo()); });
        host.documents().open(file.toUri()).whenComplete((d, error) -> Platform.runLater(() -> {
            if (error != null) { status.setText(error.getMessage()); return; }
            // If the pane was closed before the open finished, the late session is closed here
            // instead of being kept.
            if (closed) { d.close(); return; }
            document = d; update(d.snapshot());
        }));
    }
    private CompletionStage<DocumentSnapshot> apply(boolean save) {
        if (document == null || baseline == null) return CompletableFuture.failedFuture(new IllegalStateException("Document not ready"));
        // Editing is locked while the request runs; update unlocks it once a result arrives.
        source.setEditable(false);
        // Unchanged text sends no edit and only fetches a snapshot. Otherwise the whole text
        // replaces the range from 0 to the baseline length, tied to the baseline revision.
        CompletionStage<DocumentSnapshot> edit = source.getText().equals(baseline.text()) ? document.snapshot()
                : document.apply(new EditBatch(baseline.revision(), "Edit FXML source",
                        List.of(new EditBatch.Replacement(0, baseline.text().length(), source.getText()))));
        if (save) edit = edit.thenCompose(snapshot -> document.save(snapshot.revision()));
        update(edit); return edit;
    }
    public CompletionStage<Void> save() { return apply(true).thenApply(_ -> null); }
    public boolean dirty() { return baseline != null && (baseline.dirty() || !source.getText().equals(baseline.text())); }
    private void update(CompletionStage<DocumentSnapshot> result) {
        result.whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (closed) return;
            // On failure, the baseline and the user's text are both kept, so the edit can be
            // retried.
            if (error != null) status.setText(String.valueOf(error.getMessage()));
            else { baseline = snapshot; source.setText(snapshot.text()); status.setText(snapshot.dirty() ? "Unsaved draft" : "Saved"); }
            // Runs on success and failure alike, so a failed apply does not leave the area locked.
            source.setEditable(baseline != null && baseline.writable());
        }));
    }
    @Override public void close() { closed = true; if (document != null) document.close(); }
}
