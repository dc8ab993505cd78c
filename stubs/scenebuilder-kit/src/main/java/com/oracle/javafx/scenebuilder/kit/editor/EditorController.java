// Stand-in for the Scene Builder Kit's EditorController: owns the current FXOMDocument and the selection.
package com.oracle.javafx.scenebuilder.kit.editor;

import com.oracle.javafx.scenebuilder.kit.editor.selection.Selection;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMDocument;

import java.io.IOException;
import java.net.URL;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

public class EditorController {
    private final Selection selection = new Selection();
    private final ReadOnlyObjectWrapper<FXOMDocument> fxomDocument = new ReadOnlyObjectWrapper<>();

    public Selection getSelection() { return selection; }

    /** Null before the first successful load. */
    public FXOMDocument getFxomDocument() { return fxomDocument.get(); }

    public ReadOnlyObjectProperty<FXOMDocument> fxomDocumentProperty() { return fxomDocument.getReadOnlyProperty(); }

    /**
     * Loads the text into a new document with the thread's context class loader and clears the
     * selection. A text that does not load leaves the current document in place.
     */
    public void setFxmlTextAndLocation(String fxmlText, URL location) throws IOException {
        FXOMDocument next = new FXOMDocument(fxmlText, location, Thread.currentThread().getContextClassLoader());
        fxomDocument.set(next);
        selection.clear();
    }
}
