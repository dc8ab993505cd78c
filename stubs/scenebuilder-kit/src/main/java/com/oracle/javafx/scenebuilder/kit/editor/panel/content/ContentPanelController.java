// Stand-in for the Scene Builder Kit's ContentPanelController: shows the loaded scene graph; a mouse
// press selects the nearest object that has a driver, and the selection is outlined.
package com.oracle.javafx.scenebuilder.kit.editor.panel.content;

import com.oracle.javafx.scenebuilder.kit.editor.EditorController;
import com.oracle.javafx.scenebuilder.kit.editor.panel.content.driver.AbstractDriver;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMDocument;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMObject;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ContentPanelController {
    private final EditorController editor;
    private final Pane stage = new Pane();
    private final Rectangle outline = new Rectangle();
    private final ScrollPane root = new ScrollPane(stage);

    public ContentPanelController(EditorController editor) {
        this.editor = editor;
        outline.setManaged(false); outline.setMouseTransparent(true); outline.setFill(null);
        outline.setStroke(Color.DODGERBLUE); outline.setStrokeWidth(2); outline.setVisible(false);
        // The design surface does not operate the controls it shows.
        stage.addEventFilter(MouseEvent.ANY, event -> {
            // Only a press selects; there is no dragging, resizing or rubber-band selection,
            // unlike Scene Builder's content panel.
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED) pick(event.getPickResult().getIntersectedNode());
            event.consume();
        });
        editor.fxomDocumentProperty().addListener((observable, old, document) -> show(document));
        editor.getSelection().revisionProperty().addListener((observable, old, now) -> Platform.runLater(this::outline));
        show(editor.getFxomDocument());
    }

    public Node getPanelRoot() { return root; }

    /** Objects without a driver cannot be picked on the surface. */
    public AbstractDriver lookupDriver(FXOMObject object) {
        // Gives a new driver for any Node and null otherwise, whereas Scene Builder also has
        // drivers for non-Node objects such as tabs and table columns, so those cannot be picked
        // or outlined here.
        return object.getSceneGraphObject() instanceof Node ? new AbstractDriver() {} : null;
    }

    private void show(FXOMDocument document) {
        stage.getChildren().clear();
        if (document != null && document.getSceneGraphRoot() instanceof Node node) stage.getChildren().add(node);
        stage.getChildren().add(outline);
        outline();
    }

    private void pick(Node node) {
        FXOMDocument document = editor.getFxomDocument();
        if (document == null) return;
        for (Node n = node; n != null && n != stage; n = n.getParent())
            for (FXOMObject object : document.getObjects())
                if (object.getSceneGraphObject() == n && lookupDriver(object) != null) { editor.getSelection().select(object); return; }
    }

    private void outline() {
        FXOMObject hit = editor.getSelection().getHitItem();
        AbstractDriver driver = hit == null ? null : lookupDriver(hit);
        Bounds bounds = driver == null ? null : driver.getSceneBounds(hit);
        outline.setVisible(bounds != null);
        if (bounds == null) return;
        Bounds local = stage.sceneToLocal(bounds);
        outline.setX(local.getMinX()); outline.setY(local.getMinY()); outline.setWidth(local.getWidth()); outline.setHeight(local.getHeight());
    }
}
