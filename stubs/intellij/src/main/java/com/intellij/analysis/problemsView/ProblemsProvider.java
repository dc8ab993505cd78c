// Stand-in for the IntelliJ Platform API (com.intellij.analysis.problemsView.ProblemsProvider).
package com.intellij.analysis.problemsView;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

public interface ProblemsProvider extends Disposable {
  Project getProject();
}
