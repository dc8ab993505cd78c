/*
 * Turns the per-module property files that a Maven run leaves in a directory into the designer's
 * build view: the runtime classpath, a reactor model of modules with source roots and
 * dependencies, coordinates, and per-artifact signatures. read loads and checks every file first.
 * It then walks all projects to collect sources, dependencies, coordinates and signatures, and
 * resolves the classpath only for the selected preview and application modules. Paths reported
 * under the workspace are mapped onto the original tree by their path relative to the workspace,
 * so both trees must share one layout.
 */
package de.welredex.fxdesigner.build;

import de.welredex.fxdesigner.config.ContextCatalog;
import de.welredex.fxdesigner.config.DesignerConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

final class MavenCapture {
    record Result(List<Path> runtime, ContextCatalog.ReactorView reactor, Map<String, String> coordinates, Map<Path, String> dependencyProof) {}

    /**
     * Reads a counted list stored as key.count plus key.0 up to key.(count-1); for "sources" with
     * sources.count=2 it returns sources.0 then sources.1. A missing or non-numeric count fails in
     * Integer.parseInt, a count outside 0 to 100000 is rejected, and a missing index fails with a
     * NullPointerException.
     */
    static List<String> list(Properties p, String key) throws IOException {
        int count = Integer.parseInt(p.getProperty(key + ".count"));
        if (count < 0 || count > 100_000) throw new IOException("Invalid metadata count");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) values.add(Objects.requireNonNull(p.getProperty(key + "." + i)));
        return values;
    }

    static Result read(Path directory, Path workspace, Path original, DesignerConfiguration.Context context) throws IOException {
        Map<Path, Properties> projects = new HashMap<>();
        try (var files = Files.list(directory)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".properties")).toList()) {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    p.load(in);
                }
                if (!"2".equals(p.getProperty("format"))) {
                    throw new IOException("Unsupported Maven metadata");
                }
                // Modules are keyed by real path and must lie inside the workspace; a second file
                // naming the same module replaces the first.
                Path module = Path.of(p.getProperty("module")).toRealPath();
                if (!module.startsWith(workspace)) {
                    throw new IOException("Module outside isolated reactor");
                }
                projects.put(module, p);
            }
        }
        Path app = workspace.resolve(context.applicationModule()).normalize();
        Path preview = context.preview().sourceSet().equals("module")
                ? workspace.resolve(context.preview().module()).normalize()
                : app;
        LinkedHashSet<Path> ordered = new LinkedHashSet<>();
        TreeMap<String, String> coords = new TreeMap<>();
        LinkedHashMap<Path, String> proof = new LinkedHashMap<>();
        List<ContextCatalog.MavenModule> modules = new ArrayList<>();
        // Every loaded project contributes, not only the selected ones, and HashMap iteration
        // gives the modules no fixed order.
        for (Map.Entry<Path, Properties> e : projects.entrySet()) {
            Properties p = e.getValue();
            int artifactCount = Integer.parseInt(p.getProperty("artifact.count"));
            if (artifactCount < 0 || artifactCount > 100_000) {
                throw new IOException("Invalid dependency proof count");
            }
            for (int i = 0; i < artifactCount; i++) {
                Path artifact = Path.of(p.getProperty("artifact." + i + ".path"));
                String signature = p.getProperty("artifact." + i + ".signature");
                // An artifact path may appear in several projects only with the same signature;
                // the first one seen is kept.
                if (proof.putIfAbsent(artifact, signature) != null && !proof.get(artifact).equals(signature)) {
                    throw new IOException("Dependency identity changed between projects");
                }
                // The "artifact:" prefix keeps these keys apart from module entries, which are
                // keyed by the module path relative to the workspace.
                coords.put("artifact:" + artifact, p.getProperty("artifact." + i + ".coordinates"));
            }
            List<Path> sources = new ArrayList<>();
            for (String s : list(p, "sources")) {
                Path source = Path.of(s).normalize();
                if (!source.startsWith(e.getKey())) {
                    throw new IOException("Source root outside its module");
                }
                // A root such as workspace/app/src becomes original/app/src; roots missing there
                // or rejected by InputTree.included are dropped, not treated as errors.
                Path originalSource = original.resolve(workspace.relativize(source));
                if (Files.isDirectory(originalSource) && InputTree.included(original, original.relativize(originalSource))) {
                    sources.add(originalSource);
                }
            }
            HashSet<Path> deps = new HashSet<>();
            for (String d : list(p, "dependencies")) {
                deps.add(original.resolve(workspace.relativize(Path.of(d))));
            }
            modules.add(new ContextCatalog.MavenModule(
                    original.resolve(workspace.relativize(e.getKey())),
                    sources,
                    deps));
            coords.put(workspace.relativize(e.getKey()).toString(), p.getProperty("coordinates"));
        }
        // Preview comes before the application module, and the set makes it one pass when both are
        // the same path.
        for (Path selected : new LinkedHashSet<>(List.of(preview, app))) {
            Properties p = projects.get(selected);
            if (p == null) throw new IOException("Selected module absent from Maven result");
            // Only the application module reads its "test" list, and only for the "test" source
            // set; a separate preview module always reads "runtime".
            boolean test = selected.equals(app) && context.preview().sourceSet().equals("test");
            for (String item : list(p, test ? "test" : "runtime")) {
                Path path = Path.of(item).toAbsolutePath().normalize();
                // Existing entries are kept as real paths, in order and without duplicates; a
                // missing entry inside the workspace is skipped, anywhere else it aborts.
                if (Files.exists(path)) ordered.add(path.toRealPath());
                else if (!path.startsWith(workspace)) throw new IOException("Missing runtime dependency: " + path);
            }
        }
        if (ordered.isEmpty()) throw new IOException("Maven returned no runtime outputs");
        return new Result(
                List.copyOf(ordered),
                new ContextCatalog.ReactorView(context.mavenProfiles(), modules),
                Map.copyOf(coords),
                Map.copyOf(proof));
    }
}
