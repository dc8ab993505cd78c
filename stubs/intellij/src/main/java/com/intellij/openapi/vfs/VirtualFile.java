// Stand-in for the IntelliJ Platform API (com.intellij.openapi.vfs.VirtualFile): one instance per path (see
// LocalFileSystem), read from disk on every call, so it holds nothing to refresh.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class VirtualFile {
  private final Path path;

  VirtualFile(Path path) {
    this.path = path;
  }

  public String getPath() {
    return path.toString();
  }

  public String getName() {
    return path.getFileName().toString();
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public boolean isDirectory() {
    return Files.isDirectory(path);
  }

  public boolean isValid() {
    return Files.exists(path);
  }

  public boolean isWritable() {
    return Files.isWritable(path);
  }

  public boolean isInLocalFileSystem() {
    return true;
  }

  public VirtualFile findFileByRelativePath(String relative) {
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path.resolve(relative));
  }

  public void refresh(boolean asynchronous, boolean recursive) {
    // Nothing is cached, so there is nothing to bring up to date.
  }

  @Override
  public String toString() {
    return "file://" + path;
  }
}
