package de.welredex.fxdesigner.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.welredex.fxdesigner.generation.ViewGeneration.Column;
import de.welredex.fxdesigner.generation.ViewGeneration.Control;
import de.welredex.fxdesigner.generation.ViewGeneration.Field;
import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ViewGenerationTest {
  private static Document parse(String xml) throws Exception {
    var factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static Element element(Document document, String tag, int index) {
    return (Element) document.getElementsByTagName(tag).item(index);
  }

  private static Field field(String path, Control control, String component, List<Column> columns) {
    return new Field(path, path, control, "both", "", component, columns, true);
  }

  @Test
  void proposesFieldsFromTheModelAndGeneratesAWellFormedBoundView() throws Exception {
    var metadata = new BindingMetadata("a.Model", "", "both", List.of(
        new BindingMetadata.Attribute("name", "java.lang.String", "VALUE", ""),
        new BindingMetadata.Attribute("active", "boolean", "VALUE", ""),
        new BindingMetadata.Attribute("tags", "java.util.List", "COLLECTION", "java.lang.String"),
        new BindingMetadata.Attribute("address", "a.Address", "COMPLEX", ""),
        new BindingMetadata.Attribute("address.city", "java.lang.String", "VALUE", ""),
        new BindingMetadata.Attribute("items", "java.util.List", "COLLECTION", "a.Item"),
        new BindingMetadata.Attribute("save", "void", "COMMAND", "")), List.of(), List.of());
    var fields = new ArrayList<>(ViewGeneration.propose(metadata));
    assertEquals(List.of(Control.TextField, Control.CheckBox, Control.ListView, Control.Component, Control.Repeat),
        fields.stream().map(Field::control).toList());
    fields.set(0, new Field("name", "Name <&\"\n>", Control.TextField, "view", "a.Upper", "", List.of(), true));
    fields.set(1, new Field("active", "active", Control.CheckBox, "both", "", "", List.of(), false));
    fields.set(3, field("address", Control.Component, "a.AddressView", List.of()));
    fields.set(4, field("items", Control.Repeat, "a.ItemView", List.of()));
    fields.add(field("orders", Control.Table, "a.Order", List.of(new Column("id", "Id", ""), new Column("total", "Sum & tax", "120.0"))));
    var view = parse(ViewGeneration.generate("a.Model", "a.Controller", fields));

    assertEquals("a.Controller", view.getDocumentElement().getAttributeNS("http://javafx.com/fxml/1", "controller"));
    var name = element(view, "DirectBinding", 0);
    assertEquals(List.of("field1", "text", "name", "view", "a.Upper"), List.of(name.getAttribute("control"),
        name.getAttribute("property"), name.getAttribute("path"), name.getAttribute("direction"), name.getAttribute("converter")));
    assertEquals("Name <&\"\n>", element(view, "Label", 0).getAttribute("text"));
    assertEquals(List.of("field3", "field4"), List.of(element(view, "DirectBinding", 1).getAttribute("control"),
        element(view, "DirectBinding", 2).getAttribute("control")));
    assertEquals(3, view.getElementsByTagName("DirectBinding").getLength());
    assertEquals("field5", element(view, "Repeat", 0).getAttribute("pane"));
    assertEquals("field5", element(view, "VBox", 0).getAttributeNS("http://javafx.com/fxml/1", "id"));
    assertEquals("field4", element(view, "a.AddressView", 0).getAttributeNS("http://javafx.com/fxml/1", "id"));
    var table = element(view, "Table", 0);
    assertEquals(List.of("orders", "a.Order", "8"), List.of(table.getAttribute("collection"), table.getAttribute("row"),
        table.getAttribute("GridPane.rowIndex")));
    assertEquals("Sum & tax", element(view, "Column", 1).getAttribute("header"));
    assertEquals("120.0", element(view, "Column", 1).getAttribute("width"));
    assertEquals(0, parse(ViewGeneration.seed("a.Model", "")).getElementsByTagName("DirectBinding").getLength());
  }

  @Test
  void refusesUnqualifiedTypesDuplicateOrInvalidFieldsBadColumnsAndIllegalCharacters() {
    var text = field("name", Control.TextField, "", List.of());
    assertThrows(IllegalArgumentException.class, () -> ViewGeneration.generate("Model", "", List.of()));
    assertThrows(IllegalArgumentException.class, () -> ViewGeneration.generate("a.Model", "Controller", List.of()));
    for (var fields : List.of(List.of(text, text),
        List.of(new Field("name", "n", Control.TextField, "up", "", "", List.of(), true)),
        List.of(new Field("name", "n", Control.TextField, "both", "Upper", "", List.of(), true)),
        List.of(field("address", Control.Component, "AddressView", List.of())),
        List.of(field("orders", Control.Table, "a.Order", List.of())),
        List.of(field("orders", Control.Table, "a.Order", List.of(new Column("id", "", ""), new Column("id", "", "")))),
        List.of(field("orders", Control.Table, "a.Order", List.of(new Column("id", "", "0")))),
        List.of(field("orders", Control.Table, "a.Order", List.of(new Column("id", "", "wide")))),
        List.of(new Field("name", "bell\u0007", Control.TextField, "both", "", "", List.of(), true))))
      assertThrows(IllegalArgumentException.class, () -> ViewGeneration.generate("a.Model", "", fields));
    assertEquals(2, ViewGeneration.generate("a.Model", "", List.of(text,
        new Field("name", "again", Control.TextField, "both", "", "", List.of(), false))).split("<Label").length);
  }
}
