/*
 * Finds what a Repeat binding can use and checks choices against one another: collection paths on
 * the controller or view model, panes by id, and Component classes that have their own FXML. The
 * constructor does all discovery up front. It sorts the binding attributes into collections and
 * scalar paths, then scans the class path and module path for FXML files whose same-named class is
 * a Parent. The query methods only read those maps, except for the components cache, which
 * component() fills the first time each name is asked for. validate() combines the pane,
 * collection and component checks into a list of problems.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

final class RepeatDiscovery {
  /**
   * A minimal ParameterizedType that substitute() builds when it rebuilds a type with its
   * variables replaced; argument() reads only its raw type and arguments, and the owner is always
   * null.
   */
  private record Parameterized(Type raw, Type[] arguments) implements ParameterizedType {
    @Override
    public Type getRawType() {
      return raw;
    }

    @Override
    public Type[] getActualTypeArguments() {
      // Returns a copy, so callers cannot change the array held by the record.
      return arguments.clone();
    }

    @Override
    public Type getOwnerType() {
      return null;
    }
  }

  /** Replaces known type variables inside a type by their bound arguments. */
  private static Type substitute(Type t, Map<TypeVariable<?>, Type> vars) {
    // Unbound variables stay as they are. Wildcards and arrays are not entered, so List<? extends
    // T> keeps T.
    if (t instanceof TypeVariable<?> v) return vars.getOrDefault(v, v);
    // Arguments are rebuilt recursively, so a nested variable such as V in Map<K, List<V>> is also
    // replaced.
    if (t instanceof ParameterizedType p)
      return new Parameterized(
          p.getRawType(),
          Arrays.stream(p.getActualTypeArguments()).map(a -> substitute(a, vars)).toArray(Type[]::new));
    return t;
  }
  /** Returns the first type argument of target as seen from type, or null if unresolved. */
  private static Type argument(Type type, Class<?> target) {
    if (type == null) return null;
    HashMap<TypeVariable<?>, Type> vars = new HashMap<>();
    Class<?> raw;
    if (type instanceof ParameterizedType p && p.getRawType() instanceof Class<?> c) {
      raw = c;
      // Pairs each declared type parameter with the argument at the same index.
      for (int i = 0; i < c.getTypeParameters().length; i++)
        vars.put(c.getTypeParameters()[i], p.getActualTypeArguments()[i]);
    } else if (type instanceof Class<?> direct) raw = direct;
    else return null;
    // For a raw Class the map is empty, so reaching the target gives null rather than a type.
    if (raw == target) return vars.get(raw.getTypeParameters()[0]);
    // The first interface that resolves wins; later interfaces are not tried.
    for (Type parent : raw.getGenericInterfaces()) {
      Type value = argument(substitute(parent, vars), target);
      if (value != null) return value;
    }
    // Object has no superclass, which ends the recursion with null.
    return raw.getGenericSuperclass() == null
        ? null
        : argument(substitute(raw.getGenericSuperclass(), vars), target);
  }
  /**
   * Only a class or a "? extends X" wildcard gives a name. An unbounded "?" gives
   * java.lang.Object, later treated as unknown. Anything else gives "".
   */
  private static String element(Type t) {
    if (t instanceof Class<?> c) return c.getName();
    if (t instanceof WildcardType w
        && w.getLowerBounds().length == 0
        && w.getUpperBounds().length == 1
        && w.getUpperBounds()[0] instanceof Class<?> bound) return bound.getName();
    return "";
  }
  private final ClassLoader loader;
  /**
   * Keyed by path in a TreeMap, so collections() lists options in path order.
   */
  private final Map<String, BindingMetadata.RepeatOption> collections = new TreeMap<>();
  private final Map<String, Class<?>> controls;
  private final Set<String> ids;
  private final boolean incomplete;
  /**
   * Paths known to be scalar. collection() checks these before collections.
   */
  private final Set<String> nonCollections = new HashSet<>();
  private record ComponentInfo(Class<?> model, Class<?> property, String declared, String error) {}

  /**
   * Caches each name's result lazily, including failures, so each Component is read and parsed at
   * most once.
   */
  private final Map<String, ComponentInfo> components = new TreeMap<>();
  /**
   * Sorted Component class names filled by index(), capped at 256.
   */
  private final SortedSet<String> names = new TreeSet<>();

  RepeatDiscovery(
      ClassLoader loader,
      List<BindingMetadata.Attribute> attributes,
      ControllerMetadata owner,
      boolean incomplete,
      Map<String, Class<?>> controls,
      Set<String> ids)
      throws Exception {
    this.loader = loader;
    this.controls = controls;
    this.ids = ids;
    this.incomplete = incomplete;
    // Only with a known controller and static properties are scalar paths recorded, and
    // collection() then reports them INCOMPATIBLE first.
    if (!owner.dynamicProperties && !owner.unknownController)
      for (BindingMetadata.Attribute a : attributes)
        if (Set.of("VALUE", "BUILTIN", "COMPLEX").contains(a.kind())) nonCollections.add(a.path());
    for (BindingMetadata.Attribute a : attributes) {
      // Only these three kinds can name a collection; other kinds only matter for nonCollections
      // above.
      if (!a.kind().equals("COLLECTION")
          && !a.kind().equals("VIEWMODEL")
          && !a.kind().equals("UNRESOLVED")) continue;
      Class<?> raw;
      try {
        // "?" is kept as an unknown Object candidate. Names Class.forName cannot load, such as
        // primitives, are skipped entirely.
        raw = a.type().equals("?") ? Object.class : load(a.type());
      } catch (ClassNotFoundException primitive) {
        continue;
      }
      String element = a.elementType();
      // COLLECTION attributes already carry their element type and skip both the view-model lookup
      // and the ObservableList requirement.
      boolean wrapped = a.kind().equals("COLLECTION");
      // The element comes from the view model's pathProperty(). For example,
      // ObjectProperty<ObservableList<Item>> gives Item. Without that method the declared
      // elementType stays.
      if (!wrapped && owner.viewModel != null)
        try {
          // getMethod only finds public methods. If the return type has no resolvable
          // ObservableValue argument, argument() gives null, element(null) gives "", and the
          // option ends up UNVERIFIED.
          Method m = owner.viewModel.getMethod(a.path() + "Property");
          Type value = argument(m.getGenericReturnType(), ObservableValue.class);
          element = element(argument(value, Collection.class));
        } catch (NoSuchMethodException ignored) {
        }
      // A loaded type that is not a Collection is never offered as a collection; "?" (Object)
      // passes through as a possible one.
      if (raw != Object.class && !Collection.class.isAssignableFrom(raw)) {
        if (!owner.dynamicProperties && !owner.unknownController) nonCollections.add(a.path());
        continue;
      }
      // With dynamic properties or an unknown controller the element type cannot be trusted, so it
      // is dropped and the option becomes UNVERIFIED.
      if (owner.dynamicProperties || owner.unknownController) element = "";
      // Example: a VIEWMODEL path typed java.util.List<Item> is UNVERIFIED because List is not an
      // ObservableList, while a COLLECTION attribute of the same type would be COMPATIBLE.
      boolean unknown =
          owner.dynamicProperties
              || owner.unknownController
              || element.isEmpty()
              || element.equals(Object.class.getName())
              || (!wrapped && !ObservableList.class.isAssignableFrom(raw));
      // A repeated path overwrites the earlier entry, so the last attribute wins.
      collections.put(
          a.path(),
          new BindingMetadata.RepeatOption(
              a.path(),
              element.isEmpty() ? "?" : element,
              unknown ? "UNVERIFIED" : "COMPATIBLE",
              unknown
                  ? "Element type or ObservableList backing is unresolved"
                  : "Declared collection element type; runtime values may be null"));
    }
    // Runs last; the IOException from either resource cap propagates out of the constructor.
    indexResources();
  }

  private Class<?> load(String name) throws ClassNotFoundException {
    // Loads without initializing, so no static initializers of scanned classes run.
    return Class.forName(name, false, loader);
  }
  List<BindingMetadata.RepeatOption> collections() {
    return List.copyOf(collections.values());
  }
  /**
   * Ids are listed sorted; an id with no entry in controls is UNVERIFIED rather than INCOMPATIBLE.
   */
  List<BindingMetadata.RepeatOption> panes() {
    return ids.stream()
        .sorted()
        .map(
            id -> {
              Class<?> type = controls.get(id);
              return new BindingMetadata.RepeatOption(
                  id,
                  type == null ? "?" : type.getName(),
                  type == null
                      ? "UNVERIFIED"
                      : (Pane.class.isAssignableFrom(type) ? "COMPATIBLE" : "INCOMPATIBLE"),
                  type == null
                      ? "Pane type unavailable"
                      : (Pane.class.isAssignableFrom(type)
                          ? "JavaFX Pane"
                          : "Repeat requires a JavaFX Pane"));
            })
        .toList();
  }
  List<BindingMetadata.RepeatOption> modelCandidates(String type) {
    // A synthetic COMPATIBLE source with an empty path, so each Component is compared directly
    // against the given type; a type of "?" leaves every candidate UNVERIFIED.
    BindingMetadata.RepeatOption source =
    new BindingMetadata.RepeatOption("", type, "COMPATIBLE", "Nested Model type");
    return names.stream().map(n -> component(n, source)).toList();
  }
  List<BindingMetadata.RepeatOption> candidates(String path) {
    return names.stream().map(n -> component(n, path)).toList();
  }
  BindingMetadata.RepeatOption collection(String path) {
    // Checked first, so a path that is both scalar and a collection candidate is reported
    // INCOMPATIBLE.
    if (nonCollections.contains(path))
      return new BindingMetadata.RepeatOption(
          path, "?", "INCOMPATIBLE", "Repeat requires a collection: " + path);
    // For an unknown path, the incomplete flag chooses between UNVERIFIED and INCOMPATIBLE.
    BindingMetadata.RepeatOption c = collections.get(path);
    return c != null
        ? c
        : new BindingMetadata.RepeatOption(
            path,
            "?",
            incomplete ? "UNVERIFIED" : "INCOMPATIBLE",
            incomplete ? "Collection path unresolved" : "No discoverable collection: " + path);
  }
  BindingMetadata.RepeatOption component(String name, String path) {
    return component(name, collection(path));
  }
  BindingMetadata.RepeatOption component(
      String name, BindingMetadata.RepeatOption source) {
    // Results are cached per name, including error results.
    ComponentInfo info = components.computeIfAbsent(name, this::readComponent);
    if (info.error() != null)
      return new BindingMetadata.RepeatOption(
          name, info.declared(), "INCOMPATIBLE", info.error());
    // An incompatible collection leaves nothing to compare, so the Component is reported
    // UNVERIFIED rather than INCOMPATIBLE.
    if (source.status().equals("INCOMPATIBLE"))
      return new BindingMetadata.RepeatOption(
          name, info.declared(), "UNVERIFIED", "Choose a collection to compare element types");
    Class<?> element;
    try {
      // An element name that cannot be loaded is treated as unresolved, which gives UNVERIFIED
      // rather than an error.
      element = source.type().equals("?") ? null : load(source.type());
    } catch (ClassNotFoundException e) {
      element = null;
    }
    // Both the FXML-declared model and the modelProperty value must accept the element. Null or
    // Object constraints are skipped.
    if (element != null && element != Object.class)
      for (Class<?> constraint : Arrays.asList(info.model(), info.property()))
        if (constraint != null && constraint != Object.class && !constraint.isAssignableFrom(element))
          return new BindingMetadata.RepeatOption(
              name,
              info.declared(),
              "INCOMPATIBLE",
              "Collection element "
                  + element.getName()
                  + " is incompatible with Component Model "
                  + constraint.getName());
    // COMPATIBLE needs a COMPATIBLE source, a concrete element and at least one non-Object
    // constraint.
    boolean verified =
        source.status().equals("COMPATIBLE")
            && element != null
            && element != Object.class
            && ((info.model() != null && info.model() != Object.class)
                || (info.property() != null && info.property() != Object.class));
    return new BindingMetadata.RepeatOption(
        name,
        info.declared(),
        verified ? "COMPATIBLE" : "UNVERIFIED",
        verified
            ? "Declared element fits Component Model; construction remains a runtime check"
            : "Collection or Component Model type is unresolved");
  }
  /**
   * Every problem is attached to the pane's "children" property. For the collection and component
   * checks, INCOMPATIBLE maps to ERROR and UNVERIFIED to WARNING.
   */
  List<BindingMetadata.Problem> validate(String pane, String path, String component) {
    ArrayList<BindingMetadata.Problem> problems = new ArrayList<>();
    // An unknown pane is an ERROR, a pane without a type a WARNING, and a non-Pane an ERROR. The
    // collection and component checks still run.
    if (!ids.contains(pane))
      problems.add(
          new BindingMetadata.Problem(
              pane, "children", "ERROR", "Unknown Repeat pane: " + pane));
    else if (!controls.containsKey(pane))
      problems.add(
          new BindingMetadata.Problem(
              pane, "children", "WARNING", "Repeat pane type unavailable"));
    else if (!Pane.class.isAssignableFrom(controls.get(pane)))
      problems.add(
          new BindingMetadata.Problem(
              pane, "children", "ERROR", "Repeat requires a JavaFX Pane"));
    BindingMetadata.RepeatOption c = collection(path);
    if (!c.status().equals("COMPATIBLE"))
      problems.add(
          new BindingMetadata.Problem(
              pane,
              "children",
              c.status().equals("INCOMPATIBLE") ? "ERROR" : "WARNING",
              c.reason()));
    // component(String, String) resolves the collection again through collection(path), so the two
    // checks see the same option.
    BindingMetadata.RepeatOption target = component(component, path);
    if (!target.status().equals("COMPATIBLE"))
      problems.add(
          new BindingMetadata.Problem(
              pane,
              "children",
              target.status().equals("INCOMPATIBLE") ? "ERROR" : "WARNING",
              target.reason()));
    return problems;
  }
  /**
   * The checks run in order: public concrete Parent, then modelProperty, then FXML with fx:root,
   * then a matching root type, then the model. The first failure becomes the cached error.
   * declared stays "?" in errors unless the model name was already read.
   */
  private ComponentInfo readComponent(String name) {
    String declared = "?";
    try {
      Class<?> type = load(name);
      if (!Parent.class.isAssignableFrom(type)
          || !Modifier.isPublic(type.getModifiers())
          || Modifier.isAbstract(type.getModifiers()))
        throw new IllegalArgumentException("Repeat Component must be a public concrete JavaFX Parent");
      // A missing modelProperty throws NoSuchMethodException, which the catch below turns into an
      // error result.
      Method accessor = type.getMethod("modelProperty");
      if (!Property.class.isAssignableFrom(accessor.getReturnType())
          || !ControllerMetadata.accessible(accessor.getDeclaringClass(), true))
        throw new IllegalArgumentException(
            "Component needs an accessible writable modelProperty");
      Class<?> property = GenericPropertyType.of(type, accessor, Map.of()).value();
      Document doc = resource(type);
      Element root = doc.getDocumentElement();
      if (!"http://javafx.com/fxml/1".equals(root.getNamespaceURI())
          || !"root".equals(root.getLocalName()))
        throw new IllegalArgumentException("Component FXML requires fx:root");
      if (root.hasAttributeNS("http://javafx.com/fxml/1", "controller"))
        throw new IllegalArgumentException("Component FXML must not override its Controller");
      // A missing type attribute gives "", which resolves no class, so the check below fails.
      String base = root.getAttribute("type");
      HashSet<Class<?>> roots = new HashSet<>();
      // A dotted fx:root type loads directly. Otherwise a wildcard import "pkg.*" tries pkg.Base,
      // and an explicit import must end in ".Base". Failed loads are ignored, but exactly one
      // class must resolve, and the Component must extend it.
      if (base.contains(".")) roots.add(load(base));
      else
        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
          if (n instanceof ProcessingInstruction pi && pi.getTarget().equals("import")) {
            String imp = pi.getData().trim();
            try {
              // The substring keeps the dot, so "javafx.scene.layout.*" becomes
              // "javafx.scene.layout.VBox" for base "VBox".
              if (imp.endsWith(".*")) roots.add(load(imp.substring(0, imp.length() - 1) + base));
              else if (imp.endsWith("." + base)) roots.add(load(imp));
            } catch (ClassNotFoundException ignored) {
            }
          }
      // Two imports that both resolve, for example two wildcard packages that each hold a class
      // with the base name, also fail this check.
      if (roots.size() != 1 || !roots.iterator().next().isAssignableFrom(type))
        throw new IllegalArgumentException("Component fx:root type is incompatible or unresolved");
      declared = BindingDiscovery.model(doc);
      // An empty model name means none is declared; a name that cannot be loaded throws and
      // becomes an error that shows that name.
      Class<?> model = declared.isEmpty() ? null : load(declared);
      if (declared.isEmpty()) declared = property == null ? "?" : property.getName();
      return new ComponentInfo(model, property, declared, null);
    } catch (Exception | LinkageError e) {
      return new ComponentInfo(
          null,
          null,
          declared,
          "Component unavailable: " + name + ": " + e.getMessage());
    }
  }
  static Document resource(Class<?> type) throws Exception {
    // The FXML is looked up beside the class, with the class's simple name.
    URL resource = type.getResource(type.getSimpleName() + ".fxml");
    if (resource == null)
      throw new IllegalArgumentException("Component FXML unavailable: " + type.getName());
    try (InputStream in = resource.openStream()) {
      // Reading one byte past 512 KiB detects oversize without reading the whole stream. Exactly
      // 524288 bytes is allowed.
      byte[] bytes = in.readNBytes(512 * 1024 + 1);
      if (bytes.length > 512 * 1024) throw new IOException("Component FXML exceeds limit");
      // The bytes are always decoded as UTF-8, whatever encoding the XML declares.
      return BindingDiscovery.parse(new String(bytes, StandardCharsets.UTF_8));
    }
  }
  private void indexResources() throws IOException {
    // A LinkedHashSet removes duplicate entries and keeps the order of the path properties.
    LinkedHashSet<String> entries = new LinkedHashSet<>();
    // An unset property splits to a single empty string, which the loop below skips.
    for (String key : List.of("java.class.path", "jdk.module.path"))
      entries.addAll(Arrays.asList(System.getProperty(key, "").split(File.pathSeparator)));
    // A module path directory holds modular JARs, which are indexed like JAR entries.
    for (String entry : System.getProperty("jdk.module.path", "").split(File.pathSeparator))
      if (!entry.isEmpty() && Files.isDirectory(Path.of(entry)))
        try (Stream<Path> jars = Files.list(Path.of(entry))) {
          jars.map(Path::toString).filter(p -> p.endsWith(".jar")).forEach(entries::add);
        }
    int count = 0;
    for (String entry : entries) {
      if (entry.isEmpty()) continue;
      Path path = Path.of(entry);
      if (Files.isDirectory(path)) {
        try (Stream<Path> files = Files.walk(path)) {
          Iterator<Path> it =
              files.filter(p -> p.toString().endsWith(".fxml")).iterator();
          while (it.hasNext()) {
            // The count spans all entries; the 4097th FXML file aborts the whole discovery.
            if (++count > 4096) throw new IOException("Too many Component resources");
            // Relativizing against the root entry gives a resource name such as com/x/Card.fxml,
            // with '/' separators on every platform.
            index(
                path.relativize(it.next())
                    .toString()
                    .replace(File.separatorChar, '/'));
          }
        }
      } else if (Files.isRegularFile(path) && entry.endsWith(".jar"))
        try (JarFile jar = new JarFile(path.toFile(), false, JarFile.OPEN_READ, Runtime.version())) {
          Iterator<JarEntry> it =
              jar.versionedStream().filter(e -> e.getName().endsWith(".fxml")).iterator();
          while (it.hasNext()) {
            if (++count > 4096) throw new IOException("Too many Component resources");
            index(it.next().getName());
          }
        }
    }
  }
  private void index(String resource) throws IOException {
    // Files under META-INF are never treated as Components.
    if (resource.startsWith("META-INF/")) return;
    // Dropping ".fxml" turns "com/x/Card.fxml" into "com.x.Card". Only a same-named Parent class
    // is kept.
    String name = resource.substring(0, resource.length() - 5).replace('/', '.');
    try {
      Class<?> type = load(name);
      if (Parent.class.isAssignableFrom(type)) names.add(name);
      // The check follows the add, so the 257th name throws and fails construction.
      if (names.size() > 256) throw new IOException("Too many Repeat Components");
    } catch (ClassNotFoundException | LinkageError ignored) {
    }
  }
}
