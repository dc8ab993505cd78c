package de.welredex.example;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.HBox;

/** Component for one Member; its layout and bindings are in MemberView.fxml beside it. */
public class MemberView extends HBox {
    private final ObjectProperty<Member> model = new SimpleObjectProperty<>(this, "model");

    public ObjectProperty<Member> modelProperty() { return model; }
    public Member getModel() { return model.get(); }
    public void setModel(Member value) { model.set(value); }
}
