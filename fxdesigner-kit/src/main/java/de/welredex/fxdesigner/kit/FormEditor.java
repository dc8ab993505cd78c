/*
 * Edits an FXML document through a form backed by `FormDocument`: it inserts palette controls into
 * a destination slot at a position, moves the selected control, and sets, resets or binds one of
 * its properties. `load` parses the source and refills every combo box, trying to keep the
 * previously selected control and slot. Each edit is built by `FormDocument` and handed to the
 * submit callback. The fx:id that edit selects is kept in `pendingId`, so the reload that follows
 * selects that control. Event-handler and HtmlViewer-reference properties get a method list or a
 * viewer combo box instead of the plain text area.
 */
package de.welredex.fxdesigner.kit;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

final class FormEditor extends VBox {
	private final ComboBox<String> palette = combo("form-palette");
	private final ComboBox<FormDocument.Slot> destination = combo("form-destination");
	private final Label destinationInfo = new Label();
	/**
	 * Starts at the range 0..0, and `setPosition` replaces it once a destination is known.
	 */
	private final Spinner<Integer> position = new Spinner<>(0, 0, 0);
	private final ComboBox<FormDocument.Item> selected = combo("form-control");
	private final ComboBox<FormDocument.Field> field = combo("form-property");
	private final ComboBox<String> viewers = combo("form-viewer-reference");
	private final ComboBox<String> handlers = combo("form-event-handlers");
	/**
	 * Empty means controller methods are not yet verified. A present list restricts which handler
	 * names Set property accepts.
	 */
	private Optional<List<String>> verifiedHandlers = Optional.empty();
	private final TextArea value = new TextArea();
	private final Label details = new Label(), message = new Label();
	private final java.util.function.Consumer<FormDocument.Edit> submit;
	private FormDocument form;
	/**
	 * `text` is the last loaded source, used to skip identical reloads. `pendingId` is the fx:id
	 * the last submitted edit wants selected after the resulting reload.
	 */
	private String text = "", pendingId = "";
	/**
	 * True while `load` refills combo boxes, so the control-selection handler neither rebuilds
	 * fields nor selects on the canvas mid-load.
	 */
	private boolean loading;
	FormEditor(java.util.function.Consumer<FormDocument.Edit> submit, java.util.function.Consumer<Integer> selectCanvas, java.util.function.Consumer<BindingDocument.Values> bind) {
		super(5);this.submit = submit;
		position.setId("form-position");position.setPrefWidth(74);handlers.setPromptText("Choose controller method");handlers.managedProperty().bind(handlers.visibleProperty());handlers.setVisible(false);handlers.setOnAction(event -> {if (handlers.getValue() != null) value.setText(handlers.getValue());});viewers.setPromptText("Choose HtmlViewer");viewers.managedProperty().bind(viewers.visibleProperty());value.managedProperty().bind(value.visibleProperty());value.setId("form-value");value.setPrefRowCount(2);details.setId("form-field-type");message.setId("form-message");message.setWrapText(true);
		selected.setOnAction(event -> {
			if (loading || selected.getValue() == null) return;
			updateFields();
			var item = selected.getValue();
			// Makes the first slot owned by the chosen control the destination, so Insert targets
			// that control next.
			destination.getItems().stream().filter(slot -> slot.owner().equals(item)).findFirst().ifPresent(destination::setValue);
			selectCanvas.accept(item.index());
		});
		destination.setOnAction(event -> setPosition());
		field.setOnAction(event -> showValue());
		getChildren().addAll(
				row(new Label("Palette"), palette, new Label("Destination"), destination, new Label("Position"), position, button("Insert control", () -> perform(() -> form.add(palette.getValue(), destination.getValue(), position.getValue())))),
				destinationInfo,
				row(new Label("Selected control"), selected, button("Move to destination", () -> perform(() -> form.move(selected.getValue(), destination.getValue(), position.getValue())))),
				row(new Label("Property"), field, details),
				handlers, viewers, value,
				row(button("Set property", () -> perform(() -> {
					// Handler names are checked only once a verified list exists. While it is
					// empty, any typed name is accepted.
					if (eventSelected() && verifiedHandlers.isPresent() && !verifiedHandlers.get().contains(value.getText())) throw new IllegalArgumentException("No accessible controller method " + value.getText() + " for ActionEvent. Choose a listed method with no argument or a compatible event argument.");
					// For viewer references the combo choice is written, and no choice becomes an
					// empty string.
					return form.set(selected.getValue(), field.getValue(), viewers.isVisible() ? Objects.toString(viewers.getValue(), "") : value.getText(), false);
				})), button("Reset property", () -> perform(() -> form.set(selected.getValue(), field.getValue(), "", true))), button("Bind property", () -> {
					var item = selected.getValue();var property = field.getValue();
					if (item == null || item.id().isEmpty() || property == null) message.setText("Select a control with an fx:id and a property.");
					else if (!property.bindable()) message.setText("This setting has no writable JavaFX property for DirectBinding.");
					else bind.accept(new BindingDocument.Values(item.id(), property.name(), "", "view", ""));
				})),
				message);
	}
	private static FlowPane row(Node... nodes) {return new FlowPane(6, 4, nodes);}
	private static <T> ComboBox<T> combo(String id) {var combo = new ComboBox<T>();combo.setId(id);return combo;}
	private static Button button(String label, Runnable action) {var button = new Button(label);button.setOnAction(event -> action.run());return button;}
	private void perform(java.util.function.Supplier<FormDocument.Edit> change) {
		// An edit with no changes is dropped and the current message is kept. A RuntimeException
		// from building the edit becomes the message instead of propagating.
		try {var edit = change.get(); if (edit.changes().isEmpty()) return; pendingId = edit.selectId(); message.setText(""); submit.accept(edit);}
		catch (RuntimeException exception) {message.setText(exception.getMessage());}
	}
	void selectViewerField() {field.getItems().stream().filter(property -> property.type().equals(FormDocument.VIEWER_REFERENCE)).findFirst().ifPresent(field::setValue);}
	void selectIndex(Integer index) {
		if (form == null || index == null || loading) return;
		// Only a different item is set, so an unchanged selection does not run the selection
		// handler again.
		form.items.stream().filter(item -> item.index() == index).findFirst().ifPresent(item -> {if (!item.equals(selected.getValue())) selected.setValue(item);});
	}
	private void setPosition() {
		var slot = destination.getValue();
		var hint = form == null ? "" : form.destinationInfo(slot);
		destinationInfo.setText(hint);destinationInfo.setVisible(!hint.isEmpty());destinationInfo.setManaged(!hint.isEmpty());
		var size = form == null || slot == null ? 0 : form.size(slot);
		// The spinner spans 0..size and starts at size, so by default the control is appended. For
		// example, a slot holding 3 controls offers 0..3 and starts at 3.
		position.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, size, size));
	}
	private void updateFields() {
		var item = selected.getValue(); var previous = field.getValue();field.getItems().setAll(item == null ? List.of() : form.fields(item));
		// Keeps the previous property when the new control's field list contains an equal one,
		// otherwise picks the first. Either way the value editor is refreshed.
		if (previous != null && field.getItems().contains(previous)) field.setValue(previous); else field.getSelectionModel().selectFirst(); showValue();
	}
	/**
	 * An empty Optional disables the method combo. The status line changes only while an
	 * event-handler property is shown.
	 */
	void eventHandlers(Optional<List<String>> names) {verifiedHandlers = names;handlers.getItems().setAll(names.orElse(List.of()));handlers.setDisable(names.isEmpty());if (eventSelected()) showHandlerStatus();}
	private boolean eventSelected() {return field.getValue() != null && field.getValue().type().equals("Event handler");}
	private void showHandlerStatus() {details.setText(verifiedHandlers.isEmpty()
			? "ActionEvent · Build and Refresh to check controller methods"
			: "ActionEvent · methods from the compiled controller");}
	private void showValue() {
		handlers.setVisible(eventSelected());handlers.getSelectionModel().clearSelection();
		var f = field.getValue(); var item = selected.getValue();
		var viewerReference = f != null && f.type().equals(FormDocument.VIEWER_REFERENCE);
		viewers.setVisible(viewerReference); value.setVisible(!viewerReference); viewers.getItems().clear(); viewers.setValue(null);
		if (form == null || item == null || f == null) {details.setText("");value.clear();return;}
		// Produces, for example, "String · default (empty) · editable". List-of-strings properties
		// point to binding instead.
		details.setText(f.type() + " · default " + (f.fallback().isEmpty() ? "(empty)" : f.fallback()) + " · " + (f.type().equals("ObservableList<String>") ? "bind to a model list" : (f.editable() ? "editable" : "read only")));
		if (eventSelected()) showHandlerStatus(); var current = form.value(item, f);
		// A stored target missing from the candidates is reported as unresolved. An empty value
		// with no candidates explains that no earlier HtmlViewer exists.
		if (viewerReference) {viewers.getItems().setAll(form.viewerTargets(item)); if (viewers.getItems().contains(current)) viewers.setValue(current); else if (!current.isEmpty()) details.setText("Unresolved or incompatible HtmlViewer target " + current); else if (viewers.getItems().isEmpty()) details.setText("No HtmlViewer with an earlier fx:id.");}
		value.setEditable(f.editable()); value.setText(current);
	}
	String load(String source, boolean writable) {
		// Disabled when not writable, or when the last parse failed (no form) and the same source
		// arrives again.
		setDisable(!writable || form == null && source.equals(text));
		// Unchanged source is not reparsed, and no requested id is reported.
		if (source.equals(text)) return "";
		var old = selected.getValue();var slot = destination.getValue();
		// The id to reselect is `pendingId` from the last edit, else the previous control's id. If
		// both are empty, the old item is matched by equality. `pendingId` is cleared and returned
		// whether or not parsing succeeds.
		var id = pendingId.isEmpty() ? old == null ? "" : old.id() : pendingId;var requested = pendingId;pendingId = "";text = source;loading = true;
		try {form = new FormDocument(source);
			var paletteType = palette.getValue();palette.getItems().setAll(form.palette());palette.setValue(palette.getItems().contains(paletteType) ? paletteType : "Label");
			selected.getItems().setAll(form.items);destination.getItems().setAll(form.slots);
			selected.setValue(form.items.stream().filter(item -> id.isEmpty() ? item.equals(old) : item.id().equals(id)).findFirst().orElse(form.items.isEmpty() ? null : form.items.getFirst()));
			// The new parse yields new slot objects, so a slot also matches by the same owner
			// fx:id and property name; otherwise the first slot is used.
			destination.setValue(form.slots.stream().filter(candidate -> candidate.equals(slot) || slot != null && !slot.owner().id().isEmpty() && candidate.owner().id().equals(slot.owner().id()) && candidate.property().equals(slot.property())).findFirst().orElse(form.slots.isEmpty() ? null : form.slots.getFirst()));
			updateFields();setPosition();message.setText("");
		} catch (Exception exception) {form=null;selected.getItems().clear();destination.getItems().clear();field.getItems().clear();setDisable(true);message.setText(exception.getMessage());return requested;} finally {loading=false;}
	return requested;}
}
