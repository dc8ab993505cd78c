/*
 * Record holding a node's measured minimum, preferred and maximum sizes, its baseline and its
 * content bias, checked when built and converted to and from a flat string map. encode writes each
 * number with Java's default double-to-string form. decode parses those strings back and rebuilds
 * the record through the constructor, so a decoded map must pass the same checks.
 */
package de.welredex.fxdesigner.protocol;

import java.util.Map;
import java.util.Set;

public record LayoutMetrics(
        String occurrence,
        double minWidth,
        double prefWidth,
        double maxWidth,
        double minHeight,
        double prefHeight,
        double maxHeight,
        double baseline,
        String bias) {
    public LayoutMetrics {
        if (occurrence == null || occurrence.isBlank() || occurrence.length() > WireProtocol.MAX_TEXT) {
            throw new IllegalArgumentException("Invalid occurrence");
        }
        // All seven measurements must be finite and non-negative, so NaN, infinity and -1.0 are
        // all rejected.
        for (final double value : new double[] {
                minWidth, prefWidth, maxWidth, minHeight, prefHeight, maxHeight, baseline
        }) {
            if (!Double.isFinite(value) || value < 0) {
                throw new IllegalArgumentException("Invalid target measurement");
            }
        }
        // Set.of sets throw NullPointerException from contains(null), so a null bias fails with
        // that rather than IllegalArgumentException.
        if (!Set.of("NONE", "HORIZONTAL", "VERTICAL").contains(bias)) {
            throw new IllegalArgumentException("Invalid content bias");
        }
    }

    public Map<String, String> encode() {
        // Map.of rejects null values, but the constructor has already ruled out a null occurrence
        // or bias.
        return Map.of(
                "occurrence", occurrence,
                "minWidth", "" + minWidth,
                "prefWidth", "" + prefWidth,
                "maxWidth", "" + maxWidth,
                "minHeight", "" + minHeight,
                "prefHeight", "" + prefHeight,
                "maxHeight", "" + maxHeight,
                "baseline", "" + baseline,
                "bias", bias);
    }

    public static LayoutMetrics decode(final Map<String, String> m) {
        return new LayoutMetrics(
                m.get("occurrence"),
                number(m, "minWidth"),
                number(m, "prefWidth"),
                number(m, "maxWidth"),
                number(m, "minHeight"),
                number(m, "prefHeight"),
                number(m, "maxHeight"),
                number(m, "baseline"),
                m.get("bias"));
    }

    private static double number(final Map<String, String> m, final String key) {
        // A missing key passes null to Double.parseDouble, which throws NullPointerException;
        // malformed text throws NumberFormatException.
        return Double.parseDouble(m.get(key));
    }
}
