// Stand-in for the IntelliJ Platform API (com.intellij.openapi.project.ProjectManager): the projects open in the
// IDE; openProject is the IDE side (StandInIde, tests).
package com.intellij.openapi.project;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectManager {
  private static final ProjectManager instance = new ProjectManager();
  private final List<Project> open = new CopyOnWriteArrayList<>();

  private ProjectManager() {
  }

  public static ProjectManager getInstance() {
    return instance;
  }

  public Project[] getOpenProjects() {
    return open.toArray(Project[]::new);
  }

  public Project openProject(Path folder) {
    Project project = new Project(folder.toAbsolutePath().normalize());
    open.add(project);
    return project;
  }

  void closed(Project project) {
    open.remove(project);
  }
}
