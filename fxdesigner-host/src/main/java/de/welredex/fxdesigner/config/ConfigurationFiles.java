package de.welredex.fxdesigner.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/** Reads the project configuration welredex-fx-designer.json into DesignerConfiguration. */
public final class ConfigurationFiles {
	private ConfigurationFiles() { }

	/**
	 * Field names are the record components; a missing file or malformed JSON is unchecked, so the
	 * method can be called from a Runnable.
	 */
	public static DesignerConfiguration load(Path file) {
		try {
			return new ObjectMapper().readValue(file.toFile(), DesignerConfiguration.class);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read designer configuration " + file, e);
		}
	}
}
