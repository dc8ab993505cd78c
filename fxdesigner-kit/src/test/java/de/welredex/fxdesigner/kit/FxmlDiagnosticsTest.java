/*
 * Tests FxmlDiagnostics. Its local pass reports binding-rule violations, unresolved $ references
 * and XML parse faults in a DocumentSnapshot's text, and its target pass places Problems reported
 * from elsewhere at the binding element they name. Each result carries a message and an optional
 * range or location, as offsets into the snapshot text.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.host.HostServices.SourceRange;
import de.welredex.fxdesigner.protocol.BindingMetadata.Problem;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class FxmlDiagnosticsTest {
	static final String VIEW = """
			<?import de.welredex.fx.view.*?>
			<VBox xmlns:fx="http://javafx.com/fxml/1">
			  <fx:define><BindingList>
			    <DirectBinding control="name" property="text" path="p" direction="up"/>
			  </BindingList></fx:define>
			  <TextField fx:id="name"/><Label text="$gone"/>
			</VBox>
			""";

	/**
	 * Every test uses the same URI and version, so only the text varies.
	 */
	static DocumentSnapshot snapshot(String text) { return new DocumentSnapshot(URI.create("file:/View.fxml"), 1, text, true, false); }

	/**
	 * The direction message is ranged over the value up itself, two characters long, and the
	 * unresolved $gone follows it. With a valid direction and no $ reference, nothing is reported.
	 */
	@Test void localFindsBindingAndReferenceErrors() {
		var found = FxmlDiagnostics.local(snapshot(VIEW));
		assertEquals(List.of("Invalid or missing direction: name.text", "Unresolved FXML reference: gone"), found.stream().map(d -> d.message()).toList());
		int value = VIEW.indexOf("up");
		assertEquals(Optional.of(new SourceRange(value, value + 2)), found.getFirst().range());
		assertEquals(3, found.getFirst().fixes().size());
		assertEquals(List.of(), FxmlDiagnostics.local(snapshot(VIEW.replace("up", "view").replace("$gone", "x"))));
	}

	/**
	 * Offset 19 counts from the start of the text: 7 characters for the first line, 10 for the
	 * second, then 2 for the </ before the V.
	 */
	@Test void unparsableTextIsLocatedAtTheFault() {
		var found = FxmlDiagnostics.local(snapshot("<VBox>\n  <Label>\n</VBox>"));
		assertEquals(1, found.size());
		assertEquals(19, found.getFirst().location().orElseThrow().offset(), "line 3, inside the </VBox> that closes the open Label");
	}

	/**
	 * A problem for name.text lands on its DirectBinding; one for x.y, which no binding names,
	 * falls back to the root element. For unparsable text, target gives exactly what local gives.
	 */
	@Test void targetProblemsPointAtTheirBinding() {
		var found = FxmlDiagnostics.target(snapshot(VIEW), List.of(new Problem("name", "text", "WARNING", "No such path"), new Problem("x", "y", "ERROR", "Elsewhere")));
		assertEquals(VIEW.indexOf("<DirectBinding"), found.get(0).location().orElseThrow().offset());
		assertEquals(VIEW.indexOf("<VBox"), found.get(1).location().orElseThrow().offset());
		assertEquals(FxmlDiagnostics.local(snapshot("<broken")), FxmlDiagnostics.target(snapshot("<broken"), List.of()));
	}
}
