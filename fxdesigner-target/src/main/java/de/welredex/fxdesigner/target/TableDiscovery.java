/*
 * Checks the FXML Table declarations of a view against bean metadata, and reports advisory
 * problems rather than failing. validate walks every Table element. For each one it resolves the
 * collection through collection(), the row through RepeatDiscovery.component, each Column through
 * column(), and then calls alignment to compare the Row component's HBox fields with the Columns
 * by position. Bean properties come from Introspector with all BeanInfo ignored. Class-loading and
 * introspection failures turn into UNVERIFIED options or WARNING problems. The model class and the
 * unknownOwner flag are fixed at construction and shared by every check.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fx.view.ViewModel;
import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Advisory Table inspection. Missing bean metadata leaves choices unverified
 * instead of suggesting invented paths or incompatible collections.
 */
final class TableDiscovery {
    /**
     * Namespace used to read fx:id attributes and recognise fx:define elements.
     */
    private static final String FX = "http://javafx.com/fxml/1";
    /**
     * Prefix that named() uses to match a tag either by its fully qualified name or through an
     * import.
     */
    private static final String PACKAGE = "de.welredex.fx.view.";
    private final ClassLoader loader;
    private final RepeatDiscovery repeats;
    private final Class<?> model;
    private final boolean unknownOwner;

    TableDiscovery(ClassLoader loader, RepeatDiscovery repeats, Class<?> model, ControllerMetadata owner) {
        this.loader = loader;
        this.repeats = repeats;
        // The owner's viewModel is used as the bean model only when it is set and is not a
        // ViewModel subtype. Otherwise the model passed in is kept, so a plain ViewModel owner
        // falls back to that model.
        this.model = owner.viewModel != null && !ViewModel.class.isAssignableFrom(owner.viewModel)
                ? owner.viewModel : model;
        // When set, collection() returns UNVERIFIED at once and never introspects the model.
        unknownOwner = owner.unknownController || owner.viewModel == null;
    }

    /**
     * Passing false means the static initializers of inspected classes are not run during the
     * lookup.
     */
    private Class<?> load(String name) throws ClassNotFoundException { return Class.forName(name, false, loader); }

