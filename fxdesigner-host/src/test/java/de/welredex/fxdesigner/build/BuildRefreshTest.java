/*
 * Tests drive BuildRefresh against a throwaway project on disk and a host whose Builds service
 * never runs Maven. Instead it records each BuildRequest and returns an exit code picked by the
 * test, and may write files into the workspace the way Maven would. refresh() must run first in
 * every test that uses build(), because it creates the project, the runtimes file and an
 * executable mvn script, and it sets root and maven. build() then starts one refresh of context
 * "main" and waits for its Outcome. The fields requests and unsaved are shared between the test
 * body and the host callbacks.
 */
package de.welredex.fxdesigner.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welredex.fxdesigner.config.DesignerConfiguration;
import de.welredex.fxdesigner.config.LocalSettings;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.host.DocumentSession;
import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.host.SessionScope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildRefreshTest {
    /**
     * One context "main" with application module "app", profile "p1", Java 25 for the build and 21
     * for the target. Both runtimes are named "jdk", which runtimes.json in refresh() maps to
     * BUILD and TARGET.
     */
    static final String CONFIG = """
            {"schemaVersion":"1","contexts":{"main":{"applicationModule":"app","mavenProfiles":["p1"],
            "launchMode":"classpath","buildRuntime":"jdk","targetRuntime":"jdk","buildJava":25,"targetJava":21,
            "requiredCapabilities":[],"preview":{"sourceSet":"main","module":"preview","provider":"a.Provider",
            "defaultExample":"one","examples":[]},"modulePath":{"entryModule":"","addReads":[],"addOpens":[]}}}}""";
    /**
     * JUnit gives each test a fresh directory, so requests, files and snapshots never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    /**
     * Every request the Builds callback receives, in order; an empty list proves that no build was
     * started.
     */
    final List<HostServices.BuildRequest> requests = new ArrayList<>();
    /**
     * Documents the host reports as unsaved; tests fill this list before build(), and each
     * unsaved() call hands out an immutable copy of it.
     */
    final List<DocumentSnapshot> unsaved = new ArrayList<>();
    /**
     * Both root and maven stay null until refresh() runs.
     */
    Path root;
    Path maven;

    /**
     * The build function maps a request to a Maven exit code and may inspect or fill
     * request.directory() before answering.
     */
    private BuildRefresh refresh(Function<HostServices.BuildRequest, Integer> build) throws IOException {
        root = Files.createDirectories(dir.resolve("project"));
        Files.writeString(root.resolve("welredex-fx-designer.json"), CONFIG);
        Files.writeString(root.resolve("pom.xml"), "<project/>");
        Files.createDirectories(root.resolve("app/src/main/java"));
        Files.writeString(root.resolve("app/pom.xml"), "<project/>");
        Files.writeString(root.resolve("app/src/main/java/Model.java"), "class Model {}");
        // javaHome "jdk" is relative, so LocalSettings resolves it against dir; the first test
        // expects dir/jdk as JAVA_HOME.
        Files.writeString(dir.resolve("runtimes.json"),
                "{\"runtimes\":[{\"name\":\"jdk\",\"roles\":[\"BUILD\",\"TARGET\"],\"javaHome\":\"jdk\",\"javaFeature\":25}]}");
        // The script is made owner-executable through POSIX permissions, so these tests need a
        // POSIX file system.
        maven = Files.writeString(dir.resolve("mvn"), "#!/bin/sh\n");
        Files.setPosixFilePermissions(maven, PosixFilePermissions.fromString("rwx------"));
        // open() always fails because no test opens a document; only unsaved() is used.
        var documents = new HostServices.Documents() {
            @Override public CompletionStage<DocumentSession> open(URI file) {
                return CompletableFuture.failedFuture(new UnsupportedOperationException());
            }
            @Override public CompletionStage<List<DocumentSnapshot>> unsaved() {
                return CompletableFuture.completedFuture(List.copyOf(unsaved));
            }
        };
        // The request is recorded before the build function runs, so it is listed even if that
        // function throws. The run is already complete with the chosen exit code and false, and
        // cancel does nothing.
        HostServices.Builds builds = (request, output) -> {
            requests.add(request);
            var exit = build.apply(request);
            return new HostServices.BuildRun() {
                @Override public CompletionStage<HostServices.BuildResult> completion() {
                    return CompletableFuture.completedFuture(new HostServices.BuildResult(exit, false));
                }
                @Override public void cancel() { }
            };
        };
        // The location callback completes with null, diagnostics are dropped, and the new
        // SessionScope is never closed by these tests.
        var host = new HostServices(documents, builds, LocalSettings.load(dir.resolve("runtimes.json")),
                location -> CompletableFuture.completedFuture(null), diagnostic -> { }, new SessionScope());
        // Snapshots live inside the project, under .welredex-fx-designer/snapshots.
        return new BuildRefresh(host, new SnapshotStore(root.resolve(".welredex-fx-designer/snapshots")));
    }

    /**
     * The empty map and the line consumer that ignores output are passed through unchanged. The
     * 30-second limit turns a hang into a TimeoutException instead of a blocked test run.
     */
    private BuildRefresh.Outcome build(BuildRefresh refresh) throws Exception {
        return refresh.start(new BuildRefresh.Request(root.resolve("welredex-fx-designer.json"), "main", maven), Map.of(),
                line -> { }).completion().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    @Test
    void runsTheDesignerGoalsInAnIsolatedReactorCopyAndReportsMavenFailure() throws Exception {
        // Exit 1 is returned only if the workspace holds a copy of Model.java and settings.xml
        // sits beside the workspace; otherwise the exit is 2. The expected message "exit code 1"
        // therefore proves both files were in place.
        var refresh = refresh(request -> Files.isRegularFile(request.directory().resolve("app/src/main/java/Model.java"))
                && Files.isRegularFile(request.directory().resolveSibling("settings.xml")) ? 1 : 2);
        var outcome = build(refresh);
        assertEquals(BuildRefresh.Status.FAILED, outcome.status());
        assertEquals("Maven failed with exit code 1", outcome.message());
        var request = requests.get(0);
        var workspace = request.directory();
        // settings.xml, toolchains.xml and the metadata folder sit in this parent of the
        // workspace.
        var work = workspace.getParent();
        // Compared against the real path, because the workspace is reported with symbolic links
        // resolved.
        assertTrue(workspace.startsWith(root.toRealPath().resolve(".welredex-fx-designer/work")));
        // Expected order: maven, then the settings and toolchains files, the workspace property,
        // batch and no-progress flags, and "-pl app -am" from applicationModule. Then come "-P p1"
        // from mavenProfiles, the two test flags, and the goals plan, clean, dependencies, package
        // and capture, with captureDir pointing at work/metadata.
        assertEquals(List.of(maven.toString(), "-s", work.resolve("settings.xml").toString(), "-t",
                work.resolve("toolchains.xml").toString(), "-Ddesigner.workspace=" + workspace, "-B", "-ntp", "-pl", "app",
                "-am", "-P", "p1", "-DskipTests=true", "-Dmaven.test.skip=false",
                "de.welredex.fxdesigner:designer-maven-plugin:0.1.1:plan", "clean",
                "de.welredex.fxdesigner:designer-maven-plugin:0.1.1:dependencies", "package",
                "de.welredex.fxdesigner:designer-maven-plugin:0.1.1:capture",
                "-Ddesigner.captureDir=" + work.resolve("metadata")), request.command());
        // JAVA_HOME comes from the BUILD runtime "jdk", resolved against the runtimes file's
        // directory.
        assertEquals(dir.resolve("jdk").toString(), request.environment().get("JAVA_HOME"));
        // A failed build leaves no snapshot, so asking for the last successful preview fails.
        assertThrows(IOException.class, () -> refresh.previewLastSuccessful("main"));
    }

    @Test
    void publishesTheCapturedRuntimeAndLeasesItOnlyWhileInputsAreUnchanged() throws Exception {
        var dependency = Files.writeString(dir.resolve("dep.jar"), "jar");
        // This build acts like a capture. It writes a class file, then metadata/app.properties in
        // format 2, listing the module, one source root, two runtime entries (the classes folder
        // and dep.jar) and one artifact. The artifact's signature comes from InputTree.signature,
        // so it matches the jar.
        var refresh = refresh(request -> {
            try {
                var module = request.directory().resolve("app");
                var classes = Files.createDirectories(module.resolve("target/classes"));
                Files.writeString(classes.resolve("Model.class"), "bytes");
                var capture = Files.createDirectories(request.directory().resolveSibling("metadata"));
                // The properties are added in two batches because Map.of takes at most ten pairs,
                // and the first batch holds exactly ten.
                var p = new Properties();
                p.putAll(Map.of("format", "2", "module", module.toString(), "coordinates", "a:app:1", "sources.count", "1",
                        "sources.0", module.resolve("src/main/java").toString(), "dependencies.count", "0", "runtime.count", "2",
                        "runtime.0", classes.toString(), "runtime.1", dependency.toString(), "test.count", "0"));
                p.putAll(Map.of("artifact.count", "1", "artifact.0.path", dependency.toString(), "artifact.0.signature",
                        InputTree.signature(dependency), "artifact.0.coordinates", "a:dep:1"));
                try (var out = Files.newOutputStream(capture.resolve("app.properties"))) {
                    p.store(out, null);
                }
                return 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        var outcome = build(refresh);
        // The outcome message is passed as the assertion message so that a failure shows why the
        // build was not READY.
        assertEquals(BuildRefresh.Status.READY, outcome.status(), outcome.message());
        // Source roots are reported under the real project path, not under the workspace copy.
        assertEquals(List.of(root.toRealPath().resolve("app/src/main/java")), outcome.reactor().modules().get(0).sourceRoots());
        var request = new BuildRefresh.Request(root.resolve("welredex-fx-designer.json"), "main", maven);
        // While inputs are unchanged, previewCurrent leases the published snapshot; runtime entry
        // 0 is the copied classes folder and entry 1 the copied jar.
        try (var lease = refresh.previewCurrent(request)) {
            assertEquals(outcome.snapshot(), lease.snapshot().id());
            assertEquals("bytes", Files.readString(lease.runtime().get(0).resolve("Model.class")));
            assertEquals("jar", Files.readString(lease.runtime().get(1)));
        }
        // Editing Model.java changes a build input. previewCurrent then refuses with
        // IllegalStateException, while previewLastSuccessful still hands out the same snapshot.
        Files.writeString(root.resolve("app/src/main/java/Model.java"), "class Model { int changed; }");
        assertThrows(IllegalStateException.class, () -> refresh.previewCurrent(request));
        try (var last = refresh.previewLastSuccessful("main")) {
            assertEquals(outcome.snapshot(), last.snapshot().id());
        }
    }

    @Test
    void unsavedBuildInputsNeedApprovalWhileFxmlDraftsDoNot() throws Exception {
        // Exit 1 would fail the build, but the build must never start.
        var refresh = refresh(request -> 1);
        // Model.java lies under the app source root, so an unsaved copy of it is a build input.
        var model = new DocumentSnapshot(root.resolve("app/src/main/java/Model.java").toUri(), 3, "class M {}", true, true);
        unsaved.add(model);
        // An FXML draft, here with an upper-case extension, must not appear in the unsaved list
        // that blocks the build.
        unsaved.add(new DocumentSnapshot(root.resolve("app/src/main/resources/View.FXML").toUri(), 5, "<x/>", true, true));
        var outcome = build(refresh);
        assertEquals(BuildRefresh.Status.NEEDS_SAVE, outcome.status());
        assertEquals(List.of(model), outcome.unsaved());
        // No request at all shows that the refresh stopped before calling Builds.
        assertTrue(requests.isEmpty());
    }

    /**
     * Only the application module and the profiles vary; the second Preview argument, "preview",
     * is the module that the command test expects in -pl.
     */
    private static DesignerConfiguration.Context context(String application, List<String> profiles) {
        return new DesignerConfiguration.Context(application, profiles, "classpath", "jdk", "jdk", 25, 25, Set.of(),
                new DesignerConfiguration.Preview("module", "preview", "a.Provider", "one", List.of()),
                new DesignerConfiguration.ModulePath("", List.of(), List.of()));
    }

    @Test
    void commandPrefersTheWrapperAndRejectsUnsafeSelectorsProfilesAndMaven() throws Exception {
        // The layout is work/reactor, with a root pom, a preview module and an executable mvnw; no
        // maven path is passed.
        var preview = Files.createDirectories(dir.resolve("work/reactor/preview"));
        Files.writeString(preview.resolve("pom.xml"), "<project/>");
        var workspace = preview.getParent();
        Files.writeString(workspace.resolve("pom.xml"), "<project/>");
        var wrapper = Files.writeString(workspace.resolve("mvnw"), "#!/bin/sh\n");
        Files.setPosixFilePermissions(wrapper, PosixFilePermissions.fromString("rwx------"));
        var metadata = dir.resolve("work/metadata");
        var command = BuildRefresh.command(workspace, metadata, context(".", List.of()), null);
        // The workspace wrapper is chosen when it exists and is executable.
        assertEquals(wrapper.toString(), command.get(0));
        // "." (the application module) and "preview" (the preview module) are joined with a comma.
        assertEquals(".,preview", command.get(command.indexOf("-pl") + 1));
        // An empty profile list leaves out -P entirely.
        assertFalse(command.contains("-P"));
        // Each of these is refused with IOException: a module outside the workspace, one that does
        // not exist, one that starts with a dash, and one holding a comma.
        for (var application : List.of("../project", "missing", "-X", "a,b"))
            assertThrows(IOException.class, () -> BuildRefresh.command(workspace, metadata, context(application, List.of()), null));
        // A profile that starts with a dash is refused.
        assertThrows(IOException.class, () -> BuildRefresh.command(workspace, metadata, context(".", List.of("-Dx")), null));
        // With the wrapper gone, both fallbacks are refused: no maven at all, and a file that was
        // never made executable.
        Files.delete(wrapper);
        var plain = Files.writeString(dir.resolve("mvn-plain"), "");
        for (var fallback : new Path[] {null, plain})
            assertThrows(IOException.class, () -> BuildRefresh.command(workspace, metadata, context(".", List.of()), fallback));
    }
}
