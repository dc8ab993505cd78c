/*
 * Starts the preview worker through PreviewWorker on a published snapshot of the example
 * application's runtime and checks its answers to discover, bindings, measure and render requests.
 * It also checks the load failures for an unknown example and for a broken FXML draft. start
 * assembles the snapshot from jars on the test class path, layers optional in-memory drafts over
 * it and starts the worker with the tool jars. ask encodes a key-value payload, sends it with a
 * 60-second limit and decodes the reply. A separate test checks converter discovery against
 * generated modular jars in a directory named by the jdk.module.path system property.
 */
package de.welredex.fxdesigner.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.welredex.fxdesigner.build.SnapshotStore;
import de.welredex.fxdesigner.config.DesignerConfiguration;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.protocol.BindingMetadata;
import de.welredex.fxdesigner.protocol.LayoutMetrics;
import de.welredex.fxdesigner.protocol.PreviewMessages;
import de.welredex.fxdesigner.protocol.WireProtocol.Operation;
import de.welredex.fxdesigner.workflow.DraftOverlay;
import de.welredex.fxdesigner.workflow.PreviewWorker;

import java.io.File;
import java.io.IOException;
import java.lang.classfile.ClassFile;
import java.lang.classfile.attribute.ModuleAttribute;
import java.lang.constant.ClassDesc;
import java.lang.constant.ModuleDesc;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the real worker through PreviewWorker on a snapshot of the example project's runtime. */
class WorkerTest {
    /**
     * The view's resource path is used both to read the FXML text and as the key of the revision
     * map sent with requests.
     */
    private static final String VIEW = "de/welredex/example/ExampleView.fxml";
    /**
     * The field is static, so one temporary directory serves every test of the class and holds the
     * snapshot store and the generated module jars.
     */
    @TempDir static Path folder;
    /**
     * The view text is read once before any test; tests change it only through string replacement
     * on copies.
     */
    private static String fxml;

