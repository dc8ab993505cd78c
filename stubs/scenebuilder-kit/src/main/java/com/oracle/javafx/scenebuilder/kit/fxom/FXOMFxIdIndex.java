// Stand-in for the Scene Builder Kit's FXOMFxIdIndex: the objects of one document by fx:id.
package com.oracle.javafx.scenebuilder.kit.fxom;

import java.util.HashMap;
import java.util.Map;

public class FXOMFxIdIndex {
    private final Map<String, FXOMObject> objects = new HashMap<>();

    public FXOMFxIdIndex(FXOMDocument document) {
        for (FXOMObject o : document.getObjects()) if (!o.getFxId().isEmpty()) objects.putIfAbsent(o.getFxId(), o);
    }

    /** The object with this fx:id, or null. */
    public FXOMObject lookup(String fxId) { return objects.get(fxId); }
}
