/*
 * Builds a temporary copy of the leased runtime in which each FXML draft replaces the resource of
 * the same name. The constructor maps each draft onto exactly one captured source root to get its
 * resource name. It then copies only the runtime directories and JARs that contain one of those
 * names, rewriting the matching entries, and keeps every other entry in place. The overlay owns
 * the lease from construction on. Close deletes the temporary directory and releases the lease,
 * also when the constructor fails part way.
 */
package de.welredex.fxdesigner.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.welredex.fxdesigner.build.SnapshotStore;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.protocol.WireProtocol;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Temporary copy of the captured runtime with FXML drafts written over the matching resources. */
public final class DraftOverlay implements AutoCloseable {
	private final SnapshotStore.Lease lease;
	private final Path directory;
	/**
	 * Same order as the lease's runtime; affected entries are swapped for their rewritten copies.
	 */
	private final List<Path> runtime = new ArrayList<>();
	private final Map<URI, String> resourceNames = new HashMap<>();
	/**
	 * Keyed by the document URI's string form, so revisions() comes back sorted by that string.
	 */
	private final Map<String, Long> revisions = new TreeMap<>();

	public DraftOverlay(SnapshotStore.Lease lease, List<DocumentSnapshot> drafts) throws Exception {
		this.lease = lease;
		try {
			this.directory = Files.createTempDirectory("welredex-preview-");
		} catch (IOException e) {
			try {
				// The directory does not exist yet, so close() cannot run; only the lease is
				// released before rethrowing.
				lease.close();
			} catch (IOException cleanup) {
				e.addSuppressed(cleanup);
			}
			throw e;
		}
		try {
			if (drafts.size() > WireProtocol.MAX_DOCUMENTS) {
				throw new IOException("Too many draft overlays");
			}
			// The roots are a JSON string array; without a sourceRoots detail the array is empty,
			// so every FXML draft then fails the single-root check.
			String[] roots = new ObjectMapper().readValue(
					lease.snapshot().details().getOrDefault("sourceRoots", "[]"),
					String[].class);
			TreeMap<String, byte[]> resources = new TreeMap<>();
			for (DocumentSnapshot draft : drafts) {
				Path file = Path.of(draft.document()).toAbsolutePath().normalize();
				// Drafts that are not FXML get no resource name and no revision.
				if (!file.toString().toLowerCase(java.util.Locale.ROOT).endsWith(".fxml")) {
					continue;
				}

				// Each draft must lie under exactly one captured source root.
				HashSet<String> matches = new HashSet<>();
				// The set counts distinct relative names, so nested roots make a draft ambiguous:
				// roots /p/src and /p/src/main with /p/src/main/a.fxml yield "main/a.fxml" and
				// "a.fxml", two matches.
				for (String root : roots) {
					Path base = Path.of(root);
					if (file.startsWith(base)) {
						matches.add(base.relativize(file).toString().replace(File.separatorChar, '/'));
					}
				}
				if (matches.size() != 1) {
					throw new IOException("FXML draft has no unambiguous captured source root: " + file);
				}
				String name = matches.iterator().next();
				resourceNames.put(draft.document(), name);
				byte[] bytes = draft.text().getBytes(StandardCharsets.UTF_8);
				if (bytes.length > 1024 * 1024) {
					throw new IOException("FXML draft exceeds 1 MiB");
				}
				// Two drafts that resolve to the same resource name are rejected rather than one
				// silently winning.
				if (resources.putIfAbsent(name, bytes) != null) {
					throw new IOException("Ambiguous FXML resource: " + name);
				}
				revisions.put(draft.document().toString(), draft.revision());
			}

			HashSet<String> found = new HashSet<>();
			int i = 0;
			for (Path source : lease.runtime()) {
				boolean affected;
				if (Files.isDirectory(source)) {
					affected = resources.keySet().stream().anyMatch(name -> Files.isRegularFile(source.resolve(name)));
				} else {
					try (ZipFile jar = new ZipFile(source.toFile())) {
						affected = resources.keySet().stream().anyMatch(name -> jar.getEntry(name) != null);
					}
				}
				// Entries without any draft resource are used in place, not copied.
				if (!affected) {
					runtime.add(source);
					continue;
				}

				// The numbered subdirectory keeps entries with equal file names apart, e.g. two
				// lib.jar entries become 0/lib.jar and 1/lib.jar.
				Path dest = directory.resolve(Integer.toString(i++)).resolve(source.getFileName());
				Files.createDirectories(dest.getParent());
				if (Files.isDirectory(source)) {
					try (Stream<Path> paths = Files.walk(source)) {
						for (Path p : paths.toList()) {
							Path target = dest.resolve(source.relativize(p));
							if (Files.isDirectory(p)) {
								Files.createDirectories(target);
							} else {
								Files.copy(p, target);
							}
						}
					}
					// Only files already present in the copy are overwritten; a draft never
					// creates a new file.
					for (Map.Entry<String, byte[]> e : resources.entrySet()) {
						Path file = dest.resolve(e.getKey());
						if (Files.isRegularFile(file)) {
							Files.write(file, e.getValue());
							found.add(e.getKey());
						}
					}
				} else {
					try (ZipFile in = new ZipFile(source.toFile());
							ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dest))) {
						Enumeration<? extends ZipEntry> entries = in.entries();
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							String name = entry.getName();
							// A signed JAR whose entries were rewritten would no longer match its
							// signature files, so it is refused.
							if (!resources.isEmpty() && name.startsWith("META-INF/")
									&& (name.endsWith(".SF") || name.endsWith(".RSA"))) {
								throw new IOException("Signed runtime JAR cannot be overlaid");
							}
							out.putNextEntry(new ZipEntry(name));
							if (resources.containsKey(name)) {
								out.write(resources.get(name));
								found.add(name);
							} else {
								try (var stream = in.getInputStream(entry)) {
									stream.transferTo(out);
								}
							}
							out.closeEntry();
						}
					}
				}
				runtime.add(dest);
			}
			// Each draft must have replaced at least one resource somewhere in the runtime.
			if (!found.containsAll(resources.keySet())) {
				throw new IOException("Draft resource absent from captured runtime");
			}
		} catch (Exception e) {
			try {
				// Deletes whatever was copied so far and releases the lease before rethrowing.
				close();
			} catch (IOException cleanup) {
				e.addSuppressed(cleanup);
			}
			throw e;
		}
	}

	public List<Path> copyTools(List<Path> tools) throws Exception {
		ArrayList<Path> result = new ArrayList<>();
		int index = 0;
		for (Path source : tools) {
			// Each tool gets its own numbered directory so tools with equal file names do not
			// collide.
			Path target = directory.resolve("tools").resolve(Integer.toString(index++)).resolve(source.getFileName());
			Files.createDirectories(target.getParent());
			// Hashing the source before and after the copy, and the copy itself, detects a tool
			// that was modified while being copied.
			byte[] before = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source));
			Files.copy(source, target);
			byte[] copied = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(target));
			byte[] after = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source));
			if (!Arrays.equals(before, copied) || !Arrays.equals(before, after)) {
				throw new IOException("Target tooling changed during launch");
			}
			result.add(target);
		}
		return List.copyOf(result);
	}

	public String resource(URI document) {
		// Fails with a NullPointerException for any document that was not an FXML draft of this
		// overlay.
		return Objects.requireNonNull(resourceNames.get(document), "Document is not captured");
	}

	public List<Path> runtime() {
		return List.copyOf(runtime);
	}

	public Map<String, Long> revisions() {
		return Map.copyOf(revisions);
	}

	public SnapshotStore.Snapshot snapshot() {
		return lease.snapshot();
	}

	@Override
	public void close() throws IOException {
		try (Stream<Path> paths = Files.walk(directory)) {
			// Reverse order puts children before their parents, so directories are empty when
			// deleted; the finally releases the lease even if deletion fails.
			for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(p);
			}
		} finally {
			lease.close();
		}
	}
}
