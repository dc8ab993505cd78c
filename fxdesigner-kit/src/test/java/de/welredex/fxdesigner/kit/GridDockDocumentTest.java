/*
 * Tests GridDockDocument, which reads the DataGrid and DockPane elements of an FXML view as trees.
 * roots() lists them in document order, branches() gives the structural children (columns, dock
 * areas, group and split definitions), and type and label describe a node. The edit calls set,
 * groupLabel, addColumn, removeColumn, move, addArea, moveArea and split return replacement lists;
 * apply passes a list to the document's XmlSource. Tests parse the result again to inspect the new
 * structure. An empty list means the requested state already holds, and invalid requests throw
 * IllegalArgumentException.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import de.welredex.fxdesigner.contracts.EditBatch.Replacement;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class GridDockDocumentTest {
    /**
     * One grid with two columns under a columns element, the second holding a maximumWidth child
     * element with a $max reference, and one dock with a single group in its center area.
     */
    static final String VIEW = """
            <?import javafx.scene.layout.VBox?>
            <?import de.welredex.fx.view.*?>
            <?import de.welredex.fx.docking.*?>
            <VBox xmlns:fx="http://javafx.com/fxml/1">
                <DataGrid fx:id="grid">
                    <columns>
                        <DataGridColumn attribute="name" width="120"/>
                        <DataGridColumn attribute="size"><maximumWidth>$max</maximumWidth></DataGridColumn>
                    </columns>
                </DataGrid>
                <DockPane fx:id="dock">
                    <center>
                        <DockGroupDefinition id="main"/>
                    </center>
                </DockPane>
            </VBox>
            """;
    /**
     * Nodes are picked by position from the parsed VIEW. grid and dock are the roots, name and
     * size are the grid's columns, center is the dock's area and group is the definition inside
     * it. branches(grid) returns the columns directly, skipping the columns wrapper.
     */
    GridDockDocument doc = doc(VIEW);
    Element grid = doc.roots().get(0), name = doc.branches(grid).get(0), size = doc.branches(grid).get(1),
            dock = doc.roots().get(1), center = doc.branches(dock).get(0), group = doc.branches(center).get(0);

    /**
     * Wraps the checked parse exception so doc can be used in a field initializer.
     */
    static GridDockDocument doc(String text) { try { return new GridDockDocument(text); } catch (Exception e) { throw new AssertionError(e); } }
    /**
     * Replacements carry offsets into the text of the document that produced them, so they must be
     * applied to that document's source and no other.
     */
    static String apply(GridDockDocument d, List<Replacement> edits) { return d.xml.source.apply(edits); }

    /**
     * type is the simple tag name. label adds the column's attribute or the group's id after it,
     * and a dock area is labelled by its tag alone. parentOfType returns null when no ancestor has
     * that type, property finds the maximumWidth child element, and branches of null is empty.
     */
    @Test void readsGridAndDockStructure() {
        assertEquals(List.of("DataGrid", "DockPane"), doc.roots().stream().map(doc::type).toList());
        assertEquals(List.of("DataGridColumn name", "DataGridColumn size", "center", "DockGroupDefinition main"),
                List.of(doc.label(name), doc.label(size), doc.label(center), doc.label(group)));
        assertEquals(grid, doc.parentOfType(name, "DataGrid"));
        assertNull(doc.parentOfType(name, "DockPane"));
        assertNotNull(GridDockDocument.property(size, "maximumWidth"));
        assertEquals(List.of(), doc.branches(null));
    }

    /**
     * Two columns with the same attribute still get different labels.
     */
    @Test void labelsOfEqualSiblingsDiffer() {
        var d = doc(VIEW.replace("attribute=\"size\"", "attribute=\"name\""));
        var columns = d.branches(d.roots().get(0));
        assertNotEquals(d.label(columns.get(0)), d.label(columns.get(1)));
    }

    /**
     * Setting width to its current 120, or clearing a width that size never had, gives no
     * replacements. Clearing removes the attribute and leaves the space before the slash, and the
     * quote in a\"b is written as &quot;.
     */
    @Test void setWritesChangedAttributesOnly() {
        assertTrue(apply(doc, doc.set(name, "width", "150")).contains("attribute=\"name\" width=\"150\"/>"));
        assertTrue(apply(doc, doc.set(name, "width", "")).contains("<DataGridColumn attribute=\"name\" />"));
        assertTrue(apply(doc, doc.set(grid, "setupId", "a\"b")).contains("<DataGrid fx:id=\"grid\" setupId=\"a&quot;b\">"));
        assertEquals(List.of(), doc.set(name, "width", "120"));
        assertEquals(List.of(), doc.set(size, "width", ""));
    }

    /**
     * Each call is refused: maximumWidth, held here as a child element; items and selectedKey on
     * the grid; a negative width; and width on a dock area.
     */
    @Test void setRefusesWhatItCannotWrite() {
        for (var call : List.<Runnable>of(() -> doc.set(size, "maximumWidth", "90"), () -> doc.set(grid, "items", "rows"),
                () -> doc.set(grid, "selectedKey", "x"), () -> doc.set(name, "width", "-3"), () -> doc.set(center, "width", "3")))
            assertThrows(IllegalArgumentException.class, call::run);
    }

    /**
     * A grid's group labels are attributes of one groupLabels element. Called on a column,
     * groupLabel writes to its grid; the first label creates the element and the second is added
     * to it. groupLabels reads the same map from a column or from the grid, in the order the keys
     * were written. Writing an unchanged value, or removing an absent key with an empty value and
     * true, gives no changes, and removing the only key drops the element. 1st cannot be an XML
     * attribute name, and a dock group takes no labels.
     */
    @Test void groupLabelsLiveInOneMapElement() {
        String one = apply(doc, doc.groupLabel(name, "open", "Open", false));
        assertTrue(one.contains("<groupLabels open=\"Open\"/>"), one);
        var d = doc(one); Element g = d.roots().get(0);
        String two = apply(d, d.groupLabel(g, "done", "Done", false));
        var both = doc(two);
        assertEquals(Map.of("open", "Open", "done", "Done"), both.groupLabels(both.branches(both.roots().get(0)).get(1)));
        assertEquals(List.of("open", "done"), List.copyOf(both.groupLabels(both.roots().get(0)).keySet()));
        assertEquals(List.of(), d.groupLabel(g, "open", "Open", false));
        assertEquals(List.of(), d.groupLabel(g, "done", "", true));
        assertFalse(apply(d, d.groupLabel(d.roots().get(0), "open", "", true)).contains("groupLabels"));
        assertThrows(IllegalArgumentException.class, () -> doc.groupLabel(grid, "1st", "x", false));
        assertThrows(IllegalArgumentException.class, () -> doc.groupLabel(group, "open", "x", false));
    }

    /**
     * On a column, addColumn inserts a blank column right after it; on the grid it appends one at
     * the end. removeColumn drops a column but refuses the grid. move(name, 1) places name second,
     * and move(name, -1) gives no changes.
     */
    @Test void columnsAreAddedRemovedAndMoved() {
        var added = doc(apply(doc, doc.addColumn(name)));
        assertEquals(List.of("name", "", "size"), added.branches(added.roots().get(0)).stream().map(c -> c.getAttribute("attribute")).toList());
        var appended = doc(apply(doc, doc.addColumn(grid)));
        assertEquals("", appended.branches(appended.roots().get(0)).get(2).getAttribute("attribute"));
        var removed = doc(apply(doc, doc.removeColumn(name)));
        assertEquals(1, removed.branches(removed.roots().get(0)).size());
        var moved = doc(apply(doc, doc.move(name, 1)));
        assertEquals("DataGridColumn name", moved.label(moved.branches(moved.roots().get(0)).get(1)));
        assertEquals(List.of(), doc.move(name, -1));
        assertThrows(IllegalArgumentException.class, () -> doc.removeColumn(grid));
    }

    /**
     * A column placed directly under the grid next to the columns element makes the grid's layout
     * mixed, so both reading branches and adding a column throw.
     */
    @Test void mixedColumnContainersAreRefused() {
        var d = doc(VIEW.replace("</columns>", "</columns><DataGridColumn attribute=\"x\"/>"));
        assertThrows(IllegalArgumentException.class, () -> d.branches(d.roots().get(0)));
        assertThrows(IllegalArgumentException.class, () -> d.addColumn(d.roots().get(0)));
    }

    /**
     * addArea adds a left element after center with a new DockGroupDefinition inside, and moveArea
     * changes its tag to right. Refused: adding at a taken or unknown position, moving the center
     * area, moving onto center, and adding an area to a grid. split wraps the group in a
     * DockSplitDefinition holding the original group and a new one without an id; splitting an
     * area is refused.
     */
    @Test void areasAreAddedMovedAndSplit() {
        var left = doc(apply(doc, doc.addArea(group, "left")));
        Element area = left.branches(left.roots().get(1)).get(1);
        assertEquals("left", area.getTagName());
        assertEquals("DockGroupDefinition", left.type(left.branches(area).get(0)));
        var right = doc(apply(left, left.moveArea(area, "right")));
        assertEquals(List.of("center", "right"), right.branches(right.roots().get(1)).stream().map(Element::getTagName).toList());
        for (var call : List.<Runnable>of(() -> doc.addArea(dock, "center"), () -> doc.addArea(dock, "middle"),
                () -> doc.moveArea(center, "left"), () -> left.moveArea(area, "center"), () -> doc.addArea(grid, "left")))
            assertThrows(IllegalArgumentException.class, call::run);
        var split = doc(apply(doc, doc.split(group)));
        Element s = split.branches(split.branches(split.roots().get(1)).get(0)).get(0);
        assertEquals("DockSplitDefinition", split.type(s));
        assertEquals(List.of("DockGroupDefinition main", "DockGroupDefinition"), split.branches(s).stream().map(split::label).toList());
        assertThrows(IllegalArgumentException.class, () -> doc.split(center));
    }

    /**
     * When a dock wraps its areas in layout and DockLayout, the DockLayout is the dock's only
     * branch and new areas go inside it, after center.
     */
    @Test void dockLayoutHoldsTheAreas() {
        var d = doc(VIEW.replace("<center>", "<layout><DockLayout><center>").replace("</center>", "</center></DockLayout></layout>"));
        Element layout = d.branches(d.roots().get(1)).get(0);
        assertEquals("DockLayout", d.type(layout));
        var added = doc(apply(d, d.addArea(d.roots().get(1), "top")));
        assertEquals(List.of("center", "top"), added.branches(added.branches(added.roots().get(1)).get(0)).stream().map(Element::getTagName).toList());
    }

    /**
     * Only the qualified DataGrid counts as a root, since the unqualified one has no import. A
     * column added to it is written with the same package prefix.
     */
    @Test void qualifiedTypesWithoutImports() {
        var d = doc("<VBox xmlns:fx=\"http://javafx.com/fxml/1\"><de.welredex.fx.view.DataGrid/><DataGrid/></VBox>");
        assertEquals(1, d.roots().size());
        assertTrue(apply(d, d.addColumn(d.roots().get(0))).contains("<de.welredex.fx.view.DataGridColumn/>"));
    }
}
