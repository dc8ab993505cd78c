/*
 * Keeps an in-memory draft per real file path, with undo and redo stacks and a revision counter,
 * and hands out DocumentSession handles that all share that draft. Every read and write of the map
 * and the drafts runs on one single-thread executor, so no locking is needed and operations run in
 * submission order. A draft with no unsaved edits is reloaded from disk whenever it is inspected,
 * while a dirty draft is never overwritten by disk changes. Saving writes a temporary file next to
 * the target and moves it over atomically. Listeners hear about content changes and saves on the
 * executor thread.
 */
package de.welredex.fxdesigner.standalone;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.DocumentSession;
import de.welredex.fxdesigner.host.HostServices;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayDeque;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Local file-system document gateway exposing snapshots and edit revisions.
 */
public final class FileDocuments implements HostServices.Documents, AutoCloseable {
    /**
     * The single worker serializes all access to documents and every State, so all work must go
     * through submit.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
    private final CopyOnWriteArrayList<Consumer<URI>> changes = new CopyOnWriteArrayList<>();
    private final List<Consumer<URI>> saves = new CopyOnWriteArrayList<>();

    public AutoCloseable onSave(Consumer<URI> listener) {
        saves.add(listener);
        return () -> saves.remove(listener);
    }

    public AutoCloseable onChange(Consumer<URI> listener) {
        changes.add(listener);
        return () -> changes.remove(listener);
    }

    /**
     * Draft of one file: text is the current content and saved is the content last read from or
     * written to disk; the draft is dirty when they differ.
     */
    private static final class State {
        Path file;
        String text;
        String saved;
        long revision;
        ArrayDeque<String> undo = new ArrayDeque<>();
        ArrayDeque<String> redo = new ArrayDeque<>();
    }

    private final Map<Path, State> documents = new HashMap<>();

