// Stand-in for the Scene Builder Kit's HierarchyPanelController: the object tree of the current
// document, kept in step with the selection both ways.
package com.oracle.javafx.scenebuilder.kit.editor.panel.hierarchy;

import com.oracle.javafx.scenebuilder.kit.editor.EditorController;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMDocument;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMObject;

import java.util.IdentityHashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class HierarchyPanelController {
    private final EditorController editor;
    private final TreeView<FXOMObject> tree = new TreeView<>();
    private final Map<FXOMObject, TreeItem<FXOMObject>> items = new IdentityHashMap<>();
    private boolean syncing;

    public HierarchyPanelController(EditorController editor) {
        this.editor = editor;
        editor.fxomDocumentProperty().addListener((observable, old, document) -> show(document));
        editor.getSelection().revisionProperty().addListener((observable, old, now) -> follow());
        tree.getSelectionModel().selectedItemProperty().addListener((observable, old, item) -> {
            if (!syncing && item != null && editor.getSelection().getHitItem() != item.getValue()) editor.getSelection().select(item.getValue());
        });
        show(editor.getFxomDocument());
    }

    public Node getPanelRoot() { return tree; }

    private void show(FXOMDocument document) {
        items.clear();
        syncing = true;
        try { tree.setRoot(document == null || document.getFxomRoot() == null ? null : item(document.getFxomRoot())); }
        finally { syncing = false; }
        follow();
    }

    private TreeItem<FXOMObject> item(FXOMObject object) {
        TreeItem<FXOMObject> item = new TreeItem<>(object);
        item.setExpanded(true); items.put(object, item);
        for (FXOMObject child : object.getChildObjects()) item.getChildren().add(item(child));
        return item;
    }

    private void follow() {
        // Only the hit item is mirrored, so the tree holds at most one selected row. Scene
        // Builder's hierarchy panel allows several selected objects.
        TreeItem<FXOMObject> item = items.get(editor.getSelection().getHitItem());
        syncing = true;
        try { if (item == null) tree.getSelectionModel().clearSelection(); else tree.getSelectionModel().select(item); }
        finally { syncing = false; }
    }
}
