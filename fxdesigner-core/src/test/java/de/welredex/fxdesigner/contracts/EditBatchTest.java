/*
 * Checks that an EditBatch applies only to a DocumentSnapshot at the same revision and with
 * writable flags. It also checks that overlapping, out-of-range, reversed or unlabeled edits are
 * refused.
 */
package de.welredex.fxdesigner.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.jupiter.api.Test;

class EditBatchTest {
	private static final URI FILE = URI.create("file:///p/View.fxml");

	@Test
	void appliesReplacementsGivenInAnyOrderToTheDraftOfItsRevision() {
		// Offsets refer to the original "<Button/>". (1,4) "But" becomes "Lab", (4,7) "ton"
		// becomes "el", and (0,0) inserts "<?x?>", giving "<?x?><Label/>" whatever order the list
		// has.
		var batch = new EditBatch(4, "Rename", List.of(new EditBatch.Replacement(4, 7, "el"),
				new EditBatch.Replacement(0, 0, "<?x?>"), new EditBatch.Replacement(1, 4, "Lab")));
		assertEquals("<?x?><Label/>", batch.applyTo(new DocumentSnapshot(FILE, 4, "<Button/>", true, true)));
	}

	@Test
	void refusesStaleReadOnlyOverlappingAndOutOfBoundsEdits() {
		var text = "abcdef";
		var one = List.of(new EditBatch.Replacement(0, 1, "x"));
		// In order, the failing cases are: revision 2 against snapshot 3, a snapshot with both
		// flags false, (0,3) and (2,4) overlapping at index 2, end 7 past the length 6, a blank
		// label, and a start after its end.
		assertThrows(ConcurrentModificationException.class,
				() -> new EditBatch(2, "Edit", one).applyTo(new DocumentSnapshot(FILE, 3, text, true, true)));
		assertThrows(IllegalStateException.class,
				() -> new EditBatch(3, "Edit", one).applyTo(new DocumentSnapshot(FILE, 3, text, false, false)));
		assertThrows(IllegalArgumentException.class, () -> new EditBatch(3, "Edit", List.of(new EditBatch.Replacement(0, 3, ""),
				new EditBatch.Replacement(2, 4, ""))).applyTo(new DocumentSnapshot(FILE, 3, text, true, true)));
		assertThrows(IllegalArgumentException.class, () -> new EditBatch(3, "Edit",
				List.of(new EditBatch.Replacement(5, 7, ""))).applyTo(new DocumentSnapshot(FILE, 3, text, true, true)));
		assertThrows(IllegalArgumentException.class, () -> new EditBatch(3, " ", one));
		assertThrows(IllegalArgumentException.class, () -> new EditBatch.Replacement(3, 2, ""));
	}
}
