package de.welredex.fxdesigner.host;

import java.util.ArrayDeque;
import java.util.Objects;

/**
 * Owns the resources of one designer session and closes them together. Resources close in reverse
 * order of registration; one that fails to close does not stop the others. Closing twice does
 * nothing, and a resource handed in after close is closed at once.
 */
public final class SessionScope implements AutoCloseable {
  private final ArrayDeque<AutoCloseable> resources = new ArrayDeque<>();
  private boolean closed;

  public <T extends AutoCloseable> T own(T resource) {
    Objects.requireNonNull(resource);
    synchronized (this) {
      if (!closed) {
        resources.push(resource);
        return resource;
      }
    }
    closeQuietly(resource);
    throw new IllegalStateException("Session closed");
  }

  @Override
  public void close() {
    while (true) {
      AutoCloseable next;
      synchronized (this) {
        closed = true;
        next = resources.poll();
      }
      if (next == null) return;
      closeQuietly(next);
    }
  }

  private static void closeQuietly(AutoCloseable resource) {
    try {
      resource.close();
    } catch (Exception ignored) {
      // The remaining resources still close.
    }
  }
}
