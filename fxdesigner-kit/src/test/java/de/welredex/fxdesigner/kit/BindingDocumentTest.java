/*
 * Tests BindingDocument, which is built from FXML text plus one binding Kind and exposes the
 * entries of that kind, write and remove calls that return changes, and a source whose apply turns
 * those changes into new text. Each test applies the changes and parses the resulting text again
 * with a fresh BindingDocument, so what is checked is the text after the round trip, not the
 * returned changes. The shared view declares one binding of each kind inside a BindingList under
 * fx:define, next to the controls that the bindings name.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import de.welredex.fxdesigner.kit.BindingDocument.Kind;
import de.welredex.fxdesigner.kit.BindingDocument.Values;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BindingDocumentTest {
	/**
	 * Holds exactly one entry per Kind, so entries.getFirst() is the only existing binding of the
	 * kind under test; the controls name, save and rows each appear once.
	 */
	static final String VIEW = """
			<?import javafx.scene.control.*?>
			<?import javafx.scene.layout.VBox?>
			<?import de.welredex.fx.view.*?>
			<VBox xmlns:fx="http://javafx.com/fxml/1">
			  <fx:define>
			    <BindingList>
			      <DirectBinding control="name" property="text" path="person.name" direction="both" converter="trim"/>
			      <ComputedBinding control="name" property="disable" method="#locked"/>
			      <CommandBinding control="save" path="save"/>
			      <Repeat pane="rows" component="a.Row" collection="items"/>
			    </BindingList>
			  </fx:define>
			  <TextField fx:id="name"/><Button fx:id="save"/><VBox fx:id="rows"/>
			</VBox>
			""";
	/**
	 * Replacement values per kind, each aimed at a different control than the VIEW entry of that
	 * kind, so an edit changes the target as well; computed and repeat are the factory forms used
	 * for those two kinds.
	 */
	static final Map<Kind, Values> NEW = Map.of(Kind.DIRECT, new Values("save", "text", "label", "view", ""),
			Kind.COMPUTED, Values.computed("save", "style", "#look"), Kind.COMMAND, new Values("rows", "", "go", "", ""),
			Kind.REPEAT, Values.repeat("name", "a.Other", "others"));

	static BindingDocument doc(String text, Kind kind) throws Exception { return new BindingDocument(text, kind); }

	/**
	 * For each kind, a null index appends after the existing entry, the existing entry's index
	 * replaces it, and remove leaves no entry. None of these writes collides with another binding,
	 * so passing false never throws here.
	 */
	@Test void eachKindIsCreatedEditedAndRemoved() throws Exception {
		for (Kind kind : Kind.values()) {
			var d = doc(VIEW, kind); int index = d.entries.getFirst().index();
			var created = doc(d.source.apply(d.write(null, NEW.get(kind), false)), kind);
			assertEquals(List.of(d.entries.getFirst().values(), NEW.get(kind)), created.entries.stream().map(BindingDocument.Entry::values).toList());
			var edited = doc(d.source.apply(d.write(index, NEW.get(kind), false)), kind);
			assertEquals(List.of(NEW.get(kind)), edited.entries.stream().map(BindingDocument.Entry::values).toList());
			assertTrue(doc(d.source.apply(d.remove(index)), kind).entries.isEmpty(), kind.name());
		}
	}

	/**
	 * A DIRECT binding on name.disable hits the same target as the COMPUTED binding. With false it
	 * throws Conflict; with true the other binding is dropped, which is why the reparse as
	 * COMPUTED finds no entries. A second COMMAND on save conflicts, and so does a DIRECT binding
	 * on save.disable, although only a CommandBinding names save. A command path containing a dot
	 * and a DIRECT binding with an empty property are rejected as bad arguments instead.
	 */
	@Test void conflictsAreRefusedOrReplaced() throws Exception {
		var direct = doc(VIEW, Kind.DIRECT); var again = new Values("name", "disable", "p", "view", "");
		assertThrows(BindingDocument.Conflict.class, () -> direct.write(null, again, false));
		var replaced = doc(direct.source.apply(direct.write(null, again, true)), Kind.COMPUTED);
		assertTrue(replaced.entries.isEmpty());
		var command = doc(VIEW, Kind.COMMAND);
		assertThrows(BindingDocument.Conflict.class, () -> command.write(null, new Values("save", "", "other", "view", ""), false));
		assertThrows(BindingDocument.Conflict.class, () -> direct.write(null, new Values("save", "disable", "p", "view", ""), false));
		assertThrows(IllegalArgumentException.class, () -> command.write(null, new Values("name", "", "model.save", "view", ""), false));
		assertThrows(IllegalArgumentException.class, () -> direct.write(null, new Values("name", "", "p", "view", ""), false));
	}

	/**
	 * A view with no BindingList gets one from the first write, and the fx namespace declaration
	 * ends up on the root VBox rather than on the TextField.
	 */
	@Test void firstBindingCreatesItsList() throws Exception {
		String bare = "<VBox><TextField fx:id=\"a\" xmlns:fx=\"http://javafx.com/fxml/1\"/></VBox>";
		var d = doc(bare, Kind.DIRECT);
		var created = doc(d.source.apply(d.write(null, new Values("a", "text", "p", "view", ""), false)), Kind.DIRECT);
		assertEquals(1, created.entries.size());
		assertTrue(created.text.startsWith("<VBox xmlns:fx=\"http://javafx.com/fxml/1\">"), created.text);
	}

	/**
	 * Each replace breaks one rule: an unknown direction, an empty path segment, a second binding
	 * on name.text, a method name that is not an identifier, and an empty component class.
	 * Messages name control.property, or just the pane for a Repeat. Within one binding the path
	 * error comes before the direction error.
	 */
	@Test void errorsNameEachBrokenRule() throws Exception {
		String broken = VIEW.replace("direction=\"both\"", "direction=\"up\"").replace("person.name", "person..name")
				.replace("property=\"disable\"", "property=\"text\"").replace("#locked", "#1").replace("a.Row", "")
				.replace("<Button fx:id=\"save\"/>", "");
		assertEquals(List.of("Invalid or missing Model path: name.text", "Invalid or missing direction: name.text",
				"Duplicate binding target: name.text", "Invalid or missing Controller method: name.text",
				"Invalid or missing Repeat Component class: rows"), doc(broken, Kind.DIRECT).errors());
		// With the only name control removed, the lookup fails; only the first message is compared
		// because the bindings on name may add more.
		assertEquals(List.of("Missing or ambiguous control: name"), doc(VIEW.replace("<TextField fx:id=\"name\"/>", ""), Kind.DIRECT).errors().subList(0, 1));
	}
}
