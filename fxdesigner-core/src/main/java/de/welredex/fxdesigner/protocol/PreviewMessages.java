/*
 * Converts string maps to java.util.Properties text in UTF-8 and back, bounding the byte size by
 * WireProtocol.MAX_METADATA in both directions.
 */
package de.welredex.fxdesigner.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class PreviewMessages {
    private PreviewMessages() {}

    public static byte[] encode(final Map<String, String> values) throws IOException {
        final var p = new Properties();
        p.putAll(values);
        final var w = new StringWriter();
        p.store(w, null);
        final var bytes = w.toString().getBytes(StandardCharsets.UTF_8);
        // The limit is checked after encoding, so it counts UTF-8 bytes rather than characters.
        if (bytes.length > WireProtocol.MAX_METADATA) throw new IOException("Metadata too large");
        return bytes;
    }

    public static Map<String, String> decode(final byte[] bytes) throws IOException {
        if (bytes.length > WireProtocol.MAX_METADATA) throw new IOException("Metadata too large");
        // Rejects keys that occur more than once instead of keeping the last value.
        final Properties p = new Properties() {
            @Override public synchronized Object put(Object k, Object v) {
                if (containsKey(k)) throw new IllegalArgumentException("Duplicate metadata key");
                return super.put(k, v);
            }
        };
        // A fresh decoder reports malformed UTF-8 as CharacterCodingException, an IOException,
        // instead of substituting characters.
        p.load(new StringReader(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()));
        final var result = new TreeMap<String, String>();
        // Only String keys and values are copied; the duplicate check above throws
        // IllegalArgumentException unwrapped.
        for (final var k : p.stringPropertyNames()) result.put(k, p.getProperty(k));
        return Map.copyOf(result);
    }
}
