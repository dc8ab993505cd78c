/*
 * Writes a properties file that describes this project's build: its real base directory, its
 * coordinates, its source and resource roots, the directories of upstream reactor modules, the
 * runtime and test class paths, and every external dependency file. Each list is stored as a count
 * key plus indexed keys, written by list. Before writing a dependency, the code compares its
 * signature with the map that the dependencies goal left in the project context under SIGNATURES,
 * and fails if the file changed since then. IO and dependency-resolution errors are turned into
 * MojoExecutionException.
 */
package de.welredex.fxdesigner.maven;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs after package and writes the project's build view for the designer (format 2): module,
 * coordinates, counted lists sources, dependencies (upstream reactor modules), runtime and test
 * class paths, and artifact path, signature and coordinates of every dependency file.
 */
@Mojo(name = "capture", requiresDependencyResolution = ResolutionScope.TEST, threadSafe = true)
public class CaptureMojo extends DesignerMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            var p = new Properties();
            // toRealPath resolves symbolic links, so the startsWith tests below compare real paths
            // on both sides. It throws if the base directory does not exist.
            var base = project.getBasedir().toPath().toRealPath();
            p.setProperty("format", "2");
            p.setProperty("module", base.toString());
            p.setProperty("coordinates", project.getGroupId() + ":" + project.getArtifactId() + ":" + project.getVersion());
            // Roots are gathered in this order: main Java, main resources, test Java, test
            // resources. This order decides which of two nested roots survives the filter below.
            var roots = new ArrayList<String>(project.getCompileSourceRoots());
            project.getResources().stream().map(Resource::getDirectory).forEach(roots::add);
            roots.addAll(project.getTestCompileSourceRoots());
            project.getTestResources().stream().map(Resource::getDirectory).forEach(roots::add);
            // Existing roots outside the build directory only, and none inside another: the first
            // listed wins, so Java roots come before resource roots.
            var build = real(Path.of(project.getBuild().getDirectory()));
            // Holds the accepted real root paths, in the order they were accepted.
            var sources = new ArrayList<Path>();
            for (var root : roots) {
                // A relative root is resolved against the base directory; an absolute root stays
                // as it is.
                var path = base.resolve(root);
                // Roots that do not exist, such as an absent src/test/resources, are skipped
                // without error.
                if (Files.isDirectory(path)) {
                    var source = path.toRealPath();
                    // Nesting is checked both ways. If src/main/java was accepted, a later
                    // src/main/java/res is refused, and so is a later src that contains it.
                    if (!source.startsWith(build) && sources.stream().noneMatch(s -> s.startsWith(source)
                            || source.startsWith(s))) {
                        sources.add(source);
                    }
                }
            }
            list(p, "sources", sources.stream().map(Path::toString).toList());
            var upstream = new ArrayList<String>();
            // With transitive set to false, only the modules this one depends on directly are
            // listed.
            for (var module : session.getProjectDependencyGraph().getUpstreamProjects(project, false)) {
                upstream.add(module.getBasedir().toPath().toRealPath().toString());
            }
            list(p, "dependencies", upstream);
            list(p, "runtime", project.getRuntimeClasspathElements());
            list(p, "test", project.getTestClasspathElements());
            @SuppressWarnings("unchecked")
            var recorded = (Map<String, String>) project.getContextValue(SIGNATURES);
            int i = 0;
            for (Artifact artifact : project.getArtifacts()) {
                // Unlike the dependencies goal, an artifact with no file is skipped here rather
                // than failing the build.
                if (reactor(artifact) || artifact.getFile() == null) {
                    continue;
                }
                var path = artifact.getFile().getAbsolutePath();
                var signature = signature(artifact.getFile().toPath());
                // Only a path that was recorded and whose signature now differs fails. Artifacts
                // missing from the map are written without a check.
                if (recorded != null && recorded.containsKey(path) && !recorded.get(path).equals(signature)) {
                    throw new MojoFailureException("Dependency " + artifact.getId() + " changed during the build");
                }
                // i counts only written artifacts, so indexes run from 0 to count-1 without gaps.
                // With three artifacts where the second is a reactor module, the keys are
                // artifact.0 and artifact.1, and the count is 2.
                p.setProperty("artifact." + i + ".path", path);
                p.setProperty("artifact." + i + ".signature", signature);
                p.setProperty("artifact." + i + ".coordinates", artifact.getGroupId() + ":" + artifact.getArtifactId()
                        + ":" + artifact.getBaseVersion() + (artifact.hasClassifier() ? ":" + artifact.getClassifier() : ""));
                i++;
            }
            p.setProperty("artifact.count", Integer.toString(i));
            var file = captureFile();
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "Designer build view of " + project.getId());
            }
            getLog().info("Captured " + project.getId() + " into " + file);
        } catch (IOException | DependencyResolutionRequiredException e) {
            throw new MojoExecutionException("Cannot capture designer build view: " + e.getMessage(), e);
        }
    }

    /**
     * Writes key.count first, then key.0 to key.n-1. For ["a","b"] that gives sources.count=2,
     * sources.0=a and sources.1=b. An empty list writes only key.count=0.
     */
    private static void list(Properties p, String key, List<String> values) {
        p.setProperty(key + ".count", Integer.toString(values.size()));
        for (int i = 0; i < values.size(); i++) {
            p.setProperty(key + "." + i, values.get(i));
        }
    }
}
