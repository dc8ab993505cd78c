/*
 * Launches the target worker JVM over a draft overlay and drives it through a framed
 * request/response protocol on a loopback socket. Start builds a module-path or class-path command
 * from copied tooling plus the overlay runtime. It hands the worker a token over stdin, accepts
 * its single connection and authenticates the HELLO before answering with WELCOME. Requests then
 * go over that socket one at a time, each reading exactly one validated reply. Close shuts the
 * socket and worker down and releases the overlay only once the process has exited.
 */
package de.welredex.fxdesigner.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.welredex.fxdesigner.build.SnapshotStore;
import de.welredex.fxdesigner.config.DesignerConfiguration;
import de.welredex.fxdesigner.protocol.FrameCodec;
import de.welredex.fxdesigner.protocol.ProtocolSession;
import de.welredex.fxdesigner.protocol.WireProtocol;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

/**
 * Target worker process that renders previews from a draft overlay and talks to the designer over a
 * loopback socket.
 */
@RequiredArgsConstructor
public final class PreviewWorker implements AutoCloseable {
	private final DraftOverlay overlay;
	private Process process;
	private Socket socket;
	private ServerSocket server;
	private ProtocolSession protocol;
	/**
	 * Volatile because request() reads it without taking the lock.
	 */
	private volatile boolean closed;
	/**
	 * Set only after start returns normally, so a failed start is attempted again on the next
	 * call.
	 */
	private boolean started;

	public synchronized boolean healthy() {
		// Counts as healthy before the process has been started.
		return !closed && (process == null || process.isAlive());
	}

	public synchronized long pid() {
		return process == null ? -1 : process.pid();
	}

