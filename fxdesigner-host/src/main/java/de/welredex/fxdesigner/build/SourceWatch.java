/*
 * Watches the directories of a source tree that InputTree.included accepts and reports, without
 * blocking, whether anything relevant changed since the last check. The constructor registers each
 * included directory and remembers which directory every watch key belongs to; changed drains all
 * pending keys, so a following call reports only newer events, and registers included directories
 * created since.
 */
package de.welredex.fxdesigner.build;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

final class SourceWatch implements AutoCloseable {
    private final WatchService watch;
    private final Map<WatchKey, Path> keys = new HashMap<>();
    private final Path root;
    SourceWatch(Path root) throws IOException {
        this.root = root;
        watch = root.getFileSystem().newWatchService();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (!InputTree.included(root, root.relativize(dir)))
                        return FileVisitResult.SKIP_SUBTREE;
                    keys.put(dir.register(watch, StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY), dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException failure) {
            try {
                watch.close();
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    boolean changed() {
        boolean changed = false;
        WatchKey key;
        while ((key = watch.poll()) != null) {
            Path dir = keys.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                // Overflow, a key with no known directory, or an event for an included path counts
                // as a change; events for excluded names are ignored.
                if (event.kind() == StandardWatchEventKinds.OVERFLOW || dir == null ||
                        InputTree.included(root, root.relativize(dir.resolve((Path) event.context()))))
                    changed = true;
                // An included directory created since construction is registered with the included
                // directories below it, so later changes inside it are reported as well.
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && dir != null &&
                        InputTree.included(root, root.relativize(dir.resolve((Path) event.context()))))
                    try (var tree = Files.walk(dir.resolve((Path) event.context()))) {
                        for (Path p : tree.filter(d -> Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS) &&
                                InputTree.included(root, root.relativize(d))).toList())
                            keys.put(p.register(watch, StandardWatchEventKinds.ENTRY_CREATE,
                                    StandardWatchEventKinds.ENTRY_DELETE,
                                    StandardWatchEventKinds.ENTRY_MODIFY), p);
                    } catch (IOException | UncheckedIOException gone) {
                        // An entry that is gone again or cannot be registered was still reported above.
                    }
            }
            // A key that cannot be reset, for example because its directory was deleted, also
            // counts as a change.
            if (!key.reset()) changed = true;
        }
        return changed;
    }

    @Override public void close() throws IOException { watch.close(); }
}
