/*
 * Element types come from each tag's namespace package, matched through xml.named against the view
 * and docking packages. branches turns these into a tree: DataGrid to its columns, DockPane to its
 * layout or its areas, and areas and splits to their groups and splits. Every edit method first
 * turns the element into its position in xml.elements. That index also selects its Tag in
 * xml.source.tags, whose start, end and closeStart offsets become Replacement ranges. No method
 * changes the parsed DOM, so these edits apply to the text the document was built from.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch.Replacement;
import de.welredex.fxdesigner.kit.XmlSource.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read-only model of the DataGrid and DockPane declarations in the FXML text parsed at
 * construction. Edits return Replacements against xml.text; elements must come from this document.
 */
final class GridDockDocument {
    /**
     * FX is the FXML namespace. VIEW and DOCKING are package prefixes used both to recognize type
     * names and to write them when a short name does not resolve.
     */
    static final String FX = "http://javafx.com/fxml/1", VIEW = "de.welredex.fx.view.", DOCKING = "de.welredex.fx.docking.";
    static final List<String> AREAS = List.of("center", "left", "right", "top", "bottom");
    /**
     * The attributes each type offers as settings. set still refuses items, source and
     * groupLabels, which have their own edit paths.
     */
    static final Map<String, List<String>> SETTINGS = Map.of(
            "DataGrid", List.of("items", "source", "groupAttribute", "groupLabels", "setupId", "setupVersion"),
            "DataGridColumn", List.of("attribute", "width", "minimumWidth", "maximumWidth"),
            "DockGroupDefinition", List.of("persistent", "splitDirections", "minimumWidth", "minimumHeight"));
    /**
     * set only checks these keys, to know which fields must hold positive numbers.
     */
    static final Map<String, Integer> COLUMN_WIDTHS = Map.of("width", 100, "minimumWidth", 40, "maximumWidth", 1000);
    final BindingDocument xml;
    GridDockDocument(String text) throws Exception { xml = new BindingDocument(text); }

