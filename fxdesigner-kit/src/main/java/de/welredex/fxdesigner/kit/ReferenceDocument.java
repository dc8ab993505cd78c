/*
 * Parses an FXML view into a DOM and builds three indexes: the selectable source objects
 * (entries), the unique fx:ids, and the targets of binding declarations. Rename, delete, copy and
 * paste turn these indexes into EditBatch.Replacement edits, using XmlSource tag offsets into
 * xml.text. The fields are filled only in the constructor, and every operation works from them.
 * Paste parses the clip text as a second instance and builds edits against that text. It cuts out
 * fragments, appends them to the destination and parses again before adding binding declarations.
 * It then merges imports and reduces the whole rewrite to one replacement.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

final class ReferenceDocument {
  /**
   * Namespace URI used to recognise fx:id, fx:define, fx:root, fx:include, fx:script, fx:reference
   * and fx:copy.
   */
  static final String FX = "http://javafx.com/fxml/1";

  /**
   * The index is the element's position in xml.elements, and entry(index) accepts it as a handle;
   * an empty id is shown as an anonymous label.
   */
  record Entry(int index, String id, String type) {
    @Override public String toString() { return (id.isEmpty() ? "(anonymous #" + index + ")" : id) + " : " + type; }
  }

  /**
   * Holds the whole source text rather than a fragment, so paste can parse it again; paste
   * compares origin to detect a cross-View paste.
   */
  record Clip(String source, int index, String origin) {}
  /**
   * importedCommandTargets holds the new ids that CommandBinding targets point to after a
   * cross-View paste; the two-argument form leaves it empty.
   */
  record Change(List<EditBatch.Replacement> edits, List<String> notes, Set<String> importedCommandTargets) {
    Change(List<EditBatch.Replacement> edits, List<String> notes) { this(edits, notes, Set.of()); }
  }

  /**
   * element is either the binding itself or its single nested target element; attribute is null
   * for the nested-text form, and value is the referenced id.
   */
  private record Target(Element binding, Element element, String attribute, String value) {}

  final BindingDocument xml;
  final List<Entry> entries = new ArrayList<>();
  /**
   * Keeps document order; the constructor rejects a second element with the same fx:id, so each id
   * maps to exactly one element.
   */
  private final Map<String, Element> ids = new LinkedHashMap<>();
  private final List<Target> targets = new ArrayList<>();

  ReferenceDocument(String text) throws Exception {
    xml = new BindingDocument(text);
    for (int i = 0; i < xml.elements.size(); i++) {
      Element e = xml.elements.get(i);
      // DOM returns an empty string when the attribute is absent, so anonymous elements are
      // neither indexed nor treated as duplicates.
      String id = e.getAttributeNS(FX, "id");
      if (!id.isEmpty() && ids.putIfAbsent(id, e) != null)
        throw new IllegalArgumentException("Ambiguous fx:id: " + id);
      // The root is always an entry; any other element is one only if it is outside every
      // fx:define and its simple tag name starts with an uppercase letter.
      if (!defined(e) && (object(e) || e == xml.document.getDocumentElement()))
        entries.add(new Entry(i, id, e.getTagName()));
      if (!binding(e)) continue;
      // A binding names its target either as an attribute or as a single nested text element
      String name = xml.named(e, "Repeat") ? "pane" : "control";
      List<Element> nested = children(e).stream().filter(c -> c.getTagName().equals(name)).toList();
      // The attribute form is accepted only when no nested element of the same name exists; the
      // nested form needs exactly one element without child elements. For example control="ok"
      // yields Target(e, e, "control", "ok").
      if (e.hasAttribute(name) && nested.isEmpty()) targets.add(new Target(e, e, name, e.getAttribute(name)));
      else if (!e.hasAttribute(name) && nested.size() == 1 && children(nested.getFirst()).isEmpty())
        targets.add(new Target(e, nested.getFirst(), null, nested.getFirst().getTextContent().trim()));
      else throw new IllegalArgumentException("Ambiguous or unsupported binding target; edit in Source");
    }
  }

  /**
   * A binding counts only when it sits in a BindingList, directly or through an "elements"
   * wrapper, whose parent is an fx:define directly under the root; other placements produce no
   * Target.
   */
  private boolean binding(Element e) {
    if (!xml.named(e, "DirectBinding") && !xml.named(e, "CommandBinding")
        && !xml.named(e, "ComputedBinding") && !xml.named(e, "Repeat")) return false;
    Node parent = e.getParentNode();
    if (parent instanceof Element p && p.getTagName().equals("elements")) parent = p.getParentNode();
    return parent instanceof Element p
        && xml.named(p, "BindingList")
        && p.getParentNode() instanceof Element define
        && FX.equals(define.getNamespaceURI()) && "define".equals(define.getLocalName())
        && define.getParentNode() == xml.document.getDocumentElement();
  }

  private static boolean object(Element e) {
    String n = e.getTagName();
    // lastIndexOf('.') + 1 is 0 when there is no dot, so "VBox" checks 'V',
    // "javafx.scene.control.Button" checks 'B', and a property element such as "children" fails.
    return !FX.equals(e.getNamespaceURI()) && Character.isUpperCase(n.charAt(n.lastIndexOf('.') + 1));
  }

  /**
   * Walks from e itself up through its ancestors, so an fx:define element counts as defined too.
   */
  private static boolean defined(Element e) {
    for (Node n = e; n instanceof Element p; n = n.getParentNode())
      if (FX.equals(p.getNamespaceURI()) && "define".equals(p.getLocalName())) return true;
    return false;
  }

  private static List<Element> children(Element e) {
    ArrayList<Element> result = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element c) result.add(c);
    return result;
  }

  /**
   * Inclusive: an element is within itself, which lets callers pass the subtree root as either
   * argument.
   */
  private static boolean within(Element e, Element ancestor) {
    for (Node n = e; n != null; n = n.getParentNode()) if (n == ancestor) return true;
    return false;
  }

  /**
   * Only indexes recorded as entries are accepted, so property elements and definitions inside
   * fx:define cannot be selected.
   */
  private Element entry(int index) {
    if (entries.stream().noneMatch(e -> e.index() == index)) throw new IllegalArgumentException("Select a source object again");
    return xml.elements.get(index);
  }

  /**
   * XmlSource tags are parallel to xml.elements, so the element's position is its tag index.
   */
  private XmlSource.Tag tag(Element e) { return xml.source.tags.get(xml.elements.indexOf(e)); }

  private List<EditBatch.Replacement> attributes(Element e, Map<String, String> values) {
    return xml.source.attributes(xml.elements.indexOf(e), values);
  }

  /**
   * Replaces only the trimmed text run inside a nested target element and keeps the comments and
   * whitespace around it.
   */
  private EditBatch.Replacement text(Target t, String value) {
    XmlSource.Tag tag = tag(t.element());
    String body = xml.text.substring(tag.openEnd(), tag.closeStart());
    // The body may only consist of comments and one contiguous run of non-blank text
    Matcher matcher = Pattern.compile("<!--.*?-->|[^<]+", Pattern.DOTALL).matcher(body);
    int start = -1, end = -1, consumed = 0;
    while (matcher.find()) {
      if (matcher.start() != consumed) throw new IllegalArgumentException("Unsupported nested target syntax; edit in Source");
      consumed = matcher.end();
      if (matcher.group().startsWith("<!--") || matcher.group().isBlank()) continue;
      if (start >= 0) throw new IllegalArgumentException("Split nested target text; edit in Source");
      start = matcher.start(); end = matcher.end();
      while (start < end && Character.isWhitespace(body.charAt(start))) start++;
      while (end > start && Character.isWhitespace(body.charAt(end - 1))) end--;
    }
    // A shortfall in consumed means unmatched trailing markup, and start < 0 means the body held
    // only comments or whitespace.
    if (consumed != body.length() || start < 0) throw new IllegalArgumentException("Unsupported nested target syntax; edit in Source");
    return new EditBatch.Replacement(tag.openEnd() + start, tag.openEnd() + end, XmlSource.escape(value, '"'));
  }

  /**
   * Returns a mutable list so callers can append their own notes.
   */
  private List<String> notes() {
    return new ArrayList<>(List.of("Java Controller fields and unfamiliar declarations are not refactored; review external references."));
  }

  /**
   * Validates the name, returns an empty Change when nothing changes, and rejects a name that is
   * already taken. References are rewritten only when the element had an id.
   */
  Change rename(int index, String name) {
    Element e = entry(index);
    String old = e.getAttributeNS(FX, "id");
    // Uses Java identifier rules, so "_ok" passes and "1ok" fails.
    if (!name.matches("[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*"))
      throw new IllegalArgumentException("Enter a valid fx:id");
    if (old.equals(name)) return new Change(List.of(), List.of());
    if (ids.containsKey(name)) throw new IllegalArgumentException("fx:id already exists: " + name);
    ArrayList<EditBatch.Replacement> edits = new ArrayList<>();
    // Reuses the existing qualified name, such as "fx:id"; otherwise it picks a prefix through
    // fxPrefix.
    String attr = e.hasAttributeNS(FX, "id") ? e.getAttributeNodeNS(FX, "id").getName() : fxPrefix(e) + ":id";
    LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
    attrs.put(attr, name);
    String prefix = attr.substring(0, attr.indexOf(':'));
    // When that prefix is not bound to FX at this element, a declaration is added in the same
    // start tag so the new attribute resolves.
    if (!FX.equals(e.lookupNamespaceURI(prefix))) attrs.put("xmlns:" + prefix, FX);
    edits.addAll(attributes(e, attrs));
    if (!old.isEmpty()) {
      // Rename refuses to leave stale references in bindings it cannot rewrite; delete only
      // reports them as notes.
      List<String> unknown = unknownReferences(Set.of(old));
      if (!unknown.isEmpty()) throw new IllegalArgumentException(String.join("; ", unknown));
      // A null carried list means every target and every element in the document is rewritten.
      edits.addAll(references(Map.of(old, name), null));
    }
    return new Change(List.copyOf(edits), notes());
  }

  Change delete(int index) {
    Element selected = entry(index);
    if (selected == xml.document.getDocumentElement())
      throw new IllegalArgumentException("Cannot delete the View root");
    HashSet<String> removedIds = new HashSet<>();
    // Collects every fx:id inside the deleted subtree, including the selected element's own id.
    ids.forEach((id, idElement) -> { if (within(idElement, selected)) removedIds.add(id); });
    LinkedHashSet<Element> remove = new LinkedHashSet<>();
    remove.add(selected);
    for (Target t : targets)
      if (removedIds.contains(t.value()) && !within(t.binding(), selected)) remove.add(t.binding());
    ArrayList<EditBatch.Replacement> edits = new ArrayList<>();
    for (Element e : remove) {
      XmlSource.Tag t = tag(e);
      // The tag span covers the whole element from its start tag to its end tag, so an empty
      // replacement removes it entirely.
      edits.add(new EditBatch.Replacement(t.start(), t.end(), ""));
    }
    List<String> notes = notes();
    notes.addAll(unknownReferences(removedIds));
    // The count subtracts one for the selected element itself.
    notes.add("Removed " + (remove.size() - 1) + " associated binding declaration(s). Other dependencies remain visible for validation.");
    return new Change(List.copyOf(edits), notes);
  }

  /**
   * Checks for unknown references and for fx:include or fx:script in the subtree, then captures
   * the full text and index rather than a fragment.
   */
  Clip copy(int index, String origin) {
    if (entry(index) == xml.document.getDocumentElement())
      throw new IllegalArgumentException("Copy a subtree rather than the View root");
    Element root = entry(index);
    HashSet<String> copiedIds = new HashSet<>();
    ids.forEach((id, e) -> { if (within(e, root)) copiedIds.add(id); });
    List<String> unknown = unknownReferences(copiedIds);
    if (!unknown.isEmpty()) throw new IllegalArgumentException(String.join("; ", unknown));
    if (xml.elements.stream().anyMatch(e -> within(e, root)
        && FX.equals(e.getNamespaceURI()) && Set.of("include", "script").contains(e.getLocalName())))
      throw new IllegalArgumentException("Subtrees with includes or scripts require Source editing");
    return new Clip(xml.text, index, origin);
  }

  /**
   * Resolves the destination and the child property, maps the copied ids and builds edits against
   * the clip text. It then cuts out fragments and appends them to the destination. After parsing
   * the result again it adds binding declarations and merges imports, and it returns one
   * replacement against the current text.
   */
  Change paste(Clip clip, int destination, String origin) throws Exception {
    if (clip == null) throw new IllegalArgumentException("Copy a subtree first");
    Element parent = entry(destination);
    // Parsing again also checks that the clip's index is still an entry in its own text.
    ReferenceDocument from = new ReferenceDocument(clip.source());
    Element selected = from.entry(clip.index());
    // Checks that the destination accepts this child before any edit is built.
    String childProperty = childProperty(parent, selected);
    // In a cross-View paste, any attribute value in the subtree that starts with "@" aborts the
    // paste.
    if (!clip.origin().equals(origin))
      for (Element e : from.xml.elements)
        if (within(e, selected))
          for (int i = 0; i < e.getAttributes().getLength(); i++)
            if (e.getAttributes().item(i).getNodeValue().startsWith("@"))
              throw new IllegalArgumentException("Relative resource references require Source review for cross-View paste");
    // Copied fx:ids get a fresh "Copy" suffix that is unique in the destination
    LinkedHashMap<String, String> mapping = new LinkedHashMap<>();
    // Starts from the destination ids and grows with each assigned name, so copied ids cannot
    // collide with each other either. For example, "name" with "nameCopy" already present becomes
    // "nameCopy2".
    HashSet<String> reserved = new HashSet<>(ids.keySet());
    for (var item : from.ids.entrySet()) if (within(item.getValue(), selected)) {
      String base = item.getKey() + "Copy", next = base;
      for (int n = 2; reserved.contains(next); n++) next = base + n;
      reserved.add(next);
      mapping.put(item.getKey(), next);
    }
    ArrayList<EditBatch.Replacement> edits = new ArrayList<>();
    for (var id : mapping.entrySet()) {
      Element e = from.ids.get(id.getKey());
      // These offsets refer to the clip text; fragment later applies only those that fall inside
      // each cut-out span.
      edits.addAll(from.attributes(e, Map.of(e.getAttributeNodeNS(FX, "id").getName(), id.getValue())));
    }
    // Binding declarations outside the subtree that target copied ids are carried along and
    // appended as new declarations.
    List<Element> associated = from.targets.stream()
        .filter(t -> mapping.containsKey(t.value()) && !within(t.binding(), selected))
        .map(Target::binding).distinct().toList();
    ArrayList<Element> carried = new ArrayList<>(associated);
    carried.add(selected);
    // Limiting references to the carried elements keeps edits inside the spans that fragment cuts
    // out.
    edits.addAll(from.references(mapping, carried));
    // Carry over namespace declarations that the destination does not already provide
    for (Element e : carried) {
      LinkedHashMap<String, String> ns = new LinkedHashMap<>();
      for (Node n = e; n instanceof Element a; n = n.getParentNode())
        for (int i = 0; i < a.getAttributes().getLength(); i++) {
          Node attr = a.getAttributes().item(i);
          String key = attr.getNodeName();
          if (key.equals("xmlns") || key.startsWith("xmlns:")) ns.putIfAbsent(key, attr.getNodeValue());
        }
      ns.entrySet().removeIf(nsEntry -> Objects.equals(
          nsEntry.getValue(), parent.lookupNamespaceURI(nsEntry.getKey().equals("xmlns") ? null : nsEntry.getKey().substring(6)))
          || e.hasAttribute(nsEntry.getKey()));
      edits.addAll(from.attributes(e, ns));
    }
    String fragment = from.fragment(selected, edits);
    String declarations = associated.stream().map(associatedElement -> from.fragment(associatedElement, edits)).collect(Collectors.joining("\n"));
    // Appends into an existing property element with the returned name, such as "children" or
    // "items", or else directly into the parent.
    Element container = children(parent).stream().filter(c -> c.getTagName().equals(childProperty)).findFirst().orElse(parent);
    String result = xml.source.apply(List.of(xml.append(container, fragment, "")));
    // Parsing again refreshes the offsets for appendBindings and rejects any resulting duplicate
    // fx:id.
    ReferenceDocument out = new ReferenceDocument(result);
    if (!declarations.isEmpty()) result = out.appendBindings(declarations);
    result = imports(from, result);
    List<String> notes = notes();
    if (!clip.origin().equals(origin)) {
      notes.add("Cross-View paste: validate copied bindings against the destination Model and Controller.");
      // Compares the welredex-model processing instruction data, which is empty when the
      // instruction is absent.
      if (!model(from.xml.document).equals(model(xml.document))) notes.add("Source and destination Model declarations differ; copied Model paths are unresolved until destination validation.");
      if (!from.xml.document.getDocumentElement().getAttributeNS(FX, "controller").equals(xml.document.getDocumentElement().getAttributeNS(FX, "controller")))
        notes.add("Source and destination Controllers differ; copied methods require destination validation.");
    }
    notes.add("Assigned identifiers: " + mapping);
    HashSet<String> importedCommands = new HashSet<>();
    if (!clip.origin().equals(origin)) for (Target target : from.targets)
      if (from.xml.named(target.binding(), "CommandBinding") && mapping.containsKey(target.value()))
        importedCommands.add(mapping.get(target.value()));
    // Reduces the whole rewrite to one replacement against the current text.
    return new Change(difference(xml.text, result), List.copyOf(notes), Set.copyOf(importedCommands));
  }

  /**
   * Edits that straddle the element's span are left out; the rest are rebased to the span start.
   */
  private String fragment(Element e, List<EditBatch.Replacement> edits) {
    XmlSource.Tag t = tag(e);
    List<EditBatch.Replacement> local = edits.stream()
        .filter(edit -> edit.start() >= t.start() && edit.end() <= t.end())
        .map(edit -> new EditBatch.Replacement(edit.start() - t.start(), edit.end() - t.start(), edit.text())).toList();
    ArrayList<EditBatch.Replacement> sorted = new ArrayList<>(local);
    // Apply from the end so earlier offsets stay valid
    sorted.sort(Comparator.comparingInt(EditBatch.Replacement::start).reversed());
    StringBuilder result = new StringBuilder(xml.text.substring(t.start(), t.end()));
    for (EditBatch.Replacement r : sorted) result.replace(r.start(), r.end(), r.text());
    return result.toString();
  }

  /**
   * Rewrites binding targets, fx:reference and fx:copy sources, and attribute values of the form
   * $id or ${id.path}; a non-null carried list limits the work to those subtrees.
   */
  private List<EditBatch.Replacement> references(Map<String, String> mapping, List<Element> carried) {
    ArrayList<EditBatch.Replacement> edits = new ArrayList<>();
    for (Target t : targets) if (mapping.containsKey(t.value())
        && (carried == null || carried.stream().anyMatch(carriedElement -> within(t.binding(), carriedElement)))) {
      String next = mapping.get(t.value());
      if (t.attribute() == null) { edits.add(text(t, next)); continue; }
      edits.addAll(attributes(t.element(), Map.of(t.attribute(), next)));
    }
    for (Element e : xml.elements) {
      if (carried != null && carried.stream().noneMatch(carriedElement -> within(e, carriedElement))) continue;
      // Script bodies are not rewritten here, so any script in scope aborts the refactoring.
      if (FX.equals(e.getNamespaceURI()) && "script".equals(e.getLocalName()))
        throw new IllegalArgumentException("Script references require Source review before refactoring");
      LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
      for (int i = 0; i < e.getAttributes().getLength(); i++) {
        Node a = e.getAttributes().item(i);
        String name = a.getNodeName(), value = a.getNodeValue();
        // fx:reference and fx:copy hold a bare id in source rather than a $ expression.
        if (FX.equals(e.getNamespaceURI()) && Set.of("reference", "copy").contains(e.getLocalName())
            && name.equals("source")) {
          if (mapping.containsKey(value)) attrs.put(name, mapping.get(value));
        } else if (value.startsWith("$") && !FX.equals(a.getNamespaceURI())) {
          String key = variable(value);
          // The path suffix is kept: "${a.b}" with a mapped to aCopy becomes "${" + "aCopy" +
          // ".b}".
          if (key != null && mapping.containsKey(key)) attrs.put(name, value.startsWith("${")
              ? "${" + mapping.get(key) + value.substring(2 + key.length()) : "$" + mapping.get(key));
          else if (key == null && mapping.keySet().stream().anyMatch(k ->
              Pattern.compile("(?<![\\w$])" + Pattern.quote(k) + "(?![\\w$])").matcher(value).find()))
            throw new IllegalArgumentException("Complex expression references require Source review: " + name);
        }
      }
      if (!attrs.isEmpty()) edits.addAll(attributes(e, attrs));
    }
    return edits;
  }

  /**
   * Reports non-binding elements whose control, pane or target attribute names one of the given
   * ids, because references does not rewrite those.
   */
  private List<String> unknownReferences(Set<String> names) {
    ArrayList<String> notes = new ArrayList<>();
    for (Element e : xml.elements) if (targets.stream().noneMatch(t -> t.binding() == e))
      for (String attr : List.of("control", "pane", "target"))
        if (names.contains(e.getAttribute(attr)))
          notes.add("Unsupported reference on " + e.getTagName() + "." + attr + "; review in Source");
    return notes;
  }

  /**
   * Every plain attribute holding $id or ${id...}, and every fx:reference or fx:copy source, must
   * name an existing fx:id or controller, resources or location; FormDocument adds its own errors.
   */
  List<String> referenceErrors() {
    ArrayList<String> result = new ArrayList<>();
    HashSet<String> available = new HashSet<>(ids.keySet());
    available.addAll(Set.of("controller", "resources", "location"));
    for (Element e : xml.elements) for (int i = 0; i < e.getAttributes().getLength(); i++) {
      Node a = e.getAttributes().item(i);
      if (FX.equals(a.getNamespaceURI()) || a.getNodeName().startsWith("xmlns")) continue;
      String id = variable(a.getNodeValue());
      if (FX.equals(e.getNamespaceURI()) && Set.of("reference", "copy").contains(e.getLocalName())
          && a.getNodeName().equals("source")) id = a.getNodeValue();
      if (id != null && !available.contains(id)) result.add("Unresolved FXML reference: " + id);
    }
    result.addAll(new FormDocument(xml).viewerReferenceErrors());
    return List.copyOf(result);
  }

  // Returns the referenced id of "$id" or "${id.path}", otherwise null
  private static String variable(String value) {
    if (value.matches("\\$[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*"))
      return value.substring(1);
    // "${user.name}" yields "user"; "${user}" has no dot, so the substring stops before the
    // closing brace.
    if (value.matches("\\$\\{[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*}"))
      return value.substring(2, value.indexOf('.') > 0 ? value.indexOf('.') : value.length() - 1);
    return null;
  }

  /**
   * Returns the prefix already bound to FX here; otherwise returns the first of fx, fx2, fx3 and
   * so on that is unbound.
   */
  private static String fxPrefix(Element root) {
    String p = root.lookupPrefix(FX);
    if (p != null) return p;
    p = "fx";
    for (int n = 2; root.lookupNamespaceURI(p) != null; n++) p = "fx" + n;
    return p;
  }

  /**
   * Menu parents accept only the listed menu item types into "items". Any other parent must be one
   * of the listed panes, either unqualified or in javafx.scene.layout, or an fx:root whose type
   * names one; it then returns "children".
   */
  private String childProperty(Element e, Element child) {
    String childName = child.getTagName();
    String type = childName.substring(childName.lastIndexOf('.') + 1);
    boolean menuItem = Set.of("MenuItem", "Menu", "RadioMenuItem", "CheckMenuItem", "CustomMenuItem", "SeparatorMenuItem").contains(type);
    if (e.getTagName().equals("Menu") || e.getTagName().equals("javafx.scene.control.Menu")) {
      if (!menuItem) throw new IllegalArgumentException("A Menu accepts MenuItem children");
      return "items";
    }
    if (menuItem) throw new IllegalArgumentException("Paste a MenuItem into a Menu");
    String name = e.getTagName();
    if (FX.equals(e.getNamespaceURI()) && "root".equals(e.getLocalName())) name = e.getAttribute("type");
    String simple = name.substring(name.lastIndexOf('.') + 1);
    if (!Set.of("VBox", "HBox", "Pane", "AnchorPane", "StackPane", "FlowPane", "TilePane", "GridPane")
        .contains(simple) || (name.contains(".") && !name.startsWith("javafx.scene.layout.")))
      throw new IllegalArgumentException("Paste into a standard Pane; other child properties require Source editing");
    // More than one children property element would leave the append point ambiguous.
    if (children(e).stream().filter(c -> c.getTagName().equals("children")).count() > 1)
      throw new IllegalArgumentException("Ambiguous children containers");
    return "children";
  }

  /**
   * Appends to an existing BindingList, or its elements wrapper, when present. Otherwise it wraps
   * the body in a new BindingList inside the existing fx:define, or in a new fx:define placed
   * right after the root's start tag.
   */
  private String appendBindings(String body) throws Exception {
    Element root = xml.document.getDocumentElement();
    Element define = children(root).stream()
        .filter(e -> FX.equals(e.getNamespaceURI()) && "define".equals(e.getLocalName()))
        .findFirst().orElse(null);
    if (define != null) {
      Element list = children(define).stream().filter(e -> xml.named(e, "BindingList")).findFirst().orElse(null);
      if (list != null) {
        Element container = children(list).stream().filter(e -> e.getTagName().equals("elements")).findFirst().orElse(list);
        return xml.source.apply(List.of(xml.append(container, body, "")));
      }
      return xml.source.apply(List.of(xml.append(define,
          "<de.welredex.fx.view.BindingList>" + body + "</de.welredex.fx.view.BindingList>", "")));
    }
    String p = fxPrefix(root);
    // The new fx:define declares its own prefix so it resolves whatever the root declares.
    String wrapped = "<" + p + ":define xmlns:" + p + "=\"" + FX + "\"><de.welredex.fx.view.BindingList>"
        + body + "</de.welredex.fx.view.BindingList></" + p + ":define>";
    XmlSource.Tag tag = tag(root);
    return xml.source.apply(List.of(new EditBatch.Replacement(tag.openEnd(), tag.openEnd(), "\n" + wrapped + "\n")));
  }

  /**
   * Reads only document-level import instructions, which are siblings of the root, with their data
   * trimmed.
   */
  private static List<String> imports(Document d) {
    ArrayList<String> result = new ArrayList<>();
    for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof ProcessingInstruction p && p.getTarget().equals("import"))
        result.add(p.getData().trim());
    return result;
  }

  private String imports(ReferenceDocument from, String result) {
    List<String> ours = imports(xml.document);
    List<String> missing = imports(from.xml.document).stream().filter(i -> !ours.contains(i)).toList();
    // Any missing import is refused when either side is a wildcard or the simple names clash, for
    // example javafx.scene.control.Label beside java.awt.Label.
    for (String add : missing)
      for (String present : ours)
        if ((add.endsWith(".*") || present.endsWith(".*")
            || add.substring(add.lastIndexOf('.') + 1).equals(present.substring(present.lastIndexOf('.') + 1))))
          throw new IllegalArgumentException(
              "Conflicting or wildcard imports need explicit Source resolution before paste");
    // Imports go right after the XML declaration when there is one, otherwise at the start; line
    // endings follow the destination text.
    int at = result.startsWith("<?xml") ? result.indexOf("?>") + 2 : 0;
    String newline = xml.text.contains("\r\n") ? "\r\n" : "\n";
    String additions = missing.stream().map(i -> "<?import " + i + "?>" + newline)
        .collect(Collectors.joining());
    return result.substring(0, at) + (at > 0 && !additions.isEmpty() ? newline : "") + additions + result.substring(at);
  }

  /**
   * Returns the trimmed data of the first welredex-model instruction, or "" when there is none.
   */
  private static String model(Document d) {
    for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof ProcessingInstruction p && p.getTarget().equals("welredex-model"))
        return p.getData().trim();
    return "";
  }

  // Single replacement covering the span between the common prefix and the common suffix
  private static List<EditBatch.Replacement> difference(String a, String b) {
    int start = 0, end = a.length(), last = b.length();
    while (start < end && start < last && a.charAt(start) == b.charAt(start)) start++;
    // The guard "> start" keeps the suffix from overlapping the prefix. For example, "abcXd" to
    // "abcYYd" gives start 3, end 4 and last 5, so the replacement is (3, 4, "YY"); "aa" to "aaa"
    // gives (2, 2, "a").
    while (end > start && last > start && a.charAt(end - 1) == b.charAt(last - 1)) { end--; last--; }
    // Identical texts produce no replacement at all.
    return start == end && start == last ? List.of()
        : List.of(new EditBatch.Replacement(start, end, b.substring(start, last)));
  }
}
