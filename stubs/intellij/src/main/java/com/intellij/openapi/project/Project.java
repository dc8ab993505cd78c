// Stand-in for the IntelliJ Platform API (com.intellij.openapi.project.Project): an open project folder. Light
// services (classes annotated @Service) are created on first request, through a (Project)
// constructor when there is one, and disposed with the project.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.Disposer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class Project implements Disposable {
  private final Path base;
  private final Map<Class<?>, Object> services = new HashMap<>();

  Project(Path base) {
    this.base = base;
  }

  public String getBasePath() {
    return base.toString();
  }

  public boolean isDisposed() {
    return Disposer.isDisposed(this);
  }

  public synchronized <T> T getService(Class<T> type) {
    if (!type.isAnnotationPresent(Service.class)) {
      return null;
    }
    Object service = services.get(type);
    if (service == null) {
      try {
        try {
          service = type.getDeclaredConstructor(Project.class).newInstance(this);
        } catch (NoSuchMethodException e) {
          service = type.getDeclaredConstructor().newInstance();
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + type.getName(), e);
      }
      services.put(type, service);
      if (service instanceof Disposable disposable) {
        Disposer.register(this, disposable);
      }
    }
    return type.cast(service);
  }

  /** Runs through Disposer.dispose(project), after everything registered under the project. */
  @Override
  public void dispose() {
    ProjectManager.getInstance().closed(this);
  }

  @Override
  public String toString() {
    return "Project " + base;
  }
}
