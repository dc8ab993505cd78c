// Stand-in for the IntelliJ Platform API (com.intellij.psi.PsiElement).
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();
}
