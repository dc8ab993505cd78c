// Stand-in for the IntelliJ Platform API (com.intellij.openapi.application.ApplicationInfo): the stand-in plays
// IntelliJ IDEA build 263.7307.200, the SDK the plug-in is qualified against.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public final class ApplicationInfo {
  private static final ApplicationInfo instance = new ApplicationInfo();
  private final BuildNumber build = new BuildNumber("IC", "263.7307.200");

  private ApplicationInfo() {
  }

  public static ApplicationInfo getInstance() {
    return instance;
  }

  public BuildNumber getBuild() {
    return build;
  }
}
