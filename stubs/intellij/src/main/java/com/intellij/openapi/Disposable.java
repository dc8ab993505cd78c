// Stand-in for the IntelliJ Platform API (com.intellij.openapi.Disposable): written from the calls of 003_intellij.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
