// Stand-in for the IntelliJ Platform API (com.intellij.analysis.problemsView.Problem): one entry of the Problems view.
package com.intellij.analysis.problemsView;

import javax.swing.Icon;

public interface Problem {
  ProblemsProvider getProvider();

  String getText();

  String getGroup();

  String getDescription();

  Icon getIcon();
}
