/*
 * Parses the designer's command line into either a legacy launch file or a project configuration
 * with settings, an optional context and an optional Maven path, plus an optional initial
 * document. It then turns those options into a HostLaunch. Parsing checks only the shape of the
 * arguments. Files are read in load, which also picks the context and finds the bundled tool jars.
 */
package de.welredex.fxdesigner.standalone;

import de.welredex.fxdesigner.config.ConfigurationFiles;
import de.welredex.fxdesigner.config.LocalSettings;
import de.welredex.fxdesigner.workflow.HostLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record StandaloneOptions(Path legacy, Path configuration, Path settings, String context, Path maven,
                         Path document) {
    public static final String USAGE = """
            Welredex FX Designer
              --configuration project/welredex-fx-designer.json --settings runtimes.json
              [--context name] [--maven /path/to/mvnw] [View.fxml]
              --launch host.properties [View.fxml]
              --help | --version
            Without View.fxml, select a document in the file chooser. Multiple contexts require --context.""";

    public static StandaloneOptions parse(List<String> args) {
        // Two arguments whose first is not an option form the legacy shape, for example
        // host.properties View.fxml, taken as launch file and document without normalizing.
        if (args.size() == 2 && !args.get(0).startsWith("--")) {
            return new StandaloneOptions(Path.of(args.get(0)), null, null, null, null, Path.of(args.get(1)));
        }
        var values = new HashMap<String, String>();
        Path document = null;
        for (var i = 0; i < args.size(); ++i) {
            var arg = args.get(i);
            if (arg.startsWith("--")) {
                // Each option needs a known name and a value that is present and not itself an
                // option, and it may appear only once. Example: --context with nothing after it,
                // or --context --maven, fails here.
                if (!Set.of("--launch", "--configuration", "--settings", "--context", "--maven").contains(arg)
                        || i + 1 == args.size()
                        || args.get(i + 1).startsWith("--")
                        || values.containsKey(arg)) {
                    throw new IllegalArgumentException("Unknown, duplicate or incomplete option: " + arg);
                }
                values.put(arg, args.get(++i));
            } else if (document == null) {
                document = Path.of(arg);
            } else throw new IllegalArgumentException("Specify only one initial FXML document");
        }
        if (values.containsKey("--launch")) {
            if (values.size() != 1) throw new IllegalArgumentException(
                    "--launch cannot be combined with project options");
        } else if (!values.containsKey("--configuration") || !values.containsKey("--settings")) {
            throw new IllegalArgumentException("Supply --configuration and --settings, or --launch");
        }
        return new StandaloneOptions(path(values, "--launch"), path(values, "--configuration"),
                path(values, "--settings"), values.get("--context"), path(values, "--maven"), document);
    }

    private static Path path(Map<String, String> values, String key) {
        // Option paths become absolute and normalized against the working directory; the document
        // path stays as given.
        return values.containsKey(key) ? Path.of(values.get(key)).toAbsolutePath().normalize() : null;
    }

    public HostLaunch load() throws Exception {
        if (legacy != null) return HostLaunch.load(legacy);
        var contexts = ConfigurationFiles.load(configuration).contexts();
        // Without --context, a configuration holding exactly one context picks it; with several or
        // none, the error lists the available names.
        var selected = context != null ? context : contexts.size() == 1 ? contexts.keySet().iterator().next() : null;
        if (selected == null || !contexts.containsKey(selected)) {
            throw new IllegalArgumentException("Select --context from: " + String.join(", ", contexts.keySet()));
        }
        // The tools directory is looked up next to the code source location this class was loaded
        // from.
        var app = Path.of(StandaloneOptions.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getParent();
        var directory = app.resolve("tools");
        List<Path> tools;
        try (var entries = Files.list(directory)) {
            // Only .jar entries count, sorted by path so their order is stable, and exactly three
            // must be present.
            tools = entries.filter(path -> path.toString().endsWith(".jar")).sorted().toList();
        }
        if (tools.size() != 3) {
            throw new IllegalArgumentException("Bundled target tools missing: " + directory);
        }
        return new HostLaunch(configuration, selected, maven, tools,
                LocalSettings.load(settings));
    }
}
