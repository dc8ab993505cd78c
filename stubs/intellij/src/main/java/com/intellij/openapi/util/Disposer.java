// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.Disposer): a parent/child tree of
// Disposables; disposing a parent disposes its children first, the last registered first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new IdentityHashMap<>());

  private Disposer() {
  }

  public static synchronized void register(Disposable parent, Disposable child) {
    if (disposed.contains(parent)) {
      throw new IllegalStateException("Parent already disposed: " + parent);
    }
    children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    parents.put(child, parent);
  }

  public static synchronized boolean isDisposed(Disposable disposable) {
    return disposed.contains(disposable);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> owned;
    synchronized (Disposer.class) {
      if (!disposed.add(disposable)) {
        return;
      }
      owned = children.remove(disposable);
      Disposable parent = parents.remove(disposable);
      if (parent != null && children.containsKey(parent)) {
        children.get(parent).removeIf(c -> c == disposable);
      }
    }
    if (owned != null) {
      for (int i = owned.size() - 1; i >= 0; i--) {
        // An exception from a child stops the remaining children and this object's own dispose,
        // where IntelliJ's Disposer goes on with the rest and rethrows afterwards.
        dispose(owned.get(i));
      }
    }
    disposable.dispose();
  }
}
