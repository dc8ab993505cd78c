/*
 * Applies a named group of text replacements to a document snapshot in one step, and only when the
 * snapshot is writable and still at the revision the batch expects.
 */
package de.welredex.fxdesigner.contracts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;

public record EditBatch(long expectedRevision, String name, List<Replacement> replacements) {
	public record Replacement(int start, int end, String text) {
		public Replacement { if (start < 0 || end < start) throw new IllegalArgumentException("Invalid range"); Objects.requireNonNull(text); }
	}
	public EditBatch { if (expectedRevision < 0) throw new IllegalArgumentException("Negative revision");
		if (name == null || name.isBlank()) throw new IllegalArgumentException("Missing command name");
		replacements = List.copyOf(replacements); }
	public String applyTo(DocumentSnapshot draft) {
		if (!draft.writable()) throw new IllegalStateException("Document is read-only");
		if (draft.revision() != expectedRevision) throw new ConcurrentModificationException("Stale document revision");
		var ordered = new ArrayList<>(replacements);
		ordered.sort(Comparator.comparingInt(Replacement::start));
		var previousEnd = -1;
		for (var replacement : ordered) {
			// After sorting by start, each range must begin at or after the previous end, so
			// ranges that touch pass and overlaps fail; for example, [2,5) followed by [4,6) is
			// rejected because 4 < 5.
			if (replacement.end() > draft.text().length() || replacement.start() < previousEnd)
				throw new IllegalArgumentException("Overlapping/out-of-bounds edits");
			previousEnd = replacement.end(); }
		var result = new StringBuilder(draft.text());
		// Replacing from the last range backward keeps the earlier offsets valid, because each
		// change only shifts text after its own start.
		for (var index = ordered.size() - 1; index >= 0; index--) {
			var replacement = ordered.get(index);
			result.replace(replacement.start(), replacement.end(), replacement.text());
		}
		return result.toString();
	}
}
