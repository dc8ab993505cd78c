// Stand-in for WelredexLib FX view 1.0.7: a table node showing a header of its Columns and one row
// component per element of a Model collection.
package de.welredex.fx.view;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

@DefaultProperty("columns")
public class Table extends VBox {
    private final ObservableList<Column> columns = FXCollections.observableArrayList();
    private String collection, row;

    public ObservableList<Column> getColumns() { return columns; }
    public String getCollection() { return collection; }
    public void setCollection(String value) { collection = value; }
    /** Class name of the fx:root row component; its i-th child shows the i-th Column. */
    public String getRow() { return row; }
    public void setRow(String value) { row = value; }

    void show(List<Parent> rows) {
        HBox header = new HBox();
        header.getStyleClass().add("table-header");
        if (!rows.isEmpty() && rows.getFirst() instanceof HBox first) {
            header.setSpacing(first.getSpacing());
        }
        for (Column column : columns) {
            header.getChildren().add(size(new Label(column.getHeader()), column));
        }
        List<Node> content = new ArrayList<>(List.of(header));
        for (Parent r : rows) {
            List<Node> fields = r.getChildrenUnmodifiable();
            for (int i = 0; i < columns.size() && i < fields.size(); i++) {
                size(fields.get(i), columns.get(i));
            }
            content.add(r);
        }
        getChildren().setAll(content);
    }

    private static Node size(Node node, Column column) {
        if (column.getWidth() != null && !column.getWidth().isBlank() && node instanceof Region region) {
            region.setPrefWidth(Double.parseDouble(column.getWidth()));
        }
        return node;
    }
}
