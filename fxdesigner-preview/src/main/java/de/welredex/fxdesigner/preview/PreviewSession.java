/*
 * Closeable session that exposes a model and a context; ready() completes at once unless an
 * implementation overrides it.
 */
package de.welredex.fxdesigner.preview;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface PreviewSession<M, C> extends AutoCloseable {
    M model();
    C context();
    default CompletionStage<Void> ready() { return CompletableFuture.completedFuture(null); }
    @Override
    void close() throws Exception;
}
