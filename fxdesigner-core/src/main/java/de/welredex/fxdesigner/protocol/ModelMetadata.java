/*
 * Describes a model type and its properties as sorted key=value text, found under a per-model
 * META-INF resource path. encode writes schemaVersion, model, count and five keys per property in
 * TreeMap order. read caps the input at LIMIT bytes and loads it with java.util.Properties. It
 * then checks the version and the exact key count, and rebuilds the records through their
 * constructors so the same pattern checks apply. Any runtime failure while parsing is rethrown as
 * IOException.
 */
package de.welredex.fxdesigner.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public record ModelMetadata(String model, List<Property> properties) {

	public static final String VERSION = "1.0";
	public static final int LIMIT = 262144;

	public record Property(String name, String type, String elementType, String reader, String writer) {

		public Property {
			// List.of throws NullPointerException if any of these is null; the pattern allows word
			// characters plus '.', '$', '[' and ';'.
			for (final String value : List.of(name, type, reader, writer)) {
				if (!value.matches("[\\w.$\\[;]+"))
					throw new IllegalArgumentException("Invalid Model signature");
			}
			// elementType may be empty, and encode then writes an "element=" key with no value; a
			// null elementType throws NullPointerException.
			if (!elementType.isEmpty() && !elementType.matches("[\\w.$\\[;]+"))
				throw new IllegalArgumentException("Invalid element type");
		}
	}

	public ModelMetadata {
		// The name needs at least two dot-separated parts: "a.B" passes, while "B" and "a..B"
		// fail.
		if (!model.matches("[\\w$]+(\\.[\\w$]+)+"))
			throw new IllegalArgumentException("Invalid Model type");
		properties = List.copyOf(properties);
		// At most 256 properties, and no two may share a name.
		if (properties.size() > 256 || properties.stream().map(Property::name).distinct().count() != properties.size()) {
			throw new IllegalArgumentException("Duplicate or excessive Model properties");
		}
	}

	/**
	 * The throwaway instance only validates the name, e.g. "a.B" maps to
	 * META-INF/welredex-fx-designer/models/a.B.properties.
	 */
	public static String resource(final String model) {
		return "META-INF/welredex-fx-designer/models/"
				+ new ModelMetadata(model, List.of()).model() + ".properties";
	}

	public byte[] encode() {
		// TreeMap orders keys as strings, so output is repeatable but "property.10." sorts before
		// "property.2.".
		final var p = new TreeMap<String, String>();
		p.put("schemaVersion", VERSION);
		p.put("model", model);
		p.put("count", "" + properties.size());
		for (int i = 0; i < properties.size(); i++) {
			final var property = properties.get(i);
			final var key = "property." + i + ".";
			p.put(key + "name", property.name());
			p.put(key + "type", property.type());
			p.put(key + "element", property.elementType());
			p.put(key + "reader", property.reader());
			p.put(key + "writer", property.writer());
		}
		final var text = new StringBuilder();
		// Values are written without escaping; the constructor patterns keep them to characters
		// that Properties.load reads back unchanged.
		p.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static ModelMetadata read(final InputStream input) throws IOException {
		// Reading one byte past LIMIT detects oversize input without reading the rest of the
		// stream.
		final var bytes = input.readNBytes(LIMIT + 1);
		if (bytes.length > LIMIT)
			throw new IOException("Model metadata exceeds limit");
		try {
			final var p = new Properties();
			p.load(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
			if (!VERSION.equals(p.getProperty("schemaVersion")))
				throw new IllegalArgumentException("Unsupported Model metadata schema");
			// A missing count makes parseInt throw NumberFormatException, which the catch below
			// turns into IOException.
			final var count = Integer.parseInt(p.getProperty("count"));
			// schemaVersion, model and count plus five keys per property
			if (count < 0 || count > 256 || p.size() != 3 + 5 * count)
				throw new IllegalArgumentException("Invalid Model metadata fields");
			final var properties = new ArrayList<Property>();
			// The size check counts keys but not their names, so a misnamed key yields null here
			// and fails in the Property constructor.
			for (int i = 0; i < count; i++) {
				final var k = "property." + i + ".";
				properties.add(new Property(p.getProperty(k + "name"), p.getProperty(k + "type"),
						p.getProperty(k + "element"), p.getProperty(k + "reader"), p.getProperty(k + "writer")));
			}
			return new ModelMetadata(p.getProperty("model"), properties);
		} catch (final RuntimeException e) {
			throw new IOException("Invalid Model metadata: " + e.getMessage(), e);
		}
	}
}
