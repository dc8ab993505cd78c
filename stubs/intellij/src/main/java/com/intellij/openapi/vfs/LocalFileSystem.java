// Stand-in for the IntelliJ Platform API (com.intellij.openapi.vfs.LocalFileSystem): hands out one VirtualFile
// per absolute normalized path of an existing file.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalFileSystem {
  private static final LocalFileSystem instance = new LocalFileSystem();
  private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

  private LocalFileSystem() {
  }

  public static LocalFileSystem getInstance() {
    return instance;
  }

  public VirtualFile refreshAndFindFileByNioFile(Path file) {
    Path path = file.toAbsolutePath().normalize();
    return Files.exists(path) ? files.computeIfAbsent(path, VirtualFile::new) : null;
  }
}
