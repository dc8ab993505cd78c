// Stand-in for the IntelliJ Platform API (com.intellij.openapi.vfs.newvfs.ManagingFS). The stand-in's VFS reads
// the disk on every call, so it never holds pending updates to flush.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public final class ManagingFS {
  private static final ManagingFS instance = new ManagingFS();

  private ManagingFS() {
  }

  public static ManagingFS getInstance() {
    return instance;
  }

  public void flushPendingUpdates(VirtualFile file) {
  }
}
