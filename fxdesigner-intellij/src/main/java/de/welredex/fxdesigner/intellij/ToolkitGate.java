package de.welredex.fxdesigner.intellij;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

// Prevent both Scene Builder paths in the same IntelliJ process:
// the bundled editor provider and the application-wide embed.scene.builder path.
final class ToolkitGate {
  /**
   * initialized is only touched inside the synchronized check. revoked is volatile because the
   * registry listener writes it and allowed() reads it without the lock.
   */
  private static boolean initialized;
  private static volatile boolean revoked;

  static synchronized void check(Project project,
                                 VirtualFile file)
                                 throws Exception {
    if (revoked) {
      throw new IllegalStateException("JavaFX configuration changed; restart IntelliJ");
    }
    var build = ApplicationInfo.getInstance().getBuild().asString();
    // Only this exact build suffix is accepted.
    if (!build.endsWith("263.7307.200")) {
      throw new IllegalStateException(
        "Designer requires the qualified IntelliJ 263.7307.200 SDK"
      );
    }
    if (Registry.is("embed.scene.builder")) {
      throw new IllegalStateException(
        "Disable embed.scene.builder in IntelliJ Registry and restart. Keep " +
          "JavaFX/FXML language support enabled."
      );
    }

    // The bundled Scene Builder provider must be registered but must no longer
    // accept this FXML file.
    var provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.getExtensionList()
      .stream()
      .filter(p -> p.getEditorTypeId().equals("JavaFX-Scene-Builder"))
      .findFirst().orElseThrow(() ->
        new IllegalStateException("Bundled Scene Builder contract unavailable")
      );
    // accept is evaluated inside a read action.
    var accepted = ReadAction.compute(() ->
      provider.accept(project, file)
    );
    if (accepted) {
      throw new IllegalStateException("Bundled Scene Builder still accepts FXML; restart IntelliJ");
    }
    // The checks above run on every call. The native inspection below runs until it first
    // succeeds. A failure leaves initialized false, so it repeats next time.
    if (initialized) return;

    // Refuse to start if JavaFX native libraries are already loaded in this process;
    // jcmd reports the libraries loaded by the current VM.
    var out = Files.createTempFile("designer-native-", ".txt");
    try {
      var process = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "jcmd").toString(),
        Long.toString(ProcessHandle.current().pid()), "VM.dynlibs"
      ).redirectErrorStream(true).redirectOutput(out.toFile()).start();
      // A hung jcmd is killed after 15 seconds and treated as failure.
      if (!process.waitFor(15, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        throw new IllegalStateException("Cannot inspect loaded JavaFX libraries");
      }
      // A nonzero exit counts as failure as well, so the designer never starts without proof that
      // the library is absent.
      if (process.exitValue() != 0 || Files.readString(out).contains("libglass.")) {
        throw new IllegalStateException(
          "JavaFX already loaded or native inspection unavailable; " +
            "restart with bundled Scene Builder disabled"
        );
      }
    } finally { Files.deleteIfExists(out); }

    // Any later change of the registry flag revokes the gate until restart.
    Registry.get("embed.scene.builder").addListener(new RegistryValueListener() {
      @Override public void afterValueChanged(RegistryValue value) {
        revoked = true;
      }
    }, ApplicationManager.getApplication());
    initialized = true;
  }

  /**
   * Cheap check that does not repeat the native inspection.
   */
  static boolean allowed() {
    return !revoked && !Registry.is("embed.scene.builder");
  }
}
