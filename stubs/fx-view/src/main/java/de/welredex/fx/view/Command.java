// Stand-in for WelredexLib FX view 1.0.7: an action a ViewModel offers; a CommandBinding runs it from a
// button's onAction and disables the button while it is not executable.
package de.welredex.fx.view;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableBooleanValue;

@FunctionalInterface
public interface Command {
    void execute() throws Exception;

    default ObservableBooleanValue executable() {
        return new ReadOnlyBooleanWrapper(true);
    }
}
