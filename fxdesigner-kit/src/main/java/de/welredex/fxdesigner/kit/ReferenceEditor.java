/*
 * Edits the structure of one FXML source through a ReferenceDocument parsed from it, with a list
 * of its entries, an fx:id field and buttons to rename, copy, paste and delete subtrees. Each
 * text-changing button computes a Change from the selected entry's index and passes it to the edit
 * consumer as an Intent, together with the source text it was computed against. The editor never
 * rewrites the text itself. load must run with each new source so that the document, the list and
 * the selection match the text those indexes refer to.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.kit.ReferenceDocument.Change;
import de.welredex.fxdesigner.kit.ReferenceDocument.Clip;
import de.welredex.fxdesigner.kit.ReferenceDocument.Entry;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class ReferenceEditor extends VBox {
    /**
     * source is the exact text the change was computed from; validate is true for paste and delete
     * and false for rename.
     */
    record Intent(String source, String label, Change change, boolean validate) {}
    /**
     * Static, so a subtree copied in one editor can be pasted in any other editor instance; it is
     * only assigned when a copy succeeds.
     */
    private static Clip clipboard;
    private final ListView<Entry> nodes = new ListView<>();
    private final TextField name = new TextField();
    private final Label status = new Label();
    private final String origin;
    private final Consumer<Intent> edit;
    private ReferenceDocument document;
    private String source = "";
    private String actionStatus = "";
    /**
     * Set while load replaces the list, so the selection listener does not overwrite the name
     * field with intermediate selections.
     */
    private boolean loading;
    ReferenceEditor(String origin, Consumer<Intent> edit) {
        super(5);
        this.origin = origin;
        this.edit = edit;
        nodes.setId("structure-nodes");
        nodes.setPrefHeight(95);
        name.setId("structure-name");
        status.setId("structure-status");
        status.setWrapText(true);
        nodes.getSelectionModel().selectedItemProperty().addListener((_, _, n) -> {
            if (!loading && n != null) name.setText(n.id());
        });
        getChildren().addAll(new Label("Select a source object or its canvas item. Paste adds children to the selected Pane or Menu."),
                nodes, new HBox(6, new Label("fx:id"), name,
                        button("Rename identifier", () -> apply("Rename identifier", false,
                                () -> document.rename(selected(), name.getText()))),
                        button("Copy subtree", () -> {
                            try {
                                // Copying changes no text, so it bypasses apply and sends no
                                // Intent.
                                clipboard = document.copy(selected(), origin);
                                actionStatus = "Copied subtree and its associated bindings. Select a destination Pane or Menu in this or another View.";
                                status.setText(actionStatus);
                            } catch (Exception e) {
                                error(e.getMessage());
                            }
                        }),
                        button("Paste subtree", () -> apply("Paste subtree with bindings", true,
                                () -> document.paste(clipboard, selected(), origin))),
                        button("Delete subtree", () -> apply("Delete subtree with bindings", true,
                                () -> document.delete(selected())))), status);
    }
    private Button button(String text, Runnable action) {
        Button b = new Button(text); b.setOnAction(_ -> action.run()); return b;
    }
    private int selected() {
        Entry n = nodes.getSelectionModel().getSelectedItem();
        // When thrown inside a button action, this is caught by apply or by the copy handler, and
        // its message is shown in the status label.
        if (n == null) throw new IllegalArgumentException("Select a source object");
        return n.index();
    }
    private void apply(String label, boolean validate, Callable<Change> action) {
        try {
            Change change = action.call();
            // A change with no edits is dropped: no Intent is sent and the previous status stays.
            if (!change.edits().isEmpty()) {
                actionStatus = String.join("\n", change.notes());
                status.setText(actionStatus);
                edit.accept(new Intent(source, label, change, validate));
            }
        } catch (Exception e) { error(e.getMessage()); }
    }
    void selectIndex(Integer index) {
        if (index != null) nodes.getItems().stream().filter(e -> e.index() == index).findFirst().ifPresent(e -> nodes.getSelectionModel().select(e));
    }
    void load(String text, boolean writable) {
        setDisable(!writable);
        // The enabled state is set first, so a change in writability applies even when the text is
        // unchanged. source is assigned before parsing, so reloading identical text that failed to
        // parse returns early and keeps the error.
        if (source.equals(text)) return;
        source = text; loading = true;
        try {
            Entry current = nodes.getSelectionModel().getSelectedItem();
            document = new ReferenceDocument(text);
            nodes.getItems().setAll(document.entries);
            // Selection is carried over by fx:id because indexes shift when the text changes; an
            // entry with an empty id is never reselected, and the name field is cleared.
            Entry same = current == null ? null : document.entries.stream()
                    .filter(e -> !current.id().isEmpty() && e.id().equals(current.id())).findFirst().orElse(null);
            nodes.getSelectionModel().select(same); name.setText(same == null ? "" : same.id());
            List<String> errors = document.referenceErrors();
            // Reference errors take precedence; without them the last action's notes are shown
            // again.
            status.setText(errors.isEmpty() ? actionStatus : String.join("\n", errors));
        } catch (Exception e) {
            document = null; nodes.getItems().clear(); error("Structural actions unavailable: " + e.getMessage());
        } finally { loading = false; }
    }
    void error(String message) { status.setText(message); }
}
