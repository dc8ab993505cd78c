/*
 * Runs the designer workflow on a copy of the example project, using a real Maven build found on
 * PATH, in-memory documents and a runtimes file that names the test's own JDK. One test builds
 * with nothing unsaved and then runs discovery, rendering, binding queries, an interactive session
 * and source lookups on the snapshot the build leaves. The other shows that a dirty document
 * blocks the build until its revision is approved, that approval writes the document to disk, and
 * that a later source change marks the build outdated and makes the next build fail. Diagnostics
 * and workflow output go to one log, which is appended to the failure messages.
 */
package de.welredex.fxdesigner.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welredex.fxdesigner.build.BuildRefresh;
import de.welredex.fxdesigner.config.LocalSettings;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.DocumentSession;
import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.host.ProcessBuilds;
import de.welredex.fxdesigner.host.SessionScope;
import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Build and Refresh on a copy of the example project: this machine's mvn runs the installed
 * designer-maven-plugin, and the jobs of the preview run on the snapshot it leaves.
 */
class DesignerWorkflowBuildTest {
    private static final String PACKAGE = "de/welredex/example/";
    @TempDir Path folder;
    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty
     * document map.
     */
    private final Documents documents = new Documents();
    /**
     * StringBuffer's methods are synchronized, so appends from callbacks on other threads don't
     * interleave within one call.
     */
    private final StringBuffer log = new StringBuffer();

    /** Open documents held in memory; save writes the text to the file and marks it clean. */
    private static final class Documents implements HostServices.Documents {
        /**
         * Keyed by file URI; a later put or save for the same file replaces the earlier snapshot.
         */
        final Map<URI, DocumentSnapshot> open = new ConcurrentHashMap<>();

        /**
         * Returns the stored snapshot so a test can later compare it with what the workflow
         * reports as unsaved.
         */
        DocumentSnapshot put(Path file, long revision, String text, boolean dirty) {
            var snapshot = new DocumentSnapshot(file.toUri(), revision, text, true, dirty);
            open.put(file.toUri(), snapshot);
            return snapshot;
        }

        @Override
        public CompletionStage<DocumentSession> open(URI file) {
            return CompletableFuture.completedFuture(new DocumentSession() {
                // Each call reads the map at that moment, so a save or put made after open is
                // visible.
                public CompletionStage<DocumentSnapshot> snapshot() { return done(open.get(file)); }
                // The workflow does not edit in these tests; edits, undo and redo throw.
                public CompletionStage<DocumentSnapshot> apply(EditBatch edit) { throw new UnsupportedOperationException(); }
                public CompletionStage<DocumentSnapshot> undo() { throw new UnsupportedOperationException(); }
                public CompletionStage<DocumentSnapshot> redo() { throw new UnsupportedOperationException(); }
                // The requested revision is not checked: the current text is written and a clean
                // snapshot with that revision replaces the draft. Approving Member.java at
                // revision 2, for example, writes the edited text and leaves a clean snapshot at
                // revision 2.
                public CompletionStage<DocumentSnapshot> save(long revision) {
                    var draft = open.get(file);
                    try {
                        Files.writeString(Path.of(file), draft.text());
                    } catch (Exception e) {
                        return CompletableFuture.failedFuture(e);
                    }
                    return done(put(Path.of(file), revision, draft.text(), false));
                }
                public void close() { }
            });
        }

        @Override
        public CompletionStage<List<DocumentSnapshot>> snapshots() { return done(List.copyOf(open.values())); }

        @Override
        public CompletionStage<List<DocumentSnapshot>> unsaved() {
            // Only dirty snapshots count; these are what a build without approval reports as
            // needing a save.
            return done(open.values().stream().filter(DocumentSnapshot::dirty).toList());
        }
    }

    private static <T> CompletionStage<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    private static <T> T get(CompletionStage<T> stage) throws Exception {
        // The three-minute bound covers a full Maven build; when it runs out, get throws
        // TimeoutException.
        return stage.toCompletableFuture().get(3, TimeUnit.MINUTES);
    }

