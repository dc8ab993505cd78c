// Stand-in for the IntelliJ Platform API (com.intellij.util.messages.MessageBus): delivers each published
// message to the handlers of every connection still open, in connection order.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class MessageBus {
  private final List<MessageBusConnection> connections = new CopyOnWriteArrayList<>();

  public MessageBusConnection connect(Disposable parent) {
    MessageBusConnection connection = new MessageBusConnection(this);
    connections.add(connection);
    Disposer.register(parent, connection);
    return connection;
  }

  /** Used by the stand-in's own services (for example FileDocumentManager) to publish. */
  public <L> void publish(Topic<L> topic, Consumer<L> message) {
    for (MessageBusConnection connection : connections) {
      connection.deliver(topic, message);
    }
  }

  void disconnect(MessageBusConnection connection) {
    connections.remove(connection);
  }
}
