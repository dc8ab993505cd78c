package de.welredex.fxdesigner.maven;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * What the designer's goals share: the project and session, the capture directory, and the
 * dependency signature that the designer's build view compares later.
 */
abstract class DesignerMojo extends AbstractMojo {
    /** Context key under which dependencies leaves the signatures it took for capture. */
    static final String SIGNATURES = "de.welredex.fxdesigner.signatures";

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    MavenProject project;

    @Parameter(defaultValue = "${session}", readonly = true, required = true)
    MavenSession session;

    @Parameter(property = "designer.captureDir")
    File captureDir;

    /** One file per reactor project; group and artifact id are unique within a reactor. */
    Path captureFile() throws IOException {
        if (captureDir == null) {
            throw new IOException("Set -Ddesigner.captureDir");
        }
        return real(captureDir.toPath()).resolve(project.getGroupId() + "_" + project.getArtifactId() + ".properties");
    }

    /**
     * The real path of the longest existing prefix with the rest appended, so paths that do not
     * exist yet compare correctly with real ones.
     */
    static Path real(Path path) throws IOException {
        var absolute = path.toAbsolutePath().normalize();
        if (Files.exists(absolute) || absolute.getParent() == null) {
            return absolute.toRealPath();
        }
        return real(absolute.getParent()).resolve(absolute.getFileName());
    }

    /** True for a dependency that a project of this run builds; its file lies in the reactor. */
    boolean reactor(Artifact artifact) {
        return session.getProjects().stream().anyMatch(p -> p.getGroupId().equals(artifact.getGroupId())
                && p.getArtifactId().equals(artifact.getArtifactId()));
    }

    /**
     * Same form as the designer's own: SHA-256 in lowercase hex, size, modification time and file
     * key from one read of the basic attributes.
     */
    static String signature(Path file) throws IOException {
        var attributes = Files.readAttributes(file, BasicFileAttributes.class);
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                var b = new byte[65536];
                int n;
                while ((n = in.read(b)) != -1) digest.update(b, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest()) + ":" + attributes.size() + ":"
                    + attributes.lastModifiedTime() + ":" + attributes.fileKey();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