    /** A copy of example/ with a runtimes file for this test's own Java. */
    private Path project() throws Exception {
        // The path is relative to the working directory, so the tests must run from a module
        // folder next to example/.
        var example = Path.of("../example");
        var project = Files.createDirectory(folder.resolve("example"));
        // Only the pom, the designer configuration and the sources are copied, so no build output
        // of the example comes along.
        for (var name : List.of("pom.xml", "welredex-fx-designer.json", "src")) {
            try (Stream<Path> files = Files.walk(example.resolve(name))) {
                for (var file : files.toList()) {
                    // Files.walk lists a directory before its contents, and copying a directory
                    // creates an empty one, so each folder exists before its files arrive.
                    Files.copy(file, project.resolve(example.relativize(file).toString()));
                }
            }
        }
        // One runtime named "jdk", with both the BUILD and TARGET roles, points at the running
        // JVM's home and feature version.
        Files.writeString(folder.resolve("runtimes.json"), "{\"runtimes\":[{\"name\":\"jdk\",\"roles\":[\"BUILD\",\"TARGET\"],"
                + "\"javaHome\":\"" + System.getProperty("java.home") + "\",\"javaFeature\":" + Runtime.version().feature() + "}]}");
        // The real path resolves links in the temp path, so the URIs the test derives match the
        // form of the ones the workflow reports.
        return project.toRealPath();
    }

