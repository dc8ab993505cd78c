// Stand-in for the Scene Builder Kit's InspectorPanelController: fx:id and the editable layout and
// display properties of the selected object; a committed field is written into the document.
package com.oracle.javafx.scenebuilder.kit.editor.panel.inspector;

import com.oracle.javafx.scenebuilder.kit.editor.EditorController;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMObject;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class InspectorPanelController {
    /** The properties the designer turns back into source edits. */
    static final List<String> PROPERTIES = List.of("text", "caption", "style", "alignment", "spacing", "hgap", "vgap",
            "prefWidth", "prefHeight", "minWidth", "minHeight", "maxWidth", "maxHeight",
            "layoutX", "layoutY", "translateX", "translateY", "rotate", "scaleX", "scaleY",
            "visible", "managed", "disable", "opacity", "wrapText",
            "GridPane.columnIndex", "GridPane.rowIndex", "GridPane.columnSpan", "GridPane.rowSpan",
            "GridPane.hgrow", "GridPane.vgrow", "AnchorPane.topAnchor", "AnchorPane.bottomAnchor",
            "AnchorPane.leftAnchor", "AnchorPane.rightAnchor", "HBox.hgrow", "VBox.vgrow",
            "StackPane.alignment", "HBox.alignment", "VBox.alignment");
    private final EditorController editor;
    private final Label title = new Label(), message = new Label();
    private final GridPane rows = new GridPane();
    private final ScrollPane root = new ScrollPane(new VBox(6, title, rows, message));

    public InspectorPanelController(EditorController editor) {
        this.editor = editor;
        rows.setHgap(6); rows.setVgap(4); message.setWrapText(true); root.setFitToWidth(true);
        editor.getSelection().revisionProperty().addListener((observable, old, now) -> show());
        editor.fxomDocumentProperty().addListener((observable, old, now) -> show());
        show();
    }

    public Node getPanelRoot() { return root; }

    private void show() {
        rows.getChildren().clear(); message.setText("");
        FXOMObject object = editor.getSelection().getHitItem();
        title.setText(object == null ? "Nothing selected" : object.toString());
        if (object == null) return;
        row("fx:id", object.getFxId(), value -> object.getFxomDocument().setFxId(object, value));
        // Only this fixed list is offered, each as a plain text field. Scene Builder's inspector
        // instead builds typed editors, such as check boxes and choice lists, from its property
        // metadata, grouped into Properties, Layout and Code sections.
        for (String name : PROPERTIES)
            if (object.getFxomDocument().accepts(object, name))
                row(name, object.getAttribute(name), value -> object.getFxomDocument().setProperty(object, name, value));
    }

    /** Enter or leaving the field commits; a refused value is reported and the field reset. */
    private void row(String name, String value, Consumer<String> commit) {
        String shown = value == null ? "" : value;
        TextField field = new TextField(shown);
        Runnable apply = () -> {
            if (field.getText().equals(shown)) return;
            try { commit.accept(field.getText().trim()); message.setText(""); }
            catch (IllegalArgumentException e) { message.setText(e.getMessage()); field.setText(shown); }
        };
        field.setOnAction(event -> apply.run());
        field.focusedProperty().addListener((observable, was, now) -> { if (!now) apply.run(); });
        rows.addRow(rows.getRowCount(), new Label(name), field);
    }
}
