// Stand-in for WelredexLib FX view 1.0.7: the result of a ViewLoader load.
package de.welredex.fx.view;

import javafx.scene.Parent;

public final class LoadedView {
    private final Parent root;

    LoadedView(Parent root) {
        this.root = root;
    }

    public Parent getRoot() {
        return root;
    }
}
