/*
 * Tests the standalone entry points in three ways: the Launcher's command-line answers, run in a
 * child JVM on the test's own class path; option parsing and loading of a configuration derived
 * from the example project; and the save checks of the file-backed document store. The launcher
 * helper reads standard output and then standard error before waiting for exit, and each test
 * picks results from its array by position. The document test relies on its order of steps: an
 * edit moves the draft past revision 0, so a save at 0 fails, and an outside rewrite of the file
 * then makes a save at the draft's own revision fail too.
 */
package de.welredex.fxdesigner.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welredex.fxdesigner.contracts.EditBatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneTest {
    /**
     * JUnit gives each test method its own temporary directory and deletes it afterwards.
     */
    @TempDir Path temp;

    /** Runs the real Launcher in its own JVM; returns exit code, then standard output and error. */
    static String[] launcher(String... args) throws Exception {
        // Starts the java executable of the running JDK with the same class path, so the child
        // loads exactly the classes under test; the caller's arguments follow the main class name.
        var command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).start();
        // Both streams are decoded with the platform default charset.
        var out = new String(process.getInputStream().readAllBytes());
        var err = new String(process.getErrorStream().readAllBytes());
        // The exit code is turned into a string so the whole result fits one array: index 0 is the
        // code, 1 the output, 2 the error text.
        return new String[] {String.valueOf(process.waitFor()), out, err};
    }

    @Test
    void launcherAnswersHelpVersionAndRejectsBadArguments() throws Exception {
        var help = launcher("--help");
        assertEquals("0", help[0]);
        assertTrue(help[1].startsWith("Welredex FX Designer\n  --configuration"));
        var version = launcher("--version");
        assertEquals("0", version[0]);
        assertTrue(version[1].startsWith("Welredex FX Designer 0.1.1; Java "));
        // An unknown option exits with 2 and prints the error and then the usage text to standard
        // error, not to standard output.
        var bogus = launcher("--bogus", "x");
        assertEquals("2", bogus[0]);
        assertTrue(bogus[2].startsWith("Unknown, duplicate or incomplete option: --bogus\nWelredex FX Designer\n"));
        // Naming --configuration without --settings is rejected with exit code 2, even when a view
        // file is given.
        var incomplete = launcher("--configuration", "a.json", "View.fxml");
        assertEquals("2", incomplete[0]);
        assertTrue(incomplete[2].startsWith("Supply --configuration and --settings, or --launch\n"));
        // --help counts only as the single argument.
        assertEquals("2", launcher("--help", "View.fxml")[0]);
    }

    @Test
    void optionsLoadBundledToolsAndRequireAContextAmongSeveral() throws Exception {
        // The configuration is the example project's file with its "example" context renamed to
        // "a" and repeated as "b", so two contexts exist and the load cannot pick one by itself.
        var mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        var tree = mapper.readTree(Path.of("../example/welredex-fx-designer.json").toFile());
        var contexts = (com.fasterxml.jackson.databind.node.ObjectNode) tree.get("contexts");
        // remove returns the detached node, and deepCopy gives the renamed entry its own copy.
        contexts.set("a", contexts.remove("example").deepCopy());
        contexts.set("b", contexts.get("a"));
        var configuration = Files.writeString(temp.resolve("welredex-fx-designer.json"), mapper.writeValueAsString(tree));
        // An empty runtimes list is enough here, since only the context choice and the tool jars
        // are checked.
        var settings = Files.writeString(temp.resolve("runtimes.json"), "{\"runtimes\":[]}");
        var error = assertThrows(IllegalArgumentException.class, () -> StandaloneOptions.parse(List.of(
                "--configuration", configuration.toString(), "--settings", settings.toString())).load());
        // The pattern accepts both orders of the two names because the test does not fix the order
        // of the listing.
        assertTrue(error.getMessage().matches("Select --context from: (a, b|b, a)"));
        var launch = StandaloneOptions.parse(List.of("--configuration", configuration.toString(),
                "--settings", settings.toString(), "--context", "b")).load();
        assertEquals("b", launch.context());
        // Only file names are compared, and the three jars must come back in this order.
        assertEquals(List.of("fxdesigner-core-0.1.1.jar", "fxdesigner-preview-0.1.1.jar", "fxdesigner-target-0.1.1.jar"),
                launch.tools().stream().map(tool -> tool.getFileName().toString()).toList());
    }

    @Test
    void saveRefusesExternalChangeAndStaleRevisionKeepingTheDraft() throws Exception {
        var file = Files.writeString(temp.resolve("View.fxml"), "<VBox/>");
        // Closing the store at the end of the block ends all documents it opened.
        try (var documents = new FileDocuments()) {
            var document = documents.open(file.toUri()).toCompletableFuture().get();
            // The replacement swaps characters 1 to 5 of "<VBox/>", that is "VBox", for "HBox",
            // giving "<HBox/>"; the batch is based on revision 0.
            var draft = document.apply(new EditBatch(0, "edit", List.of(new EditBatch.Replacement(1, 5, "HBox"))))
                    .toCompletableFuture().get();
            // Saving at revision 0 is refused because the draft has moved past it; the failure
            // reaches the test wrapped in an ExecutionException.
            var stale = assertThrows(ExecutionException.class, () -> document.save(0).toCompletableFuture().get());
            assertEquals("Stale save", stale.getCause().getMessage());
            // Rewriting the file outside the store makes even a save at the draft's current
            // revision fail with a ConcurrentModificationException, and the file keeps the outside
            // text.
            Files.writeString(file, "<Pane/>");
            var conflict = assertThrows(ExecutionException.class,
                    () -> document.save(draft.revision()).toCompletableFuture().get());
            assertInstanceOf(ConcurrentModificationException.class, conflict.getCause());
            assertEquals("<Pane/>", Files.readString(file));
            // After both refusals the edited text is still held in memory, still dirty, and is the
            // single entry that unsaved reports.
            var kept = document.snapshot().toCompletableFuture().get();
            assertEquals("<HBox/>", kept.text());
            assertTrue(kept.dirty());
            assertEquals(1, documents.unsaved().toCompletableFuture().get().size());
        }
    }
}
