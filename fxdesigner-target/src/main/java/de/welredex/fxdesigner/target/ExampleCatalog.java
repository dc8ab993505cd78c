/*
 * Loads example descriptors from every copy of one properties resource visible to a class loader
 * and merges them into a single list sorted by ID. read parses and strictly checks one file, and
 * discover combines the files, rejecting duplicate IDs and oversized totals.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fxdesigner.preview.ExampleDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class ExampleCatalog {
    public static final String RESOURCE = "META-INF/welredex-fx-designer/examples.properties";
    private ExampleCatalog() { }
    public static List<ExampleDescriptor> discover(ClassLoader loader) throws IOException {
        // The TreeMap keyed by ID gives the result its sorted order.
        TreeMap<String, ExampleDescriptor> examples = new TreeMap<>(); Enumeration<URL> resources = loader.getResources(RESOURCE); int files = 0;
        while (resources.hasMoreElements()) { if (++files > 128) throw new IOException("Too many example catalogs");
            // putIfAbsent returns the earlier entry on a repeated ID, whether in the same file or
            // another.
            for (ExampleDescriptor example : read(resources.nextElement())) if (examples.putIfAbsent(example.id(), example) != null)
                throw new IOException("Duplicate example ID: " + example.id()); if (examples.size() > 1_024) throw new IOException("Too many examples"); }
        return List.copyOf(examples.values());
    }
    public static List<ExampleDescriptor> read(URL resource) throws IOException {
        // This Properties subclass rejects a key that appears twice in one file; the
        // IllegalArgumentException is wrapped below as an IOException.
        Properties p = new Properties() { @Override public synchronized Object put(Object key, Object value) {
            if (containsKey(key)) throw new IllegalArgumentException("Duplicate descriptor key"); return super.put(key, value); } };
        // Reading one byte past the limit detects an oversized file without reading the rest of
        // the stream.
        try (InputStream in = resource.openStream()) { byte[] bytes = in.readNBytes(1_048_577); if (bytes.length > 1_048_576) throw new IOException("Example catalog exceeds 1 MiB");
            // Strict decoding throws a CharacterCodingException on malformed UTF-8 instead of
            // substituting characters.
            p.load(new StringReader(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()));
            if (!"1".equals(p.getProperty("format"))) throw new IOException("Unsupported example catalog format");
            // A missing or non-numeric count makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, so it is also wrapped.
            int count = Integer.parseInt(p.getProperty("count")); if (count < 1 || count > 1_024) throw new IOException("Invalid example count");
            ArrayList<ExampleDescriptor> result = new ArrayList<>(); HashSet<String> keys = new HashSet<>(Set.of("format", "count"));
            // Entries are numbered from 0 to count minus 1; a missing field reaches
            // ExampleDescriptor as null before the key check.
            for (int i = 0; i < count; i++) { String prefix = "example." + i + ".";
                for (String field : new String[] { "id", "label", "modelType", "providerClass", "viewResource", "componentPackage" }) keys.add(prefix + field);
                result.add(new ExampleDescriptor(p.getProperty(prefix + "id"), p.getProperty(prefix + "label"), p.getProperty(prefix + "modelType"),
                        p.getProperty(prefix + "providerClass"), p.getProperty(prefix + "viewResource"), p.getProperty(prefix + "componentPackage"))); }
            // The key set must match exactly: count=2 needs format, count and 2×6 fields, 14 keys,
            // and any extra or missing one fails.
            if (!keys.equals(p.stringPropertyNames())) throw new IOException("Unknown or missing example fields");
            return List.copyOf(result);
        } catch (IllegalArgumentException e) { throw new IOException("Invalid example catalog", e); }
    }
}
