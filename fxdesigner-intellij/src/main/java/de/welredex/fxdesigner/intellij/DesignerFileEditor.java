/*
 * Embeds a JavaFX designer view in an IDE editor tab, built in three hops. A pooled thread checks
 * the toolkit gate and loads the host settings. The Swing thread then creates the host and the
 * JFXPanel bridge, and the JavaFX thread builds the DesignerPane and its scene. Each queued hop
 * first checks the volatile disposed flag, so a tab closed mid-setup stops building, and a failure
 * at any hop only rewrites the status label. A half-second Swing timer re-checks the gate, and
 * dispose tears down the pane, scene and host on the JavaFX thread.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import de.welredex.fxdesigner.kit.DesignerPane;
import de.welredex.fxdesigner.workflow.HostLaunch;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class DesignerFileEditor extends UserDataHolderBase implements FileEditor {
  private final VirtualFile file;
  private final JPanel panel = new JPanel(new BorderLayout());
  private final JLabel status = new JLabel(
      "Checking exclusive JavaFX setup…");
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  /**
   * Written by dispose and read inside callbacks that run on the Swing and JavaFX threads, hence
   * volatile.
   */
  private volatile boolean disposed;
  /**
   * Stays null until setup reaches it, so dispose checks it before closing.
   */
  private IntellijHost host;
  /**
   * Assigned on the JavaFX thread, and the gate timer and dispose only touch it inside
   * Platform.runLater.
   */
  private DesignerPane pane;
  private JFXPanel bridge;
  /**
   * Created only after the bridge is added, and stopped by dispose.
   */
  private Timer gate;

  DesignerFileEditor(Project project, VirtualFile file) {
    this.file = file;
    // The label shows at once, so the tab displays progress text before any asynchronous step
    // finishes.
    panel.add(status, BorderLayout.NORTH);
    // The gate check and the settings loading run on a pooled thread, off the Swing thread, and
    // any exception thrown here goes to failed.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        ToolkitGate.check(project, file);
        // By default the settings file sits in a hidden folder under the project base directory.
        Path settings = Path.of(project.getBasePath(), ".welredex-fx-designer", "host.properties");
        String explicit = System.getProperty("acme.designer.launch");
        if (explicit != null) {
          // This file is loaded once only to read its configuration path. Both toRealPath calls
          // throw when a path does not exist, which lands in the outer catch and shows the failure
          // text.
          HostLaunch configured = HostLaunch.load(Path.of(explicit));
          // An explicit launch file is only honoured when it belongs to this project.
          if (configured.configuration().getParent().toRealPath().equals(Path.of(project.getBasePath()).toRealPath())) {
            settings = Path.of(explicit);
          }
        }
        // Example: with the property unset, or set to a file whose configuration lives outside the
        // project, the default host.properties under the project is loaded.
        var launch = HostLaunch.load(settings);
        // The Swing components are created on the Swing thread, and the disposed check drops the
        // work if the tab closed while the pooled step ran.
        SwingUtilities.invokeLater(() -> {
          if (disposed) {
            return;
          }
          try {
            // Host status messages are posted back to the Swing thread before they touch the
            // label.
            host = new IntellijHost(project, launch.runtimes(), d -> SwingUtilities.invokeLater(() -> status.setText(d.message())));
            // JFXPanel is created with the plugin's class loader as the context loader. The
            // finally block restores the previous loader even if construction throws, so the
            // shared Swing thread keeps its own loader.
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            try {
              Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
              bridge = new JFXPanel();
            } finally {
              Thread.currentThread().setContextClassLoader(previous);
            }
            // revalidate makes the layout pick up the newly added center component.
            panel.add(bridge, BorderLayout.CENTER);
            panel.revalidate();
            // Keeps the JavaFX runtime running when its last window or scene goes away, for
            // example when dispose detaches this editor's scene.
            Platform.setImplicitExit(false);
            // Queued only after the JFXPanel exists, because creating it starts the JavaFX
            // runtime. The disposed check again skips building for a closed tab.
            Platform.runLater(() -> {
              if (disposed) {
                return;
              }
              try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                pane = new DesignerPane(host.services(), launch, Path.of(file.getPath()));
                // The initial scene is 1200 by 800, and the status text changes only after the
                // scene is attached.
                bridge.setScene(new Scene(pane, 1200, 800));
                SwingUtilities.invokeLater(() -> status.setText(
                    "Acme FX Designer · JavaFX 26 · native IDE documents"));
              } catch (Exception e) {
                failed(e);
              }
            });
            // On every 500 ms tick on the Swing thread, if ToolkitGate no longer allows the setup,
            // the label changes. The pane is then closed and disabled on the JavaFX thread,
            // guarded against a pane that was never built.
            gate = new Timer(500, e -> {
              if (!ToolkitGate.allowed()) {
                status.setText("JavaFX configuration changed; restart required");
                Platform.runLater(() -> {
                  if (pane != null) {
                    pane.close();
                    pane.setDisable(true);
                  }
                });
              }
            });
            gate.start();
          } catch (Exception e) {
            failed(e);
          }
        });
      } catch (Exception e) {
        failed(e);
      }
    });
  }

  /**
   * Called from the pooled, Swing and JavaFX threads, so the label update is always posted to the
   * Swing thread. A null message prints as "null" through string concatenation.
   */
  private void failed(Throwable error) {
    SwingUtilities.invokeLater(() ->
        status.setText("Designer unavailable: " + error.getMessage() + ". Source editing remains available."));
  }

  @Override
  public JComponent getComponent() {
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    // Focus goes to the JavaFX bridge once it exists, and to the wrapping panel before that.
    return bridge == null ? panel : bridge;
  }

  @Override
  public String getName() {
    return "Acme Designer";
  }

  @Override
  public boolean isModified() {
    // Always false, so the IDE treats this tab as having no unsaved changes.
    return false;
  }

  @Override
  public boolean isValid() {
    // Becomes invalid after dispose or once the underlying virtual file is no longer valid.
    return !disposed && file.isValid();
  }

  @Override
  public VirtualFile getFile() {
    return file;
  }

  @Override
  public void setState(FileEditorState state) {
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changes.removePropertyChangeListener(listener);
  }

  @Override
  public void dispose() {
    // Set first so that any setup callback still queued sees the flag and returns early.
    disposed = true;
    // Stopping the timer keeps it from queuing pane work during teardown.
    if (gate != null) {
      gate.stop();
    }
    if (bridge != null) {
      // Decided on the JavaFX thread, so a pane it is still building is finished first. Order: flush,
      // then close the pane, detach the scene and close the host. whenComplete runs these whether or
      // not the flush failed. Without a pane or bridge, the host is closed directly.
      Platform.runLater(() -> {
        if (pane == null) {
          host.close();
          return;
        }
        pane.flush().whenComplete((v, error) -> {
          pane.close();
          bridge.setScene(null);
          if (host != null) {
            host.close();
          }
        });
      });
    } else if (host != null) {
      // Reached when the host was built but the bridge was not, for example when creating the
      // JFXPanel threw.
      host.close();
    }
  }
}
