/*
 * Turns problems in an FXML source into Diagnostic values with source positions. `local` parses
 * the text as binding, table and reference documents and keeps located binding diagnostics. It
 * collects the remaining error messages without duplicates and places them at the first tag or at
 * the XML parse error position. `target` maps problems reported against a compiled view back to
 * the binding elements they name, and falls back to `local` when the source cannot be parsed.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.host.HostServices.Diagnostic;
import de.welredex.fxdesigner.host.HostServices.Location;
import de.welredex.fxdesigner.host.HostServices.Severity;
import de.welredex.fxdesigner.host.HostServices.SourceRange;
import de.welredex.fxdesigner.protocol.BindingMetadata.Problem;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

final class FxmlDiagnostics {
	static List<Diagnostic> local(DocumentSnapshot source) {
		// The LinkedHashSet drops duplicate messages but keeps first-seen order. `offset` stays 0
		// unless parsing reaches the first tag or a parse error position.
		var messages = new java.util.LinkedHashSet<String>();int offset = 0;var located = new java.util.ArrayList<Diagnostic>();
		// Messages already reported as located binding diagnostics are not repeated as unlocated
		// ones.
		try {var xml = new BindingDocument(source.text());offset = xml.source.tags.getFirst().start();located.addAll(DiagnosticActions.localBindings(source, xml));var detailed = located.stream().map(Diagnostic::message).collect(Collectors.toSet());xml.errors().stream().filter(message -> !detailed.contains(message)).forEach(messages::add);messages.addAll(new TableDocument(source.text()).errors());messages.addAll(new ReferenceDocument(source.text()).referenceErrors());}
		catch (Exception exception) {if (exception instanceof SAXParseException parse) offset = offset(source.text(), parse.getLineNumber() - 1, parse.getColumnNumber() - 1);messages.add(String.valueOf(exception.getMessage()));}
		var origin = offset;located.addAll(messages.stream().map(message -> diagnostic(source, "FXML", "ERROR", message, origin)).toList());return List.copyOf(located);
	}
	static List<Diagnostic> target(DocumentSnapshot source, List<Problem> problems) {
		// The set removes duplicates when several problems resolve to the same diagnostic.
		var result = new java.util.LinkedHashSet<Diagnostic>();
		try {var xml = new BindingDocument(source.text());
			for (var p : problems) {var matches = new java.util.ArrayList<Integer>();
				for (int i = 0; i < xml.elements.size(); i++) {var e = xml.elements.get(i);
					// DirectBinding and ComputedBinding match on control and property.
					// CommandBinding matches the "command" property, and Repeat matches its pane
					// for the "children" property.
					if ((xml.named(e, "DirectBinding") || xml.named(e, "ComputedBinding")) && property(e, "control").equals(p.control()) && property(e, "property").equals(p.property())) matches.add(i);
					else if (xml.named(e, "CommandBinding") && p.property().equals("command") && property(e, "control").equals(p.control())) matches.add(i);
					else if (xml.named(e, "Repeat") && p.property().equals("children") && property(e, "pane").equals(p.control())) matches.add(i);}
				// Without a matching binding, fall back to the element carrying the control's fx:id or the numbered table.
				if (matches.isEmpty()) for (int i = 0; i < xml.elements.size(); i++) {var e = xml.elements.get(i);if (!p.control().isEmpty() && e.getAttributeNS("http://javafx.com/fxml/1", "id").equals(p.control()) || xml.named(e, "Table") && p.control().equals("Table #" + i)) matches.add(i);}
				// With no match at all, the problem is attached to element 0 so it is still
				// reported.
				if (matches.isEmpty()) matches.add(0);
				for (int i : matches) result.add(DiagnosticActions.at(source, xml, i, "Bindings", Severity.valueOf(p.severity()), p.message(), true));}
		} catch (Exception exception) {return local(source);}
		return List.copyOf(result);
	}
	/**
	 * Returns the attribute when present, else the trimmed text of the first child element with
	 * that tag name, else an empty string.
	 */
	private static String property(Element e, String name) {if (e.hasAttribute(name)) return e.getAttribute(name);for (var n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element p && p.getTagName().equals(name)) return p.getTextContent().trim();return "";}
	/**
	 * Covers one character, clamped to the text length, so an offset at the very end yields an
	 * empty range.
	 */
	private static Diagnostic diagnostic(DocumentSnapshot source, String operation, String severity, String message, int offset) { return new Diagnostic(operation, Severity.valueOf(severity), message, Optional.of(new Location(source.document(), offset)), Optional.of(new SourceRange(offset, Math.min(source.text().length(), offset + 1))), List.of());}

	static int offset(String text, int line, int column) {int at = 0;for (int i = 0; i < line && at < text.length(); i++) {int next = text.indexOf('\n', at);at = next < 0 ? text.length() : next + 1;}return Math.min(text.length(), at + Math.max(0, column));}
}
