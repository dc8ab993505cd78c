// Stand-in for the IntelliJ Platform API (com.intellij.openapi.application.WriteIntentReadAction). Without a
// read/write lock in the stand-in, the action simply runs on the calling thread.
package com.intellij.openapi.application;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() {
  }

  public static void run(Runnable action) {
    action.run();
  }
}
