/*
 * Tests FormDocument, which parses FXML into items, slots that can take children, and per-item
 * fields, and produces Edit values for add, move and set. Items are found by fx:id, and the root,
 * which has none, is found under the empty id. An Edit carries its source text and a list of
 * replacements. apply feeds both to an XmlSource, so assertions compare exact output, including
 * indentation and line breaks. The edit calls do not change doc, so several edits in one test all
 * start from the same VIEW.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import de.welredex.fxdesigner.contracts.EditBatch.Replacement;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.jupiter.api.Test;

class FormDocumentTest {
    static final String VIEW = """
            <?import javafx.scene.control.Label?>
            <?import javafx.scene.layout.*?>
            <VBox xmlns:fx="http://javafx.com/fxml/1">
              <children>
                <Label fx:id="label" text="A"/>
                <GridPane fx:id="grid"><Label fx:id="b" GridPane.rowIndex="2"/></GridPane>
              </children>
            </VBox>
            """;
    /**
     * JUnit creates a new instance for every test, so each test parses its own copy of VIEW.
     */
    final FormDocument doc = doc(VIEW);

    /**
     * Wraps the checked parse exception so the helper can be used in a field initializer.
     */
    static FormDocument doc(String text) { try { return new FormDocument(text); } catch (Exception e) { throw new AssertionError(e); } }
    /**
     * Like slot and field below, this fails the test with NoSuchElementException when the id or
     * name is absent.
     */
    FormDocument.Item item(String id) { return doc.items.stream().filter(i -> i.id().equals(id)).findFirst().orElseThrow(); }
    FormDocument.Slot slot(String id) { return doc.slots.stream().filter(s -> s.owner().id().equals(id)).findFirst().orElseThrow(); }
    /**
     * Only the source and changes of the edit are used; the selected id is checked separately
     * where it matters.
     */
    static String apply(FormDocument.Edit edit) throws Exception { return new XmlSource(edit.source()).apply(edit.changes()); }
    FormDocument.Field field(String item, String name) { return doc.fields(item(item)).stream().filter(f -> f.name().equals(name)).findFirst().orElseThrow(); }

    /**
     * Adding at index 1 of the root puts the Button after label, with an id and text taken from
     * the type and a single-class import placed right before the root element. In the grid, the
     * new Label becomes label2 because label is taken, and it gets rowIndex 3, one more than the
     * existing child's row 2. With a fully qualified GridPane, the static property keeps the same
     * qualified prefix, and fields lists it as a Layout integer defaulting to 0. Window is refused
     * as a type, and index 5 exceeds the root's two children.
     */
    @Test void addPlacesImportIdAndGridRow() throws Exception {
        var button = doc.add("Button", slot(""), 1);
        String text = apply(button);
        assertEquals("button", button.selectId());
        assertTrue(text.contains("<?import javafx.scene.control.Button?>\n<VBox"), text);
        assertTrue(text.contains("<Label fx:id=\"label\" text=\"A\"/>\n    <Button fx:id=\"button\" text=\"Button\"/>\n<GridPane"), text);
        assertTrue(apply(doc.add("Label", slot("grid"), 1)).contains("<Label fx:id=\"label2\" text=\"Label\" GridPane.rowIndex=\"3\"/>"));
        var qualified = doc("""
                <?import javafx.scene.control.Label?>
                <javafx.scene.layout.GridPane xmlns:fx="http://javafx.com/fxml/1"><Label fx:id="a" javafx.scene.layout.GridPane.rowIndex="2"/></javafx.scene.layout.GridPane>
                """);
        assertTrue(apply(qualified.add("Label", qualified.slots.getFirst(), 1)).contains("javafx.scene.layout.GridPane.rowIndex=\"3\""));
        assertTrue(qualified.fields(qualified.items.get(1)).contains(new FormDocument.Field("javafx.scene.layout.GridPane.rowIndex", "Layout integer", "0", true)));
        assertThrows(IllegalArgumentException.class, () -> doc.add("Window", slot(""), 0));
        assertThrows(IllegalArgumentException.class, () -> doc.add("Label", slot(""), 5));
    }

    /**
     * The label's element leaves children but its indentation and line break stay behind, and it
     * is inserted after b inside grid. Moving it to where it already is gives no changes, and
     * moving grid into its own slot is refused.
     */
    @Test void moveRelocatesTheSubtree() throws Exception {
        String moved = apply(doc.move(item("label"), slot("grid"), 1));
        assertTrue(moved.contains("<children>\n    \n    <GridPane fx:id=\"grid\"><Label fx:id=\"b\" GridPane.rowIndex=\"2\"/>\n<Label fx:id=\"label\" text=\"A\"/>\n</GridPane>"), moved);
        assertEquals(List.of(), doc.move(item("label"), slot(""), 1).changes());
        assertThrows(IllegalArgumentException.class, () -> doc.move(item("grid"), slot("grid"), 0));
    }

    /**
     * Text values are XML-escaped. An empty value with true removes the attribute and leaves the
     * space before the slash. The loop's Field records have an empty kind, so rejecting maybe,
     * Infinity and go there must come from the field name. rowSpan 0 is rejected, and so is width
     * on the label, even though it is listed among its fields.
     */
    @Test void setValidatesByKind() throws Exception {
        assertTrue(apply(doc.set(item("label"), field("label", "text"), "B & C", false)).contains("text=\"B &amp; C\""));
        assertTrue(apply(doc.set(item("b"), field("b", "GridPane.rowIndex"), "", true)).contains("<Label fx:id=\"b\" />"));
        for (String[] bad : new String[][] { { "disable", "maybe" }, { "prefWidth", "Infinity" }, { "onAction", "go" } })
            assertThrows(IllegalArgumentException.class, () -> doc.set(item("label"), new FormDocument.Field(bad[0], "", "", true), bad[1], false));
        assertThrows(IllegalArgumentException.class, () -> doc.set(item("b"), field("b", "GridPane.rowSpan"), "0", false));
        assertThrows(IllegalArgumentException.class, () -> doc.set(item("label"), field("label", "disable"), "maybe", false));
        assertThrows(IllegalArgumentException.class, () -> doc.set(item("label"), field("label", "width"), "3", false));
    }

    /**
     * Of the media button's possible targets, only $viewer is offered, not the later Label; its
     * current $label reference gives one reference error.
     */
    @Test void viewerTargetsAreOnlyEarlierHtmlViewers() {
        var form = doc("""
                <?import javafx.scene.control.*?>
                <?import javafx.scene.layout.VBox?>
                <?import de.welredex.fx.control.*?>
                <?import de.welredex.archiver.ui.HtmlMediaButton?>
                <VBox xmlns:fx="http://javafx.com/fxml/1"><HtmlViewer fx:id="viewer"/><Label fx:id="label"/><HtmlMediaButton fx:id="media" viewer="$label"/></VBox>
                """);
        assertEquals(List.of("$viewer"), form.viewerTargets(form.items.getLast()));
        assertEquals(1, form.viewerReferenceErrors().size());
    }

    /**
     * Offsets refer to the text the edit was made from. In a  \nb the b sits at 4..5; after the
     * two trailing spaces are stripped it sits at 2..3, so the replacement is shifted. A real
     * content change cannot be mapped and throws ConcurrentModificationException.
     */
    @Test void editsFollowTrailingWhitespaceStripping() {
        var edit = new FormDocument.Edit("a  \nb", List.of(new Replacement(4, 5, "c")), "");
        assertEquals(List.of(new Replacement(2, 3, "c")), FormDocument.forCurrentText(edit, "a\nb"));
        assertThrows(ConcurrentModificationException.class, () -> FormDocument.forCurrentText(edit, "a\nx"));
    }
}
