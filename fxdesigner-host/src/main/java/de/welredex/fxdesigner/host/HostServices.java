/*
 * Bundles the six capabilities the designer needs from its host into one record whose constructor
 * rejects any null. Each capability is an interface, and several optional operations have
 * defaults: creating documents and listing unsaved ones fail with UnsupportedOperationException,
 * change and save listeners and diagnostic replacement do nothing, and component lookup finds
 * nothing. The nested records check their values when built, so an existing Location, SourceRange,
 * QuickFix, RuntimeInstallation or BuildRequest already meets its limits.
 */
package de.welredex.fxdesigner.host;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Fixed native capabilities. */
public record HostServices(
    Documents documents,
    Builds builds,
    Runtimes runtimes,
    Navigation navigation,
    Diagnostics diagnostics,
    SessionScope lifecycle) {
  public HostServices {
    Objects.requireNonNull(documents);
    Objects.requireNonNull(builds);
    Objects.requireNonNull(runtimes);
    Objects.requireNonNull(navigation);
    Objects.requireNonNull(diagnostics);
    Objects.requireNonNull(lifecycle);
  }

  public interface Documents {
    CompletionStage<DocumentSession> open(URI file);

    default CompletionStage<DocumentSession> create(URI file, String text) {
      return CompletableFuture.failedFuture(new UnsupportedOperationException("Host does not support new documents"));
    }

    /**
     * The returned handle's close does nothing, so callers can close registrations the same way
     * whether or not the host reports changes.
     */
    default AutoCloseable onChange(java.util.function.Consumer<URI> listener) {
      return () -> {};
    }

    default AutoCloseable onSave(java.util.function.Consumer<URI> listener) {
      return () -> {};
    }

    /** Snapshots of the open documents; defaults to the unsaved ones. */
    default CompletionStage<java.util.List<DocumentSnapshot>> snapshots() {
      // A host overriding neither this nor unsaved gets a failed stage.
      return unsaved();
    }

    default CompletionStage<java.util.List<DocumentSnapshot>> unsaved() {
      return CompletableFuture.failedFuture(
          new UnsupportedOperationException("Host must enumerate known unsaved build inputs"));
    }
  }

  public enum RuntimeRole {
    BUILD,
    TARGET
  }

  public record RuntimeInstallation(Path javaHome, int javaFeature) {
    /**
     * javaFeature must be at least 1; zero and negatives throw.
     */
    public RuntimeInstallation {
      Objects.requireNonNull(javaHome);
      if (javaFeature < 1) throw new IllegalArgumentException("Invalid Java feature");
    }
  }

  public interface Runtimes {
    CompletionStage<RuntimeInstallation> resolve(String logicalName, RuntimeRole role);
  }

  public record Location(URI document, int offset) {
    public Location {
      Objects.requireNonNull(document);
      if (offset < 0) throw new IllegalArgumentException("Negative offset");
    }
  }

  /** Opens document locations in the host. */
  public interface Navigation {
    CompletionStage<Void> open(Location location);

    /**
     * Hosts without separate source navigation fall back to plain open.
     */
    default CompletionStage<Void> openSource(Location location) {
      return open(location);
    }

    default CompletionStage<java.util.List<Location>> componentSources(String type) {
      return CompletableFuture.completedFuture(java.util.List.of());
    }
  }

  public enum Severity {
    INFO,
    WARNING,
    ERROR
  }

  /** Diagnostic source range; start is non-negative and end is not before start. */
  public record SourceRange(int start, int end) {
    public SourceRange {
      if (start < 0 || end < start) throw new IllegalArgumentException("Invalid diagnostic range");
    }
  }

  /** Labelled, non-empty set of replacements. */
  public record QuickFix(String label, java.util.List<EditBatch.Replacement> edits) {
    public QuickFix {
      if (label == null || label.isBlank()) throw new IllegalArgumentException("Missing fix label");
      // Copied before the emptiness check, so a null list throws NullPointerException and an empty
      // one IllegalArgumentException.
      edits = java.util.List.copyOf(edits);
      if (edits.isEmpty()) throw new IllegalArgumentException("Empty fix");
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public record Diagnostic(
      String operation,
      Severity severity,
      String message,
      Optional<Location> location,
      Optional<SourceRange> range,
      java.util.List<QuickFix> fixes) {
    /**
     * Shorthand for a diagnostic with no range and no fixes.
     */
    public Diagnostic(
        String operation, Severity severity, String message, Optional<Location> location) {
      this(operation, severity, message, location, Optional.empty(), java.util.List.of());
    }

    public Diagnostic {
      Objects.requireNonNull(operation);
      Objects.requireNonNull(severity);
      Objects.requireNonNull(message);
      // location and range must be Optional values, never null, and fixes must be a non-null list;
      // it is copied.
      Objects.requireNonNull(location);
      Objects.requireNonNull(range);
      fixes = java.util.List.copyOf(fixes);
    }
  }

  public interface Diagnostics {
    void report(Diagnostic diagnostic);

    /** Replaces the diagnostics an owner reported; does nothing by default. */
    default void replace(
        String owner,
        DocumentSnapshot source,
        String context,
        java.util.List<Diagnostic> diagnostics) {}

    /** Variant with a callback that applies a chosen quick fix; delegates by default. */
    default void replace(
        String owner,
        DocumentSnapshot source,
        String context,
        java.util.List<Diagnostic> diagnostics,
        java.util.function.Consumer<QuickFix> apply) {
      // Drops the apply callback, so a host overriding only the four-argument form receives the
      // diagnostics without it, and a host overriding neither ignores the call.
      replace(owner, source, context, diagnostics);
    }

    default void clear(String owner) {}
  }

  public record BuildRequest(
      Path directory,
      java.util.List<String> command,
      java.util.Map<String, String> environment) {
    public BuildRequest {
      Objects.requireNonNull(directory);
      // Both collections are copied, and the empty-command check runs on the copy.
      command = java.util.List.copyOf(command);
      environment = java.util.Map.copyOf(environment);
      if (command.isEmpty()) throw new IllegalArgumentException("Empty build command");
    }
  }

  public record BuildOutput(boolean stderr, String line) {}

  public record BuildResult(int exitCode, boolean cancelled) {}

  public interface BuildRun extends AutoCloseable {
    CompletionStage<BuildResult> completion();

    void cancel();

    /**
     * Closing a run cancels it, so leaving a try-with-resources block ends any build still in
     * progress through cancel.
     */
    @Override
    default void close() {
      cancel();
    }
  }

  public interface Builds {
    BuildRun start(BuildRequest request, java.util.function.Consumer<BuildOutput> output)
        throws IOException;
  }
}
