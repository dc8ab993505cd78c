// Stand-in for the Scene Builder Kit's AbstractDriver: how the content panel treats one kind of object.
package com.oracle.javafx.scenebuilder.kit.editor.panel.content.driver;

import com.oracle.javafx.scenebuilder.kit.fxom.FXOMObject;

import javafx.geometry.Bounds;
import javafx.scene.Node;

public abstract class AbstractDriver {
    /** Scene bounds to outline when the object is selected; null when it shows no node. */
    public Bounds getSceneBounds(FXOMObject object) {
        return object.getSceneGraphObject() instanceof Node node && node.getScene() != null
                ? node.localToScene(node.getBoundsInLocal()) : null;
    }
}
