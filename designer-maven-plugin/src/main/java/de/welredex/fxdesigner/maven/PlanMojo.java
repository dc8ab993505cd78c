package de.welredex.fxdesigner.maven;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs before clean. Refuses a project whose base or build directory lies outside the isolated
 * workspace, so clean and package never touch the user's own tree, and refuses a capture
 * directory that clean would delete. It then creates the capture directory and removes this
 * project's file from an earlier run, so capture's output is always fresh.
 */
@Mojo(name = "plan", threadSafe = true)
public class PlanMojo extends DesignerMojo {
    @Parameter(property = "designer.workspace", required = true)
    File workspace;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            var reactor = workspace.toPath().toRealPath();
            var base = project.getBasedir().toPath().toRealPath();
            var build = real(Path.of(project.getBuild().getDirectory()));
            if (!base.startsWith(reactor) || !build.startsWith(reactor)) {
                throw new MojoFailureException("Project " + project.getId() + " lies outside the designer workspace "
                        + reactor);
            }
            var file = captureFile();
            if (file.startsWith(build)) {
                throw new MojoFailureException("Capture directory " + file.getParent() + " would be removed by clean");
            }
            Files.createDirectories(file.getParent());
            Files.deleteIfExists(file);
            getLog().info("Designer build of " + project.getId() + " in " + base + ", capture to " + file);
        } catch (IOException e) {
            throw new MojoExecutionException("Cannot plan designer build: " + e.getMessage(), e);
        }
    }
}
