// Stand-in for WelredexLib FX view 1.0.7: binds a control property to a Model path.
package de.welredex.fx.view;

public final class DirectBinding {
    private String control, property, path, direction = "view", converter = "";

    public String getControl() { return control; }
    public void setControl(String value) { control = value; }
    public String getProperty() { return property; }
    public void setProperty(String value) { property = value; }
    public String getPath() { return path; }
    public void setPath(String value) { path = value; }
    /** "view" (Model to control), "model" (control to Model) or "both". */
    public String getDirection() { return direction; }
    public void setDirection(String value) { direction = value; }
    /** Class name of a Converter, or empty. */
    public String getConverter() { return converter; }
    public void setConverter(String value) { converter = value; }
}
