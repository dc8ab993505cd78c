/*
 * Reads an FXML form into the elements the designer can edit, and turns each editing request into
 * text replacements against the text it read. The constructor resolves each element's tag through
 * the document's import processing instructions. It records an Item for each registered type
 * outside fx:define, and a Slot for each child list that type exposes. Items and slots carry
 * indexes into BindingDocument.elements, which element() and tag() map back to DOM nodes and
 * source ranges. add, move and set validate first, then return an Edit whose changes all refer to
 * the text read; nothing here updates that state afterwards.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.layout.Priority;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

final class FormDocument {

    /**
     * Field type label for HtmlMediaButton.viewer; fields() assigns it, and set() switches on it
     * to check the value against viewerTargets.
     */
    static final String VIEWER_REFERENCE = "HtmlViewer reference";
    private static final String MEDIA_BUTTON = "HtmlMediaButton";

    /**
     * Maps each recognised simple name to its fully qualified class. As a TreeMap it keeps names
     * sorted, so palette() lists them alphabetically.
     */
    static final Map<String, String> TYPES = new TreeMap<>();

    /**
     * Adds each space-separated simple name under the package: ("javafx.scene.layout", "VBox
     * HBox") maps VBox to javafx.scene.layout.VBox. A repeated simple name overwrites the earlier
     * entry.
     */
    private static void register(String packageName, String simpleNames) {
        for (String name : simpleNames.split(" ")) {
            TYPES.put(name, packageName + "." + name);
        }
    }

    static {
        register("javafx.scene.control", "Label TextField TextArea PasswordField Button CheckBox ComboBox ToolBar Tab TabPane ScrollPane SplitPane MenuItem ContextMenu");
        register("javafx.scene.layout", "GridPane VBox HBox StackPane AnchorPane FlowPane TilePane Pane BorderPane");
        register("de.welredex.fx.control", "StatusBar ToolBarPane AutoCompleteTextField TagChip NonNegativeIntegerSpinner HtmlViewer");
        register("de.welredex.archiver.ui", "HtmlMediaButton");
        register("de.welredex.fx.view", "DataGrid Table");
        register("de.welredex.fx.docking", "DockPane");
    }

    /**
     * Parsed source: the DOM, the element list that Item.index points into, the text, and source
     * tag ranges indexed like the elements.
     */
    private final BindingDocument xml;
    /**
     * Recognised elements in the order of BindingDocument.elements; element(), fields() and the
     * edit methods accept only items equal to one of these.
     */
    final List<Item> items = new ArrayList<>();
    /**
     * Child-list destinations, one per property name from childLists for each item, in item order.
     */
    final List<Slot> slots = new ArrayList<>();
    /**
     * Explicit imports, from simple name to qualified name; a later import of the same simple name
     * replaces an earlier one.
     */
    private final Map<String, String> imports = new HashMap<>();
    /**
     * Packages imported with a trailing .*, stored without that suffix.
     */
    private final Set<String> packages = new HashSet<>();
    /**
     * Every non-empty fx:id in the form, including ids on unrecognised elements, so fresh() does
     * not propose an id already present in the parsed text.
     */
    private final Set<String> ids = new HashSet<>();
    /**
     * Ids seen more than once; viewerTargets refuses them because they do not name a single
     * viewer.
     */
    private final Set<String> duplicateIds = new HashSet<>();

    FormDocument(String text) throws Exception {
        this(new BindingDocument(text));
    }

    FormDocument(BindingDocument document) {
        xml = document;
        // Only processing instructions that are direct children of the document are read as
        // imports, and all of them are collected before any element is classified.
        for (Node n = document.document.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof ProcessingInstruction i && i.getTarget().equals("import")) {
                String v = i.getData().trim();
                // A wildcard such as javafx.scene.control.* is stored as the package
                // javafx.scene.control; any other value is stored under its simple name, e.g.
                // de.welredex.fx.view.Table under Table.
                if (v.endsWith(".*")) {
                    packages.add(v.substring(0, v.length() - 2));
                } else {
                    imports.put(simple(v), v);
                }
            }
        // The loop index becomes Item.index, which later look-ups use to find the same element and
        // its source range.
        for (int index = 0; index < document.elements.size(); index++) {
            Element e = document.elements.get(index);
            String id = e.getAttributeNS("http://javafx.com/fxml/1", "id");
            // Set.add returns false for an id already seen, so the second and later occurrences
            // mark it as duplicate.
            if (!id.isEmpty() && !ids.add(id)) {
                duplicateIds.add(id);
            }
            String tag = e.getTagName();
            // An fx:root element stands for the class named in its type attribute, so that name is
            // classified instead of the tag.
            if ("http://javafx.com/fxml/1".equals(e.getNamespaceURI()) && e.getLocalName().equals("root")) {
                tag = e.getAttribute("type");
            }
            String type = simple(tag);
            // An element becomes an item only if its simple name is registered, its tag resolves
            // to the registered class under the imports, and it is not inside fx:define. For
            // example, <Label> with an explicit import of another package's Label fails resolves
            // and is skipped.
            if (!TYPES.containsKey(type) || !resolves(tag, TYPES.get(type)) || inDefinition(e)) {
                continue;
            }
            Item item = new Item(index, type, id);
            items.add(item);
            // A slot is created even when the element has no wrapper element for that property;
            // members() and insert() deal with the missing wrapper.
            for (String p : childLists(type)) {
                slots.add(new Slot(item, p));
            }
        }
    }

    /**
     * Returns addable type names in alphabetical order and leaves ContextMenu out. HtmlMediaButton
     * is listed only if the form already has one or its tag resolves through the current imports.
     */
    List<String> palette() {
        boolean mediaOwner = items.stream().anyMatch(i -> i.type().equals(MEDIA_BUTTON));
        return TYPES.keySet().stream()
                .filter(t -> !t.equals("ContextMenu"))
                .filter(t -> !t.equals(MEDIA_BUTTON)
                        || mediaOwner || resolves(MEDIA_BUTTON, TYPES.get(MEDIA_BUTTON)))
                .toList();
    }

    /**
     * Lists candidate values for a media button's viewer attribute, each an fx:id prefixed with $.
     * A candidate comes before the button in the element list, resolves to HtmlViewer, does not
     * enclose the button, and has a non-empty, unduplicated id. Example: viewers #a before and #b
     * after the button give [$a].
     */
    List<String> viewerTargets(Item button) {
        Element owner = element(button);
        // DOCUMENT_POSITION_CONTAINED_BY set means the button lies inside this viewer, so
        // enclosing viewers are dropped.
        return xml.elements.subList(0, button.index()).stream()
                .filter(e -> isViewer(e) && (e.compareDocumentPosition(owner) & Node.DOCUMENT_POSITION_CONTAINED_BY) == 0)
                .map(e -> e.getAttributeNS("http://javafx.com/fxml/1", "id"))
                .filter(id -> !id.isEmpty() && !duplicateIds.contains(id))
                .map(id -> "$" + id)
                .toList();
    }

    /**
     * Classifies an element as HtmlViewer by the same fx:root and import rules as the constructor,
     * but without the fx:define check, so a viewer defined there also qualifies.
     */
    private boolean isViewer(Element e) {
        String tag = "http://javafx.com/fxml/1".equals(e.getNamespaceURI())
                && "root".equals(e.getLocalName())
                ? e.getAttribute("type") : e.getTagName();
        return resolves(tag, TYPES.get("HtmlViewer"));
    }

    /** Reports media button viewer references that do not name a unique, earlier HtmlViewer. */
    List<String> viewerReferenceErrors() {
        var errors = new ArrayList<String>();
        for (Item item : items) {
            if (!item.type().equals(MEDIA_BUTTON)) {
                continue;
            }
            String value = element(item).getAttribute("viewer");
            // An empty value means no viewer, and a value starting with ${ is an FXML binding
            // expression; both are left unchecked, and only literal references are validated.
            if (!value.isEmpty() && !value.startsWith("${")
                    && !viewerTargets(item).contains(value)) {
                errors.add(viewerReferenceError(value));
            }
        }
        return errors;
    }

    private static String viewerReferenceError(String value) {
        return "HtmlMediaButton.viewer requires a unique HtmlViewer fx:id declared before the button: " + value;
    }

    /**
     * A dotted tag must equal the qualified name exactly. Otherwise an explicit import of the
     * simple name takes precedence over wildcard imports. With neither, the tag must be the type's
     * simple name and the type's package must be imported with a wildcard. For example, Label with
     * a javafx.scene.control.* import resolves to javafx.scene.control.Label.
     */
    private boolean resolves(String tag, String type) {
        // Example: tag javafx.scene.control.Label resolves only to that exact class, whatever is
        // imported.
        if (tag.contains(".")) {
            return tag.equals(type);
        }
        // With <?import custom.Label?>, tag Label never resolves to javafx.scene.control.Label,
        // even if javafx.scene.control.* is also imported.
        if (imports.containsKey(tag)) {
            return type.equals(imports.get(tag));
        }
        // The package is the text before the last dot of type; every value in TYPES has one.
        return tag.equals(simple(type)) && packages.contains(type.substring(0, type.lastIndexOf('.')));
    }

    /**
     * Returns the text after the last dot, or the whole string when there is none:
     * javafx.scene.layout.VBox gives VBox, and VBox stays VBox.
     */
    private static String simple(String t) {
        return t.substring(t.lastIndexOf('.') + 1);
    }

    /**
     * Walks from the element itself through its element ancestors, stopping at the document node,
     * and reports whether any of them is fx:define.
     */
    private static boolean inDefinition(Element element) {
        for (Node p = element; p instanceof Element parent; p = p.getParentNode()) {
            if ("http://javafx.com/fxml/1".equals(parent.getNamespaceURI()) && parent.getLocalName().equals("define")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the child-list properties a type offers as destinations; a type with an empty list,
     * such as Label, gets no slot. BorderPane exposes each of its five regions as a separate slot.
     */
    private static List<String> childLists(String t) {
        return switch (t) {
            case "GridPane" -> List.of("children");
            case "HBox", "VBox", "StackPane", "Pane", "AnchorPane", "FlowPane", "TilePane" ->
                    List.of("children");
            case "TabPane" ->
                    List.of("tabs");
            case "Tab", "ScrollPane" ->
                    List.of("content");
            case "BorderPane" ->
                    List.of("center", "top", "bottom", "left", "right");
            case "ContextMenu", "SplitPane", "ToolBarPane", "ToolBar" ->
                    List.of("items");
            case "StatusBar" ->
                    List.of("leftItems", "rightItems");
            default ->
                    List.of();
        };
    }

    /**
     * Direct element children in document order; text, comments and processing instructions are
     * skipped.
     */
    private static List<Element> children(Element parent) {
        ArrayList<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Finds the property element named local among direct children by exact tag name, so a
     * prefixed tag does not match. Returns null when there is none, and refuses duplicates since
     * they leave no single target to edit.
     */
    private static Element property(Element owner, String local) {
        List<Element> found = children(owner).stream().filter(e -> e.getTagName().equals(local)).toList();
        if (found.size() > 1) {
            throw new IllegalArgumentException("Multiple " + local + " properties; edit in Source.");
        }
        return found.isEmpty() ? null : found.getFirst();
    }

    /**
     * Accepts only a slot equal to one this document built; records compare by component, so an
     * equal Slot instance also passes.
     */
    private Element owner(Slot slot) {
        if (slot == null || !slots.contains(slot)) {
            throw new IllegalArgumentException("Choose a destination child list.");
        }
        return element(slot.owner());
    }

    /**
     * Accepts only an item equal to one this document built, then uses Item.index to pick the DOM
     * element.
     */
    private Element element(Item item) {
        if (item == null || !items.contains(item)) {
            throw new IllegalArgumentException("Select a control in the form.");
        }
        return xml.elements.get(item.index());
    }

    /**
     * Uses source.tags as a list indexed like elements; an element missing from the list gives -1,
     * and get then throws.
     */
    private XmlSource.Tag tag(Element e) {
        return xml.source.tags.get(xml.elements.indexOf(e));
    }

    /**
     * Returns the element's exact source text from its start to its end offset; move copies it
     * unchanged, and set scans it for comments.
     */
    private String fragment(Element e) {
        XmlSource.Tag t = tag(e);
        return xml.text.substring(t.start(), t.end());
    }

    /**
     * Structural result of one operation. {@link #changes} is complete and every range
     * is relative to {@link #source}.
     */
    record Edit(String source, List<EditBatch.Replacement> changes, String selectId) {
    }

    /** Maps edits onto the current text when it differs from the edit's source only by stripped trailing whitespace. */
    static List<EditBatch.Replacement> forCurrentText(Edit edit, String current) {
        // Identical text needs no mapping, so the original ranges are returned as they are.
        if (edit.source().equals(current)) {
            return edit.changes();
        }
        var normalized = new StringBuilder();
        // offsets[i] is where source offset i lands in the stripped text, with one extra entry for
        // the end. Example: source a, two spaces, newline, b strips to a, newline, b, with offsets
        // 0,1,1,1,2,3, so an insertion at 3 moves to 1.
        var offsets = new int[edit.source().length() + 1];
        // Matches each run of spaces and tabs that ends a line or the text, which is exactly what
        // the current text may lack.
        Matcher trailing = Pattern.compile("(?m)[ \t]+$")
                .matcher(edit.source());
        int start = 0;
        while (trailing.find()) {
            for (int i = start; i < trailing.start(); i++) {
                offsets[i] = normalized.length();
                normalized.append(edit.source().charAt(i));
            }
            // Mapping deletion to the following kept character preserves boundary insertions.
            Arrays.fill(offsets, trailing.start(), trailing.end(), normalized.length());
            start = trailing.end();
        }
        for (int i = start; i < edit.source().length(); i++) {
            offsets[i] = normalized.length();
            normalized.append(edit.source().charAt(i));
        }
        offsets[edit.source().length()] = normalized.length();
        // The current text must equal the stripped source exactly; any other difference means the
        // ranges no longer fit, and the user has to select again.
        if (!current.contentEquals(normalized)) {
            throw new ConcurrentModificationException("Form changed; select the control again.");
        }
        // Each replacement keeps its text; only its start and end are moved through offsets.
        return edit.changes().stream()
                .map(r -> new EditBatch.Replacement(offsets[r.start()], offsets[r.end()], r.text()))
                .toList();
    }

    /**
     * A recognised element: its index into BindingDocument.elements, its registered simple type
     * name, and its fx:id or an empty string.
     */
    record Item(int index, String type, String id) {

        /**
         * Shows Label #name for an element with an id, and Label [3] for one without, using the
         * element index.
         */
        @Override
        public String toString() {
            return type + (id.isEmpty() ? " [" + index + "]" : " #" + id);
        }
    }

    /**
     * A destination child list: the owning item and a property name from childLists.
     */
    record Slot(Item owner, String property) {

        @Override
        public String toString() {
            return owner + " / " + property;
        }
    }

    /**
     * A property of a form item with its value kind and displayed fallback.
     */
    record Field(String name, String type, String fallback, boolean editable) {

        /**
         * A field is bindable when its type is ObservableList<String>, or when it is editable, is
         * not dismissText, and has one of the listed simple kinds; event handlers, constructor and
         * layout integers, and read-only fields are excluded.
         */
        boolean bindable() {
            return type.equals("ObservableList<String>")
                    || editable && !name.equals("dismissText") && Set.of("Integer", "String", "Boolean", "Number", "CSS", "Insets").contains(type);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Destination-specific static hint. It is empty when no structural warning is needed.
     */
    String destinationInfo(Slot slot) {
        // Non-single slots never warn. For single places the checks run in the same order as
        // accept(): attribute, occupying instance, then a wrapper with other content.
        if (slot == null || !single(slot)) {
            return "";
        }
        Element owner = owner(slot);
        if (owner.hasAttribute(slot.property())) {
            return "Single place \u00b7 supplied by an FXML attribute.";
        }
        List<Element> children = members(slot);
        if (!children.isEmpty()) {
            Element child = children.getFirst();
            // The occupant counts as movable only if it is itself an item, and the hint text
            // changes to match.
            boolean movable = items.stream().anyMatch(i -> element(i) == child);
            return "Single place \u00b7 occupied by " + child.getTagName()
                    + (movable ? ". Move that child to a free destination first." : ". Choose another destination or edit this place in Source.");
        }
        Element wrapper = property(owner, slot.property());
        // A wrapper holding text or lowercase property elements, but no instance elements, still
        // fills the single place.
        if (wrapper != null && (!children(wrapper).isEmpty() || !wrapper.getTextContent().isBlank())) {
            return "Single place \u00b7 supplied by FXML content. Review this place in Source.";
        }
        return "Single place \u00b7 empty";
    }

    /**
     * Throws a message for the user when type may not go into slot. moving is the element being
     * moved, or null for a new one; it is ignored when counting occupants, so a control can be
     * reordered within its own single place.
     */
    private void accept(String type, Slot slot, Element moving) {
        if (type.equals("ContextMenu")) {
            throw new IllegalArgumentException("A ContextMenu belongs to its owning control.");
        }
        // Both sides must agree: a MenuItem needs a ContextMenu owner, and a ContextMenu owner
        // takes only MenuItems. Example: a Button into ContextMenu.items gives false != true and
        // is refused.
        if (type.equals("MenuItem") != slot.owner().type().equals("ContextMenu")) {
            throw new IllegalArgumentException("A ContextMenu accepts MenuItems. Other destinations accept controls.");
        }
        // The same two-way rule links Tab to the tabs property.
        if (type.equals("Tab") != slot.property().equals("tabs")) {
            throw new IllegalArgumentException(slot.property().equals("tabs")
                    ? "TabPane.tabs accepts Tab only." : "A Tab belongs in TabPane.tabs. This destination accepts Nodes.");
        }
        Element owner = owner(slot);
        if (owner.hasAttribute(slot.property())) {
            throw new IllegalArgumentException("This destination is supplied by an FXML attribute.");
        }
        Element wrapper = property(owner, slot.property());
        // A single place counts as occupied by any instance element other than moving. With no
        // instances, it is occupied by a wrapper holding text or property elements. The message
        // adds destinationInfo for the specific hint.
        if (single(slot) && (members(slot).stream().anyMatch(e -> e != moving)
                || wrapper != null && members(slot).isEmpty()
                && (!wrapper.getTextContent().isBlank() || !children(wrapper).isEmpty()))) {
            throw new IllegalArgumentException("Occupied: " + slot + ". " + destinationInfo(slot));
        }
    }

    /**
     * A single place holds at most one child: the content of Tab and ScrollPane, and each
     * BorderPane region.
     */
    private static boolean single(Slot slot) {
        return slot.property().equals("content") || slot.owner().type().equals("BorderPane");
    }

    /**
     * Number of instance children now in the slot, which is the upper bound for positions passed
     * to add and move.
     */
    int size(Slot slot) {
        return members(slot).size();
    }

    /**
     * Lists the slot's instance children from its property wrapper if there is one. Otherwise it
     * uses the owner's direct children, which FXML assigns to the default property of list owners
     * such as VBox.
     */
    private List<Element> members(Slot slot) {
        Element owner = owner(slot);
        Element list = property(owner, slot.property());
        // StatusBar and BorderPane have no such fallback here, so without a wrapper the slot is
        // empty rather than taking every direct child.
        if (list == null && (slot.owner().type().equals("StatusBar") || slot.owner().type().equals("BorderPane"))) {
            return List.of();
        }
        return children(list == null ? owner : list).stream().filter(FormDocument::instance).toList();
    }

    /**
     * Instance elements are fx:include, fx:reference and fx:copy, or tags whose simple name starts
     * with an uppercase letter, such as Button or javafx.scene.control.Button; lowercase tags such
     * as padding are property elements.
     */
    private static boolean instance(Element e) {
        if ("http://javafx.com/fxml/1".equals(e.getNamespaceURI())) {
            return Set.of("include", "reference", "copy").contains(e.getLocalName());
        }
        return Character.isUpperCase(simple(e.getTagName()).charAt(0));
    }

    /**
     * Proposes an unused fx:id from the decapitalized type name, adding 2, 3, ... on collision:
     * TextField gives textField, then textField2. Introspector.decapitalize leaves a name whose
     * first two letters are uppercase unchanged, so HBox gives HBox.
     */
    private String fresh(String type) {
        String base = Introspector.decapitalize(type), id = base;
        int n = 2;
        while (ids.contains(id)) {
            id = base + n++;
        }
        return id;
    }

    /**
     * Reuses any prefix already bound to the FXML namespace at the owner. Otherwise it picks the
     * first of fx, fx2, ... that is bound to nothing, so an existing prefix is never redeclared.
     */
    private String fxPrefix(Element owner) {
        String prefix = owner.lookupPrefix("http://javafx.com/fxml/1");
        if (prefix != null) {
            return prefix;
        }
        prefix = "fx";
        for (int n = 2; owner.lookupNamespaceURI(prefix) != null; n++) {
            prefix = "fx" + n;
        }
        return prefix;
    }

    /**
     * Returns the xmlns declaration text to put on the new element when the prefix is not yet
     * declared at the owner, so the declaration stays local to that element.
     */
    private String namespace(Element owner, String prefix) {
        return owner.lookupNamespaceURI(prefix) == null
                ? " xmlns:" + prefix + "=\"http://javafx.com/fxml/1\"" : "";
    }

    /**
     * Records the parsed text as the source every range refers to, and freezes the change list.
     */
    private Edit edit(List<EditBatch.Replacement> changes, String selectId) {
        return new Edit(xml.text, List.copyOf(changes), selectId);
    }

    /**
     * Builds one replacement that places fragment at position index among the slot's instance
     * children; an index equal to the count appends.
     */
    private EditBatch.Replacement insert(Slot slot, int index, String fragment) {
        Element owner = owner(slot);
        List<Element> members = members(slot);
        if (index < 0 || index > members.size()) {
            throw new IllegalArgumentException("Position must be between 0 and " + members.size());
        }
        // Inserting before an existing member puts the fragment at that member's start offset,
        // followed by a newline.
        if (index < members.size()) {
            int start = tag(members.get(index)).start();
            return new EditBatch.Replacement(start, start, fragment + "\n");
        }
        // At the end, an existing wrapper receives the fragment through BindingDocument.append.
        Element wrapper = property(owner, slot.property());
        if (wrapper != null) {
            return xml.append(wrapper, fragment, "");
        }
        // Without a wrapper, the fragment is wrapped in a new property element for an empty single
        // place, for StatusBar and ContextMenu, and for an empty ToolBarPane; other owners take it
        // as a direct child. Example: adding to an empty BorderPane top yields <top>…</top>.
        if ((single(slot) && members.isEmpty())
                || slot.owner().type().equals("StatusBar")
                || slot.owner().type().equals("ContextMenu")
                || slot.owner().type().equals("ToolBarPane") && members.isEmpty()) {
            fragment = "<" + slot.property() + ">" + fragment + "</" + slot.property() + ">";
        }
        return xml.append(owner, fragment, "");
    }

    /**
     * Creates a control of a palette type at position index of slot, and returns an edit that
     * selects its generated fx:id.
     */
    Edit add(String type, Slot slot, int index) {
        Element owner = owner(slot);
        if (!palette().contains(type)) {
            throw new IllegalArgumentException("Choose a palette control.");
        }
        accept(type, slot, null);
        // The id and prefix come from the parsed state, so repeating the call without reading the
        // form again would propose the same id.
        String id = fresh(type), prefix = fxPrefix(owner), qualified = TYPES.get(type);
        List<EditBatch.Replacement> changes = new ArrayList<>();
        // Add an import for the type, unless its simple name is already imported for
        // another type; then the qualified name is used instead.
        String tag = type;
        if (!resolves(type, qualified)) {
            if (imports.containsKey(type)) {
                tag = qualified;
            } else {
                // The import goes immediately before the root element's start tag, which puts it
                // after any existing imports.
                int rootStart = tag(xml.document.getDocumentElement()).start();
                changes.add(new EditBatch.Replacement(rootStart, rootStart, "<?import " + qualified + "?>\n"));
            }
        }
        // Only text-bearing types get a default text equal to the type name, e.g. text="Button".
        String label = !type.equals("Label") && !type.equals("Button") && !type.equals("MenuItem") && !type.equals("TagChip") && !type.equals("Tab")
                ? "" : " text=\"" + type + "\"";
        if (slot.owner().type().equals("GridPane")) {
            // Layout attributes use the same spelling the GridPane tag needs: qualified when
            // GridPane itself does not resolve.
            String grid = resolves("GridPane", TYPES.get("GridPane")) ? "GridPane" : TYPES.get("GridPane");
            int row = 0;
            for (Element c : members(slot)) {
                try {
                    // The new child goes one row below the lowest existing row, and a missing
                    // rowIndex counts as 0. Example: children at rows 0, unset and 3 give row 4. A
                    // rowIndex of Integer.MAX_VALUE makes addExact throw ArithmeticException,
                    // which is not caught here.
                    row = Math.max(row, Math.addExact(Integer.parseInt(c.getAttribute(grid + ".rowIndex").isEmpty()
                            ? "0" : c.getAttribute(grid + ".rowIndex")), 1));
                } catch (NumberFormatException ignored) {
                    // A hand-written expression is preserved in source, but it cannot provide
                    // a numeric row for an unambiguous insertion.
                }
            }
            label += " " + grid + ".rowIndex=\"" + row + "\"";
        }
        // Example result: <TextField fx:id="textField"/>, with an xmlns:fx declaration only if fx
        // is not yet declared at the owner.
        changes.add(insert(slot, index, "<" + tag + namespace(owner, prefix)
                + " " + prefix + ":id=\"" + id + "\"" + label + "/>"));
        return edit(changes, id);
    }

    /**
     * Moves an existing item to position index of slot by deleting its source and reinserting the
     * same text.
     */
    Edit move(Item item, Slot slot, int index) {
        Element element = element(item);
        Element owner = owner(slot);
        // Only elements that currently sit in some slot can be moved, so roots and elements held
        // by other properties are refused.
        if (slots.stream().noneMatch(s -> members(s).contains(element))) {
            throw new IllegalArgumentException("Only a child in a supported list can be moved.");
        }
        // Walking up from the destination owner detects a target inside the moved element,
        // including the element's own slots.
        for (Node p = owner; p != null; p = p.getParentNode()) {
            if (p == element) {
                throw new IllegalArgumentException("Cannot move a control into itself.");
            }
        }
        accept(item.type(), slot, element);
        List<Element> current = members(slot);
        int old = current.indexOf(element);
        // Within the same list, positions old and old+1 both put the element directly before or
        // after itself, so nothing changes. Example: in [A, B, C], moving B to 1 or 2 gives an
        // empty edit.
        if (old >= 0 && (index == old || index == old + 1)) {
            return edit(List.of(), item.id());
        }
        XmlSource.Tag removed = tag(element);
        String body = fragment(element);
        // Destination must keep identical inherited namespace bindings. Otherwise
        // the subtree could retain an old prefix while acquiring a new default prefix or vice versa.
        for (Node p = element.getParentNode(); p instanceof Element parent; p = p.getParentNode()) {
            // Each namespace declaration inherited from an ancestor must resolve to the same URI
            // at the destination. Declarations on the element itself travel with its body and need
            // no check.
            for (int i = 0; i < parent.getAttributes().getLength(); i++) {
                Node a = parent.getAttributes().item(i);
                if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                    // A default declaration, xmlns, is looked up with the null prefix.
                    String prefix = a.getNodeName().equals("xmlns") ? null : a.getLocalName();
                    if (!Objects.equals(owner.lookupNamespaceURI(prefix),
                            element.lookupNamespaceURI(prefix))) {
                        throw new IllegalArgumentException("Destination namespace differs; move this control in Source.");
                    }
                }
            }
        }
        // Both ranges refer to the parsed text, and the insertion point is computed before
        // removal, so index still counts the moved element when it stays in the same list.
        return edit(List.of(new EditBatch.Replacement(removed.start(), removed.end(), ""),
                insert(slot, index, body)), item.id());
    }

    /**
     * Lists property descriptors in display order: type-specific editable fields, then read-only
     * width and height, then any other plain attribute found in source. The LinkedHashMap keeps
     * the order of first insertion even when field() overwrites a name.
     */
    List<Field> fields(Item item) {
        Element e = element(item);
        LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        // ContextMenu, MenuItem and Tab get only their own short lists and skip the Node
        // properties below.
        if (item.type().equals("ContextMenu")) {
            return withSourceFields(e, fields);
        }
        if (item.type().equals("MenuItem")) {
            field(fields, "text", "String", "");
            field(fields, "disable", "Boolean", "false");
            field(fields, "visible", "Boolean", "true");
            field(fields, "onAction", "Event handler", "");
            return withSourceFields(e, fields);
        }
        if (item.type().equals("Tab")) {
            field(fields, "text", "String", "");
            field(fields, "closable", "Boolean", "true");
            field(fields, "disable", "Boolean", "false");
            field(fields, "style", "CSS", "");
            field(fields, "styleClass", "CSS classes", "tab");
            return withSourceFields(e, fields);
        }
        field(fields, "accessibleText", "String", "");
        if (Set.of("TextField", "PasswordField", "AutoCompleteTextField").contains(item.type())) {
            field(fields, "prefColumnCount", "Integer", "12");
        }
        if (Set.of("TextField", "PasswordField", "AutoCompleteTextField", "Button",
                "CheckBox", "ComboBox").contains(item.type())) {
            field(fields, "onAction", "Event handler", "");
        }
        field(fields, "styleClass", "CSS classes", "control default");
        // StatusBar falls back to 4 8 4 8, in the top right bottom left order that value() uses
        // for padding.
        field(fields, "padding", "Insets", item.type().equals("StatusBar") ? "4 8 4 8" : "0");
        field(fields, "style", "CSS", "");
        for (String name : List.of("minWidth", "maxWidth", "minHeight", "maxHeight", "prefWidth", "prefHeight")) {
            field(fields, name, "Number", "-1");
        }
        field(fields, "disable", "Boolean", "false");
        field(fields, "visible", "Boolean", "true");
        if (Set.of("Label", "Button", "CheckBox", "TagChip", "TextField", "TextArea",
                "PasswordField", "AutoCompleteTextField").contains(item.type())) {
            field(fields, "text", "String", "");
        }
        if (Set.of("TextField", "TextArea", "PasswordField", "AutoCompleteTextField", "ComboBox")
                .contains(item.type())) {
            field(fields, "promptText", "String", "");
        }
        if (item.type().equals("NonNegativeIntegerSpinner")) {
            field(fields, "minimum", "Constructor integer", "0");
            field(fields, "maximum", "Constructor integer", Integer.toString(Integer.MAX_VALUE));
            field(fields, "initialValue", "Constructor integer", "0");
            // number shows initialValue as its fallback text; set() checks it against minimum and
            // maximum.
            field(fields, "number", "Integer", "initialValue");
        }
        if (item.type().equals("AutoCompleteTextField")) {
            field(fields, "suggestions", "String list", "");
            // The list source is read-only here but still bindable, since Field.bindable accepts
            // its type.
            fields.put("suggestionsSource", new Field("suggestionsSource", "ObservableList<String>", "fixed suggestions", false));
        }
        if (item.type().equals("TagChip")) {
            field(fields, "removable", "Boolean", "false");
            field(fields, "onRemove", "Event handler", "");
        }
        if (item.type().equals("ToolBarPane")) {
            field(fields, "dismissible", "Boolean", "false");
            field(fields, "dismissText", "String", "Close toolbar");
            field(fields, "onDismiss", "Event handler", "");
        }
        if (Set.of("TextField", "TextArea", "AutoCompleteTextField", "PasswordField")
                .contains(item.type())) {
            field(fields, "editable", "Boolean", "true");
        }
        if (Set.of("Label", "Button", "CheckBox", "TextArea").contains(item.type())) {
            field(fields, "wrapText", "Boolean", "false");
        }
        if (item.type().equals(MEDIA_BUTTON)) {
            field(fields, "viewer", VIEWER_REFERENCE, "none");
        }
        if (item.type().equals("HtmlViewer")) {
            field(fields, "html", "String", "");
            field(fields, "mediaButtonVisible", "Boolean", "true");
            field(fields, "mediaLoadText", "String", "Load external media");
            field(fields, "mediaReloadText", "String", "Reload external media");
            field(fields, "mediaTooltipText", "String",
                    "Loads external images for this viewer only and contacts their servers.");
            field(fields, "noExternalMediaText", "String", "No resolvable external image addresses found.");
        }
        if (item.type().equals("GridPane")) {
            field(fields, "hgap", "Number", "0");
            field(fields, "vgap", "Number", "0");
        }
        if (item.type().equals("HBox") || item.type().equals("VBox")) {
            field(fields, "spacing", "Number", "0");
        }
        // Grid constraints appear only for a child in a GridPane slot; spans fall back to 1,
        // indexes to 0, and grow priorities to unset.
        if (slots.stream().anyMatch(s -> s.owner.type.equals("GridPane") && members(s).contains(e))) {
            // They use the qualified name when GridPane does not resolve, as add() writes them.
            String grid = resolves("GridPane", TYPES.get("GridPane")) ? "GridPane" : TYPES.get("GridPane");
            for (String name : List.of("rowIndex", "columnIndex", "rowSpan", "columnSpan")) {
                field(fields, grid + "." + name, "Layout integer", name.endsWith("Span") ? "1" : "0");
            }
            for (String name : List.of("hgrow", "vgrow")) {
                field(fields, grid + "." + name, "Priority", "unset");
            }
        }
        // Width and height are always read-only, with the fallback text layout.
        for (String name : List.of("width", "height")) {
            fields.put(name, new Field(name, "Number", "layout", false));
        }
        return withSourceFields(e, fields);
    }

    /**
     * Adds each attribute without a namespace that no descriptor covers as a read-only FXML field,
     * so namespaced attributes such as fx:id are left out.
     */
    private static List<Field> withSourceFields(Element e, Map<String, Field> fields) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            if (a.getNamespaceURI() == null) {
                fields.putIfAbsent(a.getNodeName(), new Field(a.getNodeName(), "FXML", "source", false));
            }
        }
        return List.copyOf(fields.values());
    }

    /**
     * Registers an editable descriptor, replacing any existing one of the same name.
     */
    private static void field(Map<String, Field> fields, String name, String type, String fallback) {
        fields.put(name, new Field(name, type, fallback, true));
    }

    /**
     * Reads a field's source text: a plain attribute wins, then a property element, and an absent
     * value gives the empty string.
     */
    String value(Item item, Field field) {
        Element e = element(item);
        if (e.hasAttribute(field.name())) {
            return e.getAttribute(field.name());
        }
        Element nested = property(e, field.name());
        if (nested == null) {
            return "";
        }
        List<Element> values = children(nested);
        // Suggestions become one line per child's fx:value, the same format set() splits with
        // lines().
        if (field.name().equals("suggestions")) {
            return String.join("\n", values.stream()
                    .map(v -> v.getAttributeNS("http://javafx.com/fxml/1", "value")).toList());
        }
        // A single Insets child is shown as top right bottom left, with missing sides as 0; e.g.
        // top="4" left="2" gives 4 0 0 2.
        if (field.name().equals("padding") && values.size() == 1) {
            Element insets = values.getFirst();
            return String.join(" ", List.of("top", "right", "bottom", "left").stream()
                    .map(p -> insets.hasAttribute(p) ? insets.getAttribute(p) : "0").toList());
        }
        // Any other property element yields its whole text content.
        return nested.getTextContent();
    }

    /**
     * Produces one complete source batch. Complex existing property values are preserved by
     * refusing replacement instead of dropping their child markup.
     */
    Edit set(Item item, Field field, String value, boolean clear) {
        // With clear set the value is ignored and the property is dropped.
        Element e = element(item);
        // The field must equal a descriptor that fields() builds for the item now and must be
        // editable, so source-only attributes, width and height cannot be written.
        if (field == null || !fields(item).contains(field) || !field.editable()) {
            throw new IllegalArgumentException("Choose a writable property.");
        }
        String name = field.name();
        Element nested = property(e, name);
        // Only padding and suggestions are rewritten as property elements; any other nested
        // property stays source-only.
        if (nested != null && !Set.of("padding", "suggestions").contains(name)) {
            throw new IllegalArgumentException("This property contains nested FXML. Edit it in Source.");
        }
        if (!name.equals("padding") && !name.equals("suggestions")) {
            if (!clear) {
                // Validate before touching source. Attribute properties are written as JavaFX XML.
                switch (field.type()) {
                    // The value must be one of viewerTargets, e.g. $a for a viewer with fx:id a.
                    case VIEWER_REFERENCE -> {
                        if (!viewerTargets(item).contains(value))
                            throw new IllegalArgumentException(viewerReferenceError(value));
                    }
                    case "Boolean" -> {
                        if (!Set.of("true", "false").contains(value))
                            throw new IllegalArgumentException("Choose true or false.");
                    }
                    // Parse failures throw NumberFormatException, itself an
                    // IllegalArgumentException, so malformed input surfaces like a range error;
                    // NaN parses but fails isFinite.
                    case "Number" -> {
                        if (!Double.isFinite(Double.parseDouble(value)))
                            throw new IllegalArgumentException("Enter a finite number.");
                    }
                    // Spans must be at least 1 and every other integer kind at least 0; values
                    // outside int range fail to parse.
                    case "Integer", "Constructor integer", "Layout integer" -> {
                        if (Integer.parseInt(value) < (name.endsWith("Span") ? 1 : 0))
                            throw new IllegalArgumentException("Value outside the supported range.");
                    }
                    // valueOf accepts only exact constant names such as ALWAYS and throws
                    // IllegalArgumentException otherwise.
                    case "Priority" ->
                        Priority.valueOf(value);
                    // Accepts # followed by a Java identifier, e.g. #save.
                    case "Event handler" -> {
                        if (!value.matches("#[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*")) {
                            throw new IllegalArgumentException("Use #controllerMethod.");
                        }
                    }
                    default -> {
                    }
                }
            }
            // Spinner bounds are checked together, with the proposed value standing in for the
            // field being changed.
            if (item.type().equals("NonNegativeIntegerSpinner")
                    && Set.of("minimum", "maximum", "initialValue", "number").contains(name)) {
                var numbers = new HashMap<String, Integer>();
                for (Field f : fields(item)) {
                    if (f.type().equals("Constructor integer")) {
                        String current = value(item, f);
                        if (name.equals(f.name())) {
                            current = clear ? "" : value;
                        }
                        // Unset or cleared constructor values fall back to their defaults: 0,
                        // Integer.MAX_VALUE and 0.
                        numbers.put(f.name(), Integer.parseInt(current.isEmpty() ? f.fallback() : current));
                    }
                }
                int min = numbers.get("minimum"), max = numbers.get("maximum"), initial = numbers.get("initialValue");
                // Example: minimum 5 with initialValue unset gives 0 < 5 and is refused; minimum ≤
                // maximum follows from the chain.
                if (min < 0 || initial < min || initial > max) {
                    throw new IllegalArgumentException("Require 0 ≤ minimum ≤ initialValue ≤ maximum.");
                }
                // number takes the proposed value when it is the field being set, and otherwise
                // its current attribute.
                String number = name.equals("number") ? clear ? "" : value : e.getAttribute("number");
                if (!number.isEmpty() && (Integer.parseInt(number) < min || Integer.parseInt(number) > max)) {
                    throw new IllegalArgumentException("Number outside spinner bounds.");
                }
            }
            // Maps the name to the new value, or to null when clearing, and lets
            // XmlSource.attributes produce the replacements.
            return edit(xml.source.attributes(item.index(), Collections.singletonMap(name, clear ? null : value)),
                    item.id());
        }
        // An existing padding or suggestions element is regenerated only if nothing would be lost:
        // simple value children, known attributes and no comments.
        if (nested != null) {
            for (Element v : children(nested)) {
                String expected = name.equals("padding") ? "javafx.geometry.Insets" : "java.lang.String";
                // A suggestion child may be spelled String without an import as long as String is
                // not explicitly imported at all; any nested element counts as complex.
                if (!resolves(v.getTagName(), expected)
                        && (!v.getTagName().equals("String") || !expected.equals("java.lang.String") || imports.containsKey("String"))
                        || !children(v).isEmpty()) {
                    throw new IllegalArgumentException("Complex property value; edit it in Source.");
                }
                for (int j = 0; j < v.getAttributes().getLength(); j++) {
                    Node a = v.getAttributes().item(j);
                    // Padding children may carry only top, right, bottom and left; suggestion
                    // children may carry only fx:value.
                    if ((!name.equals("padding") || !Set.of("top", "left", "right", "bottom").contains(a.getNodeName()))
                            && (!name.equals("suggestions") || !"http://javafx.com/fxml/1".equals(a.getNamespaceURI()) || !"value".equals(a.getLocalName()))) {
                        throw new IllegalArgumentException("Annotated property value; edit it in Source.");
                    }
                }
            }
            if (fragment(nested).contains("<!--")) {
                throw new IllegalArgumentException("Property contains a comment; edit it in Source.");
            }
        }
        var edits = new ArrayList<EditBatch.Replacement>();
        // An attribute of the same name is removed so that the value is not given twice.
        if (e.hasAttribute(name)) {
            edits.addAll(xml.source.attributes(item.index(), Collections.singletonMap(name, null)));
        }
        String fragment = "";
        if (!clear) {
            if (name.equals("padding")) {
                // Values split on commas or whitespace, and one number applies to all four sides.
                // Example: "4, 8 4 8" yields top 4.0, right 8.0, bottom 4.0, left 8.0, while "4 8"
                // is refused.
                String[] parts = value.strip().split("[,\\s]+");
                if (parts.length != 1 && parts.length != 4) {
                    throw new IllegalArgumentException("Enter one inset or top right bottom left.");
                }
                StringBuilder attrs = new StringBuilder();
                int i = 0;
                for (String side : List.of("top", "right", "bottom", "left")) {
                    double v = Double.parseDouble(parts.length == 1 ? parts[0] : parts[i++]);
                    if (!Double.isFinite(v)) {
                        throw new IllegalArgumentException("Insets must be finite.");
                    }
                    // Doubles are appended in Java's default format, so 4 is written as 4.0.
                    attrs.append(" ").append(side).append("=\"").append(v).append("\"");
                }
                fragment = "<padding><javafx.geometry.Insets" + attrs + "/></padding>";
            } else {
                // Each line becomes one escaped fx:value entry; an empty value gives an empty
                // suggestions element.
                String prefix = fxPrefix(e);
                StringBuilder values = new StringBuilder("<suggestions" + namespace(e, prefix) + ">");
                for (String v : value.lines().toList()) {
                    values.append("<java.lang.String ").append(prefix).append(":value=\"")
                            .append(XmlSource.escape(v, '"')).append("\"/>");
                }
                fragment = values.append("</suggestions>").toString();
            }
        } // when cleared, the property is omitted
        // Replacing the old element's range keeps the property where it was, and when clearing the
        // empty fragment deletes it.
        if (nested != null) {
            edits.add(new EditBatch.Replacement(tag(nested).start(), tag(nested).end(), fragment));
        } else if (!clear) {
            // With no old element, the new property is appended to the control through
            // BindingDocument.append.
            edits.add(xml.append(e, fragment, ""));
        }
        return edit(edits, item.id());
    }
}
