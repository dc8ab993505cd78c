/*
 * Runs a preview worker that the owning designer process launches and controls. It reads an access
 * token from stdin, connects to a loopback port, and exchanges Hello and Welcome handshake frames.
 * It then serves request packets until cancelled. Binding and discovery requests are answered
 * inline on the reader thread. The first render-type request starts JavaFX and opens one preview,
 * and later requests reuse that preview, with replies chained through the FX thread. Closed stdin,
 * cancel, a failed request loop, an unsendable error or a closed interactive window all funnel
 * into stop, which halts the JVM.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fxdesigner.preview.ExampleDescriptor;
import de.welredex.fxdesigner.protocol.BindingMetadata;
import de.welredex.fxdesigner.protocol.FrameCodec;
import de.welredex.fxdesigner.protocol.PreviewMessages;
import de.welredex.fxdesigner.protocol.WireProtocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

public final class WorkerMain {
    /**
     * Assigned once under the lifecycle lock when the preview opens; stop reads it under the same
     * lock.
     */
    private static volatile TargetPreview preview;
    /**
     * Set just before Platform.startup is called, so stop knows it must close the preview and halt
     * on the FX thread.
     */
    private static volatile boolean fx;
    private static final Object lifecycle = new Object();
    /**
     * Guards stop so its body runs once; every asynchronous reply path also checks it so nothing
     * is sent once shutdown has begun.
     */
    private static final AtomicBoolean stopping = new AtomicBoolean();
    /** Exit status for terminate; 1 once the request loop failed. */
    private static volatile int status;

    /**
     * Synchronized on the class because replies come from the reader loop, the FX thread and
     * future callbacks, and frames must not interleave on the shared output stream.
     */
    private static synchronized void send(Socket socket, WireProtocol.Message message)
            throws IOException {
        FrameCodec.write(socket.getOutputStream(), message);
        socket.getOutputStream().flush();
    }

    /**
     * Forcibly kills child processes, then halts with the current status; the finally ensures the
     * halt even if enumerating descendants throws, and halt skips shutdown hooks.
     */
    private static void terminate() {
        try {
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        } finally {
            Runtime.getRuntime().halt(status);
        }
    }

    private static void stop() {
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        // Forces the exit if the orderly shutdown below stalls.
        Thread.ofPlatform().daemon().name("designer-shutdown-deadline").start(() -> {
            try {
                Thread.sleep(1_500);
            } catch (InterruptedException ignored) {
            }
            terminate();
        });
        // Taking the lifecycle lock pairs with the open in main: either this read sees the
        // preview, or main later sees stopping set and returns without opening one.
        TargetPreview owned;
        synchronized (lifecycle) {
            owned = preview;
        }
        // Without FX startup no preview was opened, because preview is assigned only after fx is
        // set, so there is nothing to close.
        if (!fx) {
            terminate();
            return;
        }
        // Closing runs on the FX thread, and the finally halts even if close throws.
        Platform.runLater(() -> {
            try {
                if (owned != null) {
                    owned.close();
                }
            } finally {
                terminate();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        DataInputStream owner = new DataInputStream(System.in);
        // readUTF expects a two-byte length prefix, so the owner must write the token in Java
        // modified UTF-8 form.
        String token = owner.readUTF();
        // Replacing System.in keeps other code from consuming the owner pipe that the lifetime
        // thread below watches.
        System.setIn(InputStream.nullInputStream());
        Thread.ofPlatform().daemon().name("designer-owner-lifetime").start(() -> {
            try {
                // Draining stdin until end of stream ties the worker's lifetime to the owner: when
                // the owner closes the pipe or exits, stop runs.
                while (owner.read() != -1) {
                }
            } catch (IOException ignored) {
            }
            stop();
        });
        // args[0] is the owner's port and args[1] the session id; an optional args[2] sets the
        // preview timeout in seconds.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0]))) {
            // The 15 second limit applies only to the handshake; after Welcome it is reset to zero
            // so the loop can wait indefinitely for requests.
            socket.setSoTimeout(15_000);
            String session = args[1];
            send(socket, new WireProtocol.Hello(session, ProcessHandle.current().pid(), token,
                    new WireProtocol.Version(1, 0), new WireProtocol.Version(1, 0),
                    new WireProtocol.Version(1, 0), Set.of("discover-v1",
                            "render-rgba-v1", "layout-v1", "interactive-v1",
                            "bindings-v5"), Set.of()));
            WireProtocol.Message message = FrameCodec.read(socket.getInputStream());
            // The Welcome must echo the session and a wire major version of 1, otherwise the
            // worker ends with status 1.
            if (!(message instanceof WireProtocol.Welcome welcome)
                    || !session.equals(welcome.session()) || welcome.wire().major() != 1)
                throw new IOException("Invalid welcome");
            socket.setSoTimeout(0);
            boolean rendered = false;
            String activeExample = null;
            WireProtocol.Identity captured = null;
            while (true) {
                message = FrameCodec.read(socket.getInputStream());
                // A non-packet frame or a foreign session is fatal: it propagates to the outer
                // catch rather than being answered as a request error.
                if (!(message instanceof WireProtocol.Packet packet)
                        || !packet.identity().session().equals(session))
                    throw new IOException("Invalid request");
                if (packet.kind() == WireProtocol.Kind.CANCEL) {
                    stop();
                    return;
                }
                // Only operations the owner accepted in Welcome are served; any kind other than
                // REQUEST or CANCEL is likewise fatal.
                if (packet.kind() != WireProtocol.Kind.REQUEST
                        || !welcome.operations().contains(packet.operation()))
                    throw new IOException("Unnegotiated operation");
                // Failures inside a single request become an ERROR reply and the loop continues.
                try {
                    ClassLoader loader = WorkerMain.class.getClassLoader();
                    if (packet.operation() == WireProtocol.Operation.BINDINGS) {
                        Map<String, String> input = PreviewMessages.decode(packet.payload());
                        // The key set must match exactly, so a missing or extra key is rejected.
                        if (!input.keySet().equals(Set.of("fxml", "path", "direction", "control",
                                "property", "resource")))
                            throw new IOException("Invalid binding discovery input");
                        BindingMetadata metadata = BindingDiscovery.inspect(input.get("fxml"),
                                input.get("path"), input.get("direction"), input.get("control"),
                                input.get("property"), input.get("resource"), loader);
                        send(socket, new WireProtocol.Packet(WireProtocol.Kind.RESULT,
                                packet.operation(), packet.identity(),
                                PreviewMessages.encode(metadata.encode())));
                        continue;
                    }
                    if (packet.operation() == WireProtocol.Operation.DISCOVER) {
                        if (packet.payload().length != 0)
                            throw new IOException("Discovery payload must be empty");
                        List<ExampleDescriptor> entries = ExampleCatalog.discover(loader);
                        // Flattens the catalog into sorted string pairs; two examples give count=2
                        // plus example.0.id through example.1.componentPackage, and readers index
                        // by count because key order is lexicographic.
                        TreeMap<String, String> data = new TreeMap<>();
                        data.put("format", "1");
                        data.put("count", Integer.toString(entries.size()));
                        for (int i = 0; i < entries.size(); i++) {
                            ExampleDescriptor entry = entries.get(i);
                            String prefix = "example." + i + ".";
                            data.put(prefix + "id", entry.id());
                            data.put(prefix + "label", entry.label());
                            data.put(prefix + "modelType", entry.modelType());
                            data.put(prefix + "providerClass", entry.providerClass());
                            data.put(prefix + "viewResource", entry.viewResource());
                            data.put(prefix + "componentPackage", entry.componentPackage());
                        }
                        send(socket, new WireProtocol.Packet(WireProtocol.Kind.RESULT,
                                packet.operation(), packet.identity(), PreviewMessages.encode(data)));
                        continue;
                    }
                    // The remaining operations are RENDER, MEASURE, OCCURRENCES and INTERACTIVE,
                    // each carrying exactly an example id and a node.
                    Map<String, String> data = PreviewMessages.decode(packet.payload());
                    if (!data.keySet().equals(Set.of("example", "node")))
                        throw new IOException("Invalid render metadata");
                    // A worker serves one example and one set of snapshot inputs, fixed by the
                    // first render-type request that opens the preview. Width, height and node may
                    // vary, but a different example, context, snapshot or revisions is rejected.
                    if (rendered && !data.get("example").equals(activeExample))
                        throw new IOException("Example changed; start a fresh worker");
                    if (captured != null
                            && (!captured.context().equals(packet.identity().context())
                            || !captured.snapshot().equals(packet.identity().snapshot())
                            || !captured.revisions()
                            .equals(packet.identity().revisions())))
                        throw new IOException("Snapshot inputs changed; start a fresh worker");
                    if (!rendered) {
                        // An unknown example id throws NoSuchElementException, which is reported
                        // back as an ERROR reply.
                        ExampleDescriptor descriptor = ExampleCatalog.discover(loader).stream()
                                .filter(candidate -> candidate.id().equals(data.get("example")))
                                .findFirst().orElseThrow();
                        CountDownLatch started = new CountDownLatch(1);
                        // Platform.startup may run only once per JVM; the rendered flag, set once
                        // the preview is open, skips it, and a retry after a failed startup fails
                        // with its IllegalStateException. Implicit exit is off so closing the
                        // interactive window does not end the FX toolkit on its own.
                        Platform.startup(() -> {
                            Platform.setImplicitExit(false);
                            started.countDown();
                        });
                        // Set before waiting, so a stop that arrives during startup closes through
                        // runLater.
                        fx = true;
                        if (!started.await(10, TimeUnit.SECONDS))
                            throw new IOException("FX startup timeout");
                        synchronized (lifecycle) {
                            // If stop already ran, returning here leads to the finally, whose
                            // second stop call is a no-op.
                            if (stopping.get())
                                return;
                            // The timeout defaults to 20 seconds when args[2] is absent.
                            preview = TargetPreview.open(descriptor, loader, Duration
                                    .ofSeconds(args.length > 2 ? Integer.parseInt(args[2]) : 20));
                        }
                        captured = packet.identity();
                        rendered = true;
                        activeExample = data.get("example");
                    }
                    // The callback may run on whichever thread completes the ready stage, so the
                    // actual preview work is moved onto the FX thread.
                    preview.ready().whenComplete((ready, error) -> {
                        if (stopping.get())
                            return;
                        if (error != null) {
                            error(socket, packet, error);
                            return;
                        }
                        Platform.runLater(() -> {
                            if (stopping.get())
                                return;
                            try {
                                // RENDER yields its frame bytes asynchronously; the other
                                // operations are computed synchronously by response and wrapped in
                                // an already completed stage.
                                CompletionStage<byte[]> result = packet.operation()
                                        == WireProtocol.Operation.RENDER
                                        ? ready.frame(data.get("node"),
                                        packet.identity().width(), packet.identity().height())
                                        : CompletableFuture
                                                .completedFuture(response(ready, packet, data));
                                result.whenComplete((payload, failure) -> {
                                    if (stopping.get())
                                        return;
                                    if (failure != null) {
                                        error(socket, packet, failure);
                                        return;
                                    }
                                    try {
                                        // A send failure is itself reported with error, which
                                        // stops the worker if that reply also cannot be sent.
                                        send(socket, new WireProtocol.Packet(
                                                WireProtocol.Kind.RESULT, packet.operation(),
                                                packet.identity(), payload));
                                    } catch (IOException sendError) {
                                        error(socket, packet, sendError);
                                    }
                                });
                            } catch (Throwable thrown) {
                                error(socket, packet, thrown);
                            }
                        });
                    });
                } catch (Throwable e) {
                    error(socket, packet, e);
                }
            }
        } catch (EOFException ignored) {
        } catch (Throwable e) {
            // Reported here because stop may halt the JVM before the exception propagates.
            status = 1;
            e.printStackTrace();
        } finally {
            stop();
        }
    }

    /**
     * Maps the request to a reply payload; RENDER, DISCOVER and BINDINGS are handled before this
     * call is reached.
     */
    private static byte[] response(TargetPreview ready, WireProtocol.Packet packet,
            Map<String, String> data) throws Exception {
        return switch (packet.operation()) {
            case MEASURE -> PreviewMessages.encode(ready
                    .measure(data.get("node"), packet.identity().width(),
                            packet.identity().height())
                    .encode());
            case OCCURRENCES -> PreviewMessages.encode(ready.occurrences());
            case INTERACTIVE -> {
                    // Passing stop as the callback means the worker halts when the interactive
                    // window finishes, since implicit FX exit is disabled.
                    ready.showInteractive("Welredex preview — " + data.get("example")
                            + " — " + packet.identity().snapshot()
                            + " — drafts " + packet.identity().revisions(), WorkerMain::stop);
                    yield PreviewMessages.encode(Map.of("status", "running"));
            }
            default -> throw new IOException("Unsupported operation");
        };
    }

    /**
     * Sends an ERROR packet whose UTF-8 payload is LOAD_FAILED on its first line, followed by the
     * cause chain, for example "IOException: bad\nCaused by: ELEMENT_MISSING: node" when the cause
     * is a PreviewFailure carrying that code.
     */
    private static void error(Socket socket, WireProtocol.Packet packet, Throwable error) {
        try {
            StringBuilder description = new StringBuilder();
            // The identity set stops on a cyclic cause chain, and the size check limits the
            // description to 8 causes.
            Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Throwable cause = error; cause != null && visited.add(cause)
                    && visited.size() <= 8; cause = cause.getCause()) {
                if (!description.isEmpty())
                    description.append("\nCaused by: ");
                description.append(cause instanceof PreviewFailure failure ? failure.code()
                        : cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
            }
            String detail = description.toString();
            // The description is capped at 8000 characters so a deep or verbose chain cannot
            // produce an oversized frame.
            if (detail.length() > 8_000)
                detail = detail.substring(0, 8_000);
            send(socket, new WireProtocol.Packet(WireProtocol.Kind.ERROR, packet.operation(),
                    packet.identity(), ("LOAD_FAILED\n" + detail).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException ignored) {
            // If even the error reply cannot be written, the connection is treated as lost and the
            // worker shuts down.
            stop();
        }
    }
}
