package de.welredex.fxdesigner.target;

import de.welredex.fx.view.ViewLoader;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.preview.ExampleDescriptor;

/** Prints the target Java version and the API classes available to the tool. */
public final class TargetToolInfo {
    private TargetToolInfo() {
    }

    /**
     * Writes key=value lines, for example "target-java=21". Referencing these classes requires
     * them on the target class path.
     */
    public static void main(String[] args) {
        System.out.println("target-java=" + Runtime.version().feature());
        System.out.println("loader=" + ViewLoader.class.getName());
        System.out.println("preview-api=" + ExampleDescriptor.class.getName());
        System.out.println("contracts=" + DocumentSnapshot.class.getName());
    }
}
