// Stand-in for the Scene Builder Kit's Selection: the one selected object of an EditorController.
package com.oracle.javafx.scenebuilder.kit.editor.selection;

import com.oracle.javafx.scenebuilder.kit.fxom.FXOMObject;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;

public class Selection {
    private final ReadOnlyIntegerWrapper revision = new ReadOnlyIntegerWrapper();
    private FXOMObject hitItem;

    /** The selected object, or null. */
    public FXOMObject getHitItem() { return hitItem; }

    /** Selects the object (null clears); the revision changes on every call. */
    public void select(FXOMObject object) { hitItem = object; revision.set(revision.get() + 1); }

    public void clear() { select(null); }

    public ReadOnlyIntegerProperty revisionProperty() { return revision.getReadOnlyProperty(); }
}
