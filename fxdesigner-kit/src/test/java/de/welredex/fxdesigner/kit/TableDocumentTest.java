/*
 * Tests TableDocument, which lists Table elements with their Column children and turns create,
 * configure, remove, write, move and remove-column requests into replacement edits. Each edit list
 * is applied to the unchanged source by apply and usually reparsed to check tables and columns.
 * errors reports rule violations as messages in document order. Malformed shapes, such as nested
 * values, wrong indexes or a non-VBox root, are refused with IllegalArgumentException.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TableDocumentTest {
    /**
     * One Table with two Columns; only the second has a width, which the rewrite test expects to
     * disappear.
     */
    static final String VIEW = """
            <?import javafx.scene.layout.VBox?>
            <?import de.welredex.fx.view.*?>
            <VBox xmlns:fx="http://javafx.com/fxml/1">
                <children>
                    <Table fx:id="orders" collection="orders" row="a.Order">
                        <Column attribute="id" header="Id"/>
                        <Column attribute="total" header="Total" width="80"/>
                    </Table>
                </children>
            </VBox>
            """;

    static TableDocument doc(String text) throws Exception { return new TableDocument(text); }
    /**
     * Edits apply to the parsed source text; d keeps its parse, so each step below starts from
     * VIEW.
     */
    static String apply(TableDocument d, List<de.welredex.fxdesigner.contracts.EditBatch.Replacement> edits) { return d.xml.source.apply(edits); }

    @Test void tablesAndColumnsAreEdited() throws Exception {
        // table is an element index; columns returns Column records in document order, each with
        // its own index.
        var d = doc(VIEW); int table = d.tables.getFirst().index(); var columns = d.columns(table);
        assertEquals(List.of("id", "total"), columns.stream().map(TableDocument.Column::attribute).toList());
        // The new table is appended after orders, so it is at position 1.
        var created = doc(apply(d, d.create("items", "a.Item")));
        assertEquals("items", created.tables.get(1).collection());
        assertTrue(apply(d, d.configure(table, "orders", "b.Order")).contains("collection=\"orders\" row=\"b.Order\">"));
        // A null column index appends a new column; the empty string leaves out the width.
        var added = doc(apply(d, d.writeColumn(table, null, "note", "Note", "")));
        assertEquals(List.of("id", "total", "note"), added.columns(table).stream().map(TableDocument.Column::attribute).toList());
        // Rewriting total with an empty width drops its width="80", giving exactly attribute and
        // header.
        assertTrue(apply(d, d.writeColumn(table, columns.get(1).index(), "total", "Sum", "")).contains("<Column attribute=\"total\" header=\"Sum\" />"));
        // A delta of -1 moves total above id.
        var moved = doc(apply(d, d.moveColumn(table, columns.get(1).index(), -1)));
        assertEquals("total", moved.columns(table).getFirst().attribute());
        // The first column cannot move up, so no edits are produced.
        assertEquals(List.of(), d.moveColumn(table, columns.get(0).index(), -1));
        assertEquals(1, doc(apply(d, d.removeColumn(table, columns.get(0).index()))).columns(table).size());
        assertTrue(doc(apply(d, d.removeTable(table))).tables.isEmpty());
        assertEquals(List.of(), d.errors());
    }

    @Test void refusesNestedValuesStaleSelectionsAndForeignRoots() throws Exception {
        // The collection is given as a nested element instead of an attribute.
        var nested = doc(VIEW.replace(" collection=\"orders\"", "").replace("<Column attribute=\"id\"", "<collection>orders</collection><Column attribute=\"id\""));
        int table = nested.tables.getFirst().index();
        assertThrows(IllegalArgumentException.class, () -> nested.configure(table, "a", "b"));
        // The table's own index is not a column index, so it counts as a stale selection.
        assertThrows(IllegalArgumentException.class, () -> nested.removeColumn(table, table));
        assertThrows(IllegalArgumentException.class, () -> nested.columns(0));
        assertThrows(IllegalArgumentException.class, () -> doc(VIEW.replace("VBox", "BorderPane")).create("a", "b"));
        // Columns inside a columns wrapper, mixed with a direct Column, make columns() refuse the
        // table.
        var mixed = doc(VIEW.replace("<Column attribute=\"id\" header=\"Id\"/>", "<columns><Column attribute=\"id\" header=\"Id\"/></columns>"));
        assertThrows(IllegalArgumentException.class, () -> mixed.columns(mixed.tables.getFirst().index()));
    }

    @Test void errorsNameEachBrokenRule() throws Exception {
        // Three substitutions give four errors: the Row class gets an empty segment, the first
        // column becomes a second total with a blank header, and the width becomes NaN. Messages
        // follow element order.
        var d = doc(VIEW.replace("a.Order", "a..Order").replace("\"id\" header=\"Id\"", "\"total\" header=\" \"").replace("80", "NaN"));
        assertEquals(List.of("Invalid Table Row class: orders ← orders", "Column needs a header: total",
                "Duplicate Column Attribute: total", "Column width must be positive and finite: total"), d.errors());
        // The regex strips both self-closing Column elements, leaving an empty Table.
        var empty = doc(VIEW.replaceAll("<Column [^>]*/>", ""));
        assertEquals(List.of("Table needs at least one Column: orders ← orders"), empty.errors());
    }
}
