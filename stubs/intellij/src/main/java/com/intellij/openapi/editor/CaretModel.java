// Stand-in for the IntelliJ Platform API (com.intellij.openapi.editor.CaretModel): where navigation puts the caret.
package com.intellij.openapi.editor;

public final class CaretModel {
  private volatile int offset;

  public int getOffset() {
    return offset;
  }

  public void moveToOffset(int offset) {
    this.offset = offset;
  }
}
