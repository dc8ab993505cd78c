// Stand-in for WelredexLib FX view 1.0.7: owns the view models and bindings of a load and releases them on close.
package de.welredex.fx.view;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ViewModelContext implements AutoCloseable {
    private final Deque<Runnable> releases = new ArrayDeque<>();

    public ViewModelContext() {
    }

    void onClose(Runnable release) {
        releases.push(release);
    }

    /** Removes the listeners and bindings of the load, newest first; a second close does nothing. */
    @Override
    public void close() {
        while (!releases.isEmpty()) {
            releases.pop().run();
        }
    }
}
