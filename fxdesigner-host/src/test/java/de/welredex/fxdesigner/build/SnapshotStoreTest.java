/*
 * Checks SnapshotStore's publish, state, lease, evict and invalidate. Publishing copies the
 * runtime into the store and records the context's last successful snapshot. A lease keeps a
 * snapshot from eviction, even by another process. Lease rejects copies whose files were changed
 * or added, and ids holding "../". Failed publications leave no snapshot directory, and publish
 * also refuses runtimes that contain symbolic links.
 */
package de.welredex.fxdesigner.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {
    @TempDir
    Path dir;

    /**
     * Writes a classes folder holding a/Model.class and lib/a.jar, and returns both; calling it
     * again rewrites the same content.
     */
    private List<Path> runtime() throws IOException {
        var classes = Files.createDirectories(dir.resolve("app/target/classes/a"));
        Files.writeString(classes.resolve("Model.class"), "model");
        Files.createDirectories(dir.resolve("lib"));
        return List.of(classes.getParent(), Files.writeString(dir.resolve("lib/a.jar"), "jar"));
    }

    /**
     * Starts the current java with this classpath in single-file source mode. The child process
     * calls evict on the same store and exits with its count, which waitFor returns.
     */
    private int evictInAnotherProcess() throws Exception {
        var main = Files.writeString(dir.resolve("Evict.java"), "class Evict { public static void main(String[] a) throws Exception {"
                + " System.exit(new de.welredex.fxdesigner.build.SnapshotStore(java.nio.file.Path.of(a[0])).evict()); } }");
        return new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"),
                main.toString(), dir.resolve("store").toString()).inheritIO().start().waitFor();
    }

    @Test
    void publishesACopyOfTheRuntimeAndLeasesItAgainstEviction() throws Exception {
        var store = new SnapshotStore(dir.resolve("store"));
        // The arguments are the context name, a map of input signatures, the runtime entries, a
        // map of metadata and a check that must return true.
        var first = store.publish("main", Map.of("pom.xml", "h"), runtime(), Map.of("buildJava", "25"), () -> true);
        assertEquals(new SnapshotStore.State(first.id(), false, "Build succeeded"), store.state("main"));
        try (var lease = store.lease(first.id())) {
            assertEquals(List.of("runtime/0/classes", "runtime/1/a.jar"), first.runtime());
            assertEquals("model", Files.readString(lease.runtime().get(0).resolve("a/Model.class")));
            var second = store.publish("main", Map.of(), runtime(), Map.of(), () -> true);
            // The first snapshot stays leased, so neither this process nor another one evicts
            // anything.
            assertEquals(0, store.evict());
            assertEquals(0, evictInAnotherProcess());
            // The second publication becomes the last successful snapshot of "main".
            assertEquals(second.id(), store.state("main").lastSuccessful());
        }
        // Once the lease closes, only the first snapshot goes, because the second one is current.
        assertEquals(1, store.evict());
        assertFalse(Files.exists(dir.resolve("store").resolve(first.id())));
        // Invalidation keeps the last successful id but marks the state stale with the given
        // message.
        store.invalidate("main", "Edited");
        assertEquals(new SnapshotStore.State(store.state("main").lastSuccessful(), true, "Edited"), store.state("main"));
        // A context that has never built reports a null id, stale, and "No successful build".
        assertEquals(new SnapshotStore.State(null, true, "No successful build"), store.state("other"));
    }

    @Test
    void refusesInvalidPublicationsAndTamperedOrForeignSnapshots() throws IOException {
        var store = new SnapshotStore(dir.resolve("store"));
        var runtime = runtime();
        // Passing two checks is refused, and so is a check that returns false.
        assertThrows(IOException.class, () -> store.publish("main", Map.of(), runtime, Map.of(), () -> true, () -> true));
        assertThrows(IOException.class, () -> store.publish("main", Map.of(), runtime, Map.of(), () -> false));
        // Neither failure leaves a directory in the store other than leases.
        try (var left = Files.list(dir.resolve("store"))) {
            assertTrue(left.noneMatch(p -> Files.isDirectory(p) && !p.endsWith("leases")));
        }
        assertEquals(null, store.state("main").lastSuccessful());
        var snapshot = store.publish("main", Map.of(), runtime, Map.of(), () -> true);
        var copy = dir.resolve("store").resolve(snapshot.id()).resolve("runtime/1/a.jar");
        // Changed content in the copied jar makes lease fail; restoring the content and adding an
        // extra file fails too.
        Files.writeString(copy, "evil");
        assertThrows(IOException.class, () -> store.lease(snapshot.id()));
        Files.writeString(copy, "jar");
        Files.writeString(copy.resolveSibling("extra.jar"), "x");
        assertThrows(IOException.class, () -> store.lease(snapshot.id()));
        // An id holding "../" is refused.
        assertThrows(IOException.class, () -> store.lease("../" + snapshot.id().substring(3)));
        Files.writeString(dir.resolve("lib/b.jar"), "b");
        // A symbolic link inside the runtime makes publish fail.
        Files.createSymbolicLink(runtime.get(0).resolve("link.class"), dir.resolve("lib/b.jar"));
        assertThrows(IOException.class, () -> store.publish("main", Map.of(), runtime, Map.of(), () -> true));
    }
}
