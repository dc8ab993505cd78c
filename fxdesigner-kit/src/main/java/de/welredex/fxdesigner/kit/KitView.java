/*
 * Holds one designer instance's host services together with a Scene Builder kit EditorController
 * that is created when the view is built. Building it off the JavaFX application thread throws.
 */
package de.welredex.fxdesigner.kit;

import com.oracle.javafx.scenebuilder.kit.editor.EditorController;

import de.welredex.fxdesigner.host.HostServices;

import javafx.application.Platform;

/** JavaFX-kit view for one designer instance. */
public final class KitView {

  private final HostServices host;

  private final EditorController editor;

  /** @throws IllegalStateException outside the JavaFX thread */
  public KitView(HostServices host) {
    // The check comes before any field is set, so no EditorController is ever created off the FX
    // thread.
    if (!Platform.isFxApplicationThread())
      throw new IllegalStateException("Kit requires the FX thread");
    this.host = java.util.Objects.requireNonNull(host);
        this.editor = new EditorController();
  }

  public EditorController editor() {
    return editor;
  }

  public HostServices host() {
    return host;
  }
}
