/*
 * Lists diagnostics and lets the user jump from a selected one to the FXML or apply one of its
 * quick fixes. The constructor receives the validate and navigate callbacks. Each `show` call
 * replaces the list, the status text and the callback that applies fixes. Selecting a diagnostic
 * refills the fix combo box from that diagnostic's own fixes, and the apply and go-to buttons stay
 * disabled until something is selected.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.host.HostServices.Diagnostic;
import de.welredex.fxdesigner.host.HostServices.QuickFix;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class DiagnosticsPane extends VBox {
	private final ListView<Diagnostic> problems = new ListView<>();
	private final ComboBox<QuickFix> fixes = new ComboBox<>();
	/**
	 * Replaced by every `show` call. The no-op default means a fix chosen before any `show` call
	 * does nothing.
	 */
	private java.util.function.Consumer<QuickFix> apply = fix -> {};
	private final Label state = new Label("Target validation not run");
	/**
	 * Cells read "severity · operation · message". Empty cells get null text so reused cells drop
	 * their old label.
	 */
	DiagnosticsPane(Runnable validate, java.util.function.Consumer<Diagnostic> navigate) {super(5);problems.setId("diagnostics-list");problems.setPrefHeight(110);state.setId("diagnostics-state");state.setWrapText(true);problems.setCellFactory(list -> new ListCell<>() {protected void updateItem(Diagnostic diagnostic, boolean empty) {super.updateItem(diagnostic, empty);setText(empty || diagnostic == null ? null : diagnostic.severity() + " · " + diagnostic.operation() + " · " + diagnostic.message());}});
		// Shared by double click, Enter and the Go to FXML button, and it does nothing while no
		// row is selected.
		Runnable open = () -> {var item = problems.getSelectionModel().getSelectedItem();if (item != null) navigate.accept(item);};
		problems.setOnMouseClicked(event -> {if (event.getClickCount() == 2) open.run();});problems.setOnKeyPressed(event -> {if (event.getCode() == KeyCode.ENTER) {open.run();event.consume();}});
		fixes.setId("diagnostic-fixes");fixes.setPromptText("Choose a fix");fixes.setPrefWidth(280);
		// Clearing the fix selection first keeps Apply disabled until a fix of the newly selected
		// diagnostic is chosen.
		problems.getSelectionModel().selectedItemProperty().addListener((observable, old, selected) -> {fixes.getSelectionModel().clearSelection();fixes.getItems().setAll(selected == null ? List.of() : selected.fixes());});
		var fix = new Button("Apply diagnostic fix");fix.disableProperty().bind(fixes.getSelectionModel().selectedItemProperty().isNull());
		fix.setOnAction(event -> {var selected = fixes.getValue();if (selected != null) apply.accept(selected);});
		var check = new Button("Validate View");check.setOnAction(event -> validate.run());
		var go = new Button("Go to FXML");go.setOnAction(event -> open.run());go.disableProperty().bind(problems.getSelectionModel().selectedItemProperty().isNull());
		getChildren().addAll(new HBox(6, check, go, fixes, fix), state, problems);
	}
	void show(List<Diagnostic> diagnostics, String context) {show(diagnostics, context, fix -> {});}
	/**
	 * The fix combo is emptied so no fix from the previous list remains selected under the new
	 * callback. The status reads, for example, "Validation · 3 diagnostics".
	 */
	void show(List<Diagnostic> diagnostics, String context, java.util.function.Consumer<QuickFix> action) {apply = action;fixes.getSelectionModel().clearSelection();fixes.getItems().clear();problems.getItems().setAll(diagnostics);state.setText(context + " · " + diagnostics.size() + " diagnostics");}
}