    /**
     * Any exception from the action fails the returned stage. Once the executor is shut down,
     * submission is rejected and the stage fails with Host closed rather than throwing.
     */
    private <T> CompletionStage<T> submit(Callable<T> action) {
        var future = new CompletableFuture<T>();
        try {
            executor.submit(() -> {
                try {
                    future.complete(action.call());
                } catch (Throwable exception) {
                    future.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            future.completeExceptionally(new IllegalStateException("Host closed", exception));
        }
        return future;
    }

    public CompletionStage<DocumentSession> create(URI uri, String text) {
        return submit(() -> {
            Files.writeString(Path.of(uri), text, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            return uri;
        }).thenCompose(this::open);
    }

    @Override
    public CompletionStage<DocumentSession> open(URI uri) {
        return submit(() -> {
            // The real path is the key, so handles opened through different paths to one file
            // share one draft, and a later open sees earlier unsaved edits.
            var file = Path.of(uri).toRealPath();
            var state = documents.get(file);
            if (state == null) {
                state = new State();
                state.file = file;
                state.text = state.saved = Files.readString(file);
                documents.put(file, state);
            }
            return new Handle(state);
        });
    }

    public CompletionStage<List<DocumentSnapshot>> snapshots() {
        return submit(() -> {
            for (var state : documents.values()) {
                refresh(state);
            }
            return documents.values().stream().map(FileDocuments::snapshot).toList();
        });
    }

    @Override
    public CompletionStage<List<DocumentSnapshot>> unsaved() {
        // No disk refresh here; only drafts whose text differs from saved are listed.
        return submit(() -> documents.values().stream().map(FileDocuments::snapshot)
                .filter(DocumentSnapshot::dirty).toList());
    }

    private void refresh(State state) throws IOException {
        // A dirty draft is never replaced by disk content; save detects the conflict later
        // instead.
        if (!state.text.equals(state.saved)) return;
        var disk = Files.readString(state.file);
        if (!disk.equals(state.saved)) {
            state.saved = disk;
            state.text = disk;
            state.undo.clear();
            state.redo.clear();
            state.revision++;
            changes.forEach(listener -> listener.accept(state.file.toUri()));
        }
    }

    private static DocumentSnapshot snapshot(State state) {
        return new DocumentSnapshot(state.file.toUri(), state.revision, state.text,
                Files.isWritable(state.file), !state.text.equals(state.saved));
    }

    @RequiredArgsConstructor
    private final class Handle implements DocumentSession {
        private final State state;
        /**
         * Volatile because close may run on any thread while the flag is read on the executor.
         * Closing blocks only this handle; the shared draft stays in the map.
         */
        private volatile boolean closed;

        private <T> CompletionStage<T> run(Callable<T> action) {
            return submit(() -> {
                if (closed) throw new IllegalStateException("Document handle closed");
                return action.call();
            });
        }

        @Override
        public CompletionStage<DocumentSnapshot> snapshot() {
            return run(() -> {
                refresh(state);
                return FileDocuments.snapshot(state);
            });
        }

        @Override
        public CompletionStage<DocumentSnapshot> apply(EditBatch edits) {
            return run(() -> {
                refresh(state);
                var updated = edits.applyTo(FileDocuments.snapshot(state));
                // An edit that leaves the text unchanged records nothing. Example: text A edited
                // to B pushes A on undo, clears redo and raises the revision by one.
                if (!updated.equals(state.text)) {
                    state.undo.push(state.text);
                    state.redo.clear();
                    state.text = updated;
                    state.revision++;
                    changes.forEach(listener -> listener.accept(state.file.toUri()));
                }
                return FileDocuments.snapshot(state);
            });
        }

        @Override
        public CompletionStage<DocumentSnapshot> undo() {
            return history(state.undo, state.redo);
        }

        @Override
        public CompletionStage<DocumentSnapshot> redo() {
            return history(state.redo, state.undo);
        }

        /**
         * Undo and redo are one move with the stacks swapped: the current text goes onto the
         * target stack and the top of the source becomes current. Continuing the example, undo
         * pushes B on redo and restores A, raising the revision again. An empty source changes
         * nothing.
         */
        private CompletionStage<DocumentSnapshot> history(
                ArrayDeque<String> from, ArrayDeque<String> to) {
            return run(() -> {
                if (!Files.isWritable(state.file)) {
                    throw new IllegalStateException("Read-only document");
                }
                if (!from.isEmpty()) {
                    to.push(state.text);
                    state.text = from.pop();
                    state.revision++;
                    changes.forEach(listener -> listener.accept(state.file.toUri()));
                }
                return FileDocuments.snapshot(state);
            });
        }

        @Override
        public CompletionStage<DocumentSnapshot> save(long revision) {
            return run(() -> {
                // A revision other than the draft's current one fails, so a caller cannot save
                // content it has not seen.
                if (state.revision != revision) throw new ConcurrentModificationException("Stale save");
                if (!Files.isWritable(state.file)) throw new IllegalStateException("Read-only document");
                // Disk must still hold the last saved content, or the save fails and the draft is
                // kept.
                if (!Files.readString(state.file).equals(state.saved)) {
                    throw new ConcurrentModificationException("External change; draft retained");
                }
                // Created in the target directory so the move stays within one file system, as
                // ATOMIC_MOVE requires.
                var temp = Files.createTempFile(state.file.getParent(), "designer-save-", ".tmp");
                try {
                    Files.writeString(temp, state.text);
                    if (Files.getFileAttributeView(state.file, PosixFileAttributeView.class) != null) {
                        Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(state.file));
                    }
                    if (!Files.readString(state.file).equals(state.saved)) {
                        throw new ConcurrentModificationException("External change; draft retained");
                    }
                    Files.move(temp, state.file, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the temporary file is gone and this does nothing;
                    // after a failure it removes the leftover.
                    Files.deleteIfExists(temp);
                }
                // The revision stays the same, so the returned snapshot reports the draft clean
                // and the same revision can be saved again.
                state.saved = state.text;
                FileDocuments.this.saves.forEach(listener -> listener.accept(state.file.toUri()));
                return FileDocuments.snapshot(state);
            });
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
