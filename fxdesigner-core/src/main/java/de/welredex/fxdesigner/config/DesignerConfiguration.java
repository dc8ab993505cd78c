/*
 * Holds a designer setup as immutable records: named contexts, each with Maven profiles, build and
 * target runtimes and Java levels, required capabilities, a preview setup and module-path options.
 * Each compact constructor copies the collections it receives, so later changes to a caller's map,
 * lists or sets do not show through.
 */
package de.welredex.fxdesigner.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record DesignerConfiguration(String schemaVersion, Map<String, Context> contexts) {
	public DesignerConfiguration { contexts = Map.copyOf(contexts); }
	public record Context(String applicationModule, List<String> mavenProfiles, String launchMode, String buildRuntime,
			String targetRuntime, int buildJava, int targetJava, Set<String> requiredCapabilities, Preview preview,
			ModulePath modulePath) {
		public Context { mavenProfiles = List.copyOf(mavenProfiles); requiredCapabilities = Set.copyOf(requiredCapabilities); }
	}
	public record Preview(String sourceSet, String module, String provider, String defaultExample,
			List<String> examples, int requestTimeoutSeconds, int readinessTimeoutSeconds) {
		public Preview(String sourceSet, String module, String provider, String defaultExample, List<String> examples) {
			this(sourceSet, module, provider, defaultExample, examples, 30, 20);
		}
		public Preview {
			// A zero timeout counts as unset and becomes 30 seconds for requests or 20 for
			// readiness, the same values the five-argument constructor passes.
			requestTimeoutSeconds = requestTimeoutSeconds == 0 ? 30 : requestTimeoutSeconds;
			readinessTimeoutSeconds = readinessTimeoutSeconds == 0 ? 20 : readinessTimeoutSeconds;
			// Example: request 10 with readiness 15 fails because readiness may not exceed the
			// request deadline; a request above 300 or any negative value fails too.
			if (requestTimeoutSeconds < 1 || requestTimeoutSeconds > 300 || readinessTimeoutSeconds < 1
					|| readinessTimeoutSeconds > requestTimeoutSeconds)
				throw new IllegalArgumentException("Invalid preview deadlines");
			examples = List.copyOf(examples);
		}
	}
	public record ModulePath(String entryModule, List<String> addReads, List<String> addOpens) {
		public ModulePath { addReads = List.copyOf(addReads); addOpens = List.copyOf(addOpens); }
	}
}
