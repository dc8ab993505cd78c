package de.welredex.fxdesigner.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/** The reactor a build of one context saw: its profiles and modules. */
public final class ContextCatalog {
	private ContextCatalog() { }

	/** A module's base directory, its source roots and the reactor modules it depends on. */
	public record MavenModule(Path directory, List<Path> sourceRoots, Set<Path> dependencies) {
		public MavenModule { sourceRoots = List.copyOf(sourceRoots); dependencies = Set.copyOf(dependencies); }
	}
	public record ReactorView(List<String> profiles, List<MavenModule> modules) {
		public ReactorView { profiles = List.copyOf(profiles); modules = List.copyOf(modules); }
	}
}
