/*
 * Captures one revision of a document's text with its writable and dirty flags, rejecting a null
 * URI or text and a negative revision.
 */
package de.welredex.fxdesigner.contracts;

import java.net.URI;
import java.util.Objects;

public record DocumentSnapshot(URI document, long revision, String text, boolean writable, boolean dirty) {
	public DocumentSnapshot { Objects.requireNonNull(document); Objects.requireNonNull(text);
		if (revision < 0) throw new IllegalArgumentException("Negative revision"); }
}
