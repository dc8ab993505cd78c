/*
 * Refreshes a build snapshot for one configured context. start records a Run and hands execute to
 * a virtual thread. execute saves approved unsaved inputs, copies the project into a private work
 * directory and runs Maven there with isolated settings. It then publishes the captured result to
 * the SnapshotStore and completes the Run's future with an Outcome. The input fingerprint taken
 * before the copy is checked again before the build and after it, so a change to sources or Maven
 * settings gives STALE instead of a snapshot. previewCurrent re-verifies a stored snapshot against
 * current configuration, runtimes, inputs and open documents before leasing it, while
 * previewLastSuccessful leases without those checks.
 */
package de.welredex.fxdesigner.build;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.welredex.fxdesigner.config.ConfigurationFiles;
import de.welredex.fxdesigner.config.ContextCatalog;
import de.welredex.fxdesigner.config.DesignerConfiguration;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.host.HostServices;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class BuildRefresh implements AutoCloseable {
    public enum Status {READY, NEEDS_SAVE, CANCELLED, FAILED, STALE}
    /**
     * fallbackMaven is not checked here and may be null; command then requires a Maven wrapper
     * inside the copied project.
     */
    public record Request(Path configuration, String context, Path fallbackMaven) {
        public Request {
            Objects.requireNonNull(configuration);
            Objects.requireNonNull(context);
        }
    }
    /**
     * snapshot and reactor are filled only for READY and unsaved only for NEEDS_SAVE; unsaved must
     * be non-null because List.copyOf rejects null.
     */
    public record Outcome(Status status, String snapshot, List<DocumentSnapshot> unsaved, String message,
                          ContextCatalog.ReactorView reactor) {
        public Outcome {
            unsaved = List.copyOf(unsaved);
        }
    }
    /**
     * Handle to one refresh: execute reads cancelled at several checkpoints, process holds the
     * running Maven process so cancel can stop it, and execute completes result.
     */
    public final class Run implements AutoCloseable {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicReference<HostServices.BuildRun> process = new AtomicReference<>();
        private final CompletableFuture<Outcome> result = new CompletableFuture<>();
        public CompletionStage<Outcome> completion() {
            return result;
        }
        /**
         * Returning early once the result is complete keeps the flag false for a finished run,
         * because the published snapshot's validity supplier and the cancel supplier given to
         * publish both read it.
         */
        public void cancel() {
            if (result.isDone()) {
                return;
            }
            cancelled.set(true);
            // If the process is not stored yet, execute sees the flag right after storing it and
            // cancels the process itself.
            var p = process.get();
            if (p != null) {
                p.cancel();
            }
        }
        @Override
        public void close() {
            cancel();
        }
    }
    private final HostServices host;
    private final SnapshotStore store;
    /**
     * Most recently started run, kept after completion; it is used only to refuse a concurrent
     * start and to cancel on close.
     */
    private Run active;
    private boolean closed;

    public BuildRefresh(HostServices host, SnapshotStore store) {
        this.host = host;
        this.store = store;
        host.lifecycle().own(this);
    }

    /**
     * Synchronized with close so closed and active are read consistently. Throws if the owner is
     * closed or the previous run has not completed, and returns before any work is done.
     * approvedSaves is copied so later changes by the caller do not affect the run.
     */
    public synchronized Run start(Request request, Map<URI, Long> approvedSaves,
                                  Consumer<HostServices.BuildOutput> output) {
        if (closed) {
            throw new IllegalStateException("Build owner closed");
        }
        if (active != null && !active.result.isDone()) {
            throw new IllegalStateException("A build is already running");
        }
        var run = new Run();
        active = run;
        var approved = Map.copyOf(approvedSaves);
        Thread.ofVirtual().start(() -> execute(run, request, approved, output));
        return run;
    }

    /**
     * Blocks on the host's unsaved-document list and keeps the documents that would affect a
     * build: edits to the user's Maven settings or toolchains file, or any non-FXML file under
     * root that InputTree would scan. && binds tighter than ||, so the three root conditions group
     * together.
     */
    private List<DocumentSnapshot> dirty(Path root) throws Exception {
        return host.documents().unsaved().toCompletableFuture().get().stream().filter(d -> {
            var p = Path.of(d.document()).toAbsolutePath().normalize();
            return settingsPaths().containsValue(p)
                    || p.startsWith(root) && InputTree.included(root,
                    root.relativize(p)) && !p.toString().toLowerCase(Locale.ROOT).endsWith(".fxml");
        }).toList();
    }

    private void execute(Run run, Request request, Map<URI, Long> approvals,
                         Consumer<HostServices.BuildOutput> output) {
        Path work = null;
        var context = request.context();
        try {
            // toRealPath makes root canonical for every later comparison, and it throws for a
            // missing configuration file, which ends the run as FAILED.
            var config = request.configuration().toRealPath();
            var root = config.getParent();
            var unsaved = dirty(root);
            if (!unsaved.isEmpty()) {
                var actual = new HashMap<URI, Long>();
                unsaved.forEach(d -> actual.put(d.document(), d.revision()));
                // Saving goes ahead only on an exact match: approval {A→3} against current {A→4}
                // or {A→3, B→1} returns NEEDS_SAVE listing the current revisions so the caller can
                // approve them.
                if (!actual.equals(approvals)) {
                    store.invalidate(context, "Unsaved build inputs");
                    run.result.complete(new Outcome(Status.NEEDS_SAVE, null, unsaved,
                            "Save listed revisions and build, or cancel", null));
                    return;
                }
                // Each document is opened, saved at its approved revision and closed, with
                // cancellation checked between saves.
                for (var draft : unsaved) {
                    checkCancelled(run);
                    try (var doc = host.documents().open(draft.document()).toCompletableFuture().get()) {
                        doc.save(draft.revision()).toCompletableFuture().get();
                    }
                }
            }
            // A second check catches documents edited or newly dirtied while saving.
            if (!dirty(root).isEmpty()) {
                throw new IOException("Unsaved inputs changed during save");
            }
            checkCancelled(run);
            var settings = ConfigurationFiles.load(config);
            var selected = settings.contexts().get(context);
            if (selected == null) {
                throw new IOException("Unknown context");
            }
            var build = host.runtimes().resolve(selected.buildRuntime(), HostServices.RuntimeRole.BUILD)
                    .toCompletableFuture().get();
            var target = host.runtimes().resolve(selected.targetRuntime(), HostServices.RuntimeRole.TARGET)
                    .toCompletableFuture().get();
            // Each runtime must reach the context's Java feature version; for example a build
            // runtime of 17 fails a context requiring 21.
            if (build.javaFeature() < selected.buildJava() || target.javaFeature() < selected.targetJava()) {
                throw new IOException("Runtime requirements not met");
            }
            var cache = root.resolve(".welredex-fx-designer/work");
            Files.createDirectories(cache);
            // Each run gets its own directory under the project cache. ".welredex-fx-designer" is
            // ignored by InputTree, so this directory never becomes a build input.
            work = Files.createTempDirectory(cache, "build-");
            var workspace = work.resolve("reactor");
            Files.createDirectory(workspace);
            var metadata = work.resolve("metadata");
            // Invalidated before copying, so no earlier snapshot counts as current while this
            // build runs.
            store.invalidate(context, "Build in progress");
            // The watch opens before the first fingerprint so changes during copying and building
            // are also seen.
            try (var watch = new SourceWatch(root)) {
                var inputs = fingerprint(root);
                // Copies exactly the scanned file set; copy also rejects a file whose content no
                // longer matches its scanned hash.
                InputTree.copy(root, workspace, InputTree.scan(root));
                isolateSettings(work);
                // Either the watcher or a fresh fingerprint reporting a difference is enough for
                // STALE.
                if (watch.changed() || !inputs.equals(fingerprint(root))) {
                    throw new Stale("Inputs changed during isolation");
                }
                var command = command(workspace, metadata, selected, request.fallbackMaven());
                output.accept(new HostServices.BuildOutput(false, "Build plan: " + command));
                checkCancelled(run);
                // Maven gets JAVA_HOME set to the build runtime, with that runtime's bin directory
                // placed ahead of the inherited PATH.
                var process = host.builds().start(new HostServices.BuildRequest(workspace, command, Map.of(
                        "JAVA_HOME", build.javaHome().toString(), "PATH",
                        build.javaHome().resolve("bin") + File.pathSeparator +
                                System.getenv().getOrDefault("PATH", ""))), output);
                run.process.set(process);
                // Rechecking the flag after storing the process covers a cancel that arrived
                // before the process was set.
                if (run.cancelled.get()) {
                    process.cancel();
                }
                var result = process.completion().toCompletableFuture().get();
                // Stops a run cancelled during Maven from publishing even when Maven exited with
                // code 0.
                checkCancelled(run);
                if (result.cancelled()) {
                    throw new CancellationException();
                }
                if (result.exitCode() != 0) {
                    throw new IOException("Maven failed with exit code " + result.exitCode());
                }
                var captured = MavenCapture.read(metadata, workspace, root, selected);
                // Recorded with the snapshot; previewCurrent and runtimeMatches later compare
                // configuration, buildJavaHome, targetJavaHome, buildJava and targetJava against
                // current values.
                var details = new TreeMap<String, String>();
                details.put("configuration", config.toUri().toString());
                details.put("contextSpec", new ObjectMapper().writeValueAsString(selected));
                details.put("buildJavaHome", build.javaHome().toString());
                details.put("buildJava", Integer.toString(build.javaFeature()));
                details.put("targetJavaHome", target.javaHome().toString());
                details.put("targetJava", Integer.toString(target.javaFeature()));
                details.put("sourceRoots", new ObjectMapper().writeValueAsString(captured.reactor().modules().stream()
                        .flatMap(m -> m.sourceRoots().stream()).map(Path::toString).distinct().toList()));
                details.put("wireVersion", "1.0");
                details.put("manifestVersion", "1");
                details.put("coordinates", captured.coordinates().toString());
                details.put("command", command.toString());
                // The snapshot stays valid only while dependencies, inputs and open documents are unchanged.
                BooleanSupplier valid = () -> {
                    try {
                        // Every dependency path recorded by MavenCapture must keep its signature,
                        // and any exception counts as invalid.
                        for (var e : captured.dependencyProof().entrySet()) {
                            if (!InputTree.signature(e.getKey()).equals(e.getValue())) {
                                return false;
                            }
                        }
                        return !run.cancelled.get() && !watch.changed() &&
                                inputs.equals(fingerprint(root)) && dirty(root).isEmpty();
                    } catch (Exception ex) {
                        return false;
                    }
                };
                // Evaluated once here so a change during the Maven run gives STALE; publish also
                // receives the supplier together with the cancel flag.
                if (!valid.getAsBoolean()) {
                    throw new Stale("Inputs changed while building");
                }
                var snapshot = store.publish(context, inputs, captured.runtime(), details, valid, run.cancelled::get);
                // Drops unleased older snapshots; an eviction error does not fail the build.
                try { store.evict(); } catch (IOException ignored) { }
                run.result.complete(new Outcome(Status.READY, snapshot.id(), List.of(),
                        "Successful immutable build snapshot", captured.reactor()));
            }
        } catch (Exception e) {
            Throwable cause = e;
            // Unwraps nested ExecutionExceptions from the blocking get calls; for example an
            // ExecutionException wrapping Stale gives STALE.
            while (cause instanceof ExecutionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // The cancel flag takes precedence, so an error caused by stopping the process still
            // reports CANCELLED.
            var status = run.cancelled.get() || cause instanceof CancellationException ? Status.CANCELLED :
                    cause instanceof Stale ? Status.STALE : Status.FAILED;
            var message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
            // If invalidation fails the message records it, but the run still completes.
            try {
                store.invalidate(context, message);
            } catch (IOException x) {
                message = message + "; cannot persist stale state";
            }
            // The finally completes the future even if diagnostic reporting throws.
            try {
                host.diagnostics().report(new HostServices.Diagnostic("build-refresh",
                        HostServices.Severity.ERROR, message, Optional.empty()));
            } finally {
                run.result.complete(new Outcome(status, null, List.of(), message, null));
            }
        } finally {
            // Runs on every exit path: clearing process leaves a later cancel nothing to stop, and
            // the work directory with the copied reactor and settings is removed, ignoring
            // deletion errors.
            run.process.set(null);
            if (work != null) {
                try {
                    InputTree.delete(work);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The user's Maven settings and toolchains files under user.home, keyed by the names
     * fingerprint and isolateSettings use; recomputed on each call.
     */
    private static Map<String, Path> settingsPaths() {
        var home = Path.of(System.getProperty("user.home"));
        return Map.of("settings", canonicalSetting(home.resolve(".m2/settings.xml")), "toolchains",
                canonicalSetting(home.resolve(".m2/toolchains.xml")));
    }

    /**
     * Falls back to the absolute normalized path when toRealPath fails, for example when the file
     * does not exist.
     */
    private static Path canonicalSetting(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath().normalize();
        }
    }

    private static Map<String, String> fingerprint(Path root) throws IOException {
        var map = new TreeMap<>(InputTree.scan(root));
        for (var e : settingsPaths().entrySet()) {
            map.put("@maven-" + e.getKey(), Files.exists(e.getValue()) ?
                    InputTree.signature(e.getValue()) : "absent");
        }
        return Map.copyOf(map);
    }

    /**
     * Writes settings.xml and toolchains.xml next to the reactor directory, where command points
     * -s and -t; a missing user file becomes an empty root element such as <settings/>.
     */
    private static void isolateSettings(Path work) throws IOException {
        for (var e : settingsPaths().entrySet()) {
            var dest = work.resolve(e.getKey() + ".xml");
            if (Files.exists(e.getValue())) {
                Files.copy(e.getValue(), dest);
            } else {
                Files.writeString(dest, "<" + e.getKey() + "/>");
            }
        }
    }

    /**
     * An IOException subtype so it reaches the same catch, which maps it to STALE.
     */
    private static final class Stale extends IOException {
        Stale(String message) {
            super(message);
        }
    }

    private static void checkCancelled(Run run) {
        if (run.cancelled.get()) {
            throw new CancellationException("Build cancelled");
        }
    }

    /**
     * The application module comes first and the preview module is added only for a "module"
     * source set; the LinkedHashSet keeps order and drops a duplicate when both name the same
     * directory. The wrapper in the copied workspace wins over fallback, and whichever is chosen
     * must be an absolute, regular, executable file.
     */
    static List<String> command(Path workspace, Path metadata, DesignerConfiguration.Context context,
                                Path fallback) throws IOException {
        var modules = new LinkedHashSet<String>();
        modules.add(selector(workspace, context.applicationModule()));
        if (context.preview().sourceSet().equals("module")) {
            modules.add(selector(workspace, context.preview().module()));
        }
        // Picks mvnw.cmd on Windows and mvnw elsewhere.
        var windows = System.getProperty("os.name").startsWith("Windows");
        var wrapper = workspace.resolve(windows ? "mvnw.cmd" : "mvnw");
        var executable = Files.isRegularFile(wrapper) ? wrapper : fallback;
        if (executable == null || !executable.isAbsolute() || !Files.isRegularFile(executable) ||
                !Files.isExecutable(executable)) {
            throw new IOException("Provide an executable Maven wrapper or explicit Maven installation");
        }
        var command = new ArrayList<String>();
        command.add(executable.toString());
        command.addAll(List.of(
                "-s", workspace.getParent().resolve("settings.xml").toString(),
                "-t", workspace.getParent().resolve("toolchains.xml").toString(),
                "-Ddesigner.workspace=" + workspace));
        command.addAll(List.of("-B", "-ntp", "-pl", String.join(",", modules), "-am"));
        for (var profile : context.mavenProfiles()) {
            // Checked before joining with commas, so names like "a,b" or "-x" cannot add profiles
            // or options.
            if (!profile.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) {
                throw new IOException("Invalid active Maven profile name");
            }
        }
        if (!context.mavenProfiles().isEmpty()) {
            command.add("-P");
            command.add(String.join(",", context.mavenProfiles()));
        }
        command.addAll(List.of("-DskipTests=true", "-Dmaven.test.skip=false",
                "de.welredex.fxdesigner:designer-maven-plugin:0.1.1:plan", "clean",
                "de.welredex.fxdesigner:designer-maven-plugin:0.1.1:dependencies", "package",
                "de.welredex.fxdesigner:designer-maven-plugin:0.1.1:capture",
                "-Ddesigner.captureDir=" + metadata));
        return List.copyOf(command);
    }

    /**
     * Turns a configured module path into a -pl entry relative to the workspace. A comma would
     * split the list and a leading "-" or "!" would read as an option or exclusion, so they are
     * rejected; the normalized path must stay inside root and hold a pom.xml. For example
     * "app/../core" becomes "core", and "." becomes ".".
     */
    private static String selector(Path root, String value) throws IOException {
        var relative = Path.of(value);
        if (relative.isAbsolute() || value.contains(",") || value.startsWith("-") || value.startsWith("!")) {
            throw new IOException("Invalid Maven module selector");
        }
        var resolved = root.resolve(relative).normalize();
        if (!resolved.startsWith(root) || !Files.isRegularFile(resolved.resolve("pom.xml"))) {
            throw new IOException("Module outside reactor or missing POM");
        }
        var selector = root.relativize(resolved).toString();
        return selector.isEmpty() ? "." : selector;
    }

    /**
     * Same as passing no overlaid FXML files.
     */
    public SnapshotStore.Lease previewCurrent(Request request) throws Exception {
        return previewCurrent(request, Set.of());
    }

    /**
     * Refuses when the context is already outdated or has no successful build. Otherwise leases
     * that snapshot and verifies it came from this configuration file, with the same runtimes, the
     * same inputs apart from overlaid FXML, and no build-relevant unsaved documents. Any failure,
     * including these checks, closes the lease, invalidates the context and rethrows, so the
     * caller gets either a verified lease or an exception.
     */
    public SnapshotStore.Lease previewCurrent(Request request, Set<URI> overlaidFXML) throws Exception {
        var state = store.state(request.context());
        if (state.outdated() || state.lastSuccessful() == null) {
            throw new IllegalStateException("Choose Preview with last successful build explicitly");
        }
        var lease = store.lease(state.lastSuccessful());
        try {
            var root = request.configuration().toRealPath().getParent();
            if (!lease.snapshot().details().get("configuration").equals(request.configuration().toRealPath().toUri().toString()) ||
                    !runtimeMatches(request, lease.snapshot()) ||
                    !inputsMatch(lease.snapshot().inputs(), fingerprint(root), root, overlaidFXML) ||
                    !dirty(root).isEmpty()) {
                throw new IllegalStateException("Build is outdated; choose last successful build explicitly");
            }
            return lease;
        } catch (Exception e) {
            lease.close();
            store.invalidate(request.context(), "Build inputs or runtime mappings changed");
            throw e;
        }
    }

    /**
     * Drops overlaid FXML files before comparing fingerprints, but only when a key exists in both
     * maps, so an FXML file added or deleted since the build still gives a mismatch. Overlays
     * outside root or not ending in .fxml are ignored, and toRealPath throws for an overlay file
     * that no longer exists.
     */
    private static boolean inputsMatch(Map<String, String> captured, Map<String, String> current, Path root,
                                       Set<URI> overlays) throws IOException {
        var before = new TreeMap<>(captured);
        var after = new TreeMap<>(current);
        for (var uri : overlays) {
            var file = Path.of(uri).toRealPath();
            if (!file.startsWith(root) || !file.toString().toLowerCase(Locale.ROOT).endsWith(".fxml")) {
                continue;
            }
            var key = root.relativize(file).toString();
            if (before.containsKey(key) && after.containsKey(key)) {
                before.remove(key);
                after.remove(key);
            }
        }
        return before.equals(after);
    }

    /**
     * Reloads the configuration and resolves both runtimes again, comparing homes and feature
     * versions as strings with the stored details; a context that no longer exists is a mismatch.
     */
    private boolean runtimeMatches(Request request, SnapshotStore.Snapshot snapshot) throws Exception {
        var context = ConfigurationFiles.load(request.configuration()).contexts().get(request.context());
        if (context == null) {
            return false;
        }
        var build = host.runtimes().resolve(context.buildRuntime(), HostServices.RuntimeRole.BUILD)
                .toCompletableFuture().get();
        var target = host.runtimes().resolve(context.targetRuntime(), HostServices.RuntimeRole.TARGET)
                .toCompletableFuture().get();
        return build.javaHome().toString().equals(snapshot.details().get("buildJavaHome")) &&
                target.javaHome().toString().equals(snapshot.details().get("targetJavaHome")) &&
                Integer.toString(build.javaFeature()).equals(snapshot.details().get("buildJava")) &&
                Integer.toString(target.javaFeature()).equals(snapshot.details().get("targetJava"));
    }

    /**
     * Leases the last successful snapshot without any staleness checks, even when the context is
     * marked outdated.
     */
    public SnapshotStore.Lease previewLastSuccessful(String context) throws IOException {
        var state = store.state(context);
        if (state.lastSuccessful() == null) {
            throw new IOException("No successful build available");
        }
        return store.lease(state.lastSuccessful());
    }

    /**
     * After this, start throws; cancelling an already finished run has no effect.
     */
    @Override
    public synchronized void close() {
        closed = true;
        if (active != null) {
            active.cancel();
        }
    }
}
