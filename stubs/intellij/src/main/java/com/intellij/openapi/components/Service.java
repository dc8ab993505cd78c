// Stand-in for the IntelliJ Platform API (com.intellij.openapi.components.Service): marks a light service that
// Project.getService creates on demand.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
  Level[] value() default {};

  enum Level {
    APP,
    PROJECT
  }
}
