// Stand-in for the IntelliJ Platform API (com.intellij.openapi.application.Application): the Swing event
// thread is the IDE's dispatch thread; pooled work runs on daemon threads.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public final class Application implements Disposable {
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });
  private final MessageBus bus = new MessageBus();

  Application() {
  }

  public Future<?> executeOnPooledThread(Runnable action) {
    return pool.submit(action);
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  /** The stand-in shows no modal dialogs, so every modality state runs at the next turn of the EDT. */
  public void invokeLater(Runnable runnable, ModalityState state) {
    SwingUtilities.invokeLater(runnable);
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public MessageBus getMessageBus() {
    return bus;
  }

  @Override
  public void dispose() {
    pool.shutdown();
  }
}
