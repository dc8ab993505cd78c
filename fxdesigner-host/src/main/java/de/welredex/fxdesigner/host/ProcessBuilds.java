/*
 * Starts each request with ProcessBuilder and reports its output and exit through a BuildRun. Two
 * virtual threads read stdout and stderr, and a third waits for the exit, then for both readers,
 * so every line reaches the consumer before completion finishes; the consumer is therefore called
 * from two threads at once. cancel sets the shared cancelled flag that the waiting thread records
 * in the BuildResult.
 */
package de.welredex.fxdesigner.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs build requests as local processes and streams their output line by line. */
public final class ProcessBuilds implements HostServices.Builds {
  @Override
  public HostServices.BuildRun start(
      HostServices.BuildRequest request, java.util.function.Consumer<HostServices.BuildOutput> output)
      throws IOException {
    var builder =
        new ProcessBuilder(request.command()).directory(request.directory().toFile());
    // Request variables are added on top of the environment ProcessBuilder inherits from this
    // process, overriding keys of the same name.
    builder.environment().putAll(request.environment());
    // A launch failure throws IOException here, before any thread is started.
    var running = builder.start();
    var cancelled = new AtomicBoolean();
    var completion = new CompletableFuture<HostServices.BuildResult>();
    var stdout = pump(running.getInputStream(), false, output);
    var stderr = pump(running.getErrorStream(), true, output);
    Thread.ofVirtual()
        .start(
            () -> {
              try {
                var status = running.waitFor();
                // Joining the readers after waitFor keeps the last output lines from arriving
                // after completion.
                stdout.join();
                stderr.join();
                completion.complete(new HostServices.BuildResult(status, cancelled.get()));
              } catch (Exception e) {
                // An interrupted wait ends the stage exceptionally instead of with a result.
                completion.completeExceptionally(e);
              }
            });
    return new HostServices.BuildRun() {
      @Override
      public CompletionStage<HostServices.BuildResult> completion() {
        return completion;
      }

      @Override
      public void cancel() {
        // After the process has exited cancel does nothing, so cancelled stays false for a build
        // that finished on its own.
        if (!running.isAlive()) return;
        cancelled.set(true);
        // Listed once so the same set can be force-killed later.
        var descendants = running.descendants().toList();
        descendants.forEach(ProcessHandle::destroy);
        running.destroy();
        // Escalation runs on its own thread so cancel returns at once: two seconds of grace, then
        // forced termination of the process and of any listed descendant still alive.
        Thread.ofVirtual()
            .start(
                () -> {
                  try {
                    if (!running.waitFor(2, java.util.concurrent.TimeUnit.SECONDS))
                      running.destroyForcibly();
                    descendants.stream()
                        .filter(ProcessHandle::isAlive)
                        .forEach(ProcessHandle::destroyForcibly);
                  } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupted wait skips the grace period and kills the parent at once,
                    // leaving descendants to the earlier destroy.
                    running.destroyForcibly();
                  }
                });
      }
    };
  }

  private static Thread pump(
      java.io.InputStream input, boolean error,
      java.util.function.Consumer<HostServices.BuildOutput> output) {
    return Thread.ofVirtual()
        .start(
            () -> {
              try (var reader =
                  new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line terminators, and the loop ends when the process closes the
                // stream.
                while ((line = reader.readLine()) != null)
                  try {
                    output.accept(new HostServices.BuildOutput(error, line));
                  } catch (RuntimeException ignored) {
                    // A failing consumer must not stop reading the stream.
                  }
              } catch (IOException closed) {
                // Stream closed; nothing more to read.
              }
            });
  }
}
