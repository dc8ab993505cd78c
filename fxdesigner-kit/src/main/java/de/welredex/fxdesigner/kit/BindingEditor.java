/*
 * A JavaFX panel that edits binding declarations of one kind (direct, computed, command or repeat)
 * in an FXML source text. load parses the text into entries for the list at the top. Picking an
 * entry fills the form fields and passes its target to navigate. Apply and remove send an Intent
 * with the source, the selected index and the current field values to the edit callback. The
 * inspect button passes the current values to discover, and the answer comes back through
 * metadata, which fills the choice boxes. The flags loading, followingCanvas and updatingChoices
 * stop listeners from reacting while the code itself changes the selection or the items.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class BindingEditor extends VBox {
    private final ListView<BindingDocument.Entry> bindings = new ListView<>();
    /**
     * Each id set here is a base name that the constructor later prefixes by kind; for example
     * "control" becomes "direct-control".
     */
    private final TextField control = field("control"), property = field("property"), path = field("path"),
            converter = field("converter"), method = field("method"),
            pane = field("pane"), component = field("component"), collection = field("collection");
    private final ComboBox<BindingMetadata.RepeatOption> repeatCollections = new ComboBox<>(),
            repeatComponents = new ComboBox<>(), repeatPanes = new ComboBox<>();
    private final ComboBox<BindingMetadata.Computed> methods = new ComboBox<>();
    private final BindingDocument.Kind kind; private final ComboBox<BindingMetadata.Converter> converters = new ComboBox<>();
    private final Button inspect = new Button("Find Converters / Validate");
    private final ComboBox<String> commandPaths = new ComboBox<>(), commandTargets = new ComboBox<>();
    private final ComboBox<String> direction = new ComboBox<>(); private final CheckBox replace = new CheckBox("Replace conflicting bindings");
    private final Label status = new Label("Open a valid FXML document to edit bindings."); private final Button fresh = new Button("New binding"), apply = new Button("Apply binding"),
            remove = new Button("Remove binding");
    /**
     * source is the last loaded text, compared in load to skip reloads. selected is the chosen
     * entry's index, or null for a new draft. writable enables all three buttons, and active also
     * enables apply; active is false for entries that cannot be edited.
     */
    private String source = ""; private Integer selected; private boolean loading, writable, active, followingCanvas, updatingChoices;
    private final Consumer<String> navigate;

    BindingEditor(BindingDocument.Kind kind, Consumer<Intent> edit, Consumer<String> navigate,
                  Consumer<BindingDocument.Values> discover) {
        this.kind = kind; boolean computed = kind == BindingDocument.Kind.COMPUTED; boolean repeat = kind == BindingDocument.Kind.REPEAT;
        boolean command = kind == BindingDocument.Kind.COMMAND;
        // For example, a COMMAND editor gets ids such as "command-path" and "command-bindings".
        String prefix = command ? "command-" : repeat ? "repeat-" : computed ? "computed-" : "direct-";
        this.navigate = navigate;
        for (TextField field : List.of(control, property, path, converter, method, pane, component, collection)) field.setId(prefix + field.getId());
        // Picking a discovered computed method copies its method name into the method field.
        methods.setId("computed-sources"); methods.setPrefWidth(680); methods.setOnAction(e -> {
            var m = methods.getValue(); if (m != null) method.setText(m.method());
        });
        if (computed) {
            inspect.setText("Find methods / Validate");
            fresh.setText("New Computed binding"); apply.setText("Apply Computed binding");
            remove.setText("Remove Computed binding");
        } if (command) {
            inspect.setText("Discover / Validate Commands");
            fresh.setText("New Command binding"); apply.setText("Apply Command binding");
            remove.setText("Remove Command binding");
            // Picking a discovered path or target copies it into the matching field; the null
            // check skips action events that carry no value.
            commandPaths.setOnAction(e -> { if (commandPaths.getValue() != null) path.setText(commandPaths.getValue()); });
            commandTargets.setOnAction(e -> { if (commandTargets.getValue() != null) control.setText(commandTargets.getValue()); });
        } if (repeat) {
            inspect.setText("Discover / Validate Repeat"); fresh.setText("New Repeat binding"); apply.setText("Apply Repeat binding");
            remove.setText("Remove Repeat binding");
        } setSpacing(5);
        converters.setId("direct-converters"); converters.setPrefWidth(680);
        inspect.setOnAction(e -> discover.accept(values()));
        converters.setOnAction(e -> { var c = converters.getValue(); if (c != null) converter.setText(c.name()); });
        // Converter suggestions belong to the values they were found for, so editing control,
        // property or path, or changing direction, discards them.
        for (TextField field : List.of(control, property, path)) field.textProperty().addListener((o, a, b) -> converters.getItems().clear());
        direction.valueProperty().addListener((o, a, b) -> converters.getItems().clear());
        bindings.setId(prefix + "bindings"); bindings.setPrefHeight(100);
        direction.setId("direct-direction"); direction.getItems().setAll("view", "model", "both"); direction.setValue("both");
        replace.setId(prefix + "replace"); status.setId(prefix + "status"); status.setWrapText(true);
        // The COMMAND kind falls through to the five-argument direct form with direction "both",
        // but fill then forces the direction to "view".
        fresh.setOnAction(e -> newBinding(repeat ? BindingDocument.Values.repeat("", "", "")
                : computed ? BindingDocument.Values.computed("", "", "")
                : new BindingDocument.Values("", "", "", "both", "")));
        // selected may be null here, which marks the values as a new declaration. Remove always
        // sends replace as false.
        apply.setOnAction(e -> edit.accept(new Intent(kind, source, selected, values(), false, replace.isSelected())));
        remove.setOnAction(e -> edit.accept(new Intent(kind, source, selected, values(), true, false)));
        bindings.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            // The loading guard ignores selection changes made by load and newBinding. b is null
            // when the selection is cleared.
            if (loading || b == null) return; selected = b.index(); active = b.editable(); fill(b.values()); replace.setSelected(false);
            // Navigation runs only for selections that did not come from selectControl, so
            // following the canvas does not send the target back to it.
            buttons(); if (!followingCanvas) navigate.accept(b.values().target());
            // active stays false for such an entry, so Apply is disabled while Remove stays
            // available.
            if (!b.editable()) status.setText("Nested property elements are preserved. Edit this declaration in Source, or remove it explicitly.");
        });
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(4);
        if (kind == BindingDocument.Kind.DIRECT) grid.addRow(0, new Label("Control (fx:id)"), control,
                new Label("Property"), property, new Label("Direction"), direction);
        if (kind == BindingDocument.Kind.DIRECT) grid.addRow(1, new Label("Model path"), path,
                new Label("Converter (optional)"), converter);
        else if (computed) {
            grid.addRow(0, new Label("Control (fx:id)"), control, new Label("Property"), property);
            grid.addRow(1, new Label("Controller method"), method);
            // Method suggestions depend on control and property, so editing either one discards
            // them.
            for (TextField field : List.of(control, property)) field.textProperty().addListener((o, a, b) -> methods.getItems().clear());
        } if (command) { grid.addRow(0, new Label("Control (fx:id)"), control, commandTargets);
            grid.addRow(1, new Label("Command path"), path, commandPaths); }
        if (repeat) {
            repeatCollections.setId("repeat-collections"); repeatComponents.setId("repeat-components");
            repeatPanes.setId("repeat-panes"); repeatCollections.setPrefWidth(420); repeatComponents.setPrefWidth(680);
            // updatingChoices keeps these handlers idle while metadata or invalidateDiscovery
            // replace the items. Choosing a collection also reruns discovery, so the component
            // choices can follow the new collection.
            repeatPanes.setPrefWidth(420); repeatCollections.setOnAction(e -> { var v = repeatCollections.getValue();
                if (v != null && !updatingChoices) { collection.setText(v.name()); discover.accept(values()); }}); repeatComponents.setOnAction(e -> {
                var v = repeatComponents.getValue(); if (v != null && !updatingChoices) component.setText(v.name()); });
            repeatPanes.setOnAction(e -> { var v = repeatPanes.getValue(); if (v != null && !updatingChoices) pane.setText(v.name()); });
            // Component choices depend on the collection, so any edit of the collection path
            // empties them.
            collection.textProperty().addListener((o, a, b) -> repeatComponents.getItems().clear());
            grid.addRow(0, new Label("Pane (fx:id)"), pane, repeatPanes); grid.addRow(1, new Label("Collection path"), collection, repeatCollections);
            grid.addRow(2, new Label("Component class"), component, repeatComponents);
        } getChildren().addAll(bindings, grid, repeat || command ? new HBox(8, inspect) : new HBox(8, inspect, computed ? methods : converters), new HBox(8, fresh, apply, remove, replace), status); buttons();
    }

    /**
     * The id set here is the base name that the constructor prefixes later.
     */
    private static TextField field(String name) { TextField f = new TextField(); f.setId(name); f.setPrefColumnCount(14); return f; }

    /**
     * All values are trimmed. The COMMAND kind uses the direct form, taking the direction from the
     * combo box, which fill keeps at "view".
     */
    private BindingDocument.Values values() {
        if (kind == BindingDocument.Kind.REPEAT) return BindingDocument.Values.repeat(pane.getText().trim(),
                    component.getText().trim(), collection.getText().trim());
        if (kind == BindingDocument.Kind.COMPUTED) return BindingDocument.Values.computed(control.getText().trim(), property.getText().trim(), method.getText().trim());
        return new BindingDocument.Values(control.getText().trim(), property.getText().trim(), path.getText().trim(),
                direction.getValue(), converter.getText().trim()); }
    /**
     * Every field is filled whatever the kind, so hidden fields also carry the entry's values into
     * values().
     */
    private void fill(BindingDocument.Values v) { control.setText(v.control()); property.setText(v.property()); path.setText(v.path());
        direction.setValue(kind == BindingDocument.Kind.COMMAND ? "view" : v.direction()); converter.setText(v.converter()); method.setText(v.method());
        pane.setText(v.pane()); component.setText(v.component()); collection.setText(v.collection()); }

    /**
     * Matching is exact and takes the first hit. Selecting that hit runs the selection listener,
     * which fills the form; with no hit, a draft is started from v.
     */
    void editProperty(BindingDocument.Values v) {
        var existing = bindings.getItems().stream().filter(e -> e.values().control().equals(v.control())
                && e.values().property().equals(v.property())).findFirst();
        if (existing.isPresent()) bindings.getSelectionModel().select(existing.get()); else newBinding(v);
    }

    /**
     * The selection is cleared under loading so the listener does not refill the form. With
     * selected null, apply describes a new declaration.
     */
    void newBinding(BindingDocument.Values v) { loading = true; bindings.getSelectionModel().clearSelection(); loading = false;
        selected = null; active = true; fill(v); replace.setSelected(false); buttons(); }

    /**
     * New needs writable; Apply needs writable and active; Remove needs writable and a selection.
     */
    private void buttons() { fresh.setDisable(!writable); apply.setDisable(!writable || !active); remove.setDisable(!writable || selected == null); }

    void load(String text, boolean editable) {
        // An identical text and editability returns early and keeps the current selection and
        // suggestions. Otherwise all discovered choices are dropped, because they belong to the
        // old text.
        if (source.equals(text) && writable == editable) return; converters.getItems().clear();
        methods.getItems().clear(); repeatCollections.getItems().clear(); repeatComponents.getItems().clear();
        repeatPanes.getItems().clear(); source = text; writable = editable;
        // selected and active are reset before parsing, so a failed parse leaves no selection
        // behind.
        loading = true; selected = null; active = false; try { BindingDocument doc = new BindingDocument(text, kind);
            bindings.getItems().setAll(doc.entries); bindings.getSelectionModel().clearSelection();
            status.setText(doc.errors().isEmpty() ? "Select a " + kind.element() + " or create a new binding. Validate to check this draft." :
                    String.join("\n", doc.errors())); } catch (Exception error) {
            // After a parse failure writable is false, so every button is disabled. The finally
            // block restores loading and the button states on both paths.
            bindings.getItems().clear(); writable = false;
            status.setText("Binding editing unavailable: " + error.getMessage()); } finally {
            loading = false; buttons(); }
    }

    /**
     * An entry that already targets id stays selected. Otherwise the first entry with that target
     * is selected, and followingCanvas keeps the listener from navigating back.
     */
    void selectControl(String id) { if (loading || id == null) return;
        BindingDocument.Entry selected = bindings.getSelectionModel().getSelectedItem();
        if (selected != null && selected.values().target().equals(id)) return;
        bindings.getItems().stream().filter(e -> e.values().target().equals(id)).findFirst().ifPresent(e -> {
            followingCanvas = true; try { bindings.getSelectionModel().select(e); } finally { followingCanvas = false; }
        }); }

    /**
     * Each problem becomes one line such as "ERROR name.text: message", or a single line saying
     * that none were found.
     */
    void metadata(BindingMetadata metadata, BindingDocument.Values requested, String provenance) {
        status.setText(provenance + " · ViewModel: " + metadata.viewModel() + " · Controller: " + metadata.controller() + "\n" +
                (metadata.problems().isEmpty() ? "No detected binding errors." : metadata.problems().stream()
                        .map(p -> p.severity() + " " + p.control() + "." + p.property() + ": " + p.message())
                        .collect(Collectors.joining("\n"))));
        // For the repeat kind the stored source is parsed again so that document errors are
        // appended. A parse failure replaces the whole status text.
        if (kind == BindingDocument.Kind.REPEAT) { try { List<String> errors = new BindingDocument(source, kind).errors();
            if (!errors.isEmpty()) status.setText(status.getText() + "\n" + String.join("\n", errors)); }
        catch (Exception error) { status.setText("Validation unavailable: " + error.getMessage()); }
        status.setText(status.getText() + "\nCompatibility uses declarations; construction and runtime values remain preview checks.");
        // Choices are applied only if the fields still equal the values the discovery ran for; if
        // the collection was edited in the meantime, the result is dropped.
        if (requested == null || !values().equals(requested)) return; updatingChoices = true; try {
            repeatCollections.getItems().setAll(metadata.collections()); repeatComponents.getItems().setAll(metadata.components());
            repeatPanes.getItems().setAll(metadata.panes()); } finally { updatingChoices = false; } return; }
        // Command paths and targets are applied without comparing against the requested values.
        if (kind == BindingDocument.Kind.COMMAND) { commandPaths.getItems().setAll(metadata.commandPaths());
            commandTargets.getItems().setAll(metadata.commandTargets()); return; }
        if (requested == null || !values().equals(requested)) return;
        if (kind == BindingDocument.Kind.COMPUTED) { methods.getItems().setAll(metadata.computed()); return; }
        converters.getItems().setAll(metadata.converters());
        // With a blank converter field and exactly one COMPATIBLE converter, setting the combo
        // value fires its action handler, which copies the name into the converter field. That
        // field's text does not clear the suggestions.
        List<BindingMetadata.Converter> matches = metadata.converters().stream().filter(c -> c.status().equals("COMPATIBLE")).toList();
        if (converter.getText().isBlank() && matches.size() == 1) { converters.setValue(matches.getFirst());
            status.setText(status.getText() + "\nUnique compatible Converter proposed; review and Apply binding."); }
    }

    /**
     * Only the command and repeat choices are cleared here; converter and method suggestions stay.
     */
    void invalidateDiscovery() { commandPaths.getItems().clear(); commandTargets.getItems().clear();
        updatingChoices = true; try { repeatCollections.getItems().clear(); repeatComponents.getItems().clear(); repeatPanes.getItems().clear(); }
        finally { updatingChoices = false; } }

    void error(String message) { status.setText(message); }

    /**
     * index is null when the values describe a new declaration.
     */
    record Intent(BindingDocument.Kind kind, String source, Integer index, BindingDocument.Values values, boolean remove, boolean replace) {}
}
