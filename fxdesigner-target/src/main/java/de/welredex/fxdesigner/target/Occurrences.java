/*
 * Gives rendered JavaFX nodes sequential identities of the form "occurrence-N", resolves such
 * identities back to nodes, and builds a flat property catalog of a rendered tree. Both resolve
 * and catalog walk the tree depth-first with collect and then call prune, which drops bookkeeping
 * for nodes no longer in the tree. This keeps the three maps, which persist across calls, in step
 * with each other. An identity is renewed when the object returned by a node's getModel changes by
 * reference. Resolve falls back to the declaration key stored in node properties, then to the node
 * id.
 */
package de.welredex.fxdesigner.target;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;

/** Owns rendered Occurrence identity and property catalogs. */
public final class Occurrences {
  /**
   * Property-map key shared by setKey and getKey, so a key stored on a node is seen by resolve and
   * catalog.
   */
  private static final String KEY = "de.welredex.fxdesigner.declaration";

  /** Stores the declaration key on a rendered occurrence. */
  public static void setKey(Node node, String value) {
    node.getProperties().put(KEY, value);
  }

  /** Returns the declaration key stored on a rendered occurrence. */
  public static String getKey(Node node) {
    return (String) node.getProperties().get(KEY);
  }
  /**
   * Last model seen per node, compared by reference to detect a replaced Component Model.
   */
  private final IdentityHashMap<Node, Object> models = new IdentityHashMap<>();
  /**
   * Identity-keyed so that distinct nodes stay distinct even when equals would match them.
   */
  private final IdentityHashMap<Node, String> identities = new IdentityHashMap<>();
  /**
   * Reverse lookup from identity to node, kept in step with identities by identify and prune.
   */
  private final Map<String, Node> nodes = new LinkedHashMap<>();
  /**
   * Only ever increases, so a renewed or pruned identity number is never handed out again.
   */
  private int sequence;
  /** Returns the stable Occurrence identity, renewed when the Component Model changes. */
  public String identify(Node node) {
    Object model = null;
    try {
      // A node without a public getModel keeps a null model, so its identity never renews, while
      // any other reflective failure aborts.
      model = node.getClass().getMethod("getModel").invoke(node);
    } catch (NoSuchMethodException ignored) {
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException("Cannot identify Component Model", failure);
    }
    // On a changed model the old identity leaves both maps, so computeIfAbsent issues a fresh one;
    // e.g. a node holding occurrence-3 whose model is replaced while sequence is 7 becomes
    // occurrence-7.
    if (models.containsKey(node) && models.get(node) != model) nodes.remove(identities.remove(node));
    models.put(node, model);
    return identities.computeIfAbsent(
        node,
        n -> {
          String id = "occurrence-" + sequence++;
          nodes.put(id, n);
          return id;
        });
  }
  /** Resolves a stable identity to a unique rendered occurrence. */
  public Node resolve(Parent root, String key) {
    ArrayList<Node> all = new ArrayList<>();
    collect(root, all);
    prune(all);
    // Identifying every live node first assigns numbers in depth-first order and renews changed
    // ones before the lookup.
    all.forEach(this::identify);
    if (key.isEmpty()) return root;
    Node occurrence = nodes.get(key);
    // A stored identity only counts if its node is still in the current tree.
    if (occurrence != null && all.contains(occurrence)) return occurrence;
    List<Node> matches = all.stream().filter(n -> key.equals(getKey(n))).toList();
    // Node ids are tried only when no declaration key matches; zero or several matches in the
    // chosen pass throw.
    if (matches.isEmpty()) matches = all.stream().filter(n -> key.equals(n.getId())).toList();
    if (matches.size() != 1) {
      throw new IllegalArgumentException("No unique rendered occurrence: " + key);
    }
    return matches.getFirst();
  }
  /** Returns catalog properties of the rendered occurrences, skipping JavaFX nodes below the root. */
  public Map<String, String> catalog(Parent root) {
    ArrayList<Node> all = new ArrayList<>();
    collect(root, all);
    prune(all);
    LinkedHashMap<String, String> data = new LinkedHashMap<>();
    int i = 0;
    for (Node node : all) {
      // Nodes of javafx.* classes other than the root get no entry, and i counts only emitted
      // entries, so indices stay contiguous even though a parent may be one of the skipped nodes.
      if (node != root
          && node.getClass().getName().startsWith("javafx.")) continue;
      String p = "occurrence." + i++ + ".";
      data.put(p + "id", identify(node));
      data.put(p + "parent", node.getParent() == null ? "" : identify(node.getParent()));
      data.put(p + "type", node.getClass().getName());
      data.put(p + "key", Objects.toString(getKey(node), ""));
      URL resource =
          node.getClass().getResource(node.getClass().getSimpleName() + ".fxml");
      data.put(p + "resource", resource == null ? "" : resource.toString());
    }
    data.put("count", "" + i);
    return data;
  }
  private void prune(List<Node> all) {
    // Identity-based set so liveness is judged the same way as in the identity maps.
    Set<Node> live = Collections.newSetFromMap(new IdentityHashMap<>());
    live.addAll(all);
    identities
        .keySet()
        .removeIf(
            n -> {
              if (live.contains(n)) return false;
              // The predicate runs before removeIf drops the entry, so the identity can still be
              // read here.
              nodes.remove(identities.get(n));
              models.remove(n);
              return true;
            });
  }
  private static void collect(Node node, List<Node> all) {
    // Checked before adding, so a walk collects at most 10,000 nodes before failing.
    if (all.size() >= 10_000) throw new IllegalStateException("Occurrence limit exceeded");
    all.add(node);
    if (node instanceof Parent p)
      p.getChildrenUnmodifiable().forEach(n -> collect(n, all));
  }
}
