/*
 * Reads a properties file that names the designer configuration, the context to use, the target
 * tooling JARs, the optional Maven path and the local settings. It resolves every path against the
 * file's own directory and fails early when a required value or tooling JAR is missing.
 */
package de.welredex.fxdesigner.workflow;

import de.welredex.fxdesigner.config.LocalSettings;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Read-only local launch settings. */
public record HostLaunch(
		Path configuration,
		String context,
		Path maven,
		List<Path> tools,
		LocalSettings runtimes) {

	public static HostLaunch load(Path file) throws Exception {
		Properties p = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(file)) {
			p.load(reader);
		}
		Path base = file.toAbsolutePath().getParent();
		Path config = resolve(base, p.getProperty("configuration"));
		var contexts = de.welredex.fxdesigner.config.ConfigurationFiles.load(config).contexts();
		String context = p.getProperty("context");
		// A context may be left out only when the configuration defines exactly one.
		if (context == null && contexts.size() == 1) {
			context = contexts.keySet().iterator().next();
		}
		if (context == null || !contexts.containsKey(context)) {
			throw new IllegalArgumentException("Select a configured context in " + file);
		}
		ArrayList<Path> tools = new ArrayList<>();
		// Split on the platform path separator; an absent or empty value yields one blank item,
		// which resolve rejects.
		for (String item : p.getProperty("tools", "").split(File.pathSeparator)) {
			Path path = resolve(base, item);
			if (!Files.isRegularFile(path)) {
				throw new IllegalArgumentException("Target tooling JAR missing: " + path);
			}
			tools.add(path);
		}
		// Maven is the only optional path and is null when absent.
		Path maven = p.containsKey("maven") ? resolve(base, p.getProperty("maven")) : null;
		return new HostLaunch(config, context, maven, List.copyOf(tools), LocalSettings.load(resolve(base, p.getProperty("settings"))));
	}

	private static Path resolve(Path base, String value) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("Incomplete local designer launch settings");
		}
		return base.resolve(value).normalize().toAbsolutePath();
	}
}
