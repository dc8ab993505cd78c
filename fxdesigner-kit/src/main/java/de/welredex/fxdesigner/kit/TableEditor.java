/*
 * A JavaFX panel that edits table bindings held in a source text. load parses the text into a
 * TableDocument, lists its tables and the selected table's columns, and copies the selection into
 * text fields. Buttons turn the field values into replacement lists from TableDocument and pass
 * them, with the current source and a label, to the edit consumer as an Intent. Nothing is applied
 * here, so the lists only change when load receives new text. Discovery sends the current values
 * to the discover consumer, and metadata later fills the three choice boxes and the status label.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.kit.TableDocument.Column;
import de.welredex.fxdesigner.kit.TableDocument.Table;
import de.welredex.fxdesigner.protocol.BindingMetadata;
import de.welredex.fxdesigner.protocol.BindingMetadata.RepeatOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class TableEditor extends VBox {
    /**
     * Carries the source text the edits were computed against, the label of the change and its
     * replacements.
     */
    record Intent(String source, String label, List<EditBatch.Replacement> edits) {}

    private final Consumer<Intent> edit;
    private final Consumer<BindingDocument.Values> discover;
    private final ListView<Table> tables = new ListView<>();
    private final ListView<Column> columns = new ListView<>();
    private final TextField collection = field("collection"), row = field("row"),
            attribute = field("attribute"), header = field("header"), width = field("width");
    private final Label status = new Label();
    private final ComboBox<RepeatOption> collectionChoices = new ComboBox<>();
    private final ComboBox<RepeatOption> rowChoices = new ComboBox<>();
    private final ComboBox<RepeatOption> columnChoices = new ComboBox<>();
    /**
     * table and column hold the indexes of the selected table and column, and null means nothing
     * is selected. With no table, Apply Table creates a table instead of configuring one, and
     * Apply Column passes a null column on to writeColumn.
     */
    private String source = ""; private TableDocument document; private Integer table, column;
    /**
     * loading stops the selection listeners from reacting while load refills the lists.
     * updatingChoices stops the choice boxes' action handlers from overwriting fields or starting
     * discovery while their items are cleared or replaced.
     */
    private boolean loading; private boolean updatingChoices;

    TableEditor(Consumer<Intent> edit, Consumer<String> navigate,
                Consumer<BindingDocument.Values> discover) {
        super(5);
        this.edit = edit; this.discover = discover;
        collectionChoices.setId("table-collections");
        rowChoices.setId("table-rows");
        columnChoices.setId("table-attributes");
        for (ComboBox<RepeatOption> c : List.of(collectionChoices, rowChoices, columnChoices)) c.setPrefWidth(360);
        // Picking a collection writes the collection field, and that text change clears all
        // choices through the listener below. The discovery that follows is therefore needed to
        // fill them again.
        collectionChoices.setOnAction(e -> { RepeatOption v = collectionChoices.getValue(); if (v != null && !updatingChoices) { collection.setText(v.name()); discover.accept(values()); } });
        rowChoices.setOnAction(e -> { RepeatOption v = rowChoices.getValue(); if (v != null && !updatingChoices) row.setText(v.name()); });
        columnChoices.setOnAction(e -> { RepeatOption v = columnChoices.getValue(); if (v != null && !updatingChoices) attribute.setText(v.name()); });
        // Any collection edit, typed or chosen, clears the choices, because they answered a
        // request for the old value.
        collection.textProperty().addListener((o, a, b) -> invalidateDiscovery());
        setId("table-editor"); tables.setId("table-bindings");
        columns.setId("table-columns"); status.setId("table-status"); status.setWrapText(true);
        tables.setPrefHeight(65); columns.setPrefHeight(65);
        tables.getSelectionModel().selectedItemProperty().addListener((o,a,b) -> { if (!loading && b != null) select(b); });
        columns.getSelectionModel().selectedItemProperty().addListener((o,a,b) -> {
            // Column fields follow only user selection. During load the column list is rebuilt,
            // and this listener ignores those changes.
            if (loading || b == null) return; column = b.index(); attribute.setText(b.attribute());
            header.setText(b.header()); width.setText(b.width());
        });
        HBox tableFields = new HBox(6, new Label("Collection"), collection, new Label("Row Component"), row);
        HBox columnFields = new HBox(6, new Label("Attribute"), attribute, new Label("Header"), header,
                new Label("Width (optional)"), width);
        getChildren().addAll(tables, tableFields, new HBox(6,
                button("Discover / Validate Table", () -> discover.accept(values())),
                collectionChoices, rowChoices),
                new HBox(6,
                button("New Table", () -> { tables.getSelectionModel().clearSelection(); table = null; column = null; columns.getItems().clear(); collection.clear(); row.clear(); }),
                button("Apply Table", () -> change("Edit Table", () -> table == null
                        ? document.create(collection.getText(), row.getText())
                        : document.configure(table, collection.getText(), row.getText()))),
                button("Remove Table", () -> change("Remove Table", () -> document.removeTable(requireTable()))),
                button("Open selected Row Component", () -> {
                    // A blank row field does nothing rather than navigating to an empty name.
                    if (!row.getText().isBlank()) navigate.accept(row.getText());
                })),
                columns, columnFields, columnChoices,
                new HBox(6,
                button("New Column", () -> { column = null; columns.getSelectionModel().clearSelection(); attribute.clear(); header.clear(); width.clear(); }),
                button("Apply Column", () -> change("Edit Column", () -> document.writeColumn(
                        requireTable(), column, attribute.getText(), header.getText(), width.getText()))),
                button("Remove Column", () -> change("Remove Column", () -> document.removeColumn(requireTable(), requireColumn()))),
                button("Column up", () -> change("Move Column", () -> document.moveColumn(requireTable(), requireColumn(), -1))),
                button("Column down", () -> change("Move Column", () -> document.moveColumn(requireTable(), requireColumn(), 1)))),
                status);
    }

    private BindingDocument.Values values() {
        // The request is keyed by "@table:" plus the selected index, so with no table selected the
        // key ends in "null". metadata compares its reply against this value, so choices are
        // dropped if the selection or fields change before the reply arrives.
        return BindingDocument.Values.repeat("@table:" + table, row.getText(), collection.getText());
    }

    private TextField field(String name) { TextField f = new TextField(); f.setId("table-" + name); return f; }
    private Button button(String text, Runnable action) { Button b = new Button(text); b.setOnAction(e -> action.run()); return b; }
    /**
     * The exceptions thrown here reach the catch in change, so a missing selection shows up as a
     * status message.
     */
    private int requireTable() { if (table == null) throw new IllegalArgumentException("Select a Table"); return table; }
    private int requireColumn() { if (column == null) throw new IllegalArgumentException("Select a Column"); return column; }
    /**
     * An empty replacement list sends no Intent. Any exception, whether from the operation or a
     * require check, is reported in the status label and not passed on.
     */
    private void change(String label, Callable<List<EditBatch.Replacement>> operation) {
        try { List<EditBatch.Replacement> edits = operation.call(); if (!edits.isEmpty()) edit.accept(new Intent(source, label, edits)); }
        catch (Exception e) { error(e.getMessage()); }
    }
    /**
     * Switching tables clears the column selection and its fields before loading the new table's
     * columns. If loading fails, the column list is left empty and the error is shown.
     */
    private void select(Table value) {
        table = value.index(); collection.setText(value.collection()); row.setText(value.row());
        column = null; attribute.clear(); header.clear(); width.clear();
        try { columns.getItems().setAll(document.columns(table)); }
        catch (Exception e) { columns.getItems().clear(); error(e.getMessage()); }
    }
    /**
     * Selecting the matching table fires the selection listener, which calls select unless a load
     * is in progress.
     */
    void selectControl(String id) { if (id == null || id.isEmpty()) return;
        tables.getItems().stream().filter(t -> id.equals(t.id())).findFirst().ifPresent(t -> tables.getSelectionModel().select(t));
    }

    void load(String text, boolean writable) {
        setDisable(!writable);
        // Unchanged text skips reparsing, so a call that only changes writability keeps the
        // current selection and fields.
        if (source.equals(text)) return;
        source = text; invalidateDiscovery(); loading = true;
        try {
            document = new TableDocument(text); tables.getItems().setAll(document.tables);
            // The table at the previously selected index is reselected, so after an edit the user
            // stays at the same position. If that index no longer exists, the fields are cleared.
            // The column selection is always dropped.
            Table selected = document.tables.stream().filter(t -> table != null && t.index() == table)
                    .findFirst().orElse(null);
            tables.getSelectionModel().select(selected); columns.getItems().clear(); column = null;
            // select is called directly because loading is true, and the selection listener
            // ignores this change.
            if (selected != null) select(selected); else { table = null; collection.clear(); row.clear(); attribute.clear(); header.clear(); width.clear(); }
            // Structural errors come first, followed by a fixed reminder that row alignment and
            // types are not checked here.
            List<String> errors = document.errors();
            status.setText((errors.isEmpty() ? "No structural Table/Column errors."
                    : String.join("\n", errors))
                    + "\nColumn/Row alignment and type compatibility are unverified. Open Row Component to review its positional fields; Column edits never rearrange the shared Row layout.");
        } catch (Exception e) {
            // source already holds the failed text, so the same text is not parsed again until it
            // changes.
            document = null; tables.getItems().clear(); columns.getItems().clear();
            table = null; column = null;
            error("Table editor unavailable: " + e.getMessage());
        } finally { loading = false; }
    }

    void invalidateDiscovery() {
        // The flag keeps the clearing from firing the choice handlers.
        updatingChoices = true;
        try { collectionChoices.getItems().clear(); rowChoices.getItems().clear(); columnChoices.getItems().clear(); }
        finally { updatingChoices = false; }
        status.setText("Document/build or collection changed; Discover / Validate Table again. "
                + "Row alignment unverified.");
    }

    void metadata(BindingMetadata metadata, BindingDocument.Values requested, String provenance) {
        ArrayList<String> messages = new ArrayList<>();
        // Structural errors from the document are combined with the metadata problems whose
        // property relates to tables.
        if (document != null) messages.addAll(document.errors());
        for (BindingMetadata.Problem p : metadata.problems())
            if (Set.of("collection", "row", "columns", "alignment", "Table").contains(p.property()))
                messages.add(p.severity() + " " + p.control() + ": " + p.message());
        status.setText(provenance + "\n" + (messages.isEmpty()
                ? "No Table compatibility errors found." : String.join("\n", messages))
                + "\nDiagnostics describe the current document. Choices compare the requested collection. "
                + "Open Row Component to resolve alignment warnings; its layout is never changed automatically.");
        // choices only apply when they answer the values currently in the fields
        if (requested != null && requested.equals(values())) {
            // The guard keeps the refilled choices from being written back into the fields.
            updatingChoices = true;
            try { collectionChoices.getItems().setAll(metadata.tableCollections());
                rowChoices.getItems().setAll(metadata.tableRows());
                columnChoices.getItems().setAll(metadata.tableColumns()); }
            finally { updatingChoices = false; }
        }
    }

    /**
     * The message replaces the whole status, including any diagnostics shown earlier.
     */
    void error(String message) { status.setText(message); }
}
