/*
 * Edits the DataGrid and DockPane structure of an FXML text. load parses the text into a
 * GridDockDocument, builds a tree of its elements and restores the earlier selection. Selecting a
 * tree node runs select, which offers settings for the element's type and shows only the controls
 * that fit it; showValue then sets up the value input for the chosen setting. Each button asks doc
 * for replacements, and edit passes any non-empty result with the current document text to submit.
 * The handlers and the cell factory read doc, which only load assigns.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.w3c.dom.Element;

/** Grid and dock structure editor. */
final class GridDockEditor extends VBox {
  /**
   * Tree items hold the DOM elements themselves; the root is an unlabelled holder for the
   * top-level elements.
   */
  private final TreeView<Element> tree = new TreeView<>();
  /**
   * setting lists the property names for the selected element's type, value edits the chosen one,
   * and area picks the dock area for the area buttons.
   */
  private final ComboBox<String> setting = new ComboBox<>(), value = new ComboBox<>(), area = new ComboBox<>();
  private final ComboBox<String> groupKey = new ComboBox<>();
  private final TextField groupText = new TextField();
  private final FlowPane groupFields = new FlowPane(6, 4);
  private final Label setupHint = new Label("Saved setups use the setup ID and version. Restoring an older version requires a migration."), message = new Label(),
      signals = new Label("Selection outputs (read-only): selectedKey, selectedKeys, selectedElement, selectedElements");
  /**
   * Replaced on each successful parse; when parsing fails it keeps the previous document while the
   * tree is cleared.
   */
  private GridDockDocument doc;
  private final java.util.function.Consumer<FormDocument.Edit> submit;
  private final java.util.function.Consumer<BindingDocument.Values> binding;
  private final Button apply, bind, add, remove, earlier, later, addArea, moveArea, split;

  GridDockEditor(java.util.function.Consumer<FormDocument.Edit> submit,
      java.util.function.Consumer<BindingDocument.Values> binding) {
    super(4);
    this.submit = submit;
    this.binding = binding;
    tree.setId("declaration-tree");
    tree.setShowRoot(false);
    tree.setPrefHeight(155);
    tree.setMinHeight(88);
    tree.setCellFactory(view -> new TreeCell<>() {
      @Override
      protected void updateItem(Element e, boolean empty) {
        super.updateItem(e, empty);
        setText(empty || e == null ? null : doc.label(e));
      }
    });
    setting.setId("declaration-property");
    value.setId("declaration-value");
    message.setId("declaration-message");
    value.setEditable(true);
    value.setPrefWidth(180);
    area.setId("dock-area");
    area.getItems().addAll(GridDockDocument.AREAS);
    area.setValue("center");
    // Reads the editor text rather than the combo value, so typed text that was never committed is
    // still applied.
    apply = button("Apply setting", () -> edit(() -> doc.set(selected(), setting.getValue(), value.getEditor().getText().trim())));
    groupKey.setId("group-label-key");
    groupKey.setEditable(true);
    groupKey.setPromptText("Group key");
    groupText.setId("group-label-text");
    groupText.setPromptText("Displayed label");
    // Picking a key fills in its current label, or an empty field when the element has no label
    // for that key.
    groupKey.setOnAction(event -> {
      if (selected() != null && groupKey.getValue() != null)
        groupText.setText(doc.groupLabels(selected()).getOrDefault(groupKey.getValue(), ""));
    });
    groupFields.getChildren().addAll(groupKey, groupText,
        button("Set group label", () -> edit(() -> doc.groupLabel(selected(), groupKey.getEditor().getText(), groupText.getText(), false))),
        button("Remove group label", () -> edit(() -> doc.groupLabel(selected(), groupKey.getEditor().getText(), "", true))));
    setupHint.setWrapText(true);
    bind = button("Edit data binding", () -> {
      // DOM returns an empty string for a missing attribute, so a grid without an fx:id reaches
      // the check below.
      String id = selected().getAttributeNS("http://javafx.com/fxml/1", "id");
      if (id.isEmpty()) {
        message.setText("Give the grid an fx:id under Structure first.");
        return;
      }
      String field = setting.getValue();
      // The binding editor gets the grid's fx:id and the selected setting as the field.
      binding.accept(new BindingDocument.Values(id, field, "", "view", ""));
    });
    add = button("Add column", () -> edit(() -> doc.addColumn(selected())));
    remove = button("Delete column", () -> edit(() -> doc.removeColumn(selected())));
    earlier = button("Earlier", () -> edit(() -> doc.move(selected(), -1)));
    later = button("Later", () -> edit(() -> doc.move(selected(), 1)));
    addArea = button("Add area with group", () -> edit(() -> doc.addArea(selected(), area.getValue())));
    moveArea = button("Move area", () -> edit(() -> doc.moveArea(selected(), area.getValue())));
    split = button("Split branch", () -> edit(() -> doc.split(selected())));
    signals.setWrapText(true);
    message.setWrapText(true);
    getChildren().addAll(tree, new FlowPane(6, 4, setting, value, apply, bind),
        new FlowPane(6, 4, add, earlier, later, remove, area, addArea, moveArea, split), groupFields, setupHint, signals, message);
    // Any selection change, including the one load makes, refreshes the controls.
    tree.getSelectionModel().selectedItemProperty().addListener((observable, old, now) -> select());
    setting.valueProperty().addListener((observable, old, now) -> showValue());
  }