    /** The workflow over ProcessBuilds, the runtimes file and mvn found on PATH. */
    private DesignerWorkflow workflow(SessionScope scope, Path project) throws Exception {
        // Takes the first executable named mvn on PATH; without one, orElseThrow fails the test
        // before any workflow exists.
        var maven = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).map(p -> Path.of(p, "mvn"))
                .filter(Files::isExecutable).findFirst().orElseThrow();
        // Location requests complete with null, and each diagnostic message is appended to the
        // log.
        var host = new HostServices(documents, new ProcessBuilds(), LocalSettings.load(folder.resolve("runtimes.json")),
                location -> done(null), diagnostic -> log.append(diagnostic.message()).append('\n'), scope);
        // Tools are the core and preview jars from the class path plus the target jar under
        // target/.
        var tools = Stream.concat(Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(Path::of)
                .filter(p -> p.getFileName().toString().matches("fxdesigner-(core|preview)-.*\\.jar")),
                Stream.of(Path.of("target/fxdesigner-target-0.1.1.jar"))).toList();
        // "example" selects the context of the copied configuration.
        return new DesignerWorkflow(host, project.resolve("welredex-fx-designer.json"), "example", maven, tools,
                line -> log.append(line).append('\n'));
    }

    private static BuildRefresh.Outcome build(DesignerWorkflow workflow, Map<URI, Long> approved) throws Exception {
        // build returns a handle whose completion stage yields the outcome; approved maps document
        // URIs to the revisions that may be saved before building.
        return get(workflow.build(approved).completion());
    }

    @Test
    void buildEndsReadyAndTheJobsRunOnItsSnapshot() throws Exception {
        var project = project();
        var resources = project.resolve("src/main/resources/" + PACKAGE);
        var view = resources.resolve("ExampleView.fxml");
        // The open view is clean at revision 1 with the file's own text, so the build finds
        // nothing to ask about.
        var fxml = documents.put(view, 1, Files.readString(view), false);
        try (var scope = new SessionScope()) {
            var workflow = workflow(scope, project);
            var outcome = build(workflow, Map.of());
            // The supplier adds the outcome message and the log only when the assertion fails.
            assertEquals(BuildRefresh.Status.READY, outcome.status(), () -> outcome.message() + "\n" + log);
            assertNotNull(outcome.snapshot());

            // Ids are sorted because the order of discovery is not part of the check.
            assertEquals(List.of("draft", "team"), get(workflow.examplesFor(false, view.toUri())).stream()
                    .map(DesignerWorkflow.Example::id).sorted().toList());
            // Both renders use 300 × 360 with the view's snapshot as draft, and each result names
            // the build snapshot it came from.
            var team = get(workflow.render(false, "team", "", 300, 360, List.of(fxml)));
            var draft = get(workflow.render(false, "draft", "", 300, 360, List.of(fxml)));
            assertEquals(outcome.snapshot(), team.snapshot());
            // The two examples differ only in their data, so their images differ.
            assertFalse(Arrays.equals(team.rgba(), draft.rgba()));
            // Renders two nodes in one call: the whole view at 300 × 360 and "members" at 200 ×
            // 60, whose image therefore has 200 × 60 × 4 = 48000 bytes.
            var images = get(workflow.renderImages(false, "team", Map.of("", new DesignerWorkflow.Size(300, 360),
                    "members", new DesignerWorkflow.Size(200, 60)), List.of(fxml)));
            assertEquals(2, images.size());
            assertEquals(200 * 60 * 4, images.stream().filter(i -> i.node().equals("members")).findFirst()
                    .orElseThrow().rgba().length);

            // The attribute paths are sorted because their order is not part of the check.
            var bindings = get(workflow.bindings(false, fxml, "", "view"));
            assertEquals(List.of("done", "latestMessage", "rows", "tags", "text"), bindings.attributes().stream()
                    .map(BindingMetadata.Attribute::path).sorted().toList());
            // Asks about binding path "text" in both directions to the title's text property; that
            // pair must be COMPATIBLE.
            var details = get(workflow.bindingDetails(false, fxml, "text", "both", "title", "text"));
            assertEquals("de.welredex.example.ExampleViewModel", details.viewModel());
            assertEquals(List.of("COMPATIBLE"), details.targets().stream().filter(t -> t.control().equals("title")
                    && t.property().equals("text")).map(BindingMetadata.Target::status).toList());
            get(workflow.interactive(false, "team", List.of(fxml)));
            assertTrue(workflow.renderingPid() > 0);

            // A class name maps to its source file under src/main/java of the copied project.
            assertEquals(project.resolve("src/main/java/" + PACKAGE + "MemberView.java").toUri(),
                    get(workflow.javaSource("de.welredex.example.MemberView")));
            // MemberView has exactly one component source, its FXML file, and that source is
            // editable.
            var sources = get(workflow.componentSources("de.welredex.example.MemberView"));
            assertEquals(List.of(resources.resolve("MemberView.fxml").toUri()),
                    sources.stream().map(DesignerWorkflow.ComponentSource::document).toList());
            assertTrue(sources.getFirst().editable());
            // With nothing changed since the build, the view's current build id is that build's
            // snapshot.
            assertEquals(outcome.snapshot(), get(workflow.currentBuildId(view.toUri())));
        }
    }

    @Test
    void unsavedInputsWaitForApprovalAndChangedSourcesOutdateTheBuild() throws Exception {
        var project = project();
        var member = project.resolve("src/main/java/" + PACKAGE + "Member.java");
        var view = project.resolve("src/main/resources/" + PACKAGE + "ExampleView.fxml");
        // Member.java is open at revision 2 with one added line and marked dirty, while the file
        // on disk still holds the old text.
        var edited = documents.put(member, 2, Files.readString(member) + "// edited\n", true);
        try (var scope = new SessionScope()) {
            var workflow = workflow(scope, project);
            // Without approval the build stops with NEEDS_SAVE and lists the dirty snapshot.
            var refused = build(workflow, Map.of());
            assertEquals(BuildRefresh.Status.NEEDS_SAVE, refused.status());
            assertEquals(List.of(edited), refused.unsaved());
            // Approving revision 2 of that file lets the build save it first, so the file on disk
            // then holds the edited text.
            var approved = build(workflow, Map.of(member.toUri(), 2L));
            assertEquals(BuildRefresh.Status.READY, approved.status(), () -> approved.message() + "\n" + log);
            assertEquals(edited.text(), Files.readString(member));

            // A source changed after the build: the current preview refuses the snapshot, the
            // last successful one still serves it.
            Files.writeString(member, "package de.welredex.example; public class Member { broken }");
            // The refusal arrives as the cause of the ExecutionException thrown by get.
            var refusal = assertThrows(ExecutionException.class, () -> get(workflow.currentBuildId(view.toUri())));
            assertTrue(refusal.getCause().getMessage().contains("outdated"), refusal.getCause().getMessage());
            // Discovery with true still finds both examples on the earlier snapshot.
            assertEquals(List.of("draft", "team"), get(workflow.discover(true)).stream()
                    .map(DesignerWorkflow.Example::id).sorted().toList());

            // Building again with the broken Member.java fails, and the message carries Maven's
            // exit code 1.
            var failed = build(workflow, Map.of());
            assertEquals(BuildRefresh.Status.FAILED, failed.status());
            assertEquals("Maven failed with exit code 1", failed.message());
        }
    }
}
