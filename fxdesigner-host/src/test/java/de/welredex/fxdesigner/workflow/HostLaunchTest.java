/*
 * Checks HostLaunch.load against a conf folder built on disk: a configuration with the given
 * contexts, runtime settings, a host.properties file and empty tool jars. Paths in host.properties
 * resolve against the folder of that file, so "../tools/core.jar" lands in dir/tools. The context
 * comes from the context key, or from the configuration when it holds just one. The last test
 * publishes a snapshot whose target Java home is a script, and checks that retrying a failed
 * PreviewWorker start ends the process the first attempt launched.
 */
package de.welredex.fxdesigner.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welredex.fxdesigner.build.SnapshotStore;
import de.welredex.fxdesigner.config.ConfigurationLoadingTest;
import de.welredex.fxdesigner.host.HostServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostLaunchTest {
	@TempDir
	Path dir;

	/**
	 * Writes one configuration entry per context name, each with requestTimeoutSeconds 0, and
	 * creates the three jars as empty files, so only their existence can matter. Returns the path
	 * of host.properties, ready for HostLaunch.load.
	 */
	private Path launch(String properties, String... contexts) throws Exception {
		var conf = Files.createDirectories(dir.resolve("conf"));
		Files.writeString(conf.resolve("welredex-fx-designer.json"), "{\"schemaVersion\":\"1\",\"contexts\":{" + String.join(",",
				Stream.of(contexts).map(name -> ConfigurationLoadingTest.CONTEXT.formatted(name, "\"requestTimeoutSeconds\":0")).toList()) + "}}");
		Files.writeString(conf.resolve("runtimes.json"), ConfigurationLoadingTest.RUNTIMES);
		Files.createDirectories(dir.resolve("tools"));
		for (var jar : List.of("core.jar", "preview.jar", "target.jar")) Files.writeString(dir.resolve("tools").resolve(jar), "");
		return Files.writeString(conf.resolve("host.properties"),
				"configuration=welredex-fx-designer.json\nsettings=runtimes.json\n" + properties);
	}

	@Test
	void resolvesTheLaunchFileAgainstItsFolderAndPicksTheOnlyContext() throws Exception {
		// Several tools are joined with the platform path separator, for example ':' on Linux, and
		// each entry resolves on its own.
		var launch = HostLaunch.load(launch("tools=../tools/core.jar" + File.pathSeparator + "../tools/target.jar\n", "main"));
		assertEquals(dir.resolve("conf/welredex-fx-designer.json"), launch.configuration());
		assertEquals("main", launch.context());
		assertNull(launch.maven());
		assertEquals(List.of(dir.resolve("tools/core.jar"), dir.resolve("tools/target.jar")), launch.tools());
		// The runtime named jdk resolves relative to the conf folder, giving conf/jdk as the
		// installation for the TARGET role.
		assertEquals(new HostServices.RuntimeInstallation(dir.resolve("conf/jdk"), 25),
				launch.runtimes().resolve("jdk", HostServices.RuntimeRole.TARGET).toCompletableFuture().get());
		// With two contexts, context=b picks one, and maven resolves against the conf folder just
		// as the tools do.
		assertEquals(dir.resolve("bin/mvn"), HostLaunch.load(launch("tools=../tools/core.jar\nmaven=../bin/mvn\ncontext=b\n",
				"a", "b")).maven());
	}

	@Test
	void refusesAmbiguousOrUnknownContextsMissingToolsAndBlankMaven() throws Exception {
		// Two contexts with no context key, or a context key naming one that does not exist, are
		// both refused.
		for (var properties : List.of("tools=../tools/core.jar\n", "tools=../tools/core.jar\ncontext=c\n"))
			assertThrows(IllegalArgumentException.class, () -> HostLaunch.load(launch(properties, "a", "b")));
		// Refused: no tools key at all, a listed tool that does not exist on disk, and a maven key
		// with an empty value.
		for (var properties : List.of("", "tools=../tools/core.jar" + File.pathSeparator + "../tools/gone.jar\n",
				"tools=../tools/core.jar\nmaven=\n"))
			assertThrows(IllegalArgumentException.class, () -> HostLaunch.load(launch(properties, "main")));
	}

	@Test
	void retryingAFailedWorkerStartEndsTheWorkerItLaunched() throws Exception {
		// The stand-in java connects, hangs up before HELLO and keeps running.
		var java = Files.createDirectories(dir.resolve("jdk/bin")).resolve("java");
		Files.writeString(java, "#!/bin/bash\nexec 3<>/dev/tcp/localhost/${@: -3:1}; exec 3>&-; exec sleep 60\n");
		java.toFile().setExecutable(true);
		Files.writeString(Files.createDirectories(dir.resolve("classes")).resolve("A.class"), "a");
		var store = new SnapshotStore(dir.resolve("store"));
		// targetJavaHome points at dir/jdk, so the worker runs the script above as its java.
		var snapshot = store.publish("main", Map.of(), List.of(dir.resolve("classes")), Map.of("targetJavaHome", dir.resolve("jdk").toString(),
				"contextSpec", ConfigurationLoadingTest.CONTEXT.formatted("main", "\"requestTimeoutSeconds\":0").substring(7)), () -> true);
		var worker = new PreviewWorker(new DraftOverlay(store.lease(snapshot.id()), List.of()));
		assertThrows(Exception.class, () -> worker.ensureStarted(List.of(), line -> { }));
		// The exit stage of the process started by the failed first attempt. The script sleeps 60
		// seconds, so this stage completes within 10 seconds only if the retry or close ends that
		// process.
		var first = worker.exited().toCompletableFuture();
		assertThrows(Exception.class, () -> worker.ensureStarted(List.of(), line -> { }));
		worker.close();
		first.get(10, TimeUnit.SECONDS);
	}
}