  private static Button button(String text, Runnable action) {
    Button button = new Button(text);
    button.setOnAction(event -> action.run());
    return button;
  }

  private Element selected() {
    TreeItem<Element> item = tree.getSelectionModel().getSelectedItem();
    return item == null ? null : item.getValue();
  }

  /**
   * Any RuntimeException from the action is shown as the message and nothing is submitted. The
   * message is cleared only on success. An empty replacement list submits nothing.
   */
  private void edit(java.util.function.Supplier<List<EditBatch.Replacement>> action) {
    try {
      List<EditBatch.Replacement> edits = action.get();
      message.setText("");
      if (!edits.isEmpty())
        submit.accept(new FormDocument.Edit(doc.xml.text, edits, ""));
    } catch (RuntimeException ex) {
      message.setText(ex.getMessage());
    }
  }

  /**
   * Builds the subtree recursively from doc.branches, with every level expanded.
   */
  private TreeItem<Element> item(Element e) {
    TreeItem<Element> node = new TreeItem<>(e);
    node.setExpanded(true);
    for (Element child : doc.branches(e))
      node.getChildren().add(item(child));
    return node;
  }

  /** @param text raw FXML document */
  void load(String text, boolean writable) {
    // Before the tree is rebuilt, record the selection as a label plus a path of child indices
    // from the root. For example, the second child of the first top-level element gives the path
    // [0, 1].
    Element previous = selected();
    String label = previous == null ? "" : doc.label(previous);
    TreeItem<Element> old = tree.getSelectionModel().getSelectedItem();
    java.util.LinkedList<Integer> path = new java.util.LinkedList<>();
    for (TreeItem<Element> n = old; n != null && n.getParent() != null; n = n.getParent())
      path.addFirst(n.getParent().getChildren().indexOf(n));
    String field = setting.getValue();
    try {
      doc = new GridDockDocument(text);
      TreeItem<Element> root = new TreeItem<>();
      root.setExpanded(true);
      for (Element element : doc.roots())
        root.getChildren().add(item(element));
      tree.setRoot(root);
      setDisable(!writable);
      TreeItem<Element> match = root;
      // Follow the old path while its indices exist. At the first index that is out of range, stop
      // at the deepest node reached.
      for (int i : path) {
        if (i >= match.getChildren().size())
          break;
        match = match.getChildren().get(i);
      }
      // Fall back to the first top-level element when the old path matches nothing deeper.
      if (match == root && !root.getChildren().isEmpty())
        match = root.getChildren().getFirst();
      // If the node at the old position now has a different label, look for a sibling with the old
      // label. After "Earlier" moves a column from index 2 to 1, the path points at the column
      // that was displaced, and this search finds the moved one.
      if (match.getValue() != null && !doc.label(match.getValue()).equals(label) && match.getParent() != null)
        match = match.getParent().getChildren().stream()
            .filter(n -> doc.label(n.getValue()).equals(label)).findFirst().orElse(match);
      tree.getSelectionModel().select(match);
      select();
      // select has already chosen the first setting; bring back the earlier one if the new element
      // still offers it.
      if (setting.getItems().contains(field))
        setting.setValue(field);
      message
        .setText(root.getChildren().isEmpty() ? "No DataGrid or DockPane in this view." : "");
    } catch (Exception ex) {
      // A broken document must not be edited.
      tree.setRoot(null);
      setDisable(true);
      message.setText(ex.getMessage());
    }
  }