    /**
     * Fixed choices for a setting field. null and any field without a list give an empty list.
     */
    static List<String> options(String field) {
        return switch (field == null ? "" : field) {
            case "persistent" -> List.of("true", "false");
            case "splitDirections" -> List.of("ALL", "HORIZONTAL", "VERTICAL", "NONE");
            default -> List.of();
        };
    }
    /** The nested property element named field, else null. */
    static Element property(Element e, String field) {
        // Looks only at direct child elements and compares the full tag name, so <groupLabels>
        // under a grid is found but not one nested deeper.
        if (e == null) return null;
        for (Element c : children(e)) if (c.getTagName().equals(field)) return c;
        return null;
    }
    private static List<Element> children(Element e) {
        ArrayList<Element> result = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) result.add(c);
        return result;
    }
    // A property element such as <columns> or <layout>: a lower-case tag outside the fx namespace that is not an area.
    private static boolean wrapper(Element e) {
        // For example, <columns> counts as a wrapper, but <left> (an area) and <fx:define> (FXML
        // namespace) do not.
        return !FX.equals(e.getNamespaceURI()) && Character.isLowerCase(e.getTagName().charAt(0)) && !AREAS.contains(e.getTagName());
    }
    /**
     * Returns the simple type name when xml.named accepts the element for that package, else "".
     * View types are tried before docking types.
     */
    String type(Element e) {
        if (e == null) return "";
        for (String t : List.of("DataGrid", "DataGridColumn")) if (xml.named(e, VIEW, t)) return t;
        for (String t : List.of("DockPane", "DockLayout", "DockGroupDefinition", "DockSplitDefinition")) if (xml.named(e, DOCKING, t)) return t;
        return "";
    }
    Element parentOfType(Element e, String type) {
        // Walks from e itself up through its ancestors and returns the nearest element of the
        // given type, or null.
        for (Node n = e; n instanceof Element p; n = n.getParentNode()) if (type(p).equals(type)) return p;
        return null;
    }
    private static boolean defined(Element e) {
        // True when e or an ancestor is fx:define, so such declarations are not listed as roots.
        for (Node n = e; n instanceof Element p; n = n.getParentNode()) if (FX.equals(p.getNamespaceURI()) && "define".equals(p.getLocalName())) return true;
        return false;
    }
    List<Element> roots() {
        return xml.elements.stream().filter(e -> (type(e).equals("DataGrid") || type(e).equals("DockPane")) && !defined(e)).toList();
    }
    // Children of e of the given types, directly or inside one property element.
    private List<Element> nested(Element e, List<String> types) {
        ArrayList<Element> result = new ArrayList<>();
        for (Element c : children(e)) {
            if (types.contains(type(c))) result.add(c);
            else if (wrapper(c)) for (Element cc : children(c)) if (types.contains(type(cc))) result.add(cc);
        }
        return result;
    }
    private Element columnsContainer(Element grid) {
        // Only direct children named exactly "columns" count as wrappers.
        var wrappers = children(grid).stream().filter(c -> c.getTagName().equals("columns")).toList();
        // As in TableDocument: columns sit directly under the grid or in exactly one columns wrapper.
        if (wrappers.size() > 1 || !wrappers.isEmpty() && children(grid).stream().anyMatch(c -> type(c).equals("DataGridColumn")))
            throw new IllegalArgumentException("Mixed DataGridColumn containers; edit in Source");
        return wrappers.isEmpty() ? grid : wrappers.getFirst();
    }
    private List<Element> areas(Element holder) { return children(holder).stream().filter(c -> AREAS.contains(c.getTagName())).toList(); }
    /**
     * For example, a DockPane with one DockLayout yields that layout, and one without yields its
     * area elements. An area yields the groups and splits inside it, directly or in one wrapper.
     */
    List<Element> branches(Element e) {
        if (e == null) return List.of();
        return switch (type(e)) {
            case "DataGrid" -> children(columnsContainer(e)).stream().filter(c -> type(c).equals("DataGridColumn")).toList();
            case "DockPane" -> { var layouts = nested(e, List.of("DockLayout")); yield layouts.isEmpty() ? areas(e) : layouts; }
            case "DockLayout" -> areas(e);
            case "DockSplitDefinition" -> nested(e, List.of("DockGroupDefinition", "DockSplitDefinition"));
            // Area tags such as <left> have no type of their own, so they are recognized by tag
            // name here.
            default -> AREAS.contains(e.getTagName()) ? nested(e, List.of("DockGroupDefinition", "DockSplitDefinition")) : List.of();
        };
    }
    /**
     * The name is the first non-empty of fx:id, id, attribute and setupId. A DataGridColumn with
     * attribute="name" gives "DataGridColumn name", and one with no name gives just
     * "DataGridColumn".
     */
    private String base(Element e) {
        String name = e.getAttributeNS(FX, "id");
        for (String a : List.of("id", "attribute", "setupId")) if (name.isEmpty()) name = e.getAttribute(a);
        String kind = type(e).isEmpty() ? e.getTagName() : type(e);
        return name.isEmpty() ? kind : kind + " " + name;
    }
    /** Type and name; an equal earlier sibling adds a count, so siblings never share a label. */
    String label(Element e) {
        if (e == null) return "";
        String base = base(e); int same = 1;
        // Counts earlier siblings with the same base. For example, the third unnamed column among
        // siblings is labelled "DataGridColumn (3)".
        for (Node n = e.getPreviousSibling(); n != null; n = n.getPreviousSibling()) if (n instanceof Element s && base(s).equals(base)) same++;
        return same == 1 ? base : base + " (" + same + ")";
    }
    /** Group key to label, in source order, from the grid's groupLabels map element. */
    Map<String, String> groupLabels(Element e) {
        var result = new LinkedHashMap<String, String>();
        Element map = property(e == null ? null : parentOfType(e, "DataGrid"), "groupLabels");
        if (map == null) return result;
        // Keys come from the source tag's attribute map rather than the DOM, which keeps no source
        // order. Prefixed names and xmlns are skipped as declarations, not labels.
        for (String key : xml.source.tags.get(xml.elements.indexOf(map)).attributes().keySet())
            if (!key.contains(":") && !key.equals("xmlns")) result.put(key, map.getAttribute(key));
        return result;
    }

    private int index(Element e) {
        // -1 means the element is not in this document, for example one kept from an earlier
        // parse, so the user is asked to select it again.
        int index = e == null ? -1 : xml.elements.indexOf(e);
        if (index < 0) throw new IllegalArgumentException("Select an element again");
        return index;
    }
    /**
     * Writes the simple name when xml.resolves accepts it for that package, otherwise the
     * package-qualified name.
     */
    private String tag(String pkg, String type) { return xml.resolves(type, pkg, type) ? type : pkg + type; }
    private String indent(Element e) {
        // Takes the text from the start of the tag's line up to the tag. When the tag starts the
        // file, lastIndexOf returns -1 and the line starts at 0.
        int start = xml.source.tags.get(index(e)).start(), line = xml.text.lastIndexOf('\n', start - 1) + 1;
        String before = xml.text.substring(line, start);
        // Only pure whitespace counts, so "    <DataGridColumn/>" gives four spaces, while a tag
        // that follows other content on its line gives "".
        return before.isBlank() ? before : "";
    }
    /**
     * Keeps the file's line ending: CRLF if any appears, otherwise LF.
     */
    private String newline() { return xml.text.contains("\r\n") ? "\r\n" : "\n"; }

    List<Replacement> set(Element e, String field, String value) {
        // Resolved first, so an element from an older parse fails before any other check.
        int index = index(e);
        if (!SETTINGS.getOrDefault(type(e), List.of()).contains(field)) throw new IllegalArgumentException("Not a setting of " + label(e) + ": " + field);
        if (field.equals("items") || field.equals("source")) throw new IllegalArgumentException("Edit " + field + " through Edit data binding");
        if (field.equals("groupLabels")) throw new IllegalArgumentException("Edit group labels through the group label fields");
        if (property(e, field) != null) throw new IllegalArgumentException("Nested FXML value for " + field + "; edit in Source");
        // Literal sizes must be positive and finite; "$" and "%" values are resolved at runtime.
        if ((COLUMN_WIDTHS.containsKey(field) || field.equals("minimumHeight")) && !value.isEmpty() && !value.startsWith("$") && !value.startsWith("%")) {
            double w;
            // Text that does not parse becomes -1, and parseDouble accepts "Infinity" and "NaN",
            // which isFinite then rejects. So "0", "-5", "wide" and "Infinity" fail, while "12.5"
            // passes.
            try { w = Double.parseDouble(value); } catch (NumberFormatException ex) { w = -1; }
            if (!Double.isFinite(w) || w <= 0) throw new IllegalArgumentException(field + " must be a positive number");
        }
        // An empty value removes the attribute; an unchanged value gives no edit.
        if (value.isEmpty() ? !e.hasAttribute(field) : value.equals(e.getAttribute(field)) && e.hasAttribute(field)) return List.of();
        // singletonMap is used because it allows a null value, which here stands for removing the
        // attribute.
        return xml.source.attributes(index, Collections.singletonMap(field, value.isEmpty() ? null : value));
    }
    List<Replacement> groupLabel(Element e, String key, String text, boolean remove) {
        // e may be the grid itself or anything inside it.
        Element grid = parentOfType(e, "DataGrid");
        if (grid == null) throw new IllegalArgumentException("Select a DataGrid");
        // The key must start with a letter or underscore, followed by word characters, dots or
        // hyphens. "open" and "in-progress" pass, while "1st" and "a b" fail.
        if (!key.matches("[\\p{Alpha}_][\\w.-]*")) throw new IllegalArgumentException("Group key must be an XML name, such as open or done");
        if (grid.hasAttribute("groupLabels")) throw new IllegalArgumentException("groupLabels is an attribute; edit in Source");
        Element map = property(grid, "groupLabels");
        if (remove) {
            // Removing a key that is not there gives no edit.
            if (map == null || !map.hasAttribute(key)) return List.of();
            // Removing the last label removes the whole map element.
            if (groupLabels(grid).size() == 1 && children(map).isEmpty()) { Tag t = xml.source.tags.get(index(map)); return List.of(new Replacement(t.start(), t.end(), "")); }
            // When other labels remain, or the map has child elements, only this attribute is
            // removed.
            return xml.source.attributes(index(map), Collections.singletonMap(key, null));
        }
        if (text.isBlank()) throw new IllegalArgumentException("Enter a label for " + key);
        // With no map yet, a new element is appended with the text escaped for a double-quoted
        // attribute. For example, key open with text Open gives <groupLabels open="Open"/>.
        if (map == null) return List.of(xml.append(grid, "<groupLabels " + key + "=\"" + XmlSource.escape(text, '"') + "\"/>", ""));
        if (map.hasAttribute(key) && map.getAttribute(key).equals(text)) return List.of();
        // Adds the attribute or overwrites its value in the existing map element.
        return xml.source.attributes(index(map), Map.of(key, text));
    }
    List<Replacement> addColumn(Element e) {
        Element grid = parentOfType(e, "DataGrid");
        if (grid == null) throw new IllegalArgumentException("Select a DataGrid or DataGridColumn");
        String node = "<" + tag(VIEW, "DataGridColumn") + "/>";
        // Checked even when a column is selected, so mixed containers are refused before any edit.
        Element container = columnsContainer(grid);
        // A selected column gets the new one right after it, on its own line with the same indent.
        if (type(e).equals("DataGridColumn")) {
            Tag t = xml.source.tags.get(index(e)); String indent = indent(e);
            // The insertion point is the end of the selected column's element. With indent "    "
            // the text becomes a line break, four spaces and the new tag; with no indent it
            // follows directly on the same line.
            return List.of(new Replacement(t.end(), t.end(), (indent.isEmpty() ? "" : newline() + indent) + node));
        }
        return List.of(xml.append(container, node, ""));
    }
    List<Replacement> removeColumn(Element e) {
        if (!type(e).equals("DataGridColumn")) throw new IllegalArgumentException("Select a DataGridColumn");
        // Same path as TableDocument.removeTable: bindings that target removed ids go too.
        try { return new ReferenceDocument(xml.text).delete(index(e)).edits(); }
        catch (RuntimeException ex) { throw ex; }
        catch (Exception ex) { throw new IllegalArgumentException(ex.getMessage(), ex); }
    }
    List<Replacement> move(Element e, int delta) {
        if (!type(e).equals("DataGridColumn")) throw new IllegalArgumentException("Select a DataGridColumn");
        // The search starts from the column's parent, so the DataGrid is found whether the column
        // sits directly under it or in a columns wrapper.
        List<Element> columns = branches(parentOfType(e.getParentNode() instanceof Element p ? p : null, "DataGrid"));
        int from = columns.indexOf(e), to = from + delta;
        if (from < 0) throw new IllegalArgumentException("Select a DataGridColumn again");
        // Moving past either end gives no edit. For example, the first column with delta -1 gives
        // to = -1.
        if (to < 0 || to >= columns.size()) return List.of();
        // Both tags swap their texts, as in TableDocument.moveColumn.
        Tag a = xml.source.tags.get(index(e)), b = xml.source.tags.get(index(columns.get(to)));
        return List.of(new Replacement(a.start(), a.end(), xml.text.substring(b.start(), b.end())),
                new Replacement(b.start(), b.end(), xml.text.substring(a.start(), a.end())));
    }
    // The element that holds the areas: the DockLayout of the selection's DockPane, else the DockPane itself.
    private Element holder(Element e) {
        // Walks upward from the selection. A DockLayout on the way is returned before its DockPane
        // is reached.
        for (Node n = e; n instanceof Element p; n = n.getParentNode()) {
            if (type(p).equals("DockLayout")) return p;
            if (type(p).equals("DockPane")) {
                var layouts = nested(p, List.of("DockLayout"));
                if (layouts.size() > 1) throw new IllegalArgumentException("Several DockLayouts; edit in Source");
                return layouts.isEmpty() ? p : layouts.getFirst();
            }
        }
        throw new IllegalArgumentException("Select a DockPane or one of its parts");
    }
    List<Replacement> addArea(Element e, String area) {
        if (!AREAS.contains(area)) throw new IllegalArgumentException("Unknown dock area: " + area);
        Element holder = holder(e);
        // property matches direct children by tag, so an existing <left> under the holder blocks
        // adding another.
        if (property(holder, area) != null) throw new IllegalArgumentException("Area " + area + " is already used");
        // Each new area gets one empty group, for example <left><DockGroupDefinition/></left> when
        // the short name resolves.
        return List.of(xml.append(holder, "<" + area + "><" + tag(DOCKING, "DockGroupDefinition") + "/></" + area + ">", ""));
    }
    List<Replacement> moveArea(Element e, String area) {
        String old = e == null ? "" : e.getTagName();
        // The element must be an area tag sitting directly in its holder. A null e fails on the
        // area check before its parent is read.
        if (!AREAS.contains(old) || !(e.getParentNode() instanceof Element p) || holder(p) != p) throw new IllegalArgumentException("Select a dock area");
        if (!AREAS.contains(area)) throw new IllegalArgumentException("Unknown dock area: " + area);
        if (old.equals("center") || area.equals("center")) throw new IllegalArgumentException("The center area stays in place");
        if (old.equals(area)) return List.of();
        if (property(p, area) != null) throw new IllegalArgumentException("Area " + area + " is already used");
        // Only the tag names change: in the start tag and, unless self-closing, in the end tag.
        Tag t = xml.source.tags.get(index(e));
        // start()+1 skips '<' and closeStart()+2 skips '</'. Moving left to right therefore
        // rewrites "left" in both "<left>" and "</left>".
        var edits = new ArrayList<Replacement>(List.of(new Replacement(t.start() + 1, t.start() + 1 + old.length(), area)));
        if (!t.selfClosing()) edits.add(new Replacement(t.closeStart() + 2, t.closeStart() + 2 + old.length(), area));
        return List.copyOf(edits);
    }
    List<Replacement> split(Element e) {
        if (!type(e).equals("DockGroupDefinition") && !type(e).equals("DockSplitDefinition")) throw new IllegalArgumentException("Select a DockGroupDefinition or DockSplitDefinition");
        Tag t = xml.source.tags.get(index(e)); String indent = indent(e), eol = newline(), split = tag(DOCKING, "DockSplitDefinition");
        // Wraps the selected element in a new DockSplitDefinition, followed by an empty
        // DockGroupDefinition. Both children are indented four spaces past the element's own
        // indent, and the closing tag returns to that indent.
        return List.of(new Replacement(t.start(), t.end(), "<" + split + ">" + eol + indent + "    " + xml.text.substring(t.start(), t.end())
                + eol + indent + "    <" + tag(DOCKING, "DockGroupDefinition") + "/>" + eol + indent + "</" + split + ">"));
    }
}
