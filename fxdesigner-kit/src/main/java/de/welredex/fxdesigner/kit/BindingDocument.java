/*
 * Parses FXML text and reads or edits one kind of binding declaration (DirectBinding,
 * ComputedBinding, CommandBinding or Repeat) held in a BindingList under a top-level fx:define.
 * The constructor lists every element in document order and pairs each position with a tag range
 * from XmlSource. An element's index is therefore both the Entry index shown to callers and the
 * key to its source text. errors validates the whole document. remove and write leave the DOM
 * unchanged and return Replacement edits against the original text, so these indexes and ranges
 * describe only that text.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch.Replacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

final class BindingDocument {
	/**
	 * Maps each kind to the simple tag name it reads; written tags carry the PACKAGE prefix.
	 */
	enum Kind {
		DIRECT, COMPUTED, COMMAND, REPEAT;

		String element() {
			return switch (this) {
			case DIRECT -> "DirectBinding";
			case COMPUTED -> "ComputedBinding";
			case COMMAND -> "CommandBinding";
			case REPEAT -> "Repeat";
			};
		}
	}

	/**
	 * One shape serves every kind: direct bindings use control, property, path, direction and
	 * converter; computed ones use control, property and method; Repeat uses pane, component and
	 * collection. The factories fill the unused fields with empty strings.
	 */
	record Values(String control, String property, String path, String direction, String converter, String method,
			String pane, String component, String collection) {
		Values(String control, String property, String path, String direction, String converter) {
			this(control, property, path, direction, converter, "", "", "", "");
		}

		static Values repeat(String pane, String component, String collection) {
			return new Values("", "", "", "view", "", "", pane, component, collection);
		}

		String target() {
			return pane.isEmpty() ? control : pane;
		}

		static Values computed(String control, String property, String method) {
			return new Values(control, property, "", "view", "", method, "", "", "");
		}
	}

	record Entry(int index, Values values, boolean editable) {
		/**
		 * List label, e.g. list ← items (Row) for a Repeat or name.text ← person.name for a direct
		 * binding. A computed binding shows its method in place of the path, and an empty property
		 * drops the dot.
		 */
		public String toString() {
			if (!values.pane().isEmpty())
				return values.pane() + " \u2190 " + values.collection() + " (" + values.component() + ")";
			return values.control() + (values.property().isEmpty() ? "" : "." + values.property()) + " \u2190 "
					+ (values.method().isEmpty() ? values.path() : values.method());
		}
	}

	static final String FX = "http://javafx.com/fxml/1", PACKAGE = "de.welredex.fx.view.";

	static final class Conflict extends IllegalArgumentException {
		Conflict(String target) {
			super("Bindings already target " + target
					+ ". Select Replace conflicting bindings to replace them in this action.");
		}
	}

	final Kind kind;
	final String text;
	final Document document;
	final XmlSource source;
	final List<Element> elements = new ArrayList<>();
	final List<Entry> entries = new ArrayList<>();
	private final List<String> imports = new ArrayList<>();
	/**
	 * Maps each element to its position in elements by identity. The same position indexes
	 * source.tags and becomes Entry.index.
	 */
	private final Map<Element, Integer> indexes = new IdentityHashMap<>();

	BindingDocument(String text) throws Exception {
		this(text, Kind.DIRECT);
	}

	BindingDocument(String text, Kind kind) throws Exception {
		this.kind = kind;
		this.text = text;
		document = FxmlProjection.parse(text);
		source = new XmlSource(text);
		// Only document-level processing instructions are read, so imports holds the trimmed
		// targets of the prologue's import instructions.
		for (var n = document.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof ProcessingInstruction pi && pi.getTarget().equals("import"))
				imports.add(pi.getData().trim());
		NodeList nodes = document.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			elements.add(e);
			indexes.put(e, i);
		}
		// Element positions double as indexes into source.tags, so both lists must count the same
		// elements; otherwise every range would belong to the wrong element.
		if (elements.size() != source.tags.size())
			throw new IllegalArgumentException("XML source ranges do not match parsed elements");
		for (Element e : elements)
			if (binding(e, kind.element()))
				entries.add(new Entry(indexes.get(e), values(e), !hasElementChildren(e)));
	}

	boolean named(Element e, String type) {
		return named(e, PACKAGE, type);
	}

	boolean named(Element e, String pkg, String type) {
		return resolves(e.getTagName(), pkg, type);
	}

	// A simple tag name resolves only if imported from pkg and not also from another package.
	boolean resolves(String tag, String pkg, String type) {
		// Example: the tag DirectBinding resolves under an import of de.welredex.fx.view.*, but
		// not if some.other.DirectBinding is imported as well.
		if (tag.equals(pkg + type))
			return true;
		if (!tag.equals(type))
			return false;
		boolean own = imports.contains(pkg + type) || imports.contains(pkg + "*");
		boolean other = imports.stream().anyMatch(i -> i.endsWith("." + type) && !i.equals(pkg + type));
		return own && !other;
	}

	/**
	 * A BindingList counts only when its parent is an fx:define that sits directly under the root
	 * element.
	 */
	private boolean list(Element e) {
		return named(e, "BindingList") && e.getParentNode() instanceof Element p
				&& (FX.equals(p.getNamespaceURI()) && p.getLocalName().equals("define")
						&& p.getParentNode() == document.getDocumentElement());
	}

	private Element bindingList(Element e) {
		// A binding may sit directly in the BindingList or one level down in an elements child.
		// Returns that list, or null when the element lies anywhere else.
		var parent = e.getParentNode();
		if (parent instanceof Element p && p.getTagName().equals("elements"))
			parent = p.getParentNode();
		return parent instanceof Element p && list(p) ? p : null;
	}

	private boolean binding(Element e, String name) {
		return named(e, name) && bindingList(e) != null;
	}

	private Values values(Element e) {
		if (kind == Kind.REPEAT)
			return Values.repeat(e.getAttribute("pane"), e.getAttribute("component"), e.getAttribute("collection"));
		if (kind == Kind.COMPUTED)
			return Values.computed(e.getAttribute("control"), e.getAttribute("property"), e.getAttribute("method"));
		return new Values(e.getAttribute("control"), e.getAttribute("property"), e.getAttribute("path"),
				e.getAttribute("direction"), e.getAttribute("converter"));
	}

	private static boolean hasElementChildren(Element e) {
		for (var n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return true;
		return false;
	}

	private Element entry(int index) {
		// Rejects any index that is not among this document's entries, such as a selection left
		// over from earlier text.
		return entries.stream().filter(e -> e.index() == index).findFirst().map(e -> elements.get(index))
				.orElseThrow(() -> new IllegalArgumentException("Binding selection is no longer valid"));
	}

	List<String> errors() {
		var errors = new ArrayList<String>();
		var ids = new HashMap<String, Integer>();
		// Counts each fx:id, so a reference can be checked for exactly one match; zero matches and
		// two or more are both reported.
		for (var e : elements) {
			var id = e.getAttributeNS(FX, "id");
			if (!id.isEmpty())
				ids.merge(id, 1, Integer::sum);
		}
		var occupied = new HashSet<String>();
		for (var e : elements) {
			if (!binding(e, Kind.DIRECT.element()) && !binding(e, Kind.COMPUTED.element()))
				continue;
			// Direct and computed bindings share one key, so a direct and a computed binding on
			// the same control.property count as duplicates. This check also covers declarations
			// with nested elements.
			var target = e.getAttribute("control") + "." + e.getAttribute("property");
			if (!occupied.add(target))
				errors.add("Duplicate binding target: " + target);
			if (!hasElementChildren(e)) {
				if (ids.getOrDefault(e.getAttribute("control"), 0) != 1)
					errors.add("Missing or ambiguous control: " + e.getAttribute("control"));
				if (e.getAttribute("property").isBlank())
					errors.add("Missing property: " + target);
				if (binding(e, Kind.COMPUTED.element()) && !e.getAttribute("method")
						.matches("#?[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*"))
					errors.add("Invalid or missing Controller method: " + target);
				if (binding(e, Kind.DIRECT.element())) {
					if (!e.getAttribute("path").matches(
							"[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*"))
						errors.add("Invalid or missing Model path: " + target);
					if (!Set.of("view", "model", "both").contains(e.getAttribute("direction")))
						errors.add("Invalid or missing direction: " + target);
				}
			}
		}
		var panes = new HashSet<String>();
		for (var e : elements)
			if (binding(e, Kind.REPEAT.element()) && !hasElementChildren(e)) {
				var pane = e.getAttribute("pane");
				if (!panes.add(pane))
					errors.add("Duplicate Repeat pane: " + pane);
				if (ids.getOrDefault(pane, 0) != 1)
					errors.add("Missing or ambiguous Repeat pane: " + pane);
				if (!qualifiedName(e.getAttribute("collection")))
					errors.add("Invalid or missing Repeat collection: " + pane);
				if (!qualifiedName(e.getAttribute("component")))
					errors.add("Invalid or missing Repeat Component class: " + pane);
			}
		return List.copyOf(errors);
	}

	private static boolean qualifiedName(String value) {
		return value.matches(
				"[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*");
	}

	/**
	 * Decides whether the existing element e clashes with the binding being written. A Repeat
	 * clashes only with another Repeat on the same pane. A command binding owns its control's
	 * disable and onAction. A new command therefore clashes with any command on that control, and
	 * with any direct or computed binding of either property. A new direct or computed binding of
	 * disable or onAction clashes with a command on its control. Otherwise a clash is a direct or
	 * computed binding with the same control and property.
	 */
	private boolean conflicts(Element e, Values value) {
		if (kind == Kind.REPEAT)
			return binding(e, Kind.REPEAT.element()) && e.getAttribute("pane").equals(value.pane());
		if (e.getAttribute("control").equals(value.control())) {
			if (kind == Kind.COMMAND)
				return binding(e, Kind.COMMAND.element())
						|| (binding(e, Kind.DIRECT.element()) || binding(e, Kind.COMPUTED.element()))
								&& Set.of("disable", "onAction").contains(e.getAttribute("property"));
			if (binding(e, Kind.COMMAND.element()))
				return Set.of("disable", "onAction").contains(value.property());
		}
		return (binding(e, Kind.DIRECT.element()) || binding(e, Kind.COMPUTED.element()))
				&& e.getAttribute("control").equals(value.control())
				&& e.getAttribute("property").equals(value.property());
	}

	List<Replacement> remove(int index) {
		var e = entry(index);
		var t = source.tags.get(indexes.get(e));
		return List.of(new Replacement(t.start(), t.end(), ""));
	}

	List<Replacement> write(Integer index, Values value, boolean replaceConflicts) {
		if (kind == Kind.REPEAT && value.pane().isBlank())
			throw new IllegalArgumentException("Choose a pane");
		if (kind != Kind.REPEAT && (value.control().isBlank() || (kind != Kind.COMMAND && value.property().isBlank())))
			throw new IllegalArgumentException("Choose a control and property");
		// A Command path must be a single identifier: save passes, while save.now and an empty
		// path are rejected.
		if (kind == Kind.COMMAND && (!qualifiedName(value.path()) || value.path().contains(".")))
			throw new IllegalArgumentException("Choose a simple Command path");
		var original = index == null ? null : entry(index);
		if (original != null && hasElementChildren(original))
			throw new IllegalArgumentException("This declaration uses nested property elements; edit it in Source.");
		// The entry being edited is excluded, so rewriting a binding in place never clashes with
		// itself.
		var conflicts = elements.stream().filter(e -> e != original && conflicts(e, value)).toList();
		if (!conflicts.isEmpty() && !replaceConflicts)
			throw new Conflict(kind == Kind.REPEAT ? "Repeat pane " + value.pane()
					: value.control() + "." + value.property());
		var edits = new ArrayList<Replacement>();
		// With replaceConflicts set, each clashing declaration gets an edit that empties its
		// source range. These edits come before the update or insert edits.
		for (var e : conflicts) {
			var t = source.tags.get(indexes.get(e));
			edits.add(new Replacement(t.start(), t.end(), ""));
		}
		if (original != null) {
			var changed = new LinkedHashMap<String, String>();
			var fields = kind == Kind.REPEAT
					? Map.of("pane", value.pane(), "component", value.component(), "collection",
							value.collection())
					: kind == Kind.COMMAND ? Map.of("control", value.control(), "path", value.path())
							: kind == Kind.COMPUTED
									? Map.of("control", value.control(), "property", value.property(),
											"method", value.method())
									: Map.of("control", value.control(), "property", value.property(), "path",
											value.path(), "direction", value.direction(), "converter",
											value.converter());
			// Only attributes that differ from the element's current values are rewritten. A
			// missing attribute reads as empty, so an absent converter left empty yields no edit.
			// A converter that has been emptied is passed as null rather than an empty string.
			for (var f : fields.entrySet())
				if (!original.getAttribute(f.getKey()).equals(f.getValue()))
					changed.put(f.getKey(),
							f.getValue().isEmpty() && f.getKey().equals("converter") ? null : f.getValue());
			edits.addAll(source.attributes(index, changed));
		} else {
			// New declarations are written as self-closing tags with the package-qualified name,
			// which resolves regardless of the document's imports.
			var node = "<" + PACKAGE + kind.element() + " control=\"" + XmlSource.escape(value.control(), '"')
					+ "\" property=\"" + XmlSource.escape(value.property(), '"') + "\"";
			if (kind == Kind.REPEAT)
				node = "<" + PACKAGE + kind.element() + " pane=\"" + XmlSource.escape(value.pane(), '"')
						+ "\" component=\"" + XmlSource.escape(value.component(), '"') + "\" collection=\""
						+ XmlSource.escape(value.collection(), '"') + "\"";
			else if (kind == Kind.COMMAND)
				node = "<" + PACKAGE + "CommandBinding control=\"" + XmlSource.escape(value.control(), '"')
						+ "\" path=\"" + XmlSource.escape(value.path(), '"') + "\"";
			else if (kind == Kind.COMPUTED)
				node += " method=\"" + XmlSource.escape(value.method(), '"') + "\"";
			else
				node += " path=\"" + XmlSource.escape(value.path(), '"') + "\" direction=\""
						+ XmlSource.escape(value.direction(), '"') + "\""
						+ (value.converter().isEmpty() ? ""
								: " converter=\"" + XmlSource.escape(value.converter(), '"') + "\"");
			node += "/>";
			// Placement order: the first valid BindingList (inside its elements child if it has
			// one), then a new BindingList in the first top-level fx:define, then a new fx:define
			// appended to the root.
			var lists = elements.stream().filter(this::list).toList();
			if (!lists.isEmpty()) {
				var container = lists.getFirst();
				for (var n = container.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element e && e.getTagName().equals("elements")) {
						container = e;
						break;
					}
				edits.add(append(container, node, ""));
			} else {
				var body = "<" + PACKAGE + "BindingList>" + newline() + "  " + node + newline() + "</" + PACKAGE
						+ "BindingList>";
				Element root = document.getDocumentElement();
				var define = elements.stream().filter(
						e -> FX.equals(e.getNamespaceURI())
								&& e.getLocalName().equals("define") && e.getParentNode() == root)
						.findFirst().orElse(null);
				if (define != null)
					edits.add(append(define, body, ""));
				else {
					// Reuses the root's prefix for the FXML namespace. If none is bound, it tries
					// fx, then fx1, fx2 and so on until a prefix is free, and declares that prefix
					// on the root.
					var prefix = root.lookupPrefix(FX);
					var attribute = "";
					if (prefix == null) {
						prefix = "fx";
						for (int i = 1; root.lookupNamespaceURI(prefix) != null; i++)
							prefix = "fx" + i;
						attribute = " xmlns:" + prefix + "=\"" + FX + "\"";
					}
					body = "<" + prefix + ":define>" + newline() + body + newline() + "</" + prefix + ":define>";
					var tag = source.tags.get(indexes.get(root));
					// An open root receives the xmlns attribute at its insert position. A
					// self-closing root receives it through append, which turns the tag into an
					// open and close pair, e.g. <VBox/> becomes <VBox xmlns:fx=...>, the body,
					// then </VBox>.
					if (!attribute.isEmpty() && !tag.selfClosing())
						edits.add(new Replacement(tag.insert(), tag.insert(), attribute));
					edits.add(append(root, body, tag.selfClosing() ? attribute : ""));
				}
			}
		}
		return List.copyOf(edits);
	}

	private String newline() {
		// Any CRLF in the text makes every inserted line break CRLF.
		return text.contains("\r\n") ? "\r\n" : "\n";
	}

	/**
	 * Builds the edit that adds child as the last content of container. For a self-closing tag,
	 * the span from its insert position to the end of the opening tag is replaced by the extra
	 * attributes, >, the child and a closing tag, each on its own line.
	 */
	Replacement append(Element container, String child, String attributes) {
		var t = source.tags.get(indexes.get(container));
		var eol = newline();
		if (t.selfClosing())
			return new Replacement(t.insert(), t.openEnd(),
					attributes + ">" + eol + child + eol + "</" + container.getTagName() + ">");
		var line = text.lastIndexOf('\n', t.closeStart() - 1) + 1;
		var indent = text.substring(line, t.closeStart());
		// When the closing tag starts its line, the child goes on a new line before it, four
		// spaces deeper: with an indent of two spaces it is written at six. Only the child's first
		// line gets this indent.
		if (indent.isBlank())
			return new Replacement(line, line, indent + "    " + child + eol);
		// Otherwise the child goes between line breaks just before the closing tag, with no extra
		// indentation.
		return new Replacement(t.closeStart(), t.closeStart(), eol + child + eol);
	}
}
