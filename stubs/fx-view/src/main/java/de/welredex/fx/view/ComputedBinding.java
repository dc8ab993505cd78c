// Stand-in for WelredexLib FX view 1.0.7: sets a control property from a public zero-argument controller method.
package de.welredex.fx.view;

public final class ComputedBinding {
    private String control, property, method;

    public String getControl() { return control; }
    public void setControl(String value) { control = value; }
    public String getProperty() { return property; }
    public void setProperty(String value) { property = value; }
    /** The method name, with or without a leading "#". */
    public String getMethod() { return method; }
    public void setMethod(String value) { method = value; }
}
