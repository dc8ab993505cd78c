// Stand-in for WelredexLib FX view 1.0.7: connects a button or menu item to a ViewModel Command.
package de.welredex.fx.view;

public final class CommandBinding {
    private String control, path;

    public String getControl() { return control; }
    public void setControl(String value) { control = value; }
    /** Names the ViewModel getter: "save" reads getSave(). */
    public String getPath() { return path; }
    public void setPath(String value) { path = value; }
}
