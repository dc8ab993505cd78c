/*
 * Checks InputTree.scan and SourceWatch on one temporary tree. The scan keys files by relative
 * path with their signature, and leaves out target beside the root pom, .git and .idea. The watch
 * ignores changes in those folders but reports a new source file, a new subdirectory and a file
 * created inside it. A symbolic link makes the scan fail.
 */
package de.welredex.fxdesigner.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputTreeTest {
    @TempDir
    Path root;

    /**
     * Polls changed() every 20 ms for at most 10 seconds (10_000_000_000 ns), since events arrive
     * asynchronously.
     */
    private static boolean changedWithin(SourceWatch watch) throws InterruptedException {
        for (var deadline = System.nanoTime() + 10_000_000_000L; System.nanoTime() < deadline; Thread.sleep(20))
            if (watch.changed()) return true;
        return false;
    }

    @Test
    void inputsSkipToolFoldersAndModuleOutputsAndTheWatchIgnoresThemToo() throws Exception {
        for (var file : new String[] {"pom.xml", "src/A.java", "target/A.class", "docs/target/keep.txt", ".git/HEAD", ".idea/x"}) {
            Files.createDirectories(root.resolve(file).getParent());
            Files.writeString(root.resolve(file), file);
        }
        var inputs = InputTree.scan(root);
        // target is dropped at the root, which has a pom.xml, but docs/target/keep.txt stays; docs
        // has none.
        assertEquals(Set.of("pom.xml", "src/A.java", "docs/target/keep.txt"), inputs.keySet());
        assertEquals(InputTree.signature(root.resolve("src/A.java")), inputs.get("src/A.java"));
        try (var watch = new SourceWatch(root)) {
            Files.writeString(root.resolve("target/B.class"), "b");
            Files.writeString(root.resolve(".git/ORIG_HEAD"), "b");
            Files.createDirectory(root.resolve(".gradle"));
            // The 300 ms pause gives the watch time to see the ignored changes before asserting
            // that none counted.
            Thread.sleep(300);
            assertFalse(watch.changed());
            Files.writeString(root.resolve("src/B.java"), "b");
            var deadline = System.nanoTime() + 10_000_000_000L;
            var changed = false;
            while (!changed && System.nanoTime() < deadline) {
                changed = watch.changed();
                Thread.sleep(20);
            }
            assertTrue(changed);
            // A reported change is consumed, so the next call returns false until something else
            // changes.
            assertFalse(watch.changed());
            // The new subdirectory is reported, and the file later written inside it is seen as
            // well.
            Files.createDirectory(root.resolve("src/sub"));
            assertTrue(changedWithin(watch));
            Files.writeString(root.resolve("src/sub/C.java"), "c");
            assertTrue(changedWithin(watch));
        }
        // A symbolic link among the inputs makes scan throw IOException.
        Files.createSymbolicLink(root.resolve("src/L.java"), root.resolve("src/A.java"));
        assertThrows(IOException.class, () -> InputTree.scan(root));
    }
}
