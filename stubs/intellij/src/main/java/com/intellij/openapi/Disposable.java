// Stand-in for the IntelliJ Platform API (com.intellij.openapi.Disposable): written from the calls of fxdesigner-intellij.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
