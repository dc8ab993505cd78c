// Stand-in for the IntelliJ Platform API (com.intellij.openapi.util.BuildNumber): product code and build.
package com.intellij.openapi.util;

public final class BuildNumber {
  private final String productCode;
  private final String build;

  public BuildNumber(String productCode, String build) {
    this.productCode = productCode;
    this.build = build;
  }

  public String asString() {
    return productCode + "-" + build;
  }
}
