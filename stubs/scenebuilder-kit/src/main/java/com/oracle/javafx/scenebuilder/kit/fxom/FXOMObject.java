// Stand-in for the Scene Builder Kit's FXOMObject: one object element of a loaded FXML document.
package com.oracle.javafx.scenebuilder.kit.fxom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public abstract class FXOMObject {
    final FXOMDocument document;
    final Element element;
    final FXOMObject parent;
    final List<FXOMObject> children = new ArrayList<>();
    final Object sceneGraphObject;

    FXOMObject(FXOMDocument document, Element element, FXOMObject parent, Object sceneGraphObject) {
        this.document = document; this.element = element; this.parent = parent; this.sceneGraphObject = sceneGraphObject;
        if (parent != null) parent.children.add(this);
    }

    /** The fx:id as currently kept in the document; empty when the element has none. */
    public String getFxId() { return element.getAttributeNS(FXOMDocument.FX, "id"); }

    /** The object FXMLLoader made for this element. */
    public Object getSceneGraphObject() { return sceneGraphObject; }

    public FXOMDocument getFxomDocument() { return document; }
    public FXOMObject getParentObject() { return parent; }
    public List<FXOMObject> getChildObjects() { return List.copyOf(children); }

    /** Tag name of the element, such as "Button" or "javafx.scene.layout.VBox". */
    public String getTypeName() { return element.getTagName(); }

    /** Value of a plain attribute of the element, null when absent. */
    public String getAttribute(String name) { return element.hasAttribute(name) ? element.getAttribute(name) : null; }

    @Override public String toString() {
        String type = getTypeName(); type = type.substring(type.lastIndexOf('.') + 1);
        return getFxId().isEmpty() ? type : type + " · " + getFxId();
    }
}
