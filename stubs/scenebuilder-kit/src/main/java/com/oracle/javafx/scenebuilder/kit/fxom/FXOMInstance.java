// Stand-in for the Scene Builder Kit's FXOMInstance: an object element that FXMLLoader instantiated.
package com.oracle.javafx.scenebuilder.kit.fxom;

import org.w3c.dom.Element;

public class FXOMInstance extends FXOMObject {
    FXOMInstance(FXOMDocument document, Element element, FXOMObject parent, Object sceneGraphObject) {
        super(document, element, parent, sceneGraphObject);
    }
}