  /**
   * Clearing managed as well as visible keeps hidden controls from taking layout space.
   */
  private static void visible(javafx.scene.Node node, boolean flag) {
    node.setVisible(flag);
    node.setManaged(flag);
  }

  private void select() {
    Element e = selected();
    // With nothing selected the type is empty, so no settings are offered and the setting box is
    // hidden.
    String type = e == null ? "" : doc.type(e);
    boolean grid = type.equals("DataGrid"), column = type.equals("DataGridColumn");
    setting.getItems().setAll(GridDockDocument.SETTINGS.getOrDefault(type, List.of()));
    setting.getSelectionModel().selectFirst();
    // Controls that do not belong to the selected structural element never remain
    // visible.
    for (javafx.scene.control.Labeled node : List.of(
        add, signals))
      visible(node, grid || column);
    for (Button node : List.of(earlier, later, remove))
      visible(node, column);
    // Area controls appear for any selected element that is neither a grid nor a column.
    for (Control node : List.of(area, addArea))
      visible(node, e != null && !grid && !column);
    // Only area elements other than center can be moved to another area.
    visible(moveArea, e != null && GridDockDocument.AREAS.contains(e.getTagName()) && !e.getTagName().equals("center"));
    visible(split, type.equals("DockGroupDefinition") || type.equals("DockSplitDefinition"));
    visible(setting, !setting.getItems().isEmpty());
    message.setText("");
    showValue();
  }

  private void showValue() {
    String field = setting.getValue();
    Element e = selected();
    // items and source are edited through the binding editor, and groupLabels through the group
    // fields. Every other setting uses the plain value box.
    boolean input = "items".equals(field) || "source".equals(field);
    boolean labels = e != null && "groupLabels".equals(field);
    visible(groupFields, labels);
    visible(setupHint, "setupId".equals(field) || "setupVersion".equals(field));
    if (labels) {
      groupKey.getItems().setAll(doc.groupLabels(e).keySet());
      // Clearing first makes selectFirst a real value change, so the key's action handler runs and
      // fills in the label text for the first key.
      groupKey.getSelectionModel().clearSelection();
      groupKey.getEditor().clear();
      groupText.clear();
      groupKey.getSelectionModel().selectFirst();
    }
    boolean editable = e != null && field != null && !input && !labels;
    visible(bind, input);
    visible(apply, editable);
    visible(value, editable);
    if (!editable)
      return;
    // Show why the field is empty without treating the default as a document value.
    String hint = doc.type(e).equals("DockGroupDefinition")
        ? (switch (field) {
          case "persistent" -> "Default: true";
          case "splitDirections" -> "Default: ALL";
          case "minimumWidth", "minimumHeight" -> "Default: 80 px";
          default -> "";
        })
        : "";
    if (doc.type(e).equals("DataGridColumn") && GridDockDocument.COLUMN_WIDTHS.containsKey(field)) {
      // When a width is not an attribute but is set as a nested FXML element, the prompt says so
      // instead of showing the default.
      hint = GridDockDocument.property(e, field) == null
          ? "Default: " + GridDockDocument.COLUMN_WIDTHS.get(field) + " px"
          : "Nested FXML value";
      value.setTooltip(new Tooltip("minimumWidth ≤ width ≤ maximumWidth. FXML references are resolved at runtime."));
    } else
      value.setTooltip(null);
    value.setPromptText(hint);
    if ("attribute".equals(field) || "groupAttribute".equals(field)) {
      // Suggestions come from the columns of the enclosing DataGrid, using each column's
      // attribute, or its id if it has none. Blank names are dropped and duplicates removed.
      // Columns with attribute="name" and id="qty" give [name, qty].
      List<Element> columns = doc.branches(doc.parentOfType(e, "DataGrid"));
      value.getItems().setAll(columns.stream()
          .map(column -> column.getAttribute(column.hasAttribute("attribute") ? "attribute" : "id"))
          .filter(name -> !name.isBlank()).distinct().toList());
      value.setTooltip(new Tooltip("Row attributes used by this grid. You can also enter another row attribute."));
    } else
      value.getItems().setAll(GridDockDocument.options(field));
    // DOM gives an empty string for a missing attribute, so the prompt hint shows through.
    value.setValue(e.getAttribute(field));
    value.getEditor().setText(e.getAttribute(field));
  }
}
