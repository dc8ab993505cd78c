/*
 * Checks MavenCapture.read on captures written by the capture() helper. A valid capture yields the
 * module's runtime entries and source roots mapped back to the original project. Captures that are
 * malformed, point outside the workspace or disagree with one another fail with IOException. Each
 * capture overwrites the metadata file it names, so one test can feed one valid and then several
 * broken variants.
 */
package de.welredex.fxdesigner.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welredex.fxdesigner.config.DesignerConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenCaptureTest {
    @TempDir
    Path dir;

    private Path capture(Path workspace, String file, Map<String, String> changes) throws IOException {
        var module = workspace.resolve("app");
        var p = new HashMap<>(Map.of("format", "2", "module", module.toString(), "coordinates", "a:app:1", "sources.count", "1",
                "sources.0", module.resolve("src").toString(), "dependencies.count", "0", "runtime.count", "2",
                "runtime.0", module.resolve("target/classes").toString(), "runtime.1", module.resolve("target/gone.jar").toString(),
                "test.count", "0"));
        // Added apart from the baseline because Map.of takes at most ten pairs and the baseline
        // already holds ten.
        p.put("artifact.count", "0");
        p.putAll(changes);
        var properties = new Properties();
        properties.putAll(p);
        var metadata = Files.createDirectories(workspace.resolveSibling("metadata"));
        try (var out = Files.newOutputStream(metadata.resolve(file))) {
            properties.store(out, null);
        }
        return metadata;
    }

    @Test
    void readsTheSelectedModuleAndRefusesForeignOrInconsistentCaptures() throws IOException {
        // Creating work/reactor/app/target/classes and stepping up three parents yields
        // work/reactor as the workspace.
        var workspace = Files.createDirectories(dir.resolve("work/reactor/app/target/classes")).getParent().getParent().getParent();
        Files.createDirectories(dir.resolve("project/app/src"));
        var context = new DesignerConfiguration.Context("app", List.of(), "classpath", "jdk", "jdk", 25, 25, Set.of(),
                new DesignerConfiguration.Preview("main", "", "a.Provider", "one", List.of()),
                new DesignerConfiguration.ModulePath("", List.of(), List.of()));
        var original = dir.resolve("project");
        var result = MavenCapture.read(capture(workspace, "app.properties", Map.of()), workspace, original, context);
        // The baseline lists two runtime entries, yet only target/classes comes back; the missing
        // gone.jar inside the module is dropped.
        assertEquals(List.of(workspace.resolve("app/target/classes")), result.runtime());
        // The workspace source root app/src is reported under the original project directory
        // instead.
        assertEquals(List.of(original.resolve("app/src")), result.reactor().modules().get(0).sourceRoots());
        var jar = Files.writeString(dir.resolve("dep.jar"), "jar");
        // Each change must be refused. The changes are: format 1; a module outside the workspace;
        // a source root outside it; a missing jar outside it; a relative runtime path; and a
        // sources count of 100001. changes::toString names the failing case.
        for (var changes : List.of(Map.of("format", "1"), Map.of("module", dir.toString()), Map.of("sources.0", dir.toString()),
                Map.of("runtime.1", dir.resolve("gone.jar").toString()), Map.of("runtime.count", "1", "runtime.0", "app/none"),
                Map.of("sources.count", "100001")))
            assertThrows(IOException.class, () -> MavenCapture.read(capture(workspace, "app.properties", changes), workspace,
                    original, context), changes::toString);
        // The lib module directory has to exist for the second capture to name it.
        Files.createDirectories(workspace.resolve("lib"));
        capture(workspace, "app.properties", Map.of("artifact.count", "1", "artifact.0.path", jar.toString(), "artifact.0.signature", "new",
                "artifact.0.coordinates", "a:dep:1"));
        // Both captures list the same jar and coordinates but with signatures "new" and "old".
        // Both files share one metadata folder, so reading it meets the conflict and fails.
        var other = capture(workspace, "lib.properties", Map.of("module", workspace.resolve("lib").toString(), "sources.count", "0",
                "artifact.count", "1", "artifact.0.path", jar.toString(), "artifact.0.signature", "old", "artifact.0.coordinates", "a:dep:1"));
        assertThrows(IOException.class, () -> MavenCapture.read(other, workspace, original, context));
    }
}
