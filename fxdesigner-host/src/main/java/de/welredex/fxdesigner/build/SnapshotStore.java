/*
 * Copies a build's runtime outputs into hash-verified snapshot directories under root, records the
 * last successful snapshot per context, and leases snapshots so eviction keeps them. Every public
 * operation runs inside locked, which serializes threads of this JVM on the interned root path and
 * other processes on store.lock. publish fills a staging directory, verifies hashes and directory
 * fingerprints, writes manifest.json and renames the directory into place before updating the
 * context state. lease re-verifies a snapshot before handing it out, and evict deletes every
 * snapshot that is neither some context's last success nor held through a lease ticket.
 */
package de.welredex.fxdesigner.build;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/** Publishes verified runtime snapshots and hands out leases that pin them against eviction. */
public final class SnapshotStore {
    /**
     * files maps each copied file's path relative to the snapshot directory to its hash; runtime
     * lists the classpath entries relative to that directory in their original order.
     */
    public record Snapshot(String id, String context, String created, Map<String, String> inputs,
                    Map<String, String> files, List<String> runtime, Map<String, String> details) {
        /**
         * Unmodifiable copies keep a snapshot fixed, including one read back from JSON; Map.copyOf
         * and List.copyOf also reject null collections and null elements.
         */
        public Snapshot {
            inputs = Map.copyOf(inputs); files = Map.copyOf(files);
            runtime = List.copyOf(runtime); details = Map.copyOf(details);
        }
    }
    /**
     * lastSuccessful is the snapshot id evict must keep; outdated is set by invalidate and cleared
     * only by a successful publish.
     */
    public record State(String lastSuccessful, boolean outdated, String reason) { }
    interface Action<T> { T run() throws IOException; }

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Tickets leased in this JVM. On POSIX systems closing any channel on a file drops every lock
     * this process holds on it, so pinned must not open these.
     */
    private static final Set<Path> LEASED = ConcurrentHashMap.newKeySet();
    private final Path root;

    public SnapshotStore(Path root) throws IOException {
        Files.createDirectories(root);
        this.root = root.toRealPath();
        Files.createDirectories(this.root.resolve("leases"));
    }

