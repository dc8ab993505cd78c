/*
 * Reads the Table and Column elements of an FXML text and turns table edits into text Replacements
 * without modifying the text itself. Tables and Columns are identified by their position in
 * xml.elements, and the same number is used as an index into xml.source.tags, so the two lists are
 * taken to be in the same order. Only properties written as attributes are edited here: a Table
 * with collection or row as child elements, or a Column with any child element, is marked not
 * editable and left to the Source view. Every method works on the text parsed at construction.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch.Replacement;
import de.welredex.fxdesigner.kit.XmlSource.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TableDocument {
    record Table(int index, String id, String collection, String row, boolean editable) {
        /**
         * Shows the fx:id, or the element index when there is none, e.g. Table #3 ← people.
         */
        @Override public String toString() { return (id.isEmpty() ? "Table #" + index : id) + " ← " + collection; }
    }
    record Column(int index, String attribute, String header, String width, boolean editable) {
        @Override public String toString() { return header + " (" + attribute + ")"; }
    }
    final BindingDocument xml;
    final List<Table> tables = new ArrayList<>();
    TableDocument(String text) throws Exception {
        xml = new BindingDocument(text);
        for (int i = 0; i < xml.elements.size(); i++) {
            Element e = xml.elements.get(i);
            // Missing attributes read as empty strings, which errors later reports as invalid
            // paths.
            if (xml.named(e, "Table")) tables.add(new Table(i, e.getAttributeNS("http://javafx.com/fxml/1", "id"),
                    e.getAttribute("collection"), e.getAttribute("row"),
                    !property(e, "collection") && !property(e, "row")));
        }
    }
    private boolean property(Element e, String name) {
        return children(e).stream().anyMatch(c -> c.getTagName().equals(name));
    }
    private static List<Element> children(Element e) {
        ArrayList<Element> result = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) result.add(c);
        return result;
    }
    private Element table(int index) {
        if (tables.stream().noneMatch(t -> t.index() == index)) throw new IllegalArgumentException("Select a Table again");
        return xml.elements.get(index);
    }
    private Element columnsContainer(int index) {
        Element e = table(index);
        var wrappers = children(e).stream().filter(c -> c.getTagName().equals("columns")).toList();
        // Columns may sit directly under the Table or inside one columns wrapper; two wrappers, or
        // a wrapper next to direct Columns, is refused. Without a wrapper, the Table itself is the
        // container.
        if (wrappers.size() > 1 || !wrappers.isEmpty() && children(e).stream().anyMatch(c -> xml.named(c, "Column")))
            throw new IllegalArgumentException("Mixed Column containers; edit in Source");
        return wrappers.isEmpty() ? e : wrappers.getFirst();
    }
    List<Column> columns(int index) {
        return children(columnsContainer(index)).stream().filter(e -> xml.named(e, "Column"))
                .map(e -> new Column(xml.elements.indexOf(e), e.getAttribute("attribute"),
                        e.getAttribute("header"), e.getAttribute("width"), children(e).isEmpty())).toList();
    }
    List<Replacement> configure(int index, String collection, String row) {
        // An index that is not a Table ends in NoSuchElementException from orElseThrow rather than
        // the Select a Table again message.
        if (!tables.stream().filter(t -> t.index() == index).findFirst().orElseThrow().editable())
            throw new IllegalArgumentException("Nested Table properties must be edited in Source");
        return attributes(index, Map.of("collection", collection, "row", row));
    }
    List<Replacement> create(String collection, String row) {
        Element root = xml.document.getDocumentElement();
        String name = root.getTagName();
        // For an fx:root document, the type attribute names the root class instead of the tag.
        if ("http://javafx.com/fxml/1".equals(root.getNamespaceURI()) && root.getLocalName().equals("root"))
            name = root.getAttribute("type");
        if (!Set.of("VBox","HBox","Pane","AnchorPane","StackPane","FlowPane","TilePane","GridPane",
                "javafx.scene.layout.VBox","javafx.scene.layout.HBox","javafx.scene.layout.Pane",
                "javafx.scene.layout.AnchorPane","javafx.scene.layout.StackPane","javafx.scene.layout.FlowPane",
                "javafx.scene.layout.TilePane","javafx.scene.layout.GridPane").contains(name))
            throw new IllegalArgumentException("New Table requires a supported root Pane; insert it in Source for another parent");
        // The Table goes into the root's children element when there is one, otherwise straight
        // under the root.
        Element parent = children(root).stream().filter(c -> c.getTagName().equals("children"))
                .findFirst().orElse(root);
        String node = "<de.welredex.fx.view.Table collection=\"" + escape(collection) + "\" row=\"" + escape(row) + "\"/>";
        return List.of(xml.append(parent, node, ""));
    }
    List<Replacement> removeTable(int index) throws Exception {
        // Removal goes through ReferenceDocument.delete on a fresh parse, so the Table's subtree
        // is removed the same way the structure editor deletes a subtree.
        if (table(index) == xml.document.getDocumentElement())
            throw new IllegalArgumentException("A root Table cannot be removed; edit in Source");
        return new ReferenceDocument(xml.text).delete(index).edits();
    }
    List<Replacement> writeColumn(int table, Integer index, String attribute, String header, String width) {
        if (index != null) {
            Column c = columns(table).stream().filter(v -> v.index() == index).findFirst().orElseThrow();
            if (!c.editable()) throw new IllegalArgumentException("Nested Column properties must be edited in Source");
            var values = new LinkedHashMap<String,String>();
            // An empty width maps to null, which attributes treats as removing the attribute.
            values.put("attribute", attribute); values.put("header", header); values.put("width", width.isEmpty() ? null : width);
            return attributes(index, values);
        }
        // With no index, a new Column is appended to the container that columnsContainer picks,
        // and width is left out when empty.
        return List.of(xml.append(columnsContainer(table), "<de.welredex.fx.view.Column attribute=\"" +
                escape(attribute) + "\" header=\"" + escape(header) + "\"" +
                (width.isEmpty() ? "" : " width=\"" + escape(width) + "\"") + "/>", ""));
    }
    List<Replacement> removeColumn(int table, int index) {
        if (columns(table).stream().noneMatch(c -> c.index() == index))
            throw new IllegalArgumentException("Select a Column again");
        return remove(index);
    }
    List<Replacement> moveColumn(int table, int index, int delta) {
        List<Column> columns = columns(table);
        int from = -1;
        for (int i = 0; i < columns.size(); i++) if (columns.get(i).index() == index) from = i;
        if (from < 0) throw new IllegalArgumentException("Select a Column again");
        int to = from + delta;
        // Moving past either end yields no edits. Example: for columns A, B, C, moving B with
        // delta -1 gives from 1 and to 0.
        if (to < 0 || to >= columns.size()) return List.of();
        Tag a = xml.source.tags.get(index), b = xml.source.tags.get(columns.get(to).index());
        // The two tags swap their source text; both ranges refer to offsets in the unchanged text.
        return List.of(new Replacement(a.start(), a.end(), xml.text.substring(b.start(), b.end())),
                new Replacement(b.start(), b.end(), xml.text.substring(a.start(), a.end())));
    }
    private List<Replacement> remove(int index) { Tag t = xml.source.tags.get(index); return List.of(new Replacement(t.start(), t.end(), "")); }
    private List<Replacement> attributes(int index, Map<String,String> values) {
        var changed = new LinkedHashMap<String,String>(); Element e = xml.elements.get(index);
        // Only differing values are kept. A null is kept if the attribute exists, which makes it a
        // removal. Any other value is kept if it differs from the current one, where a missing
        // attribute reads as empty.
        values.forEach((k,v) -> { if (v == null ? e.hasAttribute(k) : !v.equals(e.getAttribute(k))) changed.put(k,v); });
        return xml.source.attributes(index, changed);
    }
    private static String escape(String v) { return XmlSource.escape(v, '"'); }
    private static boolean path(String v) {
        // Accepts dotted Java identifiers such as model.Person; rejects empty text, a leading
        // digit and empty segments such as a..b.
        return v.matches("[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*");
    }
    List<String> errors() {
        ArrayList<String> errors = new ArrayList<>();
        for (Table t : tables) {
            // Tables left to Source are not checked at all.
            if (!t.editable()) continue;
            if (!path(t.collection())) errors.add("Invalid Table collection: " + t);
            if (!path(t.row())) errors.add("Invalid Table Row class: " + t);
            try {
                List<Column> columns = columns(t.index());
                if (columns.isEmpty()) errors.add("Table needs at least one Column: " + t);
                var seen = new HashSet<String>();
                for (Column c : columns) {
                    // Non-editable Columns are skipped, so they neither fail checks nor count
                    // toward duplicates.
                    if (!c.editable()) continue;
                    if (!path(c.attribute())) errors.add("Invalid Column Attribute: " + c.attribute());
                    if (!seen.add(c.attribute())) errors.add("Duplicate Column Attribute: " + c.attribute());
                    if (c.header().isBlank()) errors.add("Column needs a header: " + c.attribute());
                    if (!c.width().isEmpty()) try {
                        double w = Double.parseDouble(c.width());
                        // Rejects 0, negatives, NaN and Infinity, all of which parseDouble would
                        // otherwise accept.
                        if (!Double.isFinite(w) || w <= 0) throw new NumberFormatException();
                    } catch (NumberFormatException e) { errors.add("Column width must be positive and finite: " + c.attribute()); }
                }
            } catch (IllegalArgumentException e) { errors.add(e.getMessage()); }
        }
        return List.copyOf(errors);
    }
}
