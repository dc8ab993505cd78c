/*
 * Tests FxmlProjection, which rewrites FXML into a form the Scene Builder kit editor can load and
 * maps the editor's output back onto the original text. project drops the controller, event
 * handler and ${} expression attributes, shows a resource key as plain text, and shows custom
 * components such as Card as SnapshotRegion, listing them in components(). restore and edits
 * compare later projected text with what project produced and rewrite only the changed parts of
 * the original, throwing IOException for changes they cannot map. Editor work runs on the JavaFX
 * application thread through fx.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.javafx.scenebuilder.kit.editor.EditorController;
import com.oracle.javafx.scenebuilder.kit.editor.panel.content.ContentPanelController;
import com.oracle.javafx.scenebuilder.kit.editor.panel.inspector.InspectorPanelController;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMDocument;
import com.oracle.javafx.scenebuilder.kit.fxom.FXOMFxIdIndex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FxmlProjectionTest {
	/**
	 * Mixes what the canvas can show with what projection must hide: a controller, a #handler, a
	 * ${} expression and a %resource key. The title text keeps single quotes, so the restored
	 * output shows that the original quoting is kept.
	 */
	static final String VIEW = """
			<?xml version="1.0" encoding="UTF-8"?>
			<?import javafx.scene.control.*?>
			<?import javafx.scene.layout.*?>
			<?import java.lang.*?>
			<?import com.example.Card?>
			<VBox xmlns:fx="http://javafx.com/fxml/1" fx:controller="com.example.Controller" spacing="4">
			  <Label fx:id="title" text='Hello' onMouseClicked="#clicked"/>
			  <Label><text><String fx:value="Sub"/></text></Label>
			  <Card fx:id="card" caption="Card" prefWidth="200" value="${model.x}"><Label/></Card>
			  <Label fx:id="key" text="%greeting"/>
			</VBox>
			""";

	/**
	 * Platform.startup throws IllegalStateException if the toolkit is already running in this JVM,
	 * so that case is ignored.
	 */
	@BeforeAll static void toolkit() {
		try { Platform.startup(() -> {}); } catch (IllegalStateException started) { }
	}

	/**
	 * Runs call on the FX thread and waits up to 30 seconds. Anything thrown there, including
	 * failed assertions, completes the future exceptionally, so get rethrows it wrapped in an
	 * ExecutionException.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		var result = new CompletableFuture<T>();
		Platform.runLater(() -> { try { result.complete(call.call()); } catch (Throwable e) { result.completeExceptionally(e); } });
		return result.get(30, TimeUnit.SECONDS);
	}

	/**
	 * The inspector's ScrollPane holds a VBox whose second child is a GridPane of alternating
	 * Label and TextField children, so i steps by two and the editor follows its label.
	 */
	static TextField field(InspectorPanelController inspector, String name) {
		var rows = (GridPane) ((VBox) ((ScrollPane) inspector.getPanelRoot()).getContent()).getChildren().get(1);
		for (int i = 0; i < rows.getChildren().size(); i += 2)
			if (((Label) rows.getChildren().get(i)).getText().equals(name)) return (TextField) rows.getChildren().get(i + 1);
		throw new AssertionError("No inspector row " + name);
	}

	/**
	 * Calls the action handler directly with a null event to commit the text, as an Enter press on
	 * a TextField would.
	 */
	static void commit(TextField field, String value) { field.setText(value); field.getOnAction().handle(null); }

	/**
	 * Loads the projection into a real editor, selects title with a synthetic press, and commits
	 * three inspector values. The restored text has no opacity, so the invalid value half left the
	 * document unchanged, while the text and fx:id edits come back.
	 */
	@Test void canvasEditsComeBackAsSourceEdits() throws Exception {
		var projection = new FxmlProjection(VIEW);
		String projected = projection.project();
		assertEquals(Map.of("card", "com.example.Card"), projection.components());
		assertFalse(projected.contains("controller") || projected.contains("onMouseClicked") || projected.contains("${"), projected);
		String restored = fx(() -> {
			var editor = new EditorController(); var content = new ContentPanelController(editor); var inspector = new InspectorPanelController(editor);
			editor.setFxmlTextAndLocation(projected, Path.of("View.fxml").toUri().toURL());
			FXOMDocument document = editor.getFxomDocument();
			assertInstanceOf(SnapshotRegion.class, new FXOMFxIdIndex(document).lookup("card").getSceneGraphObject());
			Label title = (Label) new FXOMFxIdIndex(document).lookup("title").getSceneGraphObject();
			// The press goes to the label's first internal child when it has one, so the editor
			// must map a hit below the label back to title.
			Node inner = title.getChildrenUnmodifiable().isEmpty() ? title : title.getChildrenUnmodifiable().getFirst();
			Event.fireEvent(inner, new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, new PickResult(inner, 1, 1)));
			assertSame(title, editor.getSelection().getHitItem().getSceneGraphObject());
			commit(field(inspector, "text"), "Hi & bye");
			commit(field(inspector, "fx:id"), "heading");
			commit(field(inspector, "opacity"), "half");
			assertEquals("Hi & bye", title.getText());
			assertEquals(2, document.sceneGraphRevisionProperty().get());
			return projection.restore(document.getFxmlText(false));
		});
		// Only the two changed attribute values are rewritten: & is escaped, the single quotes and
		// onMouseClicked remain, and every other line of VIEW comes back untouched.
		assertEquals(VIEW.replace("fx:id=\"title\" text='Hello'", "fx:id=\"heading\" text='Hi &amp; bye'"), restored);
	}

	/**
	 * Both the wildcard and the single-class java.lang import survive projection; the editor loads
	 * the nested String element and reads back its text Sub.
	 */
	@Test void javaLangImportsStayForTheCanvas() throws Exception {
		String explicit = VIEW.replace("java.lang.*", "java.lang.String");
		for (String view : new String[] { VIEW, explicit }) {
			String projected = new FxmlProjection(view).project();
			assertTrue(projected.contains("<?import java.lang."), projected);
			assertEquals("Sub", fx(() -> {
				var editor = new EditorController(); editor.setFxmlTextAndLocation(projected, null);
				return ((Label) ((VBox) editor.getFxomDocument().getSceneGraphRoot()).getChildren().get(1)).getText();
			}));
		}
	}

	/**
	 * The view imports only VBox from the layout package, so restoring an added GridPane.rowIndex
	 * inserts a GridPane import right after the XML declaration and appends the attribute after
	 * the title's existing ones.
	 */
	@Test void staticPropertyEditImportsItsOwner() throws Exception {
		String view = VIEW.replace("<?import javafx.scene.layout.*?>\n", "<?import javafx.scene.layout.VBox?>\n");
		var projection = new FxmlProjection(view);
		String projected = projection.project().replace("text=\"Hello\"", "GridPane.rowIndex=\"1\" text=\"Hello\"");
		String restored = projection.restore(projected);
		assertTrue(restored.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?import javafx.scene.layout.GridPane?>\n"), restored);
		assertTrue(restored.contains("<Label fx:id=\"title\" text='Hello' onMouseClicked=\"#clicked\" GridPane.rowIndex=\"1\"/>"), restored);
	}

	/**
	 * Changing the resource key text, adding an id to the root, or deleting the key Label each
	 * throws IOException; unchanged projected text gives zero edits.
	 */
	@Test void unsupportedCanvasChangesAreRefused() throws Exception {
		var projection = new FxmlProjection(VIEW);
		String projected = projection.project();
		for (String changed : new String[] { projected.replace("greeting", "other"), projected.replace("spacing=\"4\"", "spacing=\"4\" id=\"x\""),
				projected.replace("<Label fx:id=\"key\" text=\"greeting\"/>", "") })
			assertThrows(IOException.class, () -> projection.edits(changed), changed);
		assertEquals(0, projection.edits(projected).size());
	}

	/**
	 * Each variant is refused with IOException: com.example.* in place of java.lang.*, a second
	 * element with fx:id title, and an fx:include inside a VBox that replaces Card.
	 */
	@Test void projectionRejectsWhatItCannotShow() throws Exception {
		for (String view : new String[] { VIEW.replace("java.lang.*", "com.example.*"), VIEW.replace("<Label fx:id=\"key\"", "<Label fx:id=\"title\""),
				VIEW.replace("<Label/>", "<fx:include source=\"x.fxml\"/>").replace("<Card", "<VBox").replace("</Card>", "</VBox>") })
			assertThrows(IOException.class, () -> new FxmlProjection(view).project(), view);
	}
}