	public synchronized CompletionStage<Process> exited() {
		if (process == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("Worker not started"));
		}
		return process.onExit();
	}

	public String resource(java.net.URI document) {
		return overlay.resource(document);
	}

	public DesignerConfiguration.Context context() throws Exception {
		return new ObjectMapper().readValue(overlay.snapshot().details().get("contextSpec"),
				DesignerConfiguration.Context.class);
	}

	public void ensureStarted(List<Path> tools, java.util.function.Consumer<String> log) throws Exception {
		if (!started) {
			start(tools, log);
			started = true;
		}
		// Once started, a dead worker is never restarted here; the caller must open a new session.
		if (closed || !process.isAlive()) {
			throw new IOException("Target worker exited; Retry starts a fresh session");
		}
	}

	public void start(List<Path> tools, java.util.function.Consumer<String> log) throws Exception {
		SnapshotStore.Snapshot snapshot = overlay.snapshot();
		DesignerConfiguration.Context config = context();
		ArrayList<String> command = new ArrayList<>();
		command.add(Path.of(snapshot.details().get("targetJavaHome"), "bin", "java").toString());
		ArrayList<Path> paths;
		synchronized (this) {
			if (closed) {
				throw new CancellationException();
			}
			// Copy the target tooling so later edits to the originals cannot affect this worker.
			paths = new ArrayList<>(overlay.copyTools(tools));
		}
		// Tools precede the runtime, so in module mode a tool's module wins over a runtime module
		// of the same name.
		paths.addAll(overlay.runtime());
		boolean modular = config.launchMode().equals("module-path");
		if (modular) {
			LinkedHashMap<String, Path> modules = new LinkedHashMap<>();
			for (Path path : paths) {
				// Each path must yield exactly one module; a path holding none or several is
				// rejected.
				var refs = java.lang.module.ModuleFinder.of(path).findAll();
				if (refs.size() != 1) {
					throw new IOException("Not a single module: " + path);
				}
				String name = refs.iterator().next().descriptor().name();
				// The first path providing a module name wins.
				modules.putIfAbsent(name, path);
			}
			if (!modules.containsKey(config.modulePath().entryModule())) {
				throw new IOException("Configured entry module absent from snapshot");
			}
			command.addAll(List.of("--module-path", join(modules.values()), "--add-modules", "ALL-MODULE-PATH"));
			for (String value : config.modulePath().addReads()) {
				command.addAll(List.of("--add-reads", value));
			}
			for (String value : config.modulePath().addOpens()) {
				command.addAll(List.of("--add-opens", value));
			}
			// The worker is always launched through the same fixed main class, in its module or on
			// the class path.
			command.addAll(List.of("-m",
					"de.welredex.fxdesigner.target/de.welredex.fxdesigner.target.WorkerMain"));
		} else {
			command.addAll(List.of("-cp", join(paths),
					"de.welredex.fxdesigner.target.WorkerMain"));
		}
		String id = UUID.randomUUID().toString();
		String token = ProtocolSession.newToken();
		synchronized (this) {
			if (closed) {
				throw new CancellationException();
			}
			// A start that failed after launching left its worker, listener and connection behind;
			// they are ended here instead of being overwritten and orphaned.
			if (process != null) {
				process.destroyForcibly();
			}
			if (server != null) {
				server.close();
			}
			if (socket != null) {
				socket.close();
			}
			// Port 0 picks a free port; backlog 1 and the loopback address limit who can connect,
			// and accept gives up after 15 seconds.
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			server.setSoTimeout(15000);
			// The worker receives port, session id and readiness timeout as its last three
			// arguments.
			command.add(Integer.toString(server.getLocalPort()));
			command.add(id);
			command.add(Integer.toString(config.preview().readinessTimeoutSeconds()));
			process = new ProcessBuilder(command).start();
			protocol = new ProtocolSession(id, process.pid(), token,
					Set.of("discover-v1", "render-rgba-v1", "layout-v1", "interactive-v1", "bindings-v5"),
					config.requiredCapabilities());
		}
		// Both output streams are drained so the worker never blocks on a full pipe.
		drain(process.getInputStream(), log);
		drain(process.getErrorStream(), log);
		DataOutputStream owner = new DataOutputStream(process.getOutputStream());
		// writeUTF sends a two-byte length followed by modified UTF-8, which the worker must read
		// the same way.
		owner.writeUTF(token);
		owner.flush();
		Socket connection = server.accept();
		synchronized (this) {
			if (closed) {
				connection.close();
				throw new CancellationException();
			}
			socket = connection;
		}
		socket.setSoTimeout(15000);
		// The first frame must be HELLO and must arrive within the 15-second timeout.
		WireProtocol.Message hello = FrameCodec.read(socket.getInputStream());
		if (!(hello instanceof WireProtocol.Hello h)) {
			throw new IOException("Worker did not send HELLO");
		}
		protocol.authenticate(socket.getInetAddress(), h);
		FrameCodec.write(socket.getOutputStream(), protocol.welcome());
		socket.getOutputStream().flush();
		// Closing the listener refuses further connections; the accepted socket stays open.
		server.close();
	}

	private static String join(Collection<Path> paths) {
		return paths.stream().map(Path::toString).collect(java.util.stream.Collectors.joining(File.pathSeparator));
	}

	private static void drain(InputStream input, java.util.function.Consumer<String> log) {
		Thread.ofPlatform().daemon().start(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
				char[] chunk = new char[2048];
				// Output is forwarded in chunks of up to 2048 characters, not split into lines.
				for (int n; (n = reader.read(chunk)) >= 0; ) {
					log.accept(new String(chunk, 0, n));
				}
			} catch (IOException e) {
				// The stream closes when the worker goes away.
			}
		});
	}

	public WireProtocol.Packet request(WireProtocol.Operation operation, Map<String, Long> revisions,
			int width, int height, byte[] payload, Duration timeout) throws Exception {
		if (closed) {
			throw new CancellationException();
		}
		SnapshotStore.Snapshot snapshot = overlay.snapshot();
		WireProtocol.Packet packet = protocol.request(operation, snapshot.context(),
				snapshot.id(), revisions, width, height, payload, java.time.Instant.now(), timeout);
		// Math.toIntExact throws if the timeout does not fit an int of milliseconds.
		socket.setSoTimeout(Math.toIntExact(timeout.toMillis()));
		FrameCodec.write(socket.getOutputStream(), packet);
		socket.getOutputStream().flush();
		WireProtocol.Message response = FrameCodec.read(socket.getInputStream());
		// Exactly one reply is read per request, so calls must not overlap on this socket.
		if (!(response instanceof WireProtocol.Packet result)
				|| !protocol.accept(result, java.time.Instant.now())) {
			throw new IOException("Stale or unrelated worker response");
		}
		if (result.kind() == WireProtocol.Kind.ERROR) {
			// An ERROR packet's payload is UTF-8 text that becomes the exception message.
			throw new IOException(new String(result.payload(), StandardCharsets.UTF_8));
		}
		return result;
	}

	@Override
	public void close() {
		Process child;
		synchronized (this) {
			// Closing is idempotent; only the first call shuts anything down.
			if (closed) {
				return;
			}
			closed = true;
			child = process;
			try {
				if (server != null) {
					server.close();
				}
			} catch (IOException e) {
				// Ignored during shutdown.
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// Ignored during shutdown.
			}
			if (protocol != null) {
				protocol.close();
			}
		}
		if (child != null) {
			try {
				// Closing stdin signals the worker to stop; after 2 seconds the worker and its
				// descendants are killed, with 3 more seconds to exit.
				child.getOutputStream().close();
				if (!child.waitFor(2, TimeUnit.SECONDS)) {
					child.descendants().forEach(ProcessHandle::destroyForcibly);
					child.destroyForcibly();
					child.waitFor(3, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
				child.destroyForcibly();
			}
		}
		if (child != null && child.isAlive()) {
			// The overlay stays in use until the process has actually exited.
			child.onExit().thenRun(this::releaseOverlay);
		} else {
			releaseOverlay();
		}
	}

	private void releaseOverlay() {
		try {
			overlay.close();
		} catch (IOException e) {
			// Best-effort temporary-directory cleanup.
		}
	}
}
