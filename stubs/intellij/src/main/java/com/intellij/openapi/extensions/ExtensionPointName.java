// Stand-in for the IntelliJ Platform API (com.intellij.openapi.extensions.ExtensionPointName): the extensions
// registered under one name, in registration order (the IDE's bundled ones, then the plug-ins').
package com.intellij.openapi.extensions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtensionPointName<T> {
  private static final Map<String, ExtensionPointName<?>> points = new ConcurrentHashMap<>();
  private final String name;
  private final List<T> extensions = new CopyOnWriteArrayList<>();

  private ExtensionPointName(String name) {
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public static <T> ExtensionPointName<T> create(String name) {
    return (ExtensionPointName<T>) points.computeIfAbsent(name, ExtensionPointName::new);
  }

  public List<T> getExtensionList() {
    return List.copyOf(extensions);
  }

  /** Called by the stand-in's plug-in loading. */
  public void registerExtension(T extension) {
    extensions.add(extension);
  }
}
