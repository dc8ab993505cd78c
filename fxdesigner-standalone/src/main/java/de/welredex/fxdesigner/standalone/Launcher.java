/*
 * Handles the help and version requests, which must be the only argument. It then checks all other
 * arguments with StandaloneOptions before JavaFX starts, so a bad command line prints the error
 * with the usage text and exits with status 2. Valid arguments go unchanged to
 * DesignerApplication, which parses them again.
 */
package de.welredex.fxdesigner.standalone;

import java.util.List;

import javafx.application.Application;

/**
 * Startup switchboard for the standalone designer.
 */
public final class Launcher {

    /**
     * Handles help, version and argument validation before launching JavaFX.
     *
     * @param args raw command-line arguments
     */
    public static void main(String[] args) {
        if (args.length == 1 && args[0].equals("--help")) {
            System.out.println(StandaloneOptions.USAGE);
            return;
        }
        if (args.length == 1 && args[0].equals("--version")) {
            System.out.println("Welredex FX Designer 0.1.1; Java "
                    + System.getProperty("java.version") + "; runtime "
                    + System.getProperty("java.home"));
            return;
        }
        try {
            // Only validation; the parsed result is discarded.
            StandaloneOptions.parse(List.of(args));
        } catch (IllegalArgumentException error) {
            System.err.println(error.getMessage() + "\n" + StandaloneOptions.USAGE);
            System.exit(2);
            return;
        }
        Application.launch(DesignerApplication.class, args);
    }
}
