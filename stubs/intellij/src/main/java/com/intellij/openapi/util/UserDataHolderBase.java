// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.UserDataHolderBase): the plug-in's editor only
// extends it and reads or writes no user data, so the stand-in holds none.
package com.intellij.openapi.util;

public class UserDataHolderBase {
}
