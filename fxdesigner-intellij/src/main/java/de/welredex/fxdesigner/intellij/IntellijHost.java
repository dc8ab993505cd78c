/*
 * Assembles the designer's host services for one IntelliJ project. Documents, diagnostics and
 * every started build process are passed to a shared scope, while runtimes and the diagnostics
 * sink come from the caller. Navigation finds FXML files that sit beside a Java type in open
 * projects' source roots. It opens files on the dispatch thread and completes each returned stage
 * from inside that task. The scope is closed when the project is disposed or close() is called.
 */
package de.welredex.fxdesigner.intellij;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.host.ProcessBuilds;
import de.welredex.fxdesigner.host.SessionScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

public final class IntellijHost implements AutoCloseable {
  private final SessionScope scope = new SessionScope();
  private final HostServices services;

  public IntellijHost(Project project, HostServices.Runtimes runtimes,
                      HostServices.Diagnostics diagnostics) {
    // docs and problems go to scope.own, and close() does nothing but call scope.close().
    var docs = scope.own(new IntellijDocuments(project));
    var builds = new ProcessBuilds();
    var problems = scope.own(new IntellijDiagnostics(project, diagnostics));
    services = new HostServices(
      docs, (request, output) -> scope.own(
        builds.start(request, output)
      ), runtimes, new HostServices.Navigation() {
      @Override
      public CompletionStage<List<HostServices.Location>> componentSources(String type) {
        // Accepts only dotted Java identifiers: "com.example.Main" passes, while "../Main" or an
        // empty string fails, so the type cannot form a path that leaves a source root.
        if (!type.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {
          return java.util.concurrent.CompletableFuture.failedFuture(
            new IllegalArgumentException("Invalid type")
          );
        }
        // Runs on the common pool under a read action rather than on the dispatch thread.
        // "com.example.Main" becomes "com/example/Main", and every root of a project that declares
        // Main.java is searched for Main.fxml.
        return java.util.concurrent.CompletableFuture.supplyAsync(() ->
          com.intellij.openapi.application.ReadAction.compute(() -> {
            var result = new ArrayList<HostServices.Location>();
            var path = type.replace('.', '/');
            // Only projects whose source roots declare the Java type contribute FXML files.
            for (var owner : com.intellij.openapi.project.ProjectManager
                                .getInstance().getOpenProjects()) {
              var roots = com.intellij.openapi.roots.ProjectRootManager
                .getInstance(owner).getContentSourceRoots();
              var declared = java.util.Arrays.stream(roots)
                .anyMatch(r -> r.findFileByRelativePath(path + ".java") != null);
              if (!declared) continue;
              for (var root : roots) {
                var file = root.findFileByRelativePath(path + ".fxml");
                if (file != null && file.isInLocalFileSystem()) {
                  // Locations point at offset 0; several roots or projects can each add a match.
                  result.add(new HostServices.Location(
                    java.nio.file.Path.of(file.getPath()).toUri(), 0
                  ));
                }
              }
            }
            return List.copyOf(result);
          })
        );
      }

      @Override
      public CompletionStage<Void> openSource(HostServices.Location location) {
        var completed = new java.util.concurrent.CompletableFuture<Void>();
        // The stage completes from inside the dispatch-thread task. It fails if the project is
        // disposed or the file cannot be found after a refresh.
        ApplicationManager.getApplication().invokeLater(() ->
          com.intellij.openapi.application.WriteIntentReadAction.run(() -> {
            try {
              if (project.isDisposed()) {
                throw new IllegalStateException("Project disposed");
              }
              var file = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
                .refreshAndFindFileByNioFile(java.nio.file.Path.of(location.document()));
              if (file == null) {
                throw new IllegalArgumentException("Navigation file unavailable");
              }
              // Always navigates within the launch project, taking focus, to the given offset.
              new com.intellij.openapi.fileEditor.OpenFileDescriptor(
                project, file, location.offset()
              ).navigate(true);
              completed.complete(null);
            } catch (Throwable e) {
              completed.completeExceptionally(e);
            }
          })
        );
        return completed;
      }

      @Override
      public CompletionStage<Void> open(HostServices.Location location) {
        var done = new java.util.concurrent.CompletableFuture<Void>();
        ApplicationManager.getApplication().invokeLater(() ->
          com.intellij.openapi.application.WriteIntentReadAction.run(() -> {
            try {
              if (project.isDisposed()) {
                throw new IllegalStateException("Project disposed");
              }
              var file = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
                .refreshAndFindFileByNioFile(java.nio.file.Path.of(location.document()));
              if (file == null) {
                throw new IllegalArgumentException("Navigation file unavailable");
              }
              // Prefer the open project whose source content contains the file,
              // falling back to the launch project.
              var owner = project;
              for (var candidate : com.intellij.openapi.project.ProjectManager
                                     .getInstance().getOpenProjects()) {
                if (!candidate.isDisposed() && com.intellij.openapi.roots
                  .ProjectFileIndex.getInstance(candidate).isInSourceContent(file)) {
                  owner = candidate;
                  break;
                }
              }
              if ("fxml".equalsIgnoreCase(file.getExtension())) {
                // FXML files are shown in the designer editor.
                var manager = FileEditorManager.getInstance(owner);
                manager.openFile(file, true);
                // The string selects the designer tab by editor type id; the location's offset is
                // not used for FXML files.
                manager.setSelectedEditor(file, "welredex-fx-designer");
              } else {
                new com.intellij.openapi.fileEditor.OpenFileDescriptor(
                  owner, file, location.offset()
                ).navigate(true);
              }
              done.complete(null);
            } catch (Throwable e) { done.completeExceptionally(e); }
          })
        );
        return done;
      }
    }, problems, scope
    );
    // Project disposal also closes the scope, so owned resources do not outlive the project.
    Disposer.register(project, this::close);
  }
  public HostServices services() { return services; }
  @Override public void close() { scope.close(); }
}
