// Stand-in for the IntelliJ Platform API (com.intellij.openapi.command.WriteCommandAction): the changes made by
// one command become one undo step.
package com.intellij.openapi.command;

import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class WriteCommandAction {
  private WriteCommandAction() {
  }

  public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable,
                                           PsiFile... files) {
    UndoManager.getInstance(project).command(runnable);
  }
}
