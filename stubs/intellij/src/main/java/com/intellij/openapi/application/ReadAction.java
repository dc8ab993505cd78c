// Stand-in for the IntelliJ Platform API (com.intellij.openapi.application.ReadAction). The stand-in has no
// read/write lock: its documents change only on the dispatch thread, so a read runs as it is.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
  private ReadAction() {
  }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }
}
