/*
 * Checks ConfigurationFiles.load and LocalSettings.load on files written into a temporary
 * directory. A context read from JSON fills its preview timeouts, and runtimes resolve by name and
 * role: relative java homes go against the settings directory, absolute ones are normalized.
 * Unreadable or rejected configurations throw UncheckedIOException, and a runtime name configured
 * twice for one role throws IOException. CONTEXT and RUNTIMES are public so that other tests can
 * reuse them.
 */
package de.welredex.fxdesigner.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welredex.fxdesigner.host.HostServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigurationLoadingTest {
	/** One context named by the first argument, with the preview timeouts given by the second. */
	public static final String CONTEXT = """
			"%s":{"applicationModule":".","mavenProfiles":["dev"],"launchMode":"classpath","buildRuntime":"jdk",
			"targetRuntime":"old","buildJava":21,"targetJava":17,"requiredCapabilities":["layout-v1"],
			"preview":{"sourceSet":"test","module":"","provider":"a.Provider","defaultExample":"one","examples":["one"],
			%s},"modulePath":{"entryModule":"","addReads":[],"addOpens":[]}}""";
	/**
	 * "jdk" is relative and serves BUILD and TARGET; "old" is absolute, normalizes to /opt/jdk17,
	 * and serves TARGET only.
	 */
	public static final String RUNTIMES = """
			{"runtimes":[{"name":"jdk","roles":["BUILD","TARGET"],"javaHome":"jdk","javaFeature":25},
			{"name":"old","roles":["TARGET"],"javaHome":"/opt/jdk17/../jdk17","javaFeature":17}]}""";
	@TempDir
	Path dir;

	@Test
	void loadsTheProjectConfigurationAndResolvesRuntimesByNameAndRole() throws Exception {
		var file = Files.writeString(dir.resolve("welredex-fx-designer.json"), "{\"schemaVersion\":\"1\",\"contexts\":{"
				+ CONTEXT.formatted("main", "\"requestTimeoutSeconds\":0,\"readinessTimeoutSeconds\":0") + "}}");
		var context = ConfigurationFiles.load(file).contexts().get("main");
		assertEquals(List.of("dev"), context.mavenProfiles());
		// Timeouts of 0 in the JSON come back as 30 and 20 in the loaded Preview.
		assertEquals(new DesignerConfiguration.Preview("test", "", "a.Provider", "one", List.of("one"), 30, 20), context.preview());
		var runtimes = LocalSettings.load(Files.writeString(dir.resolve("runtimes.json"), RUNTIMES));
		// The relative home "jdk" resolves to dir/jdk.
		assertEquals(new HostServices.RuntimeInstallation(dir.resolve("jdk"), 25),
				runtimes.resolve("jdk", HostServices.RuntimeRole.BUILD).toCompletableFuture().get());
		assertEquals(new HostServices.RuntimeInstallation(Path.of("/opt/jdk17"), 17),
				runtimes.resolve("old", HostServices.RuntimeRole.TARGET).toCompletableFuture().get());
		// "old" has no BUILD role, so the stage completes exceptionally; get wraps the
		// IllegalStateException in ExecutionException.
		var missing = assertThrows(ExecutionException.class, () -> runtimes.resolve("old", HostServices.RuntimeRole.BUILD)
				.toCompletableFuture().get());
		assertInstanceOf(IllegalStateException.class, missing.getCause());
	}

	@Test
	void rejectsUnreadableConfigurationsAndRuntimesConfiguredTwice() throws IOException {
		assertThrows(UncheckedIOException.class, () -> ConfigurationFiles.load(dir.resolve("absent.json")));
		// Each is refused: a file without contexts, a context with timeouts of 10 and 20, and the
		// truncated JSON "{".
		for (var json : List.of("{\"schemaVersion\":\"1\"}", "{\"schemaVersion\":\"1\",\"contexts\":{"
				+ CONTEXT.formatted("main", "\"requestTimeoutSeconds\":10,\"readinessTimeoutSeconds\":20") + "}}", "{"))
			assertThrows(UncheckedIOException.class, () -> ConfigurationFiles.load(Files.writeString(dir.resolve("c.json"), json)));
		// Renaming "old" to "jdk" configures jdk for TARGET twice, which load rejects.
		var twice = Files.writeString(dir.resolve("twice.json"), RUNTIMES.replace("\"old\",\"roles\":[\"TARGET\"]", "\"jdk\",\"roles\":[\"TARGET\"]"));
		assertThrows(IOException.class, () -> LocalSettings.load(twice));
	}
}