    /**
     * Returns the properties declared below Object, so the "class" property is excluded, sorted by
     * name. Null, Object and interface types are refused with an exception that callers turn into
     * UNVERIFIED or empty results.
     */
    private List<PropertyDescriptor> beans(Class<?> type) throws Exception {
        if (type == null || type == Object.class || type.isInterface()) {
            throw new IllegalArgumentException("Bean Attributes unavailable");
        }
        // A custom BeanInfo anywhere in the hierarchy is rejected, since it is ignored by the introspection below.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Finding a class named <type>BeanInfo throws. The IllegalArgumentException is not a
            // ClassNotFoundException, so it escapes the catch, while a missing BeanInfo just moves
            // on to the superclass.
            try { load(c.getName() + "BeanInfo"); throw new IllegalArgumentException("Custom BeanInfo requires generated metadata"); }
            catch (ClassNotFoundException ignored) { }
        }
        // Sorting by name gives callers such as columns() a stable order.
        return Arrays.stream(Introspector.getBeanInfo(type, Object.class,
                        Introspector.IGNORE_ALL_BEANINFO | Introspector.IGNORE_IMMEDIATE_BEANINFO)
                .getPropertyDescriptors()).sorted(Comparator.comparing(FeatureDescriptor::getName)).toList();
    }

    /**
     * Only properties with both a getter and a setter count as read/write.
     */
    private static boolean writable(PropertyDescriptor p) {
        return p.getReadMethod() != null && p.getWriteMethod() != null;
    }

    /**
     * Extracts the element class of a one-argument generic type. List<Person> gives Person and
     * List<? extends Person> gives Person. A type variable, a raw List or a two-argument Map gives
     * null.
     */
    private static Class<?> argument(Type t) {
        if (t instanceof ParameterizedType p && p.getActualTypeArguments().length == 1) {
            Type a = p.getActualTypeArguments()[0];
            if (a instanceof Class<?> c) return c;
            if (a instanceof WildcardType w && w.getUpperBounds().length == 1
                    && w.getUpperBounds()[0] instanceof Class<?> c) return c;
        }
        return null;
    }

    /**
     * Checks run in order: owner known, direct property present and writable, Collection return
     * type, resolvable element class. Only then is RepeatDiscovery consulted.
     */
    BindingMetadata.RepeatOption collection(String path) {
        if (unknownOwner) return option(path, "?", "UNVERIFIED", "Table Model behind ViewModel is unresolved");
        try {
            // The path is compared with direct property names only, so a dotted path such as "a.b"
            // never matches and is reported as INCOMPATIBLE.
            var p = beans(model).stream().filter(b -> b.getName().equals(path)).findFirst().orElse(null);
            if (p == null || !writable(p))
                return option(path, "?", "INCOMPATIBLE", "Table requires a direct read/write bean collection Attribute: " + path);
            if (!Collection.class.isAssignableFrom(p.getReadMethod().getReturnType()))
                return option(path, "?", "INCOMPATIBLE", "Table Attribute is not a collection: " + path);
            Class<?> element = argument(p.getReadMethod().getGenericReturnType());
            if (element == null) return option(path, "?", "INCOMPATIBLE",
                    "Table cannot read the collection's declared element class");
            // The status comes from RepeatDiscovery's verdict on the same path, while the type is
            // the element class found here.
            BindingMetadata.RepeatOption backing = repeats.collection(path);
            return option(path, element.getName(), backing.status(),
                    "Table bean element type; " + backing.reason());
        } catch (Exception | LinkageError e) {
            return option(path, "?", "UNVERIFIED", e.getMessage());
        }
    }

    /**
     * Names from RepeatDiscovery and getter-backed Collection properties are merged in a TreeSet,
     * so duplicates collapse and the order is alphabetical. Each name is then re-checked by
     * collection().
     */
    List<BindingMetadata.RepeatOption> collections() {
        TreeSet<String> names = new TreeSet<>();
        repeats.collections().forEach(c -> names.add(c.name()));
        try {
            for (var b : beans(model)) if (b.getReadMethod() != null
                    && Collection.class.isAssignableFrom(b.getReadMethod().getReturnType())) names.add(b.getName());
        } catch (Exception | LinkageError ignored) { }
        return names.stream().map(this::collection).toList();
    }

    /**
     * Each row candidate is evaluated against the resolved collection option, which carries the
     * element type and status.
     */
    List<BindingMetadata.RepeatOption> rows(String path) {
        var source = collection(path);
        return repeats.candidates(path).stream().map(c -> repeats.component(c.name(), source)).toList();
    }

    /**
     * Only char and void are excluded among primitives. Boolean is listed explicitly, and the
     * numeric wrappers are covered by Number.
     */
    private static boolean simple(Class<?> type) {
        return type == String.class || type == Boolean.class || type.isEnum()
                || type.isPrimitive() && type != char.class && type != void.class
                || Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
                || Calendar.class.isAssignableFrom(type) || TemporalAccessor.class.isAssignableFrom(type)
                || TemporalAmount.class.isAssignableFrom(type);
    }

    /**
     * Lists every property of the element class, including incompatible ones with their reason. It
     * is empty when the element type is unknown or any failure occurs.
     */
    List<BindingMetadata.RepeatOption> columns(String path) {
        var c = collection(path);
        if (c.type().equals("?")) return List.of();
        try {
            var result = new ArrayList<BindingMetadata.RepeatOption>();
            for (var b : beans(load(c.type()))) {
                var type = b.getPropertyType(); boolean ok = writable(b) && type != null && simple(type);
                result.add(option(b.getName(), type == null ? "?" : type.getName(),
                        ok ? "COMPATIBLE" : "INCOMPATIBLE",
                        ok ? "Simple read/write Table Attribute" : "Table Columns require simple read/write bean Attributes"));
                // The size check runs after adding, so a 257th property throws, and the catch
                // below turns that into an empty list.
                if (result.size() > 256) throw new IllegalArgumentException("Too many Table Attributes");
            }
            return List.copyOf(result);
        } catch (Exception | LinkageError e) { return List.of(); }
    }

    /**
     * Distinguishes an unknown element type (UNVERIFIED) from an attribute that is missing or
     * unsuitable (INCOMPATIBLE).
     */
    private BindingMetadata.RepeatOption column(String path, String attribute) {
        var c = collection(path);
        if (c.type().equals("?")) return option(attribute, "?", "UNVERIFIED",
                "Column type unavailable without collection element type");
        try {
            var b = beans(load(c.type())).stream().filter(p -> p.getName().equals(attribute))
                    .findFirst().orElse(null);
            if (b == null || !writable(b) || b.getPropertyType() == null || !simple(b.getPropertyType()))
                return option(attribute, "?", "INCOMPATIBLE", "Column requires a simple read/write Attribute: " + attribute);
            return option(attribute, b.getPropertyType().getName(), "COMPATIBLE", "Simple Table Attribute");
        } catch (Exception | LinkageError e) {
            return option(attribute, "?", "UNVERIFIED", "Column type unverified: " + e.getMessage());
        }
    }

    List<BindingMetadata.Problem> validate(Document document) {
        var result = new ArrayList<BindingMetadata.Problem>();
        // The "*" query returns every element in document order. Index i counts all elements, so
        // the fallback id "Table #i" is a position among all elements, not among Tables.
        var all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            var table = (Element) all.item(i);
            if (!named(table, "Table")) continue;
            String id = table.getAttributeNS(FX, "id"); if (id.isEmpty()) id = "Table #" + i;
            String path = table.getAttribute("collection"); String row = table.getAttribute("row");
            // collection or row given as child property elements are not interpreted. A warning is
            // issued and the Table gets no further checks.
            if (children(table).stream().anyMatch(e -> Set.of("collection", "row").contains(e.getTagName())))
                result.add(new BindingMetadata.Problem(id, "Table", "WARNING",
                        "Nested Table properties require Source review")); else {
            // A missing attribute yields an empty path, which no property name matches, so it is
            // reported as INCOMPATIBLE.
            var c = collection(path); add(result, id, "collection", c);
            var r = repeats.component(row, c); add(result, id, "row", r);
            var wrappers = children(table).stream().filter(e -> e.getTagName().equals("columns")).toList();
            // More than one columns wrapper, or a wrapper alongside direct Column children, is an
            // error, and continue skips the alignment check.
            if (wrappers.size() > 1 || !wrappers.isEmpty() && children(table).stream().anyMatch(e -> named(e, "Column"))) {
                result.add(new BindingMetadata.Problem(id, "columns", "ERROR", "Mixed Column containers")); continue; }
            var columns = children(wrappers.isEmpty() ? table : wrappers.getFirst()).stream()
                    .filter(e -> named(e, "Column")).toList();
            for (var col : columns) if (!children(col).isEmpty()) result.add(new BindingMetadata.Problem(id,
                    "columns", "WARNING", "Nested Column properties require Source review")); else
                add(result, id, "columns", column(path, col.getAttribute("attribute")));
            // Alignment runs only when the row has not already been found incompatible.
            if (!r.status().equals("INCOMPATIBLE")) result.add(alignment(id, row, columns));
            }
        }
        return result;
    }

    private BindingMetadata.Problem alignment(String id, String row, List<Element> columns) {
        String prefix = "Declared Column/Row alignment: ";
        try {
            // Loads the row class and parses its FXML through RepeatDiscovery.resource. Any
            // exception from here on becomes a WARNING whose text includes the exception's
            // message.
            Class<?> type = load(row);
            Document doc = RepeatDiscovery.resource(type);
            Element root = doc.getDocumentElement();
            ControllerMetadata owner = new ControllerMetadata(type, false, null);
            // Only a plain ViewModel is accepted, because a custom one may change how bindings
            // behave.
            if (owner.viewModel != ViewModel.class)
                throw new IllegalArgumentException("custom Row ViewModel may change binding semantics");
            String base = root.getAttribute("type");
            // Because && binds tighter than ||, the root passes either as the fully qualified HBox
            // or as "HBox" with an import of that class or of its package wildcard.
            if (!(base.equals("javafx.scene.layout.HBox") || base.equals("HBox")
                    && imports(doc).stream().anyMatch(v -> v.equals("javafx.scene.layout.HBox")
                    || v.equals("javafx.scene.layout.*"))))
                throw new IllegalArgumentException("Row is not declared as an HBox");
            var fields = new ArrayList<Element>();
            // Definitions are skipped and a children wrapper is flattened. Any other tag whose
            // simple name starts with an upper-case letter counts as a field, while lower-case
            // property tags or prefixed tags abort the check.
            for (Element child : children(root)) {
                if (FX.equals(child.getNamespaceURI()) && "define".equals(child.getLocalName())) continue;
                if (child.getTagName().equals("children")) fields.addAll(children(child));
                else if (!child.getTagName().contains(":")
                        && Character.isUpperCase(child.getTagName().charAt(child.getTagName().lastIndexOf('.') + 1)))
                    fields.add(child);
                else throw new IllegalArgumentException("Row contains unresolved property/include content");
            }
            // Extra Row fields are tolerated. Only fewer fields than Columns gives a mismatch
            // warning.
            if (fields.size() < columns.size()) return new BindingMetadata.Problem(id, "alignment", "WARNING",
                    prefix + "mismatch — fewer declared Row fields than Columns. Open Row Component.");
            var bindings = new ArrayList<Element>();
            // Bindings are gathered from BindingList elements inside fx:define, unwrapping an
            // optional single elements child.
            for (var define : children(root)) if (FX.equals(define.getNamespaceURI()) && "define".equals(define.getLocalName()))
                for (var list : children(define)) if (named(list, "BindingList")) {
                    var content = children(list);
                    if (content.size() == 1 && content.getFirst().getTagName().equals("elements"))
                        content = children(content.getFirst());
                    bindings.addAll(content.stream().filter(e -> named(e, "DirectBinding")
                            || named(e, "ComputedBinding")).toList());
                }
            for (int i = 0; i < columns.size(); i++) {
                Element col = columns.get(i), field = fields.get(i);
                String fieldId = field.getAttributeNS(FX, "id");
                // Counts elements across the whole row document that carry this fx:id. An empty id
                // always counts 0, so the field must have exactly one non-empty identity.
                int identities = 0;
                var rowNodes = doc.getElementsByTagName("*");
                for (int j = 0; j < rowNodes.getLength(); j++) if (!fieldId.isEmpty() && fieldId.equals(
                        ((Element) rowNodes.item(j)).getAttributeNS(FX, "id"))) identities++;
                if (identities != 1) throw new IllegalArgumentException("field has no unique fx:id");
                var matches = bindings.stream().filter(b -> !fieldId.isEmpty()
                        && fieldId.equals(b.getAttribute("control"))).toList();
                // The field needs exactly one binding whose control is its fx:id, and that binding
                // must be a childless DirectBinding. A Column that has children also aborts the
                // check.
                if (!children(col).isEmpty() || matches.size() != 1 || !named(matches.getFirst(), "DirectBinding")
                        || !children(matches.getFirst()).isEmpty())
                    throw new IllegalArgumentException("field " + (i + 1) + " has no unique direct Attribute binding");
                Element binding = matches.getFirst();
                String path = binding.getAttribute("path");
                // A binding that is missing its path or property, uses an unknown direction or has
                // a converter is treated as unverifiable rather than as a mismatch.
                if (path.isEmpty() || binding.getAttribute("property").isEmpty()
                        || !Set.of("view", "model", "both").contains(binding.getAttribute("direction"))
                        || !binding.getAttribute("converter").isEmpty())
                    throw new IllegalArgumentException("field binding requires runtime interpretation");
                // Fields pair with Columns by index, and the first differing path is reported
                // 1-based. For example, Column 2 "age" against a Row binding path "name" reports
                // "mismatch at Column 2".
                if (!path.equals(col.getAttribute("attribute")))
                    return new BindingMetadata.Problem(id, "alignment", "WARNING",
                            prefix + "mismatch at Column " + (i + 1) + " (" + col.getAttribute("attribute")
                                    + " versus Row " + path + "). Open Row Component.");
            }
            return new BindingMetadata.Problem(id, "alignment", "INFO", prefix
                    + "matches direct bindings; constructor/runtime layout changes remain unverified.");
        } catch (Exception | LinkageError e) {
            return new BindingMetadata.Problem(id, "alignment", "WARNING",
                    prefix + "unverified — " + e.getMessage() + ". Open Row Component.");
        }
    }

    private static void add(List<BindingMetadata.Problem> out, String id, String property,
                            BindingMetadata.RepeatOption v) {
        // COMPATIBLE options produce no problem. INCOMPATIBLE maps to ERROR and any other status,
        // such as UNVERIFIED, maps to WARNING.
        if (!v.status().equals("COMPATIBLE")) out.add(new BindingMetadata.Problem(id, property,
                v.status().equals("INCOMPATIBLE") ? "ERROR" : "WARNING", v.reason()));
    }

    private static BindingMetadata.RepeatOption option(String name, String type, String status, String reason) {
        // A null reason, such as an exception without a message, is replaced so every option
        // carries text.
        return new BindingMetadata.RepeatOption(name, type, status, reason == null ? "Unavailable metadata" : reason);
    }

    private static List<Element> children(Element e) {
        var out = new ArrayList<Element>();
        // Only direct element children are returned, and text, comments and processing
        // instructions are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c) out.add(c); return out;
    }

    private static List<String> imports(Document d) {
        var out = new ArrayList<String>();
        // Only top-level import processing instructions are read, with their data trimmed.
        for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof ProcessingInstruction p && p.getTarget().equals("import")) out.add(p.getData().trim());
        return out;
    }

    private static boolean named(Element e, String name) {
        // An unqualified tag matches only when the class or its package wildcard is imported and
        // no other import ends in the same simple name. For example, importing the package
        // wildcard plus other.pkg.Table makes "Table" unmatched.
        if (e.getTagName().equals(PACKAGE + name)) return true; var imports = imports(e.getOwnerDocument());
        return e.getTagName().equals(name)
                && (imports.contains(PACKAGE + name) || imports.contains(PACKAGE + "*"))
                && imports.stream().noneMatch(s -> s.endsWith("." + name) && !s.equals(PACKAGE + name));
    }
}
