// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.TextRange): a range of document offsets.
package com.intellij.openapi.util;

public record TextRange(int startOffset, int endOffset) {
  public TextRange {
    if (startOffset < 0 || endOffset < startOffset) {
      throw new IllegalArgumentException("Invalid range " + startOffset + ".." + endOffset);
    }
  }
}