    /**
     * The monitor is needed because FileChannel.lock throws OverlappingFileLockException when
     * another thread of this JVM holds the lock, and interning makes all stores on one root share
     * it. Nesting locked would hit that exception, so actions call readState and writeState
     * directly.
     */
    private <T> T locked(Action<T> action) throws IOException {
        synchronized (root.toString().intern()) {
            try (FileChannel channel = FileChannel.open(root.resolve("store.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return action.run();
            }
        }
    }

    /**
     * Any context name becomes a 64-character hex file name; SHA-256 is required on every Java
     * platform, so its absence is treated as impossible.
     */
    private static String key(String context) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(context.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
    private Path stateFile(String context) { return root.resolve("context-" + key(context) + ".json"); }

    /**
     * A context never published reads as outdated with no snapshot.
     */
    private State readState(String context) throws IOException {
        Path p = stateFile(context);
        return Files.exists(p) ? JSON.readValue(p.toFile(), State.class)
                : new State(null, true, "No successful build");
    }
    public State state(String context) throws IOException { return locked(() -> readState(context)); }
    /**
     * The temp file sits in root so the atomic rename stays on one file system and readers see
     * only complete JSON; deleteIfExists removes it only when the move failed.
     */
    private void writeState(String context, State state) throws IOException {
        Path temp = Files.createTempFile(root, "state-", ".tmp");
        try {
            JSON.writeValue(temp.toFile(), state);
            Files.move(temp, stateFile(context), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
    /**
     * The last successful id is kept, so evict still retains that snapshot.
     */
    public void invalidate(String context, String reason) throws IOException {
        locked(() -> {
            State old = readState(context);
            writeState(context, new State(old.lastSuccessful(), true, reason));
            return null;
        });
    }

    public Snapshot publish(String context, Map<String, String> inputs, List<Path> runtime,
            Map<String, String> details, BooleanSupplier valid) throws IOException {
        return publish(context, inputs, runtime, details, valid, () -> false);
    }

    /**
     * valid is checked before copying, before the rename and after it; cancelled before every
     * entry and file. If valid fails after the rename, the state is not updated, so the next evict
     * removes the directory unless it is leased.
     */
    public Snapshot publish(String context, Map<String, String> inputs, List<Path> runtime,
            Map<String, String> details, BooleanSupplier valid, BooleanSupplier cancelled) throws IOException {
        return locked(() -> {
            String id = UUID.randomUUID().toString();
            Path staging = root.resolve(".staging-" + id);
            Files.createDirectory(staging);
            boolean moved = false;
            try {
                TreeMap<String, String> files = new TreeMap<>();
                ArrayList<String> paths = new ArrayList<>();
                LinkedHashMap<Path, String> sourceHashes = new LinkedHashMap<>();
                LinkedHashMap<Path, Map<String, String>> trees = new LinkedHashMap<>();
                check(valid);
                for (int i = 0; i < runtime.size(); i++) {
                    check(() -> !cancelled.getAsBoolean());
                    Path source = runtime.get(i).toRealPath();
                    // Index folders keep same-named jars apart: runtime [a classes directory,
                    // lib/a.jar] becomes runtime/0/classes and runtime/1/a.jar.
                    String relative = "runtime/" + i + "/" +
                            (Files.isDirectory(source) ? "classes" : source.getFileName().toString());
                    Path dest = staging.resolve(relative);
                    paths.add(relative);
                    if (Files.isDirectory(source)) {
                        trees.put(source, tree(source));
                        Files.createDirectories(dest);
                        try (Stream<Path> tree = Files.walk(source)) { for (Path p : tree.toList()) {
                            if (Files.isSymbolicLink(p)) throw new IOException("Symlink in runtime output");
                            if (Files.isRegularFile(p)) copy(p, dest.resolve(source.relativize(p)),
                                    staging, files, sourceHashes, () -> !cancelled.getAsBoolean());
                        } }
                    } else copy(source, dest, staging, files, sourceHashes, () -> !cancelled.getAsBoolean());
                }
                // Re-hash sources after copying to catch changes made during capture.
                for (var e : sourceHashes.entrySet()) { check(() -> !cancelled.getAsBoolean()); if (!InputTree.hash(e.getKey()).equals(e.getValue()))
                    throw new IOException("Runtime output/dependency changed during capture"); }
                // Comparing fingerprints also catches files added, deleted or replaced with equal
                // content, which the per-file hashes alone would miss.
                for (var entry : trees.entrySet()) {
                    if (!entry.getValue().equals(tree(entry.getKey()))) throw new IOException("Runtime tree changed during capture");
                }
                Snapshot snapshot = new Snapshot(id, context, Instant.now().toString(), inputs, files, paths, details);
                JSON.writeValue(staging.resolve("manifest.json").toFile(), snapshot);
                check(valid);
                // The rename publishes the whole snapshot at once; finally deletes staging only
                // while it has not been moved.
                Files.move(staging, root.resolve(id), StandardCopyOption.ATOMIC_MOVE);
                moved = true;
                check(valid);
                writeState(context, new State(id, false, "Build succeeded"));
                return snapshot;
            } finally { if (!moved) InputTree.delete(staging); }
        });
    }

    /**
     * Keys each regular file's relative path to hash:size:modified-time:file-key and refuses
     * symlinks; a replacement with equal content still differs by time or file key.
     */
    private static Map<String, String> tree(Path root) throws IOException {
        TreeMap<String, String> map = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) { for (Path p : paths.toList()) {
            if (Files.isSymbolicLink(p)) throw new IOException("Symlink in runtime tree");
            if (Files.isRegularFile(p)) {
                BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                map.put(root.relativize(p).toString(), InputTree.hash(p) + ":" + attrs.size() + ":" +
                        attrs.lastModifiedTime() + ":" + attrs.fileKey());
            }
        } }
        return map;
    }

    private static void check(BooleanSupplier valid) throws IOException {
        if (!valid.getAsBoolean()) throw new IOException("Build cancelled or inputs changed before publication");
    }
    /**
     * A copy is accepted only when the source hash before, the copy's hash and the source hash
     * after all agree. Files.copy runs without REPLACE_EXISTING, so dest must not exist yet; the
     * source hash is kept for the final re-hash pass.
     */
    private static void copy(Path source, Path dest, Path stage, Map<String, String> files, Map<Path, String> sources,
            BooleanSupplier valid) throws IOException {
        check(valid);
        String before = InputTree.hash(source);
        Files.createDirectories(dest.getParent());
        Files.copy(source, dest);
        String copied = InputTree.hash(dest);
        if (before.equals(copied) && before.equals(InputTree.hash(source))) { files.put(stage.relativize(dest).toString(), copied); sources.put(source, before); }
        else throw new IOException("Runtime file changed while copying");
    }

    /**
     * The exclusive lock held on the ticket file is what pinned detects from other processes, and
     * LEASED within this JVM, so the snapshot stays pinned until close.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public final class Lease implements AutoCloseable {
        private final Snapshot snapshot; private final Path ticket; private final FileChannel channel; private final FileLock lock;
        public Snapshot snapshot() { return snapshot; }
        public List<Path> runtime() {
            return snapshot.runtime().stream().map(p -> root.resolve(snapshot.id())
                    .resolve(p)).toList();
        }
        /**
         * Synchronized and guarded by isOpen, so repeated closes release the lock and delete the
         * ticket only once.
         */
        @Override public synchronized void close() throws IOException {
            if (!channel.isOpen()) return;
            lock.release(); channel.close(); LEASED.remove(ticket); Files.deleteIfExists(ticket);
        }
    }

    public Lease lease(String id) throws IOException {
        return locked(() -> {
            // The pattern accepts only 36 hex digits and hyphens, so an id with a slash or dot
            // cannot lead outside root.
            if (id == null || !id.matches("[0-9a-f-]{36}")) throw new IOException("Invalid snapshot identity");
            Path directory = root.resolve(id);
            Snapshot snapshot = JSON.readValue(directory.resolve("manifest.json").toFile(), Snapshot.class);
            if (!id.equals(snapshot.id())) throw new IOException("Manifest identity mismatch");
            for (var e : snapshot.files().entrySet()) {
                Path file = directory.resolve(e.getKey()).normalize();
                // Each listed file must stay inside the snapshot both lexically and after
                // resolving symlinks, and still match its recorded hash.
                if (!file.startsWith(directory) || !file.toRealPath().startsWith(directory) ||
                        !InputTree.hash(file).equals(e.getValue()))
                    throw new IOException("Snapshot integrity failure");
            }
            // Walking runtime again and demanding equality catches files added or removed since
            // publication.
            TreeMap<String, String> actual = new TreeMap<>();
            try (Stream<Path> paths = Files.walk(directory.resolve("runtime"))) {
                for (Path p : paths.toList()) { if (Files.isSymbolicLink(p)) throw new IOException("Symlink in published snapshot");
                    if (Files.isRegularFile(p)) actual.put(directory.relativize(p).toString(),
                            InputTree.hash(p)); }
            }
            if (!actual.equals(snapshot.files())) throw new IOException("Snapshot file set changed");
            for (String p : snapshot.runtime()) if (!directory.resolve(p).normalize().startsWith(directory) ||
                    !Files.exists(directory.resolve(p))) throw new IOException("Invalid snapshot runtime path");
            // Tickets start with the id and a hyphen, the prefix pinned searches for; if locking
            // fails, the ticket is removed so no stale one remains.
            Path ticket = Files.createTempFile(root.resolve("leases"), id + "-", ".lock");
            FileChannel channel = FileChannel.open(ticket, StandardOpenOption.WRITE);
            try { Lease lease = new Lease(snapshot, ticket, channel, channel.lock()); LEASED.add(ticket); return lease; }
            catch (Exception e) { channel.close(); Files.deleteIfExists(ticket); throw e; }
        });
    }

    /**
     * Returns only the count of removed snapshots; staging directories are deleted uncounted, as
     * publish creates them under this same lock, so any found here are leftovers.
     */
    public int evict() throws IOException {
        return locked(() -> {
            HashSet<String> retained = new HashSet<>();
            try (Stream<Path> paths = Files.list(root)) {
                for (Path p : paths.filter(path -> path.getFileName().toString()
                        .startsWith("context-") && path.toString().endsWith(".json")).toList()) {
                    State state = JSON.readValue(p.toFile(), State.class);
                    if (state.lastSuccessful() != null) retained.add(state.lastSuccessful());
                }
            }
            int removed = 0;
            try (Stream<Path> paths = Files.list(root)) {
                for (Path p : paths.filter(Files::isDirectory).toList()) {
                    String id = p.getFileName().toString();
                    if (id.startsWith(".staging-")) { InputTree.delete(p); continue; }
                    if (!id.matches("[0-9a-f-]{36}") || retained.contains(id) || pinned(id)) continue;
                    InputTree.delete(p);
                    removed++;
                }
            }
            return removed;
        });
    }

    /**
     * A ticket is held when a lease in this JVM holds it, which is checked without opening it, or
     * when tryLock returns null, meaning another process locks it, or throws
     * OverlappingFileLockException. Otherwise the lock just taken is released and the ticket
     * deleted; every ticket is visited, so stale ones are cleared even after a held one.
     */
    private boolean pinned(String id) throws IOException {
        boolean pinned = false;
        try (Stream<Path> tickets = Files.list(root.resolve("leases"))) {
            for (Path ticket : tickets.filter(p -> p.getFileName().toString().startsWith(id + "-")).toList()) {
                if (LEASED.contains(ticket)) { pinned = true; continue; }
                try (FileChannel c = FileChannel.open(ticket, StandardOpenOption.WRITE)) {
                    try (FileLock lock = c.tryLock()) {
                        if (lock == null) { pinned = true; continue; }
                    } catch (OverlappingFileLockException e) { pinned = true; continue; }
                }
                // Nobody holds this ticket any more, so it is stale.
                Files.deleteIfExists(ticket);
            }
        }
        return pinned;
    }
}
