// Stand-in for WelredexLib FX view 1.0.7: one column of a Table.
package de.welredex.fx.view;

public final class Column {
    private String attribute, header, width;

    public String getAttribute() { return attribute; }
    public void setAttribute(String value) { attribute = value; }
    /** Defaults to the attribute name. */
    public String getHeader() { return header == null ? attribute : header; }
    public void setHeader(String value) { header = value; }
    public String getWidth() { return width; }
    public void setWidth(String value) { width = value; }
}