    @BeforeAll
    static void read() throws Exception {
        // The leading slash makes the lookup absolute on the class path instead of relative to
        // this class's package.
        try (var in = WorkerTest.class.getResourceAsStream("/" + VIEW)) {
            fxml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Publishes the example's runtime (from the test class path) as a snapshot and starts a worker
     * on it with the tools: core and preview from the class path and target's jar, packed before the tests.
     */
    private static PreviewWorker start(String launchMode, List<DocumentSnapshot> drafts) throws Exception {
        List<Path> classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(Path::of).toList();
        // The runtime is the example app jar, the view library jar and the JavaFX jars, chosen by
        // file name.
        List<Path> runtime = classPath.stream().filter(p -> p.getFileName().toString()
                .matches("(example-app|welredex-fx-view|javafx-).*\\.jar")).toList();
        List<Path> tools = new ArrayList<>(classPath.stream().filter(p -> p.getFileName().toString()
                .matches("fxdesigner-(core|preview)-.*\\.jar")).toList());
        // The path is relative, so it resolves against the working directory, which must be the
        // target module's folder.
        tools.add(Path.of("target/fxdesigner-target-0.1.1.jar"));
        ObjectMapper json = new ObjectMapper();
        // The context is written as JSON into the snapshot's contextSpec property; only the launch
        // mode differs between tests, and the preview part names the example's provider class.
        var context = new DesignerConfiguration.Context(".", List.of(), launchMode, "jdk", "jdk", 25, 25, Set.of(),
                new DesignerConfiguration.Preview("main", "", "de.welredex.example.ExamplePreviewProvider", "team", List.of()),
                new DesignerConfiguration.ModulePath("example.app", List.of(), List.of()));
        SnapshotStore store = new SnapshotStore(folder.resolve("store"));
        // Publishes the runtime jars under the name "example" with no extra entries. The
        // properties pass the Java home to run on, the serialized context and one source root
        // under the temp folder, where the broken draft of a later test is placed.
        String snapshot = store.publish("example", Map.of(), runtime, Map.of("targetJavaHome", System.getProperty("java.home"),
                "contextSpec", json.writeValueAsString(context),
                "sourceRoots", json.writeValueAsString(List.of(folder.resolve("src").toString()))), () -> true).id();
        // The lease is wrapped with the drafts, so for a draft's document the worker sees the
        // draft text in place of the snapshot's.
        PreviewWorker worker = new PreviewWorker(new DraftOverlay(store.lease(snapshot), drafts));
        // Worker output is echoed to standard output of the test JVM.
        worker.start(tools, System.out::print);
        return worker;
    }

    private static Map<String, String> ask(PreviewWorker worker, Operation operation, int width, int height,
            Map<String, String> payload) throws Exception {
        // This overload encodes the map with PreviewMessages, delegates to the byte overload and
        // decodes the reply.
        return PreviewMessages.decode(ask(worker, operation, width, height, PreviewMessages.encode(payload)));
    }

    private static byte[] ask(PreviewWorker worker, Operation operation, int width, int height, byte[] payload)
            throws Exception {
        // Discovery sends no revisions; every other operation claims revision 1 of the view, the
        // same revision the broken draft carries.
        Map<String, Long> revisions = operation == Operation.DISCOVER ? Map.of() : Map.of(VIEW, 1L);
        return worker.request(operation, revisions, width, height, payload, Duration.ofSeconds(60)).payload();
    }

    @Test
    void answersDiscoverBindingsMeasureAndRenderForTheExample() throws Exception {
        try (PreviewWorker worker = start("classpath", List.of())) {
            // The example ids are read by index, so the check also fixes the order: "draft" first,
            // then "team".
            Map<String, String> examples = PreviewMessages.decode(ask(worker, Operation.DISCOVER, 0, 0, new byte[0]));
            assertEquals("2", examples.get("count"));
            assertEquals("draft|team", examples.get("example.0.id") + "|" + examples.get("example.1.id"));

            // The FXML is changed so the title's binding path reads "titel", which the ViewModel
            // lacks; exactly one error for the title control must result.
            BindingMetadata bindings = BindingMetadata.decode(ask(worker, Operation.BINDINGS, 0, 0, Map.of(
                    "fxml", fxml.replace("path=\"text\"", "path=\"titel\""), "path", "text", "direction", "both",
                    "control", "title", "property", "text", "resource", VIEW)));
            assertEquals("de.welredex.example.ExampleViewModel", bindings.viewModel());
            assertTrue(bindings.attributes().stream().map(BindingMetadata.Attribute::path).toList()
                    .containsAll(List.of("text", "done", "tags", "rows", "latestMessage")));
            assertEquals(List.of("ERROR: Unknown or unresolved Model path: titel"), bindings.problems().stream()
                    .filter(p -> p.control().equals("title")).map(p -> p.severity() + ": " + p.message()).toList());
            assertEquals(List.of("clear"), bindings.commandPaths());

            // The Repeat pane holds one MemberView per member of the "team" example.
            LayoutMetrics members = LayoutMetrics.decode(ask(worker, Operation.MEASURE, 400, 300,
                    Map.of("example", "team", "node", "members")));
            // A preferred height above 40 is taken as a sign that several member views were laid
            // out.
            assertTrue(members.prefHeight() > 40, "three members: " + members);

            // An empty node name renders the whole view.
            byte[] image = ask(worker, Operation.RENDER, 400, 300, PreviewMessages.encode(Map.of("example", "team", "node", "")));
            // The reply is raw pixels of four bytes each: 400 × 300 × 4 = 480000 bytes.
            assertEquals(400 * 300 * 4, image.length);
            long dark = 0;
            for (int i = 0; i < image.length; i += 4) {
                // Counts pixels whose first byte is below 96 and whose fourth byte is above 200,
                // that is dark and nearly opaque ones; text in the view should give more than 500.
                if ((image[i] & 0xff) < 96 && (image[i + 3] & 0xff) > 200) {
                    dark++;
                }
            }
            assertTrue(dark > 500, "rendered text pixels: " + dark);
        }
    }

    @Test
    void unknownExampleAndBrokenFxmlAnswerLoadFailed() throws Exception {
        try (PreviewWorker worker = start("classpath", List.of())) {
            // An unknown example name fails the request with an IOException whose message starts
            // with LOAD_FAILED.
            IOException unknown = assertThrows(IOException.class, () -> ask(worker, Operation.MEASURE, 400, 300,
                    Map.of("example", "missing", "node", "")));
            assertTrue(unknown.getMessage().startsWith("LOAD_FAILED"), unknown.getMessage());
        }
        // The draft sits at the view's path under the source root with revision 1 and misspells
        // the Label element, so loading the view fails.
        DocumentSnapshot broken = new DocumentSnapshot(folder.resolve("src").resolve(VIEW).toUri(), 1,
                fxml.replace("<Label fx:id=\"summary\"/>", "<Lable fx:id=\"summary\"/>"), true, true);
        try (PreviewWorker worker = start("classpath", List.of(broken))) {
            IOException load = assertThrows(IOException.class, () -> ask(worker, Operation.RENDER, 400, 300,
                    PreviewMessages.encode(Map.of("example", "team", "node", ""))));
            // After the status line, the message carries the failure code LOAD and its text, in
            // the "code: message" form of PreviewFailure.
            assertTrue(load.getMessage().startsWith("LOAD_FAILED\nLOAD: WelredexLib View load failed"), load.getMessage());
        }
    }

    @Test
    void offersConvertersFromModularJarsInAModulePathDirectory() throws Exception {
        Path modules = Files.createDirectories(folder.resolve("modules"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(modules.resolve("demo.jar")))) {
            jar.putNextEntry(new JarEntry("module-info.class"));
            // Builds a module descriptor for a module named "demo" with no directives, using the
            // class-file API.
            jar.write(ClassFile.of().buildModule(ModuleAttribute.of(ModuleDesc.of("demo"), m -> { })));
            jar.putNextEntry(new JarEntry("demo/JarConverter.class"));
            // The class only declares the Converter interface, with no methods or fields, and
            // discovery must still list it.
            jar.write(ClassFile.of().build(ClassDesc.of("demo.JarConverter"),
                    c -> c.withInterfaceSymbols(ClassDesc.of("de.welredex.fx.view.Converter"))));
        }
        // The directory is announced through this system property, and the finally block clears it
        // so later tests don't see it.
        System.setProperty("jdk.module.path", modules.toString());
        try {
            // Only names starting with "demo." are kept, so converters found on the class path
            // don't affect the comparison.
            assertEquals(List.of("demo.JarConverter"), new ConverterDiscovery(WorkerTest.class.getClassLoader())
                    .candidates(String.class, String.class, "view").stream().map(BindingMetadata.Converter::name)
                    .filter(name -> name.startsWith("demo.")).toList());
        } finally {
            System.clearProperty("jdk.module.path");
        }
    }

    @Test
    void startsOnTheModulePath() throws Exception {
        try (PreviewWorker worker = start("module-path", List.of())) {
            // On the module path the "draft" example's whole view must also load, with a preferred
            // height above 100.
            LayoutMetrics root = LayoutMetrics.decode(ask(worker, Operation.MEASURE, 400, 300,
                    Map.of("example", "draft", "node", "")));
            assertTrue(root.prefHeight() > 100, root.toString());
        }
    }
}
