/*
 * Scans, fingerprints, copies and deletes the build's input tree. scan walks a project root,
 * skipping ignored directories, and maps each included relative path to
 * "hash:size:modified:fileKey", and signature produces the same layout for a single file. copy
 * replicates a scanned set and checks each copy against its recorded hash, and delete removes a
 * whole tree.
 */
package de.welredex.fxdesigner.build;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.Map;

final class InputTree {
    private static final java.util.Set<String> IGNORED = java.util.Set.of(
            ".git", ".idea", ".gradle", ".welredex-fx-designer");

    /**
     * Walks the relative path one name at a time while tracking the parent directory. Any IGNORED
     * name excludes the path, and "target" excludes it only when its parent holds pom.xml:
     * "mod/target/A.class" is excluded if mod/pom.xml exists, while "docs/target/a.txt" is kept if
     * docs has none.
     */
    static boolean included(java.nio.file.Path root, java.nio.file.Path relative) {
        var parent = root;
        for (var part : relative) {
            var name = part.toString();
            // A "target" directory is only excluded when it belongs to a Maven module.
            if (IGNORED.contains(name) || name.equals("target") && Files.isRegularFile(parent.resolve("pom.xml"))) {
                return false;
            }
            parent = parent.resolve(part);
        }
        return true;
    }
    /**
     * Reads 64 KiB blocks and returns the SHA-256 digest as 64 hex characters, the prefix length
     * copy relies on; every Java platform must supply SHA-256, so the AssertionError branch is not
     * expected to run.
     */
    static String hash(java.nio.file.Path file) throws IOException {
        try {
            var digest = java.security.MessageDigest.getInstance("SHA-256");
            try (var in = Files.newInputStream(file)) {
                var b = new byte[65536];
                int n;
                while ((n = in.read(b)) != -1) digest.update(b, 0, n);
            }
            return java.util.HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
    static String signature(java.nio.file.Path file) throws IOException {
        var attributes = Files.readAttributes(file, java.nio.file.attribute.BasicFileAttributes.class);
        // fileKey can be null on some file systems and then appears as "null".
        return hash(file) + ":" + attributes.size() + ":" + attributes.lastModifiedTime() + ":" + attributes.fileKey();
    }
    static Map<String, String> scan(java.nio.file.Path root) throws IOException {
        var files = new java.util.TreeMap<String, String>();
        Files.walkFileTree(root, new java.nio.file.SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(java.nio.file.Path dir,
                                                                   java.nio.file.attribute.BasicFileAttributes attributes) throws IOException {
                // Skipping an excluded directory avoids visiting anything under it.
                return included(root, root.relativize(dir)) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult visitFile(java.nio.file.Path file, java.nio.file.attribute.BasicFileAttributes attributes) throws IOException {
                var r = root.relativize(file);
                if (!included(root, r)) {
                    return FileVisitResult.CONTINUE;
                }
                // Only regular files are accepted; a symbolic link or special file in an included
                // location fails the whole scan.
                if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
                    throw new IOException("Unsupported non-regular build input: " + r);
                }
                // Attributes read before and after hashing detect a file modified while being read.
                var before = Files.readAttributes(file, java.nio.file.attribute.BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                var hash = InputTree.hash(file);
                var after = Files.readAttributes(file, java.nio.file.attribute.BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (!before.lastModifiedTime().equals(after.lastModifiedTime()) ||
                        before.size() != after.size() ||
                        !java.util.Objects.equals(before.fileKey(), after.fileKey())) {
                    throw new IOException("Input changed while reading: " + r);
                }
                files.put(r.toString(), hash + ":" + after.size() + ":" +
                        after.lastModifiedTime() + ":" + after.fileKey());
                return FileVisitResult.CONTINUE;
            }
        });
        return Map.copyOf(files);
    }
    static void copy(java.nio.file.Path root, java.nio.file.Path destination, Map<String, String> inputs)
            throws IOException {
        for (var name : inputs.keySet()) {
            var source = root.resolve(name);
            var target = destination.resolve(name);
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            // The first 64 characters of a recorded value are its hash, so a file changed between
            // scan and copy fails here.
            if (!hash(target).equals(inputs.get(name).substring(0, 64))) {
                throw new IOException("Source changed during copy: " + name);
            }
        }
    }
    static void delete(java.nio.file.Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (var paths = Files.walk(root)) {
            // Reverse order puts each path after its descendants, so directories are empty when
            // deleted.
            for (var p : paths.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
