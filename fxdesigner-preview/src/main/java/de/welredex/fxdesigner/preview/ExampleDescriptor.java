/*
 * Immutable example metadata whose compact constructor validates every component before the record
 * exists.
 */
package de.welredex.fxdesigner.preview;

public record ExampleDescriptor(
        String id,
        String label,
        String modelType,
        String providerClass,
        String viewResource,
        String componentPackage) {
    public ExampleDescriptor {
        for (String value : new String[] { id, label, modelType, providerClass, viewResource, componentPackage }) {
            // Each of the six components must be non-null, non-blank and at most 4096 characters.
            if (value == null || value.isBlank() || value.length() > 4096) {
                throw new IllegalArgumentException("Invalid example metadata");
            }
        }
        // Rejects paths such as "/a.fxml", "x/../y" or "file:a.fxml".
        if (viewResource.startsWith("/") || viewResource.contains("..") || viewResource.contains(":")) {
            throw new IllegalArgumentException("View resource must be a classloader-relative resource");
        }
    }
}
