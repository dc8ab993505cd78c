/*
 * Tests ReferenceDocument's fx:id-aware rename, delete, copy and paste on one FXML view whose ids
 * are used from binding attributes, padded element text and ${} expressions. Each change is built
 * from the shared parse, its edits are applied to that parse's source text through apply, and the
 * result is often reparsed with doc to inspect entries, elements or text. The index helper turns
 * an id into the element index that the change methods take.
 */
package de.welredex.fxdesigner.kit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ReferenceDocumentTest {
  /**
   * name is used three ways: fx:id, DirectBinding control and ${name.text}; save is used as padded
   * text of a control element. form contains name and the Label, so deleting form also drops those
   * uses.
   */
  static final String VIEW = """
      <?import javafx.scene.control.*?>
      <?import javafx.scene.layout.VBox?>
      <?import de.welredex.fx.view.*?>
      <?welredex-model a.Model?>
      <VBox xmlns:fx="http://javafx.com/fxml/1">
        <fx:define>
          <BindingList>
            <DirectBinding control="name" property="text" path="p" direction="both"/>
            <CommandBinding><control> save </control></CommandBinding>
          </BindingList>
        </fx:define>
        <children>
          <VBox fx:id="form"><TextField fx:id="name"/><Label text="${name.text}"/></VBox>
          <Button fx:id="save"/>
        </children>
      </VBox>
      """;
  /**
   * An instance field, so JUnit's default per-method lifecycle gives each test a fresh parse.
   */
  final ReferenceDocument doc = doc(VIEW);

  /**
   * Wraps the constructor's checked exceptions so field initializers and lambdas can call it; a
   * parse failure then fails the test.
   */
  static ReferenceDocument doc(String text) { try { return new ReferenceDocument(text); } catch (Exception e) { throw new AssertionError(e); } }
  /**
   * Throws NoSuchElementException when no entry has the id.
   */
  static int index(ReferenceDocument d, String id) { return d.entries.stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow().index(); }
  /**
   * Edits apply to the document's source text without changing d, so several changes can be tried
   * against one parse.
   */
  static String apply(ReferenceDocument d, ReferenceDocument.Change c) { return d.xml.source.apply(c.edits()); }

  @Test void renameFollowsEveryReference() {
    String renamed = apply(doc, doc.rename(index(doc, "name"), "first"));
    // The expected text keeps everything except the quoted id and the ${name. prefix, so no other
    // occurrence may change.
    assertEquals(VIEW.replace("\"name\"", "\"first\"").replace("${name.", "${first."), renamed);
    // The surrounding spaces of the element text survive; only the word changes.
    assertEquals(VIEW.replace("\"save\"", "\"store\"").replace(" save ", " store "), apply(doc, doc.rename(index(doc, "save"), "store")));
    assertTrue(doc.rename(index(doc, "name"), "name").edits().isEmpty());
    assertThrows(IllegalArgumentException.class, () -> doc.rename(index(doc, "name"), "save"));
    assertThrows(IllegalArgumentException.class, () -> doc.rename(index(doc, "name"), "1st"));
    // A control reference from an element the document does not handle makes the rename refused
    // instead of partly applied.
    var foreign = doc(VIEW.replace("<Button", "<Hint control=\"name\"/><Button"));
    assertThrows(IllegalArgumentException.class, () -> foreign.rename(index(foreign, "name"), "first"));
  }

  @Test void deleteTakesTheBindingsOfRemovedIds() {
    var change = doc.delete(index(doc, "form"));
    var after = doc(apply(doc, change));
    assertEquals(0, after.entries.stream().filter(e -> e.id().equals("name")).count());
    assertFalse(after.xml.text.contains("DirectBinding"));
    // One binding goes, the DirectBinding on name; the CommandBinding on save is outside form and
    // stays.
    assertTrue(change.notes().contains("Removed 1 associated binding declaration(s). Other dependencies remain visible for validation."));
    // Index 0 can be a paste target but cannot be deleted or copied.
    assertThrows(IllegalArgumentException.class, () -> doc.delete(0));
  }

  @Test void pasteRenamesCopiesAndCarriesBindings() throws Exception {
    var clip = doc.copy(index(doc, "form"), "View.fxml");
    var change = doc.paste(clip, 0, "View.fxml");
    var after = doc(apply(doc, change));
    // Exactly one control="nameCopy": the original binding keeps name, and the copy of the binding
    // points at the renamed copy.
    assertEquals(1, after.xml.elements.stream().filter(e -> "nameCopy".equals(e.getAttribute("control"))).count());
    assertTrue(after.xml.text.contains("<VBox fx:id=\"formCopy\"><TextField fx:id=\"nameCopy\"/><Label text=\"${nameCopy.text}\"/></VBox>"), after.xml.text);
    var other = doc(VIEW.replace("a.Model", "b.Model"));
    // Pasting across different Model declarations still yields a change, with a note instead of a
    // refusal.
    var cross = other.paste(clip, 0, "Other.fxml");
    assertTrue(cross.notes().contains("Source and destination Model declarations differ; copied Model paths are unresolved until destination validation."));
    assertThrows(IllegalArgumentException.class, () -> doc.copy(0, "View.fxml"));
    assertThrows(IllegalArgumentException.class, () -> doc.paste(clip, index(doc, "save"), "View.fxml"));
  }

  @Test void ambiguousDocumentsAreRefused() {
    assertThrows(IllegalArgumentException.class, () -> new ReferenceDocument(VIEW.replace("fx:id=\"form\"", "fx:id=\"save\"")));
    // Emptying the control text leaves a CommandBinding without a control, which the constructor
    // refuses.
    assertThrows(IllegalArgumentException.class, () -> new ReferenceDocument(VIEW.replace("<control> save </control>", "")));
    // An unresolved expression does not stop parsing; it is reported by referenceErrors.
    assertEquals(java.util.List.of("Unresolved FXML reference: gone"), doc(VIEW.replace("${name.text}", "$gone")).referenceErrors());
  }
}
