/*
 * Exercises the protocol value types. BindingMetadata is encoded, framed through PreviewMessages
 * and decoded back, and must reject altered fields. PreviewMessages refuses duplicate keys, bad
 * UTF-8 and oversized text. ModelMetadata reads back its own encoding, builds its resource name
 * and refuses foreign content. LayoutMetrics round-trips and rejects invalid values. The negative
 * cases all start from one valid encoding and change a single key through with.
 */
package de.welredex.fxdesigner.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class BindingMetadataTest {
	/**
	 * One option instance fills all six option lists, which keeps the fixture short while every
	 * list still carries one entry.
	 */
	private static final BindingMetadata.RepeatOption OPTION = new BindingMetadata.RepeatOption("items", "java.util.List", "ok", "");

	/**
	 * Only the handlers argument varies. The non-ASCII note "ä" makes the round trip also cover
	 * text that is not ASCII.
	 */
	private static BindingMetadata metadata(Optional<List<String>> handlers) {
		return new BindingMetadata("a.Model", "name", "both",
				List.of(new BindingMetadata.Attribute("name", "java.lang.String", "VALUE", ""),
						new BindingMetadata.Attribute("items", "java.util.List", "COLLECTION", "a.Item")),
				List.of(new BindingMetadata.Target("field1", "text", "java.lang.String", "ok", "")), List.of("note ä"),
				List.of(new BindingMetadata.Converter("a.Conv", "ok", "")),
				List.of(new BindingMetadata.Problem("field1", "text", "ERROR", "Unknown path x")), "a.Controller", "a.ModelViewModel",
				List.of(new BindingMetadata.Computed("total", "int", "ok", "")), List.of(OPTION), List.of(OPTION), List.of(OPTION),
				List.of(OPTION), List.of(OPTION), List.of(OPTION), List.of("save"), List.of("button1"), handlers);
	}

	@Test
	void bindingMetadataSurvivesTheWireIncludingAbsentAndEmptyHandlers() throws IOException {
		// The three cases are absent, present but empty, and present with one entry. Equality
		// after the round trip shows the wire keeps absent and empty apart.
		for (var handlers : List.of(Optional.<List<String>>empty(), Optional.of(List.<String>of()), Optional.of(List.of("onSave")))) {
			var sent = metadata(handlers);
			assertEquals(sent, BindingMetadata.decode(PreviewMessages.decode(PreviewMessages.encode(sent.encode()))));
		}
	}

	@Test
	void decodeRejectsOtherFormatsBadCountsMissingKeysAndDirections() {
		var fields = metadata(Optional.empty()).encode();
		// Each line changes one key. Format 4 and a diagnostics count of 2049 are refused, a
		// non-numeric targets count fails in number parsing, a removed rp.0.reason gives
		// NullPointerException, and direction is case-sensitive, so "Both" fails where "both" is
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> BindingMetadata.decode(with(fields, "format", "4")));
		assertThrows(IllegalArgumentException.class, () -> BindingMetadata.decode(with(fields, "diagnostics", "2049")));
		assertThrows(NumberFormatException.class, () -> BindingMetadata.decode(with(fields, "targets", "x")));
		assertThrows(NullPointerException.class, () -> BindingMetadata.decode(with(fields, "rp.0.reason", null)));
		assertThrows(IllegalArgumentException.class, () -> BindingMetadata.decode(with(fields, "direction", "Both")));
		// Without "commands" the command lists decode empty and commandTargets is not read.
		var old = BindingMetadata.decode(with(with(fields, "commands", null), "commandTargets", null));
		assertEquals(List.of(), old.commandTargets());
	}

	@Test
	void previewMessagesRejectDuplicateKeysAndMalformedText() {
		// Key a appears twice. Then a trailing 0xc3 byte starts a UTF-8 sequence that never ends,
		// and a value of 1024*1024 characters is too large to encode.
		var duplicate = "a=1\na=2\n".getBytes(StandardCharsets.UTF_8);
		assertThrows(IllegalArgumentException.class, () -> PreviewMessages.decode(duplicate));
		assertThrows(IOException.class, () -> PreviewMessages.decode(new byte[] {'a', '=', (byte) 0xc3}));
		assertThrows(IOException.class, () -> PreviewMessages.encode(Map.of("a", "x".repeat(1024 * 1024))));
	}

	@Test
	void modelMetadataReadsBackWhatItEncodesAndRejectsForeignContent() throws IOException {
		// The scalar property has an empty element type; the String array property names
		// java.lang.String as its element type.
		var model = new ModelMetadata("a.Model", List.of(new ModelMetadata.Property("name", "java.lang.String", "", "getName", "setName"),
				new ModelMetadata.Property("tags", "[Ljava.lang.String;", "java.lang.String", "getTags", "setTags")));
		assertEquals(model, ModelMetadata.read(new ByteArrayInputStream(model.encode())));
		// The resource path is built from the model class name under
		// META-INF/welredex-fx-designer/models.
		assertEquals("META-INF/welredex-fx-designer/models/a.Model.properties", ModelMetadata.resource("a.Model"));
		var text = new String(model.encode(), StandardCharsets.UTF_8);
		// These variants must each fail with IOException: an extra key, another schemaVersion, a
		// different model name, a property name containing a space, and input one character over
		// LIMIT.
		for (var bad : List.of(text + "extra=1\n", text.replace("schemaVersion=1.0", "schemaVersion=2"),
				text.replace("model=a.Model", "model=Model"), text.replace("name=name", "name=na me"), "x".repeat(ModelMetadata.LIMIT + 1)))
			assertThrows(IOException.class, () -> ModelMetadata.read(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
		// Two properties with the same name are refused when the record is built, not when it is
		// read.
		assertThrows(IllegalArgumentException.class, () -> new ModelMetadata("a.Model", List.of(model.properties().get(0), model.properties().get(0))));
	}

	@Test
	void layoutMetricsRoundTripAndRejectNonFiniteSizesAndUnknownBias() {
		// Double.MAX_VALUE is finite and must survive. Infinity in maxHeight, an unknown bias
		// "none" and a blank occurrence are refused.
		var metrics = new LayoutMetrics("field1#0", 0, 12.5, Double.MAX_VALUE, 1, 20, 40, 14.25, "HORIZONTAL");
		assertEquals(metrics, LayoutMetrics.decode(metrics.encode()));
		var fields = metrics.encode();
		assertThrows(IllegalArgumentException.class, () -> LayoutMetrics.decode(with(fields, "maxHeight", "Infinity")));
		assertThrows(IllegalArgumentException.class, () -> LayoutMetrics.decode(with(fields, "bias", "none")));
		assertThrows(IllegalArgumentException.class, () -> LayoutMetrics.decode(with(fields, "occurrence", " ")));
	}

	/**
	 * Works on a copy so the shared fixture stays unchanged; a null value removes the key instead
	 * of storing it.
	 */
	private static Map<String, String> with(Map<String, String> fields, String key, String value) {
		var copy = new HashMap<>(fields); if (value == null) copy.remove(key); else copy.put(key, value); return copy;
	}
}
