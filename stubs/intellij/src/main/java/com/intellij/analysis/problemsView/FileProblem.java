// Stand-in for the IntelliJ Platform API (com.intellij.analysis.problemsView.FileProblem): lines and columns count from 0.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileProblem extends Problem {
  VirtualFile getFile();

  int getLine();

  int getColumn();
}
