// Stand-in for the IntelliJ Platform API (com.intellij.openapi.project.DumbAware): marks extensions usable while
// indexes are built; the stand-in never indexes.
package com.intellij.openapi.project;

public interface DumbAware {
}
