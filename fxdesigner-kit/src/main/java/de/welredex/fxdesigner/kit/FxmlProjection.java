/*
 * Turns an FXML source into a simplified projection a preview can load, and maps edits made to
 * that projection back onto the source text as replacements. project() must run first: it fills
 * the id, index, component and Repeat tables and stores the baseline document that edits() and
 * restore() compare against; componentAttributes() and previewText() also read those tables. In
 * the projection every object element carries an fx:id, generated where the source has none.
 * Component and Repeat-pane elements become empty SnapshotRegion placeholders, and imports outside
 * javafx and java.lang, fx:define blocks, controllers, handlers and reference attributes are
 * dropped. edits() accepts a single fx:id rename plus changes to EDITABLE attributes, rejects any
 * structural change, and emits splices through XmlSource so the rest of the source text is left as
 * written.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

public final class FxmlProjection {
	private static final String FX = "http://javafx.com/fxml/1";
	/**
	 * Attributes that edits() writes back to source; placeholders keep only these plus fx:id,
	 * minus text, wrapText, spacing, hgap and vgap.
	 */
	private static final Set<String> EDITABLE = Set.of("caption", "text",
			"prefWidth", "prefHeight", "minWidth", "minHeight", "maxWidth", "maxHeight",
			"layoutX", "layoutY", "visible", "managed", "disable", "opacity",
			"alignment", "spacing", "hgap", "vgap",
			"GridPane.columnIndex", "GridPane.rowIndex", "GridPane.hgrow",
			"GridPane.vgrow", "GridPane.columnSpan", "GridPane.rowSpan",
			"AnchorPane.topAnchor", "AnchorPane.bottomAnchor", "AnchorPane.leftAnchor",
			"AnchorPane.rightAnchor", "HBox.hgrow", "VBox.vgrow", "StackPane.alignment",
			"HBox.alignment", "VBox.alignment", "translateX", "translateY",
			"rotate", "scaleX", "scaleY", "style", "wrapText");
	private final Document original;
	private final XmlSource source;
	/**
	 * Projected fx:id to the element's position in document order; the same number is handed to
	 * XmlSource to locate the element's tag.
	 */
	private final Map<String, Integer> sourceIndexes = new LinkedHashMap<>();
	/**
	 * Projected fx:id to the element in the untouched source DOM, whose attribute values (for
	 * example a $ reference) edits() checks before splicing.
	 */
	private final Map<String, Element> sourceElements = new LinkedHashMap<>();
	/**
	 * Ids generated as __designer_ names, which do not exist in the source text.
	 */
	private final Set<String> synthetic = new HashSet<>();
	/** Projected document as last handed out, compared against received text. */
	private Document baseline;
	/** Repeat declarations: pane fx:id to component type. */
	private final Map<String, String> repeated = new LinkedHashMap<>();
	/**
	 * Repeat entries are added last, so a Repeat pane maps to its component type rather than the
	 * layout type project() stored for it in components.
	 */
	public Map<String, String> navigationTypes() {
		var result = new LinkedHashMap<>(components);
		result.putAll(repeated);
		return Map.copyOf(result);
	}

	/**
	 * fx:id to the qualified type of each element that project() replaced with a SnapshotRegion.
	 */
	private final Map<String, String> components = new LinkedHashMap<>();

	public FxmlProjection(String text) throws Exception {
		original = parse(text);
		source = new XmlSource(text);
	}

	/**
	 * Namespace awareness is required because fx attributes are read by namespace URI; any DOCTYPE
	 * makes parsing fail.
	 */
	static Document parse(String text) throws Exception {
		var f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	static String xml(Document d) throws Exception {
		var t = TransformerFactory.newInstance().newTransformer();
		var w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	/** Source element index of a projected fx:id. */
	Integer sourceIndex(String id) {
		// Null for any id not assigned by the last project() call.
		return sourceIndexes.get(id);
	}

	/**
	 * Reverse lookup by linear scan; null when no projected object sits at that position, such as
	 * a children wrapper.
	 */
	String canvasId(int index) {
		return sourceIndexes.entrySet().stream()
				.filter(e -> e.getValue() == index)
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
	}

	public Map<String, String> components() {
		return Map.copyOf(components);
	}

	/** Collects the values of all "row" attributes in the source. */
	public Set<String> rowComponents() {
		// Reads the source DOM, so the result does not depend on project().
		var result = new LinkedHashSet<String>();
		var nodes = original.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			var node = (Element) nodes.item(i);
			if (node.hasAttribute("row")) result.add(node.getAttribute("row"));
		}
		return Set.copyOf(result);
	}

	public String project() throws Exception {
		// All tables are cleared so a repeated project() call starts from scratch.
		components.clear();
		repeated.clear();
		// Repeat declarations are gathered before the rewrite loop so the pane lookup there can
		// see them.
		var declarations = original.getElementsByTagName("*");
		for (int i = 0; i < declarations.getLength(); i++) {
			var element = (Element) declarations.item(i);
			if ((element.getTagName().equals("Repeat")
					|| element.getTagName().equals("de.welredex.fx.view.Repeat"))
					&& element.hasAttribute("pane")
					&& element.hasAttribute("component")) {
				repeated.put(element.getAttribute("pane"), element.getAttribute("component"));
			}
		}
		sourceIndexes.clear(); sourceElements.clear(); synthetic.clear();
		// The clone keeps document order, so index i in the clone and in original name the same
		// element; sourceIndexes and importError rely on that shared position.
		var d = (Document) original.cloneNode(true);
		var all = d.getElementsByTagName("*");
		var originals = original.getElementsByTagName("*");
		var reserved = new HashSet<String>();
		// Declared ids are all reserved before any is generated, so a generated id can never
		// collide with a later declared one.
		for (int i = 0; i < all.getLength(); i++) {
			String id = ((Element) all.item(i)).getAttributeNS(FX, "id");
			if (!id.isBlank() && !reserved.add(id))
				throw new IOException("Duplicate fx:id: " + id);
		}
		for (int i = 0; i < all.getLength(); i++) {
			var element = (Element) all.item(i);
			// fx:root lies in the fx namespace, which isObject rejects, so it is admitted here
			// only at the root position.
			if (isObject(element) || (i == 0 && FX.equals(element.getNamespaceURI())
					&& "root".equals(element.getLocalName()))) {
				String id = element.getAttributeNS(FX, "id");
				if (id.isBlank()) {
					// Example: an element at position 5 without an id gets __designer_5, or
					// __designer_5_ if the source already declares __designer_5.
					id = "__designer_" + i;
					while (reserved.contains(id)) id += "_";
					reserved.add(id); synthetic.add(id);
					element.setAttributeNS(FX, "fx:id", id);
				}
				// Removing and setting again writes the id with the fx prefix whatever prefix the
				// source used; the declaration below binds that prefix.
				element.removeAttributeNS(FX, "id");
				element.setAttributeNS(FX, "fx:id", id);
				sourceIndexes.put(id, i); sourceElements.put(id, (Element) originals.item(i));
			}
		}
		if (!d.getDocumentElement().hasAttribute("xmlns:fx"))
			d.getDocumentElement().setAttribute("xmlns:fx", FX);
		var root = d.getDocumentElement();
		// Example: <fx:root type="VBox"> becomes a plain <VBox> element without the type
		// attribute.
		if (FX.equals(root.getNamespaceURI()) && "root".equals(root.getLocalName())) {
			String type = root.getAttribute("type");
			if (type.isBlank()) throw new IOException("fx:root requires a type");
			d.renameNode(root, null, type);
			root.removeAttribute("type");
		}
		// Resolve original spellings before replacements, and separate missing wildcards.
		var imports = new HashMap<String, String>();
		var remove = new ArrayList<Node>();
		var explicit = new HashMap<String, String>();
		var conflicts = new HashSet<String>();
		var unknownPackages = new ArrayList<String>();
		boolean docking = false;
		for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof ProcessingInstruction pi && pi.getTarget().equals("import")) {
				String type = pi.getData().trim();
				String simple = type.substring(type.lastIndexOf('.') + 1);
				if (!simple.equals("*")) {
					String previous = explicit.putIfAbsent(simple, type);
					// Two imports sharing a simple name, such as a.Label and b.Label, mark Label
					// as conflicting.
					if (previous != null && !previous.equals(type)) conflicts.add(simple);
				}
				// java.lang imports stay too: java.lang types remain plain elements below.
				if (!type.startsWith("javafx.") && !type.startsWith("java.lang.")) {
					if (type.equals("de.welredex.fx.docking.*"))
						docking = true;
					else if (simple.equals("*")) unknownPackages.add(type);
					else imports.put(simple, type);
					remove.add(n);
				}
			}
		// Optional docking imports are required only for these four source tags.
		for (int i = 0; i < originals.getLength(); i++) {
			var element = (Element) originals.item(i);
			String tag = element.getTagName();
			if (!isObject(element) || tag.contains(".")) continue;
			if (conflicts.contains(tag)) throw importError(i, tag, "Conflicting explicit imports");
			if (explicit.containsKey(tag)) continue;
			// With any unresolvable wildcard present, every unqualified tag lacking an explicit
			// import is an error, since its package cannot be told.
			if (!unknownPackages.isEmpty())
				throw importError(i, tag, "Unresolved wildcard import (" + String.join(", ", unknownPackages) + ")");
			if (!docking || !Set.of("DockPane", "DockLayout", "DockGroupDefinition", "DockSplitDefinition").contains(tag)) continue;
			imports.put(tag, "de.welredex.fx.docking." + tag);
		}
		// Removal is deferred because removing a node during the sibling walk would cut the walk
		// short.
		remove.forEach(d::removeChild);
		// SnapshotRegion is imported so the placeholder elements renamed below resolve.
		d.insertBefore(d.createProcessingInstruction("import", SnapshotRegion.class.getName()),
				d.getDocumentElement());
		var definitions = d.getElementsByTagNameNS(FX, "define");
		// The list is live, so removing item 0 shrinks it until no fx:define remains.
		while (definitions.getLength() > 0) {
			var n = definitions.item(0); n.getParentNode().removeChild(n);
		}
		var nodes = d.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			var e = (Element) nodes.item(i);
			String tag = e.getTagName();
			// Any fx element still present at this point, such as fx:include, is rejected.
			if (FX.equals(e.getNamespaceURI()))
				throw new IOException("This minimal projection does not support " + tag);
			// Resolve scoped runtime placeholders before mutating their tag.
			var componentType = imports.get(tag);
			// Qualified tags with an uppercase simple name outside javafx count as components
			// without an import, e.g. a.b.Card gets type a.b.Card.
			if (componentType == null && tag.contains(".")
					&& Character.isUpperCase(tag.charAt(tag.lastIndexOf('.') + 1))
					&& !tag.startsWith("javafx.")) componentType = tag;
			// java.lang types are not treated as components.
			if (componentType != null && componentType.startsWith("java.lang.")) componentType = null;
			// Example: <VBox fx:id="rows"> named as a Repeat pane becomes a component of type
			// javafx.scene.layout.VBox.
			if (componentType == null && repeated.containsKey(e.getAttributeNS(FX, "id")))
				componentType = tag.contains(".") ? tag : "javafx.scene.layout." + tag;
			if (componentType != null) {
				String id = e.getAttributeNS(FX, "id");
				components.put(id, componentType);
				while (e.hasChildNodes()) e.removeChild(e.getFirstChild());
				d.renameNode(e, null, "SnapshotRegion");
				var attrs = e.getAttributes();
				// Iterating backwards keeps unvisited indexes valid while attributes are removed.
				for (int a = attrs.getLength() - 1; a >= 0; a--) {
					var attr = (Attr) attrs.item(a);
					if ((!EDITABLE.contains(attr.getName()) ||
							attr.getName().equals("text")
							|| attr.getName().equals("wrapText")
							|| attr.getName().equals("spacing")
							|| attr.getName().equals("hgap")
							|| attr.getName().equals("vgap"))
							&& !attr.getName().equals("fx:id"))
						e.removeAttributeNode(attr);
				}
			} else if (isObject(e) && Character.isUpperCase(tag.charAt(0))
					&& tag.contains(".") && !tag.startsWith("javafx.")) {
				throw new IOException("Unsupported application element: " + tag);
			}
			e.removeAttributeNS(FX, "controller");
			var attrs = e.getAttributes();
			for (int a = attrs.getLength() - 1; a >= 0; a--) {
				var attr = (Attr) attrs.item(a);
				// A %title resource key is shown as the literal title; # and $ values and
				// on-prefixed attributes are dropped.
				if (attr.getValue().startsWith("%"))
					attr.setValue(attr.getValue().substring(1));
				else if (attr.getValue().startsWith("#") || attr.getValue().startsWith("$")
						|| attr.getName().startsWith("on"))
					e.removeAttributeNode(attr);
			}
		}
		// The clone freezes the handed-out state, so later edits() calls diff against exactly this
		// document.
		baseline = (Document) d.cloneNode(true);
		return xml(d);
	}

	private IOException importError(int index, String tag, String message) {
		// Relies on source.tags listing one entry per element in the same order as the source DOM.
		int offset = source.tags.get(index).start();
		int line = 1 + (int) source.text.substring(0, offset).chars().filter(c -> c == '\n').count();
		int column = offset - source.text.lastIndexOf('\n', offset);
		return new IOException(message + " for <" + tag + "> at line " + line + ", column "
				+ column + ". Use one explicit import for this type.");
	}

	/**
	 * Elements without an fx:id are left out of the map.
	 */
	private static Map<String, Element> indexed(Document d) throws IOException {
		var result = new LinkedHashMap<String, Element>();
		var nodes = d.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			var e = (Element) nodes.item(i);
			String id = e.getAttributeNS(FX, "id");
			if (!id.isBlank() && result.putIfAbsent(id, e) != null)
				throw new IOException("Duplicate fx:id");
		}
		return result;
	}

	/**
	 * Builds one signature per object: simple tag, fx:id, index of the nearest enclosing object,
	 * attributes when it has no id, and wrapper elements between them.
	 */
	private static List<String> structure(Document document) {
		var result = new ArrayList<String>();
		var objects = new IdentityHashMap<Node, Integer>();
		var nodes = document.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			var e = (Element) nodes.item(i); String tag = e.getTagName();
			if (isObject(e)) {
				Node parent = e.getParentNode();
				var propertyPath = new ArrayList<String>();
				// Walks up to the nearest enclosing object, recording wrapper tags innermost first
				// except children; at the top, parent becomes null and the index -1.
				while (parent != null && !objects.containsKey(parent)) {
					if (parent instanceof Element wrapper && !wrapper.getTagName().equals("children"))
						propertyPath.add(wrapper.getTagName());
					parent = parent.getParentNode();
				}
				var fixed = new TreeMap<String, String>();
				// Non-root objects without an fx:id are compared by their attributes.
				if (e != document.getDocumentElement()
						&& e.getAttributeNS(FX, "id").isBlank())
					for (int a = 0; a < e.getAttributes().getLength(); a++) {
						var attr = e.getAttributes().item(a);
						if (!attr.getNodeName().startsWith("xmlns")) fixed.put(attr.getNodeName(), attr.getNodeValue());
					}
				// The simple name makes qualified and imported spellings of a tag compare equal.
				result.add(tag.substring(tag.lastIndexOf('.') + 1) + ":" + e.getAttributeNS(FX, "id") + ":"
						+ objects.getOrDefault(parent, -1) + ":" + fixed + ":" + propertyPath);
				// Objects are numbered in order of appearance, so parent indexes agree between
				// documents of the same shape.
				objects.put(e, objects.size());
			} else if (!e.getTextContent().isBlank() && e.getElementsByTagName("*").getLength() == 0)
				result.add("property:" + tag + ":" + e.getTextContent());
		}
		return result;
	}

	private static List<Element> objectElements(Document document) {
		var result = new ArrayList<Element>();
		var all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) if (isObject((Element) all.item(i)))
			result.add((Element) all.item(i));
		return result;
	}

	/**
	 * Looks at the character after the last dot: GridPane.columnIndex is not an object,
	 * javafx.scene.control.Button is.
	 */
	private static boolean isObject(Element e) {
		String tag = e.getTagName();
		return !FX.equals(e.getNamespaceURI())
				&& Character.isUpperCase(tag.charAt(tag.lastIndexOf('.') + 1));
	}

	/** Apply received text back to the stored source, preserving unsupported literal bytes. */
	public String restore(String projected) throws Exception {
		// The edits from edits() are applied to the stored source text and the resulting text is
		// returned.
		return source.apply(edits(projected));
	}

	/** Produce deterministic source replacements for the safe structural subset. */
	public List<EditBatch.Replacement> edits(String projected) throws Exception {
		var changed = parse(projected); var before = indexed(baseline);
		var result = new ArrayList<EditBatch.Replacement>();
		var oldObjects = objectElements(baseline); var newObjects = objectElements(changed);
		// A rename is detected only when the object count is unchanged, by comparing ids position
		// by position.
		if (oldObjects.size() == newObjects.size()) {
			int renamed = -1;
			for (int i = 0; i < oldObjects.size(); i++)
				if (!oldObjects.get(i).getAttributeNS(FX, "id").equals(newObjects.get(i).getAttributeNS(FX, "id"))) {
					if (renamed >= 0) throw new IOException("Rename one identifier at a time through Structure");
					renamed = i;
				}
			if (renamed >= 0) {
				var old = oldObjects.get(renamed); var next = newObjects.get(renamed);
				String id = old.getAttributeNS(FX, "id");
				if (!sourceIndexes.containsKey(id)) throw new IOException("Unknown source identity");
				result.addAll(new ReferenceDocument(source.text).rename(sourceIndexes.get(id),
						next.getAttributeNS(FX, "id")).edits());
				// The old id is written back so the checks below see no rename; the source rename
				// already came from ReferenceDocument.
				next.setAttributeNS(FX, "fx:id", id);
			}
		}
		var after = indexed(changed);
		// Any other id change, added or removed object, reparenting or changed property text is
		// rejected here.
		if (!before.keySet().equals(after.keySet()) || !structure(baseline).equals(structure(changed)))
			throw new IOException("Use Bindings → Structure for reference-safe rename, copy, paste or delete");
		for (String id : before.keySet()) {
			// Reject unsupported direct source changes before producing any edit.
			var attributes = new HashSet<String>();
			// The union of both name sets catches added and removed attributes alike; getAttribute
			// gives an empty string for an absent one.
			for (var element : List.of(before.get(id), after.get(id)))
				for (int i = 0; i < element.getAttributes().getLength(); i++) attributes.add(element.getAttributes().item(i).getNodeName());
			for (String attr : attributes)
				if (!EDITABLE.contains(attr) && !attr.startsWith("xmlns")
						&& !before.get(id).getAttribute(attr).equals(after.get(id).getAttribute(attr)))
					throw new IOException("Edit " + attr + " in source; this projection does not support it");
		}
		var requiredImports = new TreeSet<String>();
		for (String id : before.keySet()) {
			var values = new HashMap<String, String>();
			for (String attr : EDITABLE) {
				String old = before.get(id).getAttribute(attr), value = after.get(id).getAttribute(attr);
				// Presence is compared too, so removing an attribute counts as a change even when
				// its value was empty.
				if (old.equals(value) && before.get(id).hasAttribute(attr) == after.get(id).hasAttribute(attr)) continue;
				String originalValue = sourceElements.get(id).getAttribute(attr);
				// Only literal source values can be spliced; bound values must be edited in source.
				if (!originalValue.startsWith("$") && !originalValue.startsWith("#") && !originalValue.startsWith("%")) {
					// A null value asks XmlSource to drop the attribute.
					values.put(attr, after.get(id).hasAttribute(attr) ? value : null);
					// Static layout properties need their owner class imported: GridPane.rowIndex
					// requires javafx.scene.layout.GridPane unless that or javafx.scene.layout.*
					// is imported in the source.
					if (after.get(id).hasAttribute(attr) && attr.contains(".")) {
						String owner = "javafx.scene.layout." + attr.substring(0, attr.indexOf('.'));
						boolean imported = false;
						for (Node n = original.getFirstChild(); n != null; n = n.getNextSibling())
							if (n instanceof ProcessingInstruction pi && pi.getTarget().equals("import")
									&& (pi.getData().trim().equals(owner)
										|| pi.getData().trim().equals("javafx.scene.layout.*")))
								imported = true;
						if (!imported) requiredImports.add(owner);
					}
					continue;
				}
				throw new IOException("Bound attributes must be edited in source");
			}
			// sourceIndexes turns the id into the element position XmlSource splices at.
			result.addAll(source.attributes(sourceIndexes.get(id), values));
		}
		if (!requiredImports.isEmpty()) {
			// Imports go right after a leading XML declaration or at offset 0; the TreeSet keeps
			// them sorted, and the source's line ending is reused.
			int at = source.text.matches("(?s)^<\\?xml\\s.*") ? source.text.indexOf("?>") + 2 : 0;
			String newline = source.text.contains("\r\n") ? "\r\n" : "\n";
			String declarations = (at == 0 ? "" : newline) + requiredImports.stream()
					.map(type -> "<?import " + type + "?>" + newline).collect(Collectors.joining());
			result.add(new EditBatch.Replacement(at, at, declarations));
		}
		return List.copyOf(result);
	}

	/** Build the Properties inspector from actual source attributes, not preview markers. */
	public Map<String, String> componentAttributes(String id) {
		var values = new TreeMap<String, String>();
		// Ids that are not components yield an empty map.
		if (!components.containsKey(id)) return values;
		var attrs = sourceElements.get(id).getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			// Prefixed names such as fx:id and xmlns:fx and on-prefixed handlers are skipped;
			// values are taken as written in source.
			if (!attr.getNodeName().contains(":") && !attr.getNodeName().startsWith("on"))
				values.put(attr.getNodeName(), attr.getNodeValue());
		}
		return values;
	}

	/** Replaces one declared Component property in the source. */
	public List<EditBatch.Replacement> componentAttribute(String id, String name, String value)
			throws IOException {
		// This also rejects ids that are not components, since their attribute map is empty.
		if (!componentAttributes(id).containsKey(name))
			throw new IOException("Unknown declared Component property");
		// An unchanged value produces no replacement.
		if (sourceElements.get(id).getAttribute(name).equals(value)) return List.of();
		return source.attributes(sourceIndexes.get(id), Collections.singletonMap(name, value));
	}

	/**
	 * Returns the source text with each component marked by an Occurrences.key attribute holding
	 * its projected id, plus the generated fx:id where the source had none.
	 */
	public String previewText() {
		var edits = new ArrayList<EditBatch.Replacement>();
		for (String id : components.keySet()) {
			var attributes = new LinkedHashMap<String, String>();
			attributes.put("de.welredex.fxdesigner.target.Occurrences.key", id);
			if (synthetic.contains(id)) attributes.put("fx:id", id);
			edits.addAll(source.attributes(sourceIndexes.get(id), attributes));
		}
		// The fx namespace is declared on the root element at position 0 when markers are added
		// and the source lacks that declaration.
		if (!edits.isEmpty() && !original.getDocumentElement().hasAttribute("xmlns:fx"))
			edits.addAll(source.attributes(0, Map.of("xmlns:fx", FX)));
		return source.apply(edits);
	}
}
