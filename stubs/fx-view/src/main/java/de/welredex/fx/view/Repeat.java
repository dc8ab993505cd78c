// Stand-in for WelredexLib FX view 1.0.7: fills a pane with one component per element of a Model collection.
package de.welredex.fx.view;

public final class Repeat {
    private String pane, collection, component;

    public String getPane() { return pane; }
    public void setPane(String value) { pane = value; }
    public String getCollection() { return collection; }
    public void setCollection(String value) { collection = value; }
    /** Class name of an fx:root component taking the element as its model. */
    public String getComponent() { return component; }
    public void setComponent(String value) { component = value; }
}
