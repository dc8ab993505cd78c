package de.welredex.fxdesigner.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.welredex.fxdesigner.host.ConfiguredRuntimes;
import de.welredex.fxdesigner.host.HostServices;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 * Machine-local runtimes settings: each entry maps a logical name, for the roles it lists, to a
 * Java installation. For example
 * {"runtimes":[{"name":"jdk","roles":["BUILD","TARGET"],"javaHome":"/usr/lib/jvm/jdk","javaFeature":25}]}.
 * A relative javaHome resolves against the settings file's directory.
 */
public final class LocalSettings implements HostServices.Runtimes {
	record Runtime(String name, Set<HostServices.RuntimeRole> roles, String javaHome, int javaFeature) { }
	record Settings(List<Runtime> runtimes) { }

	private final ConfiguredRuntimes runtimes;

	private LocalSettings(ConfiguredRuntimes runtimes) { this.runtimes = runtimes; }

	/** A name and role configured twice is rejected rather than one entry silently winning. */
	public static LocalSettings load(Path file) throws IOException {
		var settings = new ObjectMapper().readValue(file.toFile(), Settings.class);
		var base = file.toAbsolutePath().getParent();
		var installations = new HashMap<ConfiguredRuntimes.Key, HostServices.RuntimeInstallation>();
		for (var runtime : settings.runtimes()) {
			var installation = new HostServices.RuntimeInstallation(base.resolve(runtime.javaHome()).normalize(), runtime.javaFeature());
			for (var role : runtime.roles()) {
				if (installations.put(new ConfiguredRuntimes.Key(runtime.name(), role), installation) != null)
					throw new IOException("Runtime " + runtime.name() + " configured twice for " + role);
			}
		}
		return new LocalSettings(new ConfiguredRuntimes(installations));
	}

	@Override
	public CompletionStage<HostServices.RuntimeInstallation> resolve(String logicalName, HostServices.RuntimeRole role) {
		return runtimes.resolve(logicalName, role);
	}
}
