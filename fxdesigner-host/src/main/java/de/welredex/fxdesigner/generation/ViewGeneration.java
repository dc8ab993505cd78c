/*
 * Builds FXML form documents from binding metadata. propose turns a model's top-level value,
 * complex and collection attributes into editable Field rows, and generate turns those rows into a
 * GridPane document. generate writes two parts in one pass over the fields: binding definitions
 * inside an fx:define BindingList, and the visible labels and controls, which are buffered and
 * appended after it. Each included field is checked as it is written, and any failure throws
 * before a string is returned. seed is generate with no fields.
 */
package de.welredex.fxdesigner.generation;

import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/** Deterministic generation and validation of standard declarative Views. */
public final class ViewGeneration {
  private ViewGeneration() {}

  /**
   * Lombok generates the constructor for property, which names the control property a
   * DirectBinding targets; Repeat and Table leave it empty because generate never writes a
   * DirectBinding for them.
   */
  @RequiredArgsConstructor
  public enum Control {
    TextField("text"),
    Label("text"),
    CheckBox("selected"),
    ListView("items"),
    Component("model"),
    Repeat(""),
    Table("");

    private final String property;

    public String property() {
      return property;
    }
  }

  public record Column(String attribute, String header, String width) {}

  public record Field(
      String path,
      String label,
      Control control,
      String direction,
      String converter,
      String component,
      List<Column> columns,
      boolean included) {
    /**
     * Copies columns so later changes to the caller's list don't reach the field; a null list
     * throws NullPointerException.
     */
    public Field {
      columns = List.copyOf(columns);
    }

    @Override
    public String toString() {
      return (included ? "✓ " : "– ") + path + " · " + control;
    }
  }

  /**
   * Keeps attributes whose path has no dot and whose kind is VALUE, COMPLEX or COLLECTION, each as
   * an included two-way field labelled with its path. COMPLEX becomes Component; COLLECTION
   * becomes ListView for String, Integer or Boolean elements and Repeat otherwise; VALUE becomes
   * CheckBox for boolean types and TextField otherwise. Component and Repeat get an empty
   * component, which generate rejects until one is chosen.
   */
  public static List<Field> propose(BindingMetadata metadata) {
    return metadata.attributes().stream()
        .filter(
            a ->
                !a.path().contains(".")
                    && Set.of("VALUE", "COMPLEX", "COLLECTION").contains(a.kind()))
        .map(
            a ->
                new Field(
                    a.path(),
                    a.path(),
                    a.kind().equals("COMPLEX")
                        ? Control.Component
                        : a.kind().equals("COLLECTION")
                            ? Set.of("java.lang.String", "java.lang.Integer", "java.lang.Boolean")
                                    .contains(a.elementType())
                                ? Control.ListView
                                : Control.Repeat
                            : Set.of("boolean", "java.lang.Boolean").contains(a.type())
                                ? Control.CheckBox
                                : Control.TextField,
                    "both",
                    "",
                    "",
                    List.of(),
                    true))
        .toList();
  }

  /** Minimal valid creation document; never leaves an invalid document behind. */
  public static String seed(String model, String controller) {
    return generate(model, controller, List.of());
  }

  /**
   * One-based and tied to a field's position in the full list, so if index 0 is excluded the first
   * control written is field2.
   */
  public static String id(int index) {
    return "field" + (index + 1);
  }

  /**
   * Accepts only dotted identifier names: "com.acme.Person" passes, while "Person" or
   * "com..Person" throws. Accepted names contain only word characters and dots, so generate
   * appends them unescaped.
   */
  private static String type(String value) {
    if (!value.matches("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)+"))
      throw new IllegalArgumentException("Choose a fully qualified class: " + value);
    return value;
  }

