/*
 * Parses XML text into a flat list of element tags that record character offsets, then turns
 * attribute changes into text replacements and splices them into the text. The constructor scans
 * the text once. It skips comments, CDATA and processing instructions, and pairs each closing tag
 * with the most recently opened tag through a stack of indices into tags. attributes builds
 * replacements from those offsets, and apply splices them into the original text, so the offsets
 * only hold against text as parsed.
 */
package de.welredex.fxdesigner.kit;

import de.welredex.fxdesigner.contracts.EditBatch;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XmlSource {
    /**
     * Captures the name, the quote character and the value up to the same quote via the
     * backreference; DOTALL lets values span lines.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=<>/]+)\\s*=\\s*(['\"])(.*?)\\2", Pattern.DOTALL);
    final String text;
    final List<Tag> tags = new ArrayList<>();

    XmlSource(String text) throws IOException {
        this.text = text;
        int i = 0;
        var stack = new ArrayDeque<Integer>();
        while ((i = text.indexOf('<', i)) >= 0) {
            // Each of these constructs is skipped up to its end marker, and a missing end marker
            // throws.
            String end = text.startsWith("<!--", i) ? "-->" : text.startsWith("<![CDATA[", i) ? "]]>" : text.startsWith("<?", i) ? "?>" : null;
            if (end != null) {
                int close = text.indexOf(end, i);
                if (close < 0) throw new IOException("Incomplete XML");
                i = close + end.length();
                continue;
            }
            int start = i++;
            // Holds the open quote character, so a '>' inside a quoted attribute value does not
            // end the tag.
            int quote = 0;
            for (; i < text.length(); i++) {
                char c = text.charAt(i);
                if (quote != 0) { if (c == quote) quote = 0; }
                else if (c == '\'' || c == '"') quote = c;
                else if (c == '>') break;
            }
            if (i == text.length()) throw new IOException("Incomplete XML tag");
            // A closing tag pops the open tag's index and rebuilds its record with closeStart at
            // '<' and end just after '>'.
            if (text.charAt(start + 1) == '/') {
                if (stack.isEmpty()) throw new IOException("Unbalanced XML closing tag");
                int index = stack.pop();
                Tag tag = tags.get(index);
                tags.set(index, new Tag(tag.start(), tag.insert(), tag.openEnd(), start, i + 1, false, tag.attributes()));
            } else {
                var attrs = new LinkedHashMap<String, Attribute>();
                var matcher = ATTRIBUTE.matcher(text);
                matcher.region(start + 1, i);
                while (matcher.find()) attrs.put(matcher.group(1), new Attribute(matcher.start(), matcher.end(), matcher.start(3), matcher.end(3), matcher.group(2).charAt(0)));
                // For "<a/>" at offset 0, i is 3, so insert and closeStart are 2 and openEnd and
                // end are 4; an open tag inserts at its '>' and waits for its closing tag.
                boolean self = text.charAt(i - 1) == '/';
                int index = tags.size();
                tags.add(new Tag(start, self ? i - 1 : i, i + 1, self ? i - 1 : -1, self ? i + 1 : -1, self, attrs));
                if (!self) stack.push(index);
            }
            i++;
        }
        if (!stack.isEmpty()) throw new IOException("Unclosed XML element");
    }

    List<EditBatch.Replacement> attributes(int index, Map<String, String> values) {
        Tag tag = tags.get(index);
        var result = new ArrayList<EditBatch.Replacement>();
        var added = new StringBuilder();
        // The TreeMap orders names alphabetically; a null value removes the attribute from its
        // name through its closing quote, and an existing attribute keeps its own quote character.
        new TreeMap<>(values).forEach((name, value) -> {
            var attr = tag.attributes().get(name);
            if (attr == null) { if (value != null) added.append(' ').append(name).append("=\"").append(escape(value, '"')).append('"'); }
            else if (value == null) result.add(new EditBatch.Replacement(attr.start(), attr.end(), ""));
            else result.add(new EditBatch.Replacement(attr.valueStart(), attr.valueEnd(), escape(value, attr.quote())));
        });
        // All new attributes go into one insertion before '>' or "/>", each starting with a space.
        if (!added.isEmpty()) result.add(new EditBatch.Replacement(tag.insert(), tag.insert(), added.toString()));
        return result;
    }

    static String escape(String value, char quote) {
        // Escapes markup, the enclosing quote and whitespace that attribute normalization would otherwise alter.
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(quote == '"' ? "\"" : "'", quote == '"' ? "&quot;" : "&apos;")
                .replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
    }

    String apply(List<EditBatch.Replacement> edits) {
        var sorted = new ArrayList<>(edits);
        // Replacing from the highest start down keeps the earlier offsets valid while later text
        // changes length.
        sorted.sort(Comparator.comparingInt(EditBatch.Replacement::start).reversed());
        var out = new StringBuilder(text);
        for (var edit : sorted) out.replace(edit.start(), edit.end(), edit.text());
        return out.toString();
    }

    record Attribute(int start, int end, int valueStart, int valueEnd, char quote) {}

    record Tag(int start, int insert, int openEnd, int closeStart, int end, boolean selfClosing,
               Map<String, Attribute> attributes) {}
}
