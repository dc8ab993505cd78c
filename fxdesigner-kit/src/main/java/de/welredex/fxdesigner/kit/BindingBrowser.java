/*
 * Shows binding-discovery results for one model path and lets the user turn a selected target into
 * a new direct binding. The owner passes a discover callback taking (path, direction) and a create
 * callback taking BindingDocument.Values; the buttons and combo boxes call them, and the owner
 * answers with show for fresh metadata or invalidate with a message. While show or invalidate
 * refill the controls, the updating flag keeps the combo boxes' action handlers from calling
 * discover again.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class BindingBrowser extends VBox {
	final ComboBox<BindingMetadata.Attribute> paths = new ComboBox<>();
	final ComboBox<String> directions = new ComboBox<>();
	final TableView<BindingMetadata.Target> targets = new TableView<>();
	final ListView<BindingMetadata.Computed> methods = new ListView<>();
	final Label status = new Label("Build and Refresh, then discover binding targets.");
	/**
	 * Set only inside show and invalidate. Setting a combo value there fires its onAction, and
	 * without this guard every refill would start another discovery.
	 */
	private boolean updating;

	BindingBrowser(BiConsumer<String, String> discover, Consumer<BindingDocument.Values> create) {
		setSpacing(5);
		paths.setId("binding-path");
		directions.setId("binding-direction");
		targets.setId("binding-targets");
		status.setId("binding-status");
		methods.setId("computed-methods");
		methods.setPrefHeight(100);
		paths.setPrefWidth(320);
		directions.getItems().setAll("view", "model", "both");
		directions.setValue("both");
		Button refresh = new Button("Discover bindings");
		refresh.setOnAction(e -> discover.accept(path(), directions.getValue()));
		Button use = new Button("Use selected target");
		use.setDisable(true);
		// Keeps the Use button disabled whenever the table has no selected row.
		targets.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> use.setDisable(b == null));
		use.setOnAction(e -> {
			var selected = targets.getSelectionModel().getSelectedItem();
			// The new binding takes control and property from the row, the path and direction from
			// the combos, and an empty converter.
			if (selected != null)
				create.accept(new BindingDocument.Values(selected.control(), selected.property(), path(),
						directions.getValue(), ""));
		});
		paths.setOnAction(e -> {
			if (!updating)
				discover.accept(path(), directions.getValue());
		});
		directions.setOnAction(e -> {
			// A direction change alone does nothing until a discovery has filled the path list.
			if (!updating && !paths.getItems().isEmpty())
				discover.accept(path(), directions.getValue());
		});
		column("Control", BindingMetadata.Target::control, 110);
		column("Property", BindingMetadata.Target::property, 120);
		column("Type", BindingMetadata.Target::type, 180);
		column("Compatibility", BindingMetadata.Target::status, 160);
		column("Explanation", BindingMetadata.Target::reason, 420);
		targets.setPrefHeight(160);
		status.setWrapText(true);
		getChildren().addAll(new HBox(8, refresh, new Label("Model path"), paths, new Label("Direction"), directions),
				status, targets, use, new Label("Computed sources (public Controller methods)"), methods);
	}

	private String path() {
		// An empty string stands for no selected attribute, so discover can run before the first
		// discovery.
		return paths.getValue() == null ? "" : paths.getValue().path();
	}

	private void column(String name, Function<BindingMetadata.Target, String> value, int width) {
		TableColumn<BindingMetadata.Target, String> c = new TableColumn<>(name);
		c.setCellValueFactory(v -> new ReadOnlyStringWrapper(value.apply(v.getValue())));
		c.setPrefWidth(width);
		targets.getColumns().add(c);
	}

	void invalidate(String message) {
		updating = true;
		try {
			paths.getItems().clear();
			paths.setValue(null);
			targets.getItems().clear();
			methods.getItems().clear();
			status.setText(message);
		} finally {
			updating = false;
		}
	}

	void show(BindingMetadata metadata, String provenance) {
		updating = true;
		try {
			paths.getItems().setAll(metadata.attributes());
			// Re-selects the attribute whose path matches the metadata's path; if none matches,
			// the combo is left empty.
			paths.setValue(metadata.attributes().stream().filter(a -> a.path().equals(metadata.path())).findFirst()
					.orElse(null));
			directions.setValue(metadata.direction());
			targets.getItems().setAll(metadata.targets());
			methods.getItems().setAll(metadata.computed());
			// The first line joins the Model, ViewModel and Controller names and the provenance
			// with middle dots; each diagnostic follows on its own line.
			status.setText("Model: " + metadata.model() + " \u00b7 ViewModel: " + metadata.viewModel()
					+ " \u00b7 Controller: " + metadata.controller() + " \u00b7 " + provenance + "\n"
					+ String.join("\n", metadata.diagnostics()));
		} finally {
			updating = false;
		}
	}
}
