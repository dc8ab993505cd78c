/*
 * Finds Converter implementations without loading every class. The constructor scans class-path
 * and module-path directories and JARs and reads each class file header to build a map from class
 * name to direct supertype names. It then keeps the names that reach Converter through that map.
 * candidates loads each kept name through the given loader without initializing it and grades it
 * against the binding's value types and direction, using its ConverterCapabilities annotation.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fx.view.Converter;
import de.welredex.fxdesigner.preview.ConverterCapabilities;
import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

final class ConverterDiscovery {
    /**
     * indexed counts class files read across the whole scan; names is sorted, so candidates
     * returns a stable order.
     */
    private final ClassLoader loader; private int indexed; private final SortedSet<String> names = new TreeSet<>();
    /**
     * Maps each dotted class name to its superclass (if any) followed by its direct interfaces.
     */
    private final Map<String, List<String>> hierarchy = new HashMap<>();
    ConverterDiscovery(ClassLoader loader) throws IOException { this.loader = loader; LinkedHashSet<String> entries = new LinkedHashSet<>();
        // LinkedHashSet drops repeated entries but keeps search order; an unset property yields
        // one empty entry, skipped below.
        for (String key : List.of("java.class.path", "jdk.module.path")) entries.addAll(Arrays.asList(System.getProperty(key, "").split(File.pathSeparator)));
        // A module path directory holds modular JARs, which are indexed like JAR entries.
        for (String entry : System.getProperty("jdk.module.path", "").split(File.pathSeparator)) if (!entry.isEmpty() && Files.isDirectory(Path.of(entry)))
            try (Stream<Path> jars = Files.list(Path.of(entry))) { jars.map(Path::toString).filter(p -> p.endsWith(".jar")).forEach(entries::add); }
        for (String entry : entries) { if (entry.isEmpty()) continue; Path path = Path.of(entry);
            // Directories are walked recursively and every .class file in them is indexed.
            if (Files.isDirectory(path)) try (Stream<Path> files = Files.walk(path)) { for (Iterator<Path> it = files.filter(p -> p.toString().endsWith(".class")).iterator(); it.hasNext();)
                try (InputStream in = Files.newInputStream(it.next())) { header(in); } }
            else if (Files.isRegularFile(path) && entry.endsWith(".jar")) try (JarFile jar = new JarFile(path.toFile(), false, ZipFile.OPEN_READ, Runtime.version())) {
                for (Iterator<JarEntry> it = jar.versionedStream().filter(e -> e.getName().endsWith(".class")).iterator(); it.hasNext();)
                    try (InputStream in = jar.getInputStream(it.next())) { header(in); } } }
        // Converter itself is excluded; every other name that reaches it through recorded
        // supertypes is kept.
        for (String name : hierarchy.keySet()) if (descendant(name, new HashSet<>()) && !name.equals(Converter.class.getName())) names.add(name);
        // Exactly 256 candidates is still accepted; 257 fails the whole scan.
        if (names.size() > 256) throw new IOException("Too many Converter candidates");
    }
    /**
     * Depth-first search over recorded supertypes; names never indexed, such as JDK types, have no
     * entry and end a branch, and the shared visiting set stops cycles and explores each name once
     * per top-level call.
     */
    private boolean descendant(String name, Set<String> visiting) { if (name.equals(Converter.class.getName())) return true; if (!visiting.add(name)) return false;
        return hierarchy.getOrDefault(name, List.of()).stream().anyMatch(p -> descendant(p, visiting)); }
    // Reads the constant pool of a class file to record the class and its direct supertypes.
    private void header(InputStream stream) throws IOException { if (++indexed > 100_000) throw new IOException("Converter class index exceeds limit");
        // The first four bytes must match the class-file magic value, or the file is rejected.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream)); if (in.readInt() != 0xcafebabe) throw new IOException("Invalid class header");
        // Skips the two version shorts; the pool count includes an unused slot zero, so entries
        // are filled from index 1.
        in.readUnsignedShort(); in.readUnsignedShort(); Object[] cp = new Object[in.readUnsignedShort()];
        // Only UTF-8 strings and class entries, which hold a name index, are stored; other tags
        // are skipped by their fixed sizes, and tags 5 and 6 advance i an extra step because they
        // occupy two slots.
        for (int i = 1; i < cp.length; i++) switch (in.readUnsignedByte()) { case 1 -> cp[i] = in.readUTF(); case 7 -> cp[i] = in.readUnsignedShort(); case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipNBytes(4);
            case 5, 6 -> { in.skipNBytes(8); i++; } case 8, 16, 19, 20 -> in.skipNBytes(2); case 15 -> in.skipNBytes(3); default -> throw new IOException("Unsupported constant pool entry"); }
        // Skips the access flags, then reads this-class and the superclass index, which is 0 when
        // there is none.
        in.readUnsignedShort(); String name = name(cp, in.readUnsignedShort()); int parent = in.readUnsignedShort(); ArrayList<String> parents = new ArrayList<>();
        // putIfAbsent keeps the first copy of a class name met, so search order decides between
        // duplicates.
        if (parent != 0) parents.add(name(cp, parent)); int n = in.readUnsignedShort(); for (int i = 0; i < n; i++) parents.add(name(cp, in.readUnsignedShort())); hierarchy.putIfAbsent(name, parents); }
    /**
     * A class entry holds the index of its UTF-8 name; slashes become dots to match Class.forName
     * names.
     */
    private static String name(Object[] cp, int index) { return ((String) cp[(Integer) cp[index]]).replace('/', '.'); }
    List<BindingMetadata.Converter> candidates(Class<?> model, Class<?> control, String direction) { return names.stream().map(n -> check(n, model, control, direction)).toList(); }
    /**
     * Loading with initialize set to false avoids running static initializers of scanned classes.
     */
    BindingMetadata.Converter check(String name, Class<?> model, Class<?> control, String direction) { try { Class<?> type = Class.forName(name, false, loader);
        if (!Converter.class.isAssignableFrom(type) || type.isInterface() || Modifier.isAbstract(type.getModifiers()) ||
                !Modifier.isPublic(type.getModifiers())) return result(name, "ERROR", "Converter must be a public concrete implementation");
        // Only an annotation declared directly on this class counts; one on a superclass gives
        // UNVERIFIED.
        ConverterCapabilities meta = type.getDeclaredAnnotation(ConverterCapabilities.class); if (meta == null) return result(name, "UNVERIFIED", "No capabilities declared on this concrete class");
        // Reverse support is rejected when toAttributeValue is still the one declared on Converter
        // itself.
        if (meta.reverse() && type.getMethod("toAttributeValue", Object.class).getDeclaringClass() == Converter.class) return result(name, "ERROR", "Reverse conversion declared but default throwing implementation inherited");
        if (meta.modelType() == void.class || meta.controlType() == void.class) return result(name, "ERROR", "Converter value types cannot be void");
        // Any direction other than "view" needs reverse conversion.
        if (!direction.equals("view") && !meta.reverse()) return result(name, "INCOMPATIBLE", "This direction requires reverse conversion");
        if (model == null || control == null || model == Object.class || control == Object.class) return result(name, "UNVERIFIED", "Binding value types are unresolved");
        Class<?> m = BindingDiscovery.box(model), c = BindingDiscovery.box(control), a = BindingDiscovery.box(meta.modelType()), b = BindingDiscovery.box(meta.controlType());
        // Forward needs the declared model type to accept the binding's model type and the
        // binding's control type to accept the declared control type; reverse also needs both the
        // other way round, so a declared model supertype passes forward but fails reverse.
        boolean ok = a.isAssignableFrom(m) && c.isAssignableFrom(b); if (!direction.equals("view")) ok &= b.isAssignableFrom(c) && m.isAssignableFrom(a);
        return result(name, ok ? "COMPATIBLE" : "INCOMPATIBLE", ok ? "Declared types and direction match" : "Declared types do not support this binding"); }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e) { return result(name, "ERROR", "Converter metadata unavailable: " + e.getMessage()); } }
    /**
     * Builds a result holding the class name, status and reason, in that order.
     */
    private static BindingMetadata.Converter result(String n, String s, String r) { return new BindingMetadata.Converter(n, s, r); }
}
