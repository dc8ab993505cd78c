// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.registry.Registry): the IDE's advanced
// settings; only the keys the stand-in knows, with their defaults.
package com.intellij.openapi.util.registry;

import java.util.Map;

public final class Registry {
  private static final Map<String, RegistryValue> values = Map.of(
    "embed.scene.builder", new RegistryValue("embed.scene.builder", false));

  private Registry() {
  }

  public static RegistryValue get(String key) {
    RegistryValue value = values.get(key);
    if (value == null) {
      throw new IllegalArgumentException("Unknown registry key: " + key);
    }
    return value;
  }

  public static boolean is(String key) {
    return get(key).asBoolean();
  }
}
