// Stand-in for the IntelliJ Platform API (com.intellij.openapi.roots.ProjectRootManager): the source roots are
// the Maven source folders (src/main|test/java|resources) of the project folder and of its module
// folders, found on disk when asked.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class ProjectRootManager {
  private final Project project;

  private ProjectRootManager(Project project) {
    this.project = project;
  }

  public static ProjectRootManager getInstance(Project project) {
    return new ProjectRootManager(project);
  }

  public VirtualFile[] getContentSourceRoots() {
    Path base = Path.of(project.getBasePath());
    try (Stream<Path> paths = Files.walk(base, 6)) {
      return paths.filter(Files::isDirectory)
        .filter(p -> base.relativize(p).toString().matches("(?:[^./][^/]*/)*src/(main|test)/(java|resources)"))
        .filter(p -> !base.relativize(p).toString().matches("(?:.*/)?target/.*"))
        .map(LocalFileSystem.getInstance()::refreshAndFindFileByNioFile)
        .toArray(VirtualFile[]::new);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