  /** Encodes typed data without allowing XML-significant or illegal characters through. */
  public static String xml(String value) {
    // Lone surrogates show up here as code points between 0xd800 and 0xdfff and are rejected;
    // well-formed pairs arrive as one supplementary code point and pass.
    for (int c : value.codePoints().toArray())
      if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t')
          || c == 0xfffe
          || c == 0xffff
          || (c >= 0xd800 && c <= 0xdfff))
        throw new IllegalArgumentException("Invalid XML character");
    // & is replaced first so the entities added afterwards are not escaped again; line breaks and
    // tabs become character references so attribute-value normalization doesn't turn them into
    // spaces. Apostrophes are kept, as this class writes only double-quoted attributes.
    return value.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("\r", "&#13;")
        .replace("\n", "&#10;")
        .replace("\t", "&#9;");
  }

  public static String generate(String model, String controller, List<Field> fields) {
    type(model);
    if (!controller.isBlank()) type(controller);
    var out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    out.append("<?welredex-model ").append(model).append("?>\n");
    for (var name :
        List.of(
            "javafx.scene.layout.GridPane",
            "javafx.scene.layout.VBox",
            "javafx.scene.control.Label",
            "javafx.scene.control.TextField",
            "javafx.scene.control.CheckBox",
            "javafx.scene.control.ListView",
            "de.welredex.fx.view.BindingList",
            "de.welredex.fx.view.DirectBinding",
            "de.welredex.fx.view.Repeat",
            "de.welredex.fx.view.Table",
            "de.welredex.fx.view.Column"))
      out.append("<?import ").append(name).append("?>\n");
    out.append("<GridPane xmlns:fx=\"http://javafx.com/fxml/1\" hgap=\"12\" vgap=\"10\" prefWidth=\"600\"");
    if (!controller.isBlank()) out.append(" fx:controller=\"").append(controller).append('"');
    out.append(">\n  <fx:define><BindingList>\n");
    // body collects the visible nodes while out receives the bindings, so one loop fills both and
    // the nodes can follow the closing fx:define.
    var body = new StringBuilder();
    var paths = new HashSet<String>();
    int row = 0;
    for (int i = 0; i < fields.size(); i++) {
      var f = fields.get(i);
      if (!f.included()) continue;
      // Dotted paths are allowed here, unlike in propose; short-circuiting means the set only
      // records paths that matched, and a repeat throws.
      if (!f.path().matches("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*") || !paths.add(f.path()))
        throw new IllegalArgumentException("Invalid or duplicate Attribute: " + f.path());
      if (!Set.of("view", "model", "both").contains(f.direction()))
        throw new IllegalArgumentException("Invalid binding direction");
      var id = id(i);
      var tag = f.control().name();
      // These three need a component type, so an empty component fails type().
      if (Set.of(Control.Component, Control.Repeat, Control.Table).contains(f.control()))
        type(f.component());
      if (!f.converter().isBlank()) type(f.converter());
      if (f.control() == Control.Repeat)
        out.append("    <Repeat pane=\"")
            .append(id)
            .append("\" collection=\"")
            .append(f.path())
            .append("\" component=\"")
            .append(f.component())
            .append("\"/>\n");
      else if (f.control() == Control.Table) {
        // No DirectBinding: the Table element carries its collection itself.
      } else {
        out.append("    <DirectBinding control=\"")
            .append(id)
            .append("\" property=\"")
            .append(f.control().property())
            .append("\" path=\"")
            .append(f.path())
            .append("\" direction=\"")
            .append(f.direction())
            .append('"');
        if (!f.converter().isBlank())
          out.append(" converter=\"").append(f.converter()).append('"');
        out.append("/>\n");
      }
      // Component shows the component class itself and Repeat a VBox that its binding names
      // through pane; other controls use their enum name, such as Table or TextField.
      if (f.control() == Control.Component) tag = f.component();
      if (f.control() == Control.Repeat) tag = "VBox";
      var special =
          Set.of(
                  Control.Component, Control.Repeat, Control.Table, Control.ListView)
              .contains(f.control());
      // Example: a TextField then a ListView put the first label and field both on row 0, the
      // ListView's label on row 1 spanning two columns and the list on row 2, leaving row at 3.
      var labelRow = row++;
      int controlRow = special ? row++ : labelRow;
      body.append("  <Label text=\"")
          .append(xml(f.label().replaceFirst("^(?=[\\\\%$@]|#\\{)", "\\\\")))
          .append("\" GridPane.rowIndex=\"")
          .append(labelRow)
          .append("\" GridPane.columnIndex=\"0\" GridPane.columnSpan=\"")
          .append(special ? 2 : 1)
          .append("\"/>\n");
      body.append("  <").append(tag).append(" fx:id=\"")
          .append(id)
          .append("\" GridPane.rowIndex=\"")
          .append(controlRow)
          .append("\" GridPane.columnIndex=\"")
          .append(special ? 0 : 1)
          .append("\" GridPane.columnSpan=\"")
          .append(special ? 2 : 1)
          .append("\" GridPane.hgrow=\"ALWAYS\"");
      if (f.control() == Control.Table) {
        if (f.columns().isEmpty())
          throw new IllegalArgumentException("Choose Columns for " + f.path());
        body.append(" collection=\"").append(f.path()).append("\" row=\"")
            .append(f.component()).append("\">\n");
        var cols = new HashSet<String>();
        for (var c : f.columns()) {
          // Column attributes must be one undotted identifier and unique within the table.
          if (!c.attribute().matches("[A-Za-z_][\\w]*") || !cols.add(c.attribute()))
            throw new IllegalArgumentException("Invalid or duplicate Column Attribute");
          body.append("    <Column attribute=\"")
              .append(c.attribute())
              .append("\" header=\"")
              .append(xml(c.header().replaceFirst("^(?=[\\\\%$@]|#\\{)", "\\\\")))
              .append('"');
          if (!c.width().isBlank()) {
            // Non-numeric text throws NumberFormatException, and "0", "-5", "NaN" or "Infinity"
            // fail the check below; the text as typed, e.g. "120.0", is written rather than the
            // parsed number.
            var width = Double.parseDouble(c.width());
            if (!Double.isFinite(width) || width <= 0)
              throw new IllegalArgumentException("Column width must be positive");
            body.append(" width=\"").append(c.width()).append('"');
          }
          body.append("/>\n");
        }
        body.append("  </Table>\n");
      } else {
        body.append("/>\n");
      }
    }
    out.append("  </BindingList></fx:define>\n").append(body).append("</GridPane>\n");
    return out.toString();
  }
}
