// Stand-in for the IntelliJ Platform API (com.intellij.openapi.application.ModalityState).
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState NON_MODAL = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState nonModal() {
    return NON_MODAL;
  }
}
