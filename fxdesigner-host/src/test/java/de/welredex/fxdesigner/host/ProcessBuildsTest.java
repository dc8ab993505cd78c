/*
 * Runs real shell commands through ProcessBuilds and checks what a run reports. Output lines reach
 * a callback tagged by stream, and the BuildRequest supplies the working directory and extra
 * environment. The completion stage carries the exit code and a cancelled flag. Both tests append
 * into one shared list, which they filter by stream or read from the front.
 */
package de.welredex.fxdesigner.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessBuildsTest {
  @TempDir Path dir;

  /**
   * A synchronized list, because the test thread reads it while the run may still be adding lines
   * through lines::add.
   */
  private final List<HostServices.BuildOutput> lines = Collections.synchronizedList(new ArrayList<>());

  /**
   * Every run goes through sh -c in the temp folder, with GREETING=hi added to the environment, so
   * a script can show both the directory and the variable in its output.
   */
  private HostServices.BuildRun start(String script) throws IOException {
    return new ProcessBuilds()
        .start(new HostServices.BuildRequest(dir, List.of("sh", "-c", script), Map.of("GREETING", "hi")), lines::add);
  }

  @Test
  void streamsBothOutputsInTheRequestedDirectoryAndReportsTheExitCode() throws Exception {
    var run = start("echo $GREETING; pwd; echo oops >&2; exit 3");
    // Exit code 3 from the script comes back unchanged, and cancelled is false because the process
    // ended by itself.
    assertEquals(new HostServices.BuildResult(3, false), run.completion().toCompletableFuture().get(20, TimeUnit.SECONDS));
    // Cancelling after completion must leave the finished result as it was, which the next line
    // checks.
    run.cancel();
    assertFalse(run.completion().toCompletableFuture().get().cancelled());
    // The expected directory uses toRealPath because the process sees the resolved folder, which
    // can differ from the temp path when that path runs through a symbolic link.
    assertEquals(List.of(new HostServices.BuildOutput(false, "hi"), new HostServices.BuildOutput(false, dir.toRealPath().toString())),
        lines.stream().filter(line -> !line.stderr()).toList());
    assertEquals(List.of(new HostServices.BuildOutput(true, "oops")), lines.stream().filter(HostServices.BuildOutput::stderr).toList());
  }

  @Test
  void cancelStopsTheProcessWithItsChildrenAndMarksTheRunCancelled() throws Exception {
    // The shell starts sleep in the background, prints its process id and waits, so the build has
    // a child process that close must also end.
    var run = start("sleep 60 & echo $!; wait");
    var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (lines.isEmpty() && System.nanoTime() < deadline) Thread.sleep(20);
    var child = ProcessHandle.of(Long.parseLong(lines.get(0).line())).orElseThrow();
    run.close();
    assertTrue(run.completion().toCompletableFuture().get(20, TimeUnit.SECONDS).cancelled());
    // The child's exit must complete, so close reached the shell's children and not only the
    // shell.
    assertTrue(child.onExit().get(20, TimeUnit.SECONDS).isAlive() == false);
    // A missing executable makes start throw IOException directly rather than returning a failed
    // completion.
    assertThrows(IOException.class, () -> new ProcessBuilds().start(
        new HostServices.BuildRequest(dir, List.of(dir.resolve("no-such-mvn").toString()), Map.of()), lines::add));
  }
}
