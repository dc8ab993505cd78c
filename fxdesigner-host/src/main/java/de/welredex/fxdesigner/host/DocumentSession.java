/*
 * Asynchronous contract for one open document: each operation completes with the resulting
 * snapshot, save names the revision it expects, and close narrows AutoCloseable to throw no
 * checked exception.
 */
package de.welredex.fxdesigner.host;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;

/** Host-owned source and undo history for one editor. */
public interface DocumentSession extends AutoCloseable {
  java.util.concurrent.CompletionStage<DocumentSnapshot> snapshot();

  java.util.concurrent.CompletionStage<DocumentSnapshot> apply(EditBatch edit);

  java.util.concurrent.CompletionStage<DocumentSnapshot> undo();

  java.util.concurrent.CompletionStage<DocumentSnapshot> redo();

  java.util.concurrent.CompletionStage<DocumentSnapshot> save(long expectedRevision);

  @Override
  void close();
}
