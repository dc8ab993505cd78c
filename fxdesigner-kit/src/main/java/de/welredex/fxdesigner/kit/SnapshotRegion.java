/*
 * Shows a rendered image of a target with a status strip, and sizes itself from that target's
 * LayoutMetrics so a parent layout treats it like the real control. Until metrics arrive it
 * reports a 300 by 220 preferred size, zero minimum, unbounded maximum and no content bias. Once
 * measurements stores metrics, every size query answers from them. show, updating and failed only
 * change the image or the text, and failed keeps the old image in place.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.protocol.LayoutMetrics;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

public final class SnapshotRegion extends Region {
    private final StringProperty caption = new SimpleStringProperty(this, "caption", "");
    private final ObjectProperty<Pos> alignment =
            new SimpleObjectProperty<>(this, "alignment", Pos.TOP_LEFT);
    private final ImageView pixels = new ImageView();
    private final Label status = new Label("Render preview");
    private LayoutMetrics metrics;


    public Pos getAlignment(){
        return alignment.get();
    }
    public void setAlignment(Pos value){
        alignment.set(value);
    }
    public ObjectProperty<Pos> alignmentProperty() {
        return alignment;
    }

    /** Applies the target's layout metrics; returns whether any of them changed by more than half a pixel. */
    public boolean measurements(LayoutMetrics value) {
        // Example: a stored prefWidth of 100.0 against a new 100.4 is no change, but 100.6 is; the
        // first call always counts as a change because nothing is stored yet.
        boolean changed = metrics == null || Math.abs(metrics.prefWidth() - value.prefWidth()) > .5
                || Math.abs(metrics.prefHeight() - value.prefHeight()) > .5
                || Math.abs(metrics.minWidth() - value.minWidth()) > .5
                || Math.abs(metrics.minHeight() - value.minHeight()) > .5
                || Math.abs(metrics.maxWidth() - value.maxWidth()) > .5
                || Math.abs(metrics.maxHeight() - value.maxHeight()) > .5
                || Math.abs(metrics.baseline() - value.baseline()) > .5
                || !metrics.bias().equals(value.bias());
        // The new values are stored only on a change, so drift below the tolerance adds up against
        // the metrics last laid out.
        if (changed) {
            metrics = value;
            // Makes the parent query the size methods below again.
            requestLayout();
        }
        return changed;
    }
    @Override
    public Orientation getContentBias() {
        // Any bias other than NONE must be an Orientation constant name, otherwise valueOf throws
        // IllegalArgumentException.
        return metrics == null || metrics.bias().equals("NONE") ? null
                : Orientation.valueOf(metrics.bias());
    }
    @Override
    public double getBaselineOffset() {
        return metrics == null ? super.getBaselineOffset() : metrics.baseline();
    }
    @Override
    protected double computeMinWidth(double height) {
        return metrics == null ? 0 : metrics.minWidth();
    }
    @Override
    protected double computeMinHeight(double width) {
        return metrics == null ? 0 : metrics.minHeight();
    }
    @Override
    protected double computeMaxWidth(double height) {
        return metrics == null ? Double.MAX_VALUE : metrics.maxWidth();
    }
    @Override
    protected double computeMaxHeight(double width) {
        return metrics == null ? Double.MAX_VALUE : metrics.maxHeight();
    }
    public void failed() {
        status.setText("Preview failed — retained image is stale; Retry with Render drafts");
    }

    public SnapshotRegion() {
        super();
        getChildren().addAll(pixels, status);
        // Neither child takes mouse events, so clicks reach the region itself.
        pixels.setMouseTransparent(true); status.setMouseTransparent(true);
        setStyle("-fx-background-color:#edf3f8;-fx-border-color:#6b879c");
    }
    public String getCaption() {
        return caption.get();
    }
    public void setCaption(String value) {
        caption.set(value);
    }
    public StringProperty captionProperty() {
        return caption;
    }
    public void show(Image image, String message) { pixels.setImage(image); status.setText(message); requestLayout(); }
    public Image image() { return pixels.getImage(); }
    public String statusText() { return status.getText(); }
    public void updating() { status.setText("Updating…"); }
    @Override protected void layoutChildren() {
        // The image is fitted to the full region size; with ImageView's default preserveRatio of
        // false it is stretched to match.
        pixels.setFitWidth(getWidth()); pixels.setFitHeight(getHeight());
        // The status strip is 24 px high at the bottom and inset 4 px on each side. For example,
        // in a 100 by 10 region it starts at y 0 rather than -14 and is 92 px wide.
        status.resizeRelocate(4, Math.max(0, getHeight() - 24), Math.max(0, getWidth() - 8), 24);
    }
    @Override protected double computePrefWidth(double h) { return metrics == null ? 300 : metrics.prefWidth(); }
    @Override protected double computePrefHeight(double w) { return metrics == null ? 220 : metrics.prefHeight(); }
}
