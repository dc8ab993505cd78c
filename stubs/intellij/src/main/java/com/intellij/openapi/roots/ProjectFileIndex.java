// Stand-in for the IntelliJ Platform API (com.intellij.openapi.roots.ProjectFileIndex).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.util.Arrays;

public final class ProjectFileIndex {
  private final Project project;

  private ProjectFileIndex(Project project) {
    this.project = project;
  }

  public static ProjectFileIndex getInstance(Project project) {
    return new ProjectFileIndex(project);
  }

  /**
   * Rescans the disk for source roots on each call; IntelliJ answers from its project model.
   */
  public boolean isInSourceContent(VirtualFile file) {
    Path path = Path.of(file.getPath());
    return Arrays.stream(ProjectRootManager.getInstance(project).getContentSourceRoots())
      .anyMatch(root -> path.startsWith(root.getPath()));
  }
}
