// Stand-in for the IntelliJ Platform API (com.intellij.util.messages.MessageBusConnection).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class MessageBusConnection implements Disposable {
  private record Subscription(Topic<?> topic, Object handler) {
  }

  private final MessageBus bus;
  private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

  MessageBusConnection(MessageBus bus) {
    this.bus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    subscriptions.add(new Subscription(topic, handler));
  }

  <L> void deliver(Topic<L> topic, Consumer<L> message) {
    for (Subscription subscription : subscriptions) {
      if (subscription.topic() == topic) {
        message.accept(topic.getListenerClass().cast(subscription.handler()));
      }
    }
  }

  @Override
  public void dispose() {
    bus.disconnect(this);
  }
}
