/*
 * Builds editor diagnostics for binding declarations in a parsed BindingDocument. localBindings
 * walks the elements by index, and the same index picks the tag in xml.source.tags, so each
 * element lines up with its text positions. Leaf declarations placed in a root-level BindingList
 * are checked for a DirectBinding direction outside view, model and both, which gets three quick
 * fixes, and for repeated control.property targets. at builds a diagnostic anchored at a tag's
 * opening and offers deletion only under narrow conditions.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.contracts.EditBatch;
import de.welredex.fxdesigner.host.HostServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DiagnosticActions {
    static List<HostServices.Diagnostic> localBindings(DocumentSnapshot source, BindingDocument xml) {
        // occupied holds the control.property targets seen so far. The first declaration is
        // accepted; for example, a second DirectBinding with control "name" and property "text"
        // reports "Duplicate binding target: name.text".
        ArrayList<HostServices.Diagnostic> out = new ArrayList<>(); HashSet<String> occupied = new HashSet<>();
        for (int i = 0; i < xml.elements.size(); i++) { Element e = xml.elements.get(i);
            // Declarations with nested child elements are skipped.
            if (binding(xml, e) && !hasChildElements(e)) {
                if (xml.named(e, "DirectBinding") && !Set.of("view", "model", "both")
                        .contains(e.getAttribute("direction"))) {
                    // With no attribute the range is the opening tag. An empty value such as
                    // direction="" has no value span, so the whole attribute is marked; otherwise
                    // just the value text is marked.
                    XmlSource.Tag tag = xml.source.tags.get(i); XmlSource.Attribute attr = tag.attributes().get("direction");
                    HostServices.SourceRange range = attr == null ? new HostServices.SourceRange(tag.start(), tag.openEnd())
                            : new HostServices.SourceRange(attr.valueStart() == attr.valueEnd() ? attr.start() : attr.valueStart(),
                            attr.valueStart() == attr.valueEnd() ? attr.end() : attr.valueEnd());
                    ArrayList<HostServices.QuickFix> choices = new ArrayList<>();
                    // On a read-only snapshot the diagnostic is still reported, but with no fixes.
                    if (source.writable()) for (String direction : List.of("view", "model", "both"))
                        choices.add(new HostServices.QuickFix("Set binding direction to " + direction,
                                xml.source.attributes(i, Map.of("direction", direction))));
                    out.add(new HostServices.Diagnostic("FXML", HostServices.Severity.ERROR,
                            "Invalid or missing direction: " + e.getAttribute("control") + "." + e.getAttribute("property"),
                            Optional.of(new HostServices.Location(source.document(), range.start())),
                            Optional.of(range), choices));
                } if (!xml.named(e, "Repeat")) {
                    String target = e.getAttribute("control") + "." + e.getAttribute("property");
                    if (!occupied.add(target)) out.add(at(source, xml, i, "FXML", HostServices.Severity.ERROR,
                            "Duplicate binding target: " + target, true));
                }
            } } return out;
    }

    static HostServices.Diagnostic at(DocumentSnapshot source, BindingDocument xml, int index, String operation,
                                      HostServices.Severity severity, String message, boolean allowRemoval) {
        XmlSource.Tag tag = xml.source.tags.get(index); Element e = xml.elements.get(index);
        // The removal fix replaces the whole element, from tag start to tag end, with an empty
        // string. It is offered only for writable ERROR diagnostics on leaf binding declarations
        // without an fx:id.
        List<HostServices.QuickFix> fixes = source.writable() && allowRemoval && severity == HostServices.Severity.ERROR
                && binding(xml, e) && !hasChildElements(e) && !e.hasAttributeNS("http://javafx.com/fxml/1", "id")
                ? List.of(new HostServices.QuickFix("Remove this binding declaration", List.of(
                        new EditBatch.Replacement(tag.start(), tag.end(), "")))) : List.of();
        // The location points at the tag start, and the range covers only the opening tag.
        return new HostServices.Diagnostic(operation, severity, message,
                Optional.of(new HostServices.Location(source.document(), tag.start())),
                Optional.of(new HostServices.SourceRange(tag.start(), tag.openEnd())), fixes);
    }

    // A binding declaration sits in a BindingList (optionally wrapped in <elements>) inside a root-level fx:define.
    private static boolean binding(BindingDocument xml, Element e) {
        // The wrapper test compares the raw tag name "elements", and only one such wrapper level
        // is skipped. The fx:define must be a direct child of the document element.
        if (!(xml.named(e, "DirectBinding") || xml.named(e, "ComputedBinding") || xml.named(e, "Repeat"))) return false;
        Node parent = e.getParentNode(); if (parent instanceof Element p && p.getTagName().equals("elements"))
            parent = p.getParentNode();
        return parent instanceof Element list
                && xml.named(list, "BindingList")
                && list.getParentNode() instanceof Element define
                && "http://javafx.com/fxml/1".equals(define.getNamespaceURI()) && "define".equals(define.getLocalName())
                && define.getParentNode() == xml.document.getDocumentElement();
    }

    /**
     * Only element children count; text and comment nodes are ignored.
     */
    private static boolean hasChildElements(Element e) { for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) return true; return false; }
}
