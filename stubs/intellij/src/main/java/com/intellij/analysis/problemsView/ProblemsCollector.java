// Stand-in for the IntelliJ Platform API (com.intellij.analysis.problemsView.ProblemsCollector): the Problems
// view of a project; keeps each problem from its appearance until it disappears.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ProblemsCollector {
  private static final Map<Project, ProblemsCollector> collectors = new WeakHashMap<>();
  private final List<Problem> problems = new ArrayList<>();

  public static synchronized ProblemsCollector getInstance(Project project) {
    return collectors.computeIfAbsent(project, p -> new ProblemsCollector());
  }

  public synchronized void problemAppeared(Problem problem) {
    problems.add(problem);
  }

  public synchronized void problemDisappeared(Problem problem) {
    for (int i = 0; i < problems.size(); i++) {
      if (problems.get(i) == problem) {
        problems.remove(i);
        return;
      }
    }
  }

  public synchronized List<Problem> getProblems() {
    return List.copyOf(problems);
  }
}
