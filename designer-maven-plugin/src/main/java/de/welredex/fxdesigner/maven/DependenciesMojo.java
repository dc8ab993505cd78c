package de.welredex.fxdesigner.maven;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Runs before package. Resolves the runtime and test dependencies, fails on any that has no
 * regular file, and records each file's signature so capture can tell whether a dependency
 * changed while the project was built. Dependencies built by this reactor are skipped: package
 * rewrites them.
 */
@Mojo(name = "dependencies", requiresDependencyResolution = ResolutionScope.TEST, threadSafe = true)
public class DependenciesMojo extends DesignerMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        var signatures = new TreeMap<String, String>();
        try {
            for (Artifact artifact : project.getArtifacts()) {
                if (reactor(artifact)) {
                    continue;
                }
                if (artifact.getFile() == null || !artifact.getFile().isFile()) {
                    throw new MojoFailureException("Dependency " + artifact.getId() + " is not resolved to a file");
                }
                signatures.put(artifact.getFile().getAbsolutePath(), signature(artifact.getFile().toPath()));
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Cannot read dependency: " + e.getMessage(), e);
        }
        project.setContextValue(SIGNATURES, signatures);
        getLog().info("Resolved " + signatures.size() + " dependencies of " + project.getId());
    }
}
