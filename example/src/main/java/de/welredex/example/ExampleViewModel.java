/*
 * A view model exposing one command, clear, which sets the "tags" property from the ViewModel base
 * to a new empty list. The command reports itself executable only while the current tag list is
 * non-empty.
 */
package de.welredex.example;

import de.welredex.fx.view.Command;
import de.welredex.fx.view.ViewModel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;

public class ExampleViewModel extends ViewModel {
    private final Command clear;

    public ExampleViewModel(ExampleModel model) {
        super(model);
        Property<Object> tags = property("tags");
        clear = new Command() {
            @Override public void execute() { tags.setValue(new ArrayList<String>()); }
            @Override public ObservableBooleanValue executable() {
                // tags is passed as the dependency so the binding is recomputed whenever the
                // property's value is invalidated.
                return Bindings.createBooleanBinding(() -> !((List<?>) tags.getValue()).isEmpty(), tags);
            }
        };
    }

    /** Empties the tags; disabled while there are none. */
    public Command getClear() { return clear; }
}
