// Stand-in for WelredexLib FX view 1.0.7: the fx:define list of a view's binding declarations.
package de.welredex.fx.view;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.DefaultProperty;

@DefaultProperty("elements")
public final class BindingList {
    private final List<Object> elements = new ArrayList<>();

    /** Registers with the FXML load in progress on this thread, which applies it afterwards. */
    public BindingList() {
        List<BindingList> loading = ViewLoader.DECLARED.get();
        if (loading != null) {
            loading.add(this);
        }
    }

    public List<Object> getElements() {
        return elements;
    }
}
