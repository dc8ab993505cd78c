/*
 * Exposes IntelliJ text documents for local files as designer document sessions, keyed by real
 * path. Every operation runs through edt(), which executes on the dispatch thread under a
 * write-intent read action and fails once the host is closed or the project disposed. open()
 * creates one shared State per file and hands out a separate Handle on each call. The State holds
 * the document, a change counter and the last disk text known to match the document. Handles
 * refresh clean documents, apply edits as one undoable command, and save only when revision and
 * disk baseline still match.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiFile;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.DocumentSession;
import de.welredex.fxdesigner.host.HostServices;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

public final class IntellijDocuments implements HostServices.Documents, AutoCloseable {
  private final Project project;
  private final Disposable lifetime;
  /**
   * Copy-on-write lists let a listener's returned AutoCloseable remove it even while events are
   * being dispatched over the list.
   */
  private final CopyOnWriteArrayList<Consumer<URI>> changes = new CopyOnWriteArrayList<>();
  private final List<Consumer<URI>> saves = new CopyOnWriteArrayList<>();

  /**
   * Registering the same consumer twice adds two entries, and each returned closer removes one of
   * them.
   */
  @Override public AutoCloseable onSave(Consumer<URI> listener) {
    saves.add(listener);
    return () -> saves.remove(listener);
  }
  @Override public AutoCloseable onChange(Consumer<URI> listener) {
    changes.add(listener);
    return () -> changes.remove(listener);
  }
  /**
   * One per real path, shared by every Handle for that file. disk is the last file text known to
   * match the document and guards saves against outside edits. revision counts document changes
   * since the State was created, starting at 0.
   */
  private static final class State {
    VirtualFile file;
    com.intellij.openapi.editor.Document document;
    String disk;
    AtomicLong revision = new AtomicLong();
  }

  /**
   * Keyed by the real path, so a relative, symlinked or unnormalized URI for the same file reuses
   * one State and one revision counter.
   */
  private final Map<Path, State> states = new HashMap<>();
  /**
   * Handles not yet released; disposal releases each one.
   */
  private final Set<Handle> handles = new HashSet<>();
  private boolean closed;

  public IntellijDocuments(Project project) {
    this.project = Objects.requireNonNull(project);
    // The lifetime is registered under the project, so project disposal runs disposeResources just
    // as close() does. The bus connection and listeners below are tied to it and detached with it.
    lifetime = this::disposeResources;
    Disposer.register(project, lifetime);

    ApplicationManager.getApplication().getMessageBus().connect(lifetime)
      .subscribe(
        com.intellij.openapi.fileEditor.FileDocumentManagerListener.TOPIC,
        new com.intellij.openapi.fileEditor.FileDocumentManagerListener() {
          @Override public void afterDocumentSaved(com.intellij.openapi.editor.Document document) {
            // Moves the baseline of every State for this document to the saved text, so a later
            // save() does not mistake the IDE's own write for an outside change.
            for (State state : states.values()) {
              if (state.document == document) state.disk = document.getText();
            }
            var file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
              .getFile(document);
            if (file != null && file.isInLocalFileSystem()) {
              saves.forEach(listener -> listener.accept(canonicalUri(file)));
            }
          }
        }
      );
    // Fires for edits to any document in the IDE, not only opened ones; only documents backed by
    // local files reach the change listeners.
    com.intellij.openapi.editor.EditorFactory.getInstance().getEventMulticaster()
      .addDocumentListener(new DocumentListener() {
        @Override public void documentChanged(DocumentEvent event) {
          var file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
            .getFile(event.getDocument());
          if (file != null && file.isInLocalFileSystem()) {
            changes.forEach(listener -> listener.accept(canonicalUri(file)));
          }
        }
      }, lifetime);
  }

  /**
   * Completes the returned stage with the action's result or exception. The disposal check runs
   * inside the task, so work queued before close() fails instead of touching cleared state. When
   * queued, nonModal makes the task wait until no modal dialog is open.
   */
  private <T> CompletionStage<T> edt(Callable<T> action) {
    var future = new CompletableFuture<T>();
    Runnable task = () -> com.intellij.openapi.application.WriteIntentReadAction.run(() -> {
      try {
        if (closed || project.isDisposed() || Disposer.isDisposed(lifetime)) {
          throw new IllegalStateException("Designer host disposed");
        }
        future.complete(action.call());
      } catch (Throwable e) {
        future.completeExceptionally(e);
      }
    });
    // On the dispatch thread the task runs inline, which is what lets snapshots() and unsaved()
    // join nested stages without waiting on themselves.
    if (ApplicationManager.getApplication().isDispatchThread()) task.run();
    else ApplicationManager.getApplication().invokeLater(
      task, com.intellij.openapi.application.ModalityState.nonModal()
    );
    return future;
  }

  /**
   * CREATE_NEW makes the stage fail if the file already exists, so an existing file is never
   * overwritten; the new file is then opened like any other.
   */
  @Override public CompletionStage<DocumentSession> create(URI uri, String text) {
    return edt(() -> {
      Files.writeString(
        Path.of(uri), text, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE
      );
      return uri;
    }).thenCompose(this::open);
  }

  @Override public CompletionStage<DocumentSession> open(URI uri) {
    return edt(() -> {
      var supplied = Path.of(uri).toAbsolutePath().normalize();
      // toRealPath resolves symlinks and throws if the file is missing, so a missing file fails
      // the stage before any State is created.
      var path = supplied.toRealPath();
      var state = states.get(path);
      if (state == null) {
        state = new State();
        state.file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(supplied);
        if (state.file == null) throw new IllegalArgumentException("Missing file: " + path);
        state.document = com.intellij.openapi.fileEditor.FileDocumentManager
          .getInstance().getDocument(state.file);
        if (state.document == null) throw new IllegalArgumentException("Not a text document");
        ManagingFS.getInstance().flushPendingUpdates(state.file);
        // A clean document's own text is the last file text known to match it, so an outside edit
        // it has not picked up yet still differs from the baseline. An unsaved document's baseline
        // is read straight from disk after flushing pending VFS updates.
        state.disk = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
          .isDocumentUnsaved(state.document) ? Files.readString(path) : state.document.getText();
        var observed = state;
        // Counts every change to this document, whether from the designer or the IDE; the listener
        // is removed when lifetime is disposed.
        state.document.addDocumentListener(new DocumentListener() {
          @Override public void documentChanged(DocumentEvent e) {
            observed.revision.incrementAndGet();
          }
        }, lifetime);
        states.put(path, state);
      }
      // Each open returns a new handle, so releasing one leaves other sessions on the same State
      // intact; the State itself stays in states until disposal.
      var handle = new Handle(state);
      handles.add(handle);
      return handle;
    });
  }

  @Override public CompletionStage<List<DocumentSnapshot>> snapshots() {
    return edt(() -> {
      // Registers a State for every unsaved local document; the join returns at once because the
      // nested edt() ran inline.
      unsaved().toCompletableFuture().join();
      for (var file : FileEditorManager.getInstance(project).getOpenFiles()) {
        if (file.isInLocalFileSystem() && "fxml".equalsIgnoreCase(file.getExtension())) {
          // Opening and immediately closing registers a State for each FXML file shown in an
          // editor. The result therefore covers every State still registered, not just files with
          // live handles.
          open(Path.of(file.getPath()).toUri())
            .toCompletableFuture().join().close();
        }
      }
      return states.values().stream().map(this::snapshot).toList();
    });
  }

  @Override public CompletionStage<List<DocumentSnapshot>> unsaved() {
    return edt(() -> {
      var result = new ArrayList<DocumentSnapshot>();
      var manager = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance();
      for (var document : manager.getUnsavedDocuments()) {
        var file = manager.getFile(document);
        if (file != null && file.isInLocalFileSystem()) {
          // The cast holds because open() only yields Handle. Releasing in finally keeps the
          // temporary handle out of handles even if snapshot throws.
          var handle = (Handle) open(Path.of(file.getPath()).toUri())
            .toCompletableFuture().join();
          try { result.add(snapshot(handle.state)); }
          finally { handle.release(); }
        }
      }
      return List.copyOf(result);
    });
  }

  /**
   * Resolves symlinks to match the keys of states; if the file no longer exists, toRealPath throws
   * and the normalized absolute path is used instead.
   */
  private static URI canonicalUri(VirtualFile file) {
    try {
      return Path.of(file.getPath()).toRealPath().toUri();
    } catch (IOException e) {
      return Path.of(file.getPath()).toAbsolutePath().normalize().toUri();
    }
  }

  /**
   * Brings a clean document in line with disk before it is read or edited, and leaves unsaved
   * drafts untouched. Example: baseline "a", document "a", disk "b" reloads the document and sets
   * the baseline to "b". If disk still equals the baseline but the document differs, nothing
   * changes.
   */
  private void refreshClean(State state) throws IOException {
    var manager = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance();
    if (manager.isDocumentUnsaved(state.document)) return;
    ManagingFS.getInstance().flushPendingUpdates(state.file);
    var disk = Files.readString(Path.of(state.file.getPath()));
    if (disk.equals(state.document.getText())) {
      state.disk = disk;
      return;
    }
    if (!disk.equals(state.disk)) {
      state.file.refresh(false, false);
      manager.reloadFromDisk(state.document);
      state.disk = disk;
    }
  }

  /**
   * writable needs both the document and its file to be writable; revision is the counter at this
   * moment, which save() later compares against.
   */
  private DocumentSnapshot snapshot(State state) {
    return new DocumentSnapshot(
      canonicalUri(state.file), state.revision.get(), state.document.getText(),
      state.document.isWritable() && state.file.isWritable(),
      com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
        .isDocumentUnsaved(state.document)
    );
  }

  @RequiredArgsConstructor
  private final class Handle implements DocumentSession {
    private final State state;
    private boolean released;
    private Editor editor;

    /**
     * The released check runs inside the dispatch-thread task, so a close() queued earlier takes
     * effect before this call.
     */
    private <T> CompletionStage<T> run(Callable<T> action) {
      return edt(() -> {
        if (released) throw new IllegalStateException("Document handle closed");
        return action.call();
      });
    }

    @Override public CompletionStage<DocumentSnapshot> snapshot() {
      return run(() -> {
        refreshClean(state);
        return IntellijDocuments.this.snapshot(state);
      });
    }

    @Override public CompletionStage<DocumentSnapshot> apply(EditBatch edits) {
      return run(() -> {
        refreshClean(state);
        // Checks the batch against the current snapshot first; the result is unused, but any
        // exception fails the stage before the document changes.
        edits.applyTo(IntellijDocuments.this.snapshot(state));
        var ranges = new ArrayList<>(edits.replacements());
        // Sorting by start and then reversing applies replacements from the highest offset down,
        // so earlier offsets stay valid. With [2,4) and [10,12), replacing at 10 first leaves 2..4
        // where the batch expected it.
        ranges.sort(Comparator.comparingInt(EditBatch.Replacement::start));
        Collections.reverse(ranges);
        // A fresh group id keeps each batch a separate undo step named edits.name(); each
        // replaceString bumps revision once through the State listener.
        var group = UUID.randomUUID().toString();
        WriteCommandAction.runWriteCommandAction(
          project, edits.name(), group, () -> {
            for (var range : ranges) {
              state.document.replaceString(range.start(), range.end(), range.text());
            }
          }, new PsiFile[0]
        );
        return IntellijDocuments.this.snapshot(state);
      });
    }

    @Override public CompletionStage<DocumentSnapshot> undo() { return history(false); }
    @Override public CompletionStage<DocumentSnapshot> redo() { return history(true); }

    /**
     * Undo and redo need an Editor for the document, created on first use and kept until
     * release(). If nothing can be undone or redone, the call just returns the current snapshot.
     */
    private CompletionStage<DocumentSnapshot> history(boolean redo) {
      return run(() -> {
        if (!state.document.isWritable() || !state.file.isWritable()) {
          throw new IllegalStateException("Read-only document");
        }
        if (editor == null) {
          editor = com.intellij.openapi.editor.EditorFactory.getInstance()
            .createEditor(state.document, project);
        }
        var textEditor = com.intellij.openapi.fileEditor.impl.text
          .TextEditorProvider.getInstance().getTextEditor(editor);
        var undo = com.intellij.openapi.command.undo.UndoManager.getInstance(project);
        if (redo) {
          if (undo.isRedoAvailable(textEditor)) undo.redo(textEditor);
        } else if (undo.isUndoAvailable(textEditor)) {
          undo.undo(textEditor);
        }
        return IntellijDocuments.this.snapshot(state);
      });
    }

    @Override public CompletionStage<DocumentSnapshot> save(long revision) {
      return run(() -> {
        // revision must equal the counter from the caller's latest snapshot; any change since
        // then, including IDE edits, makes the save stale.
        if (state.revision.get() != revision) {
          throw new ConcurrentModificationException("Stale save");
        }
        if (!state.document.isWritable() || !state.file.isWritable()) {
          throw new IllegalStateException("Read-only document");
        }
        var file = Path.of(state.file.getPath());
        ManagingFS.getInstance().flushPendingUpdates(state.file);
        var onDisk = Files.readString(file);
        // A clean document that already equals disk needs no write; only the baseline is
        // refreshed.
        if (!com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
          .isDocumentUnsaved(state.document)
          && onDisk.equals(state.document.getText())) {
          state.disk = onDisk;
          return IntellijDocuments.this.snapshot(state);
        }
        // The file changed outside the document since the baseline was taken, so nothing is
        // written and the unsaved text stays in the document.
        if (!onDisk.equals(state.disk)) {
          throw new ConcurrentModificationException("External change; draft retained");
        }
        com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
          .saveDocument(state.document);
        var manager = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance();
        if (manager.isDocumentUnsaved(state.document)) {
          throw new IllegalStateException("IDE did not save document");
        }
        // The baseline is re-read from disk after the write, so it holds exactly the text the IDE
        // saved.
        ManagingFS.getInstance().flushPendingUpdates(state.file);
        state.disk = Files.readString(file);
        return IntellijDocuments.this.snapshot(state);
      });
    }

    /**
     * Idempotent: it frees the undo editor and drops the handle from handles, but the State stays
     * registered.
     */
    private void release() {
      if (released) return;
      released = true;
      if (editor != null) com.intellij.openapi.editor.EditorFactory
        .getInstance().releaseEditor(editor);
      handles.remove(this);
    }

    /**
     * Schedules release on the dispatch thread and returns without waiting; later calls through
     * this handle fail.
     */
    @Override public void close() { edt(() -> { release(); return null; }); }
  }

  /**
   * Iterates a copy because release() removes from handles. Setting closed makes every later edt()
   * task fail.
   */
  private void disposeResources() {
    for (var h : List.copyOf(handles)) h.release();
    closed = true;
    states.clear();
  }

  @Override public void close() {
    // Disposing lifetime runs disposeResources and detaches all listeners; if it is already
    // disposed, the returned stage fails and is ignored.
    edt(() -> { Disposer.dispose(lifetime); return null; });
  }
}
