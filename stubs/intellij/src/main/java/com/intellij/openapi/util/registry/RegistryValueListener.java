// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.registry.RegistryValueListener).
package com.intellij.openapi.util.registry;

public interface RegistryValueListener {
  default void afterValueChanged(RegistryValue value) {
  }
}
