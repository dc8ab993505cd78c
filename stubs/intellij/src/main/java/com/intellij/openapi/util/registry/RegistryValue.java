// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.registry.RegistryValue): one registry entry
// whose listeners hear every change until their parent Disposable is disposed.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RegistryValue {
  private final String key;
  private volatile boolean value;
  private final List<RegistryValueListener> listeners = new CopyOnWriteArrayList<>();

  RegistryValue(String key, boolean value) {
    this.key = key;
    this.value = value;
  }

  public boolean asBoolean() {
    return value;
  }

  public void setValue(boolean value) {
    this.value = value;
    listeners.forEach(l -> l.afterValueChanged(this));
  }

  public void addListener(RegistryValueListener listener, Disposable parent) {
    listeners.add(listener);
    Disposer.register(parent, () -> listeners.remove(listener));
  }
}
