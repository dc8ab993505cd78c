/*
 * Draws colored underlines under the source ranges of diagnostics, but only while the displayed
 * text still equals the text those diagnostics were computed for. `diagnostics` stores that text
 * snapshot and an immutable copy of the list, then asks the skin to refresh. The skin marks itself
 * dirty on text, font, size or wrap changes and rebuilds all underline paths during the next
 * layout pass.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.host.HostServices.Diagnostic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Skin;
import javafx.scene.control.TextArea;
import javafx.scene.control.skin.TextAreaSkin;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;

final class DiagnosticTextArea extends TextArea {
	private String diagnosedText = "";
	private List<Diagnostic> diagnostics = List.of();
	/**
	 * The text argument is the snapshot the diagnostics describe, and later comparison with the
	 * live text hides stale underlines. Before a skin exists nothing is refreshed here, but the
	 * new skin starts dirty, so its first layout draws them.
	 */
	void diagnostics(String text, List<Diagnostic> values) {diagnosedText = text;diagnostics = List.copyOf(values);if (getSkin() instanceof HighlightSkin skin) skin.refresh();}
	DiagnosticTextArea() {setId("fxml-source");}
	protected Skin<?> createDefaultSkin() {return new HighlightSkin(this);}
	private static final class HighlightSkin extends TextAreaSkin {
		private final DiagnosticTextArea area;
		private final List<Node> marks = new ArrayList<>();
		/**
		 * Starts true so the first layout after skin creation draws diagnostics that were set
		 * before the skin existed.
		 */
		private boolean dirty = true;
		HighlightSkin(DiagnosticTextArea area) {
			super(area);this.area = area;
			registerChangeListener(area.textProperty(), observed -> refresh());
			registerChangeListener(area.fontProperty(), observed -> refresh());
			registerChangeListener(area.widthProperty(), observed -> refresh());
			registerChangeListener(area.heightProperty(), observed -> refresh());
			registerChangeListener(area.wrapTextProperty(), observed -> refresh());
		}
		/**
		 * Only flags the skin and requests layout, so the underlines are rebuilt in
		 * `layoutChildren` after the text geometry has been laid out.
		 */
		void refresh() {dirty = true;area.requestLayout();}
		protected void layoutChildren(double x, double y, double w, double h) {
			super.layoutChildren(x, y, w, h);
			// Lays out the inner parents before any underline shape is computed, so
			// `getUnderlineShape` reads current positions.
			for (var child : getChildren()) if (child instanceof Parent parent) parent.layout();
			if (!dirty) return;
			dirty = false;
			// Old marks are removed before the text check, so stale underlines disappear as soon
			// as the text differs from the diagnosed text.
			removeHighlight(marks);marks.clear();
			// Underlines are only drawn while the diagnostics still describe the displayed text.
			if (!area.getText().equals(area.diagnosedText)) return;
			// Diagnostics without a range are skipped. Ranges ending past the current length, or
			// empty ones such as 10..10, are skipped too.
			for (var diagnostic : area.diagnostics) diagnostic.range().filter(range -> range.end() <= area.getLength() && range.start() != range.end()).ifPresent(range -> {
				var mark = new Path(getUnderlineShape(range.start(), range.end()));
				mark.setManaged(false);mark.setMouseTransparent(true);mark.setFill(null);
				mark.setStroke(switch (diagnostic.severity()) {case ERROR -> Color.FIREBRICK;case WARNING -> Color.DARKORANGE;case INFO -> Color.STEELBLUE;});
				mark.setStrokeWidth(1.5);mark.getStyleClass().add("diagnostic-highlight");mark.getStyleClass().add("diagnostic-" + diagnostic.severity().name().toLowerCase(Locale.ROOT));
				// The diagnostic rides along as user data, so each mark node can be traced back to
				// the problem it underlines.
				mark.setUserData(diagnostic);marks.add(mark);addHighlight(List.of(mark), range.start());
			});
		}
		@Override public void dispose() {removeHighlight(marks);marks.clear();super.dispose();}
	}
}
