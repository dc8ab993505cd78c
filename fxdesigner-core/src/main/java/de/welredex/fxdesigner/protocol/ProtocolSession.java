/*
 * Host-side state for one worker connection: a one-shot handshake, then bookkeeping for requests.
 * The handshake checks the peer address, session, pid and token, and negotiates the operations
 * both sides can use. authenticate must succeed first, because welcome, request, accept and cancel
 * all require READY; close ends the session. Each request gets a sequential id and a deadline.
 * accept matches replies against the pending table, and expire turns overdue entries into CANCEL
 * packets. Entries found overdue during request or accept are buffered until the next expire call.
 */
package de.welredex.fxdesigner.protocol;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ProtocolSession implements AutoCloseable {
    /**
     * NEW moves to READY only through a successful authenticate; close or a failed handshake moves
     * to CLOSED.
     */
    private enum State { NEW, READY, CLOSED }

    private State state = State.NEW;
    private final String session;
    private final String token;
    private final long workerPid;
    private final Set<String> supported;
    private final Set<String> required;
    /**
     * Stays empty until the handshake succeeds.
     */
    private Set<WireProtocol.Operation> operations = Set.of();
    private record Pending(WireProtocol.Packet request, Instant deadline) {}
    /**
     * Keyed by the request id string held in each request's Identity.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * CANCEL packets from sweeps run inside request or accept, held until expire returns them.
     */
    private final List<WireProtocol.Packet> expired = new ArrayList<>();
    /**
     * Pre-incremented, so the first request id is "1".
     */
    private long sequence;

    public ProtocolSession(
            final String session, final long workerPid, final String token,
            final Set<String> supported, final Set<String> required) {
        // The token must be 64 lowercase hex digits, the shape newToken produces.
        if (session == null || session.isBlank() || workerPid < 1
                || token == null || !token.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid launch identity");
        }
        this.session = session;
        this.workerPid = workerPid;
        this.token = token;
        this.supported = Set.copyOf(supported);
        this.required = Set.copyOf(required);
    }

    public static String newToken() {
        // 32 random bytes give 64 hex digits, lowercase in HexFormat's default form.
        final byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public synchronized Set<WireProtocol.Operation> authenticate(
            final InetAddress peer, final WireProtocol.Hello hello) {
        if (state != State.NEW) throw new IllegalStateException("Handshake already consumed");
        // The handshake is single-use; any failure below leaves the session closed.
        state = State.CLOSED;
        // MessageDigest.isEqual compares the full arrays; both encodings give the same bytes for
        // hex text.
        if (!peer.isLoopbackAddress() || !session.equals(hello.session())
                || workerPid != hello.workerPid()
                || !MessageDigest.isEqual(
                        token.getBytes(StandardCharsets.US_ASCII),
                        hello.token().getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Worker authentication failed");
        }
        if (hello.wire().major() != 1) throw new IllegalArgumentException("Unsupported wire major version");
        // Each side's required capabilities must lie within what the other side offers.
        if (!supported.containsAll(hello.required()) || !hello.capabilities().containsAll(required)) {
            throw new IllegalArgumentException("Required capability unavailable");
        }
        // An operation is usable only if both sides list its capability and the matching version
        // has major 1. The metadata version gates DISCOVER and BINDINGS; the preview version gates
        // the rest. For example, if both offer "layout-v1" but the preview major is 2, MEASURE and
        // OCCURRENCES are left out.
        final var usable = EnumSet.noneOf(WireProtocol.Operation.class);
        if (hello.metadata().major() == 1 && supported.contains("discover-v1")
                && hello.capabilities().contains("discover-v1")) {
            usable.add(WireProtocol.Operation.DISCOVER);
        }
        if (hello.preview().major() == 1 && supported.contains("render-rgba-v1")
                && hello.capabilities().contains("render-rgba-v1")) {
            usable.add(WireProtocol.Operation.RENDER);
        }
        if (hello.preview().major() == 1
                && supported.contains("layout-v1")
                && hello.capabilities().contains("layout-v1")) {
            usable.add(WireProtocol.Operation.MEASURE);
            usable.add(WireProtocol.Operation.OCCURRENCES);
        }
        if (hello.preview().major() == 1
                && supported.contains("interactive-v1")
                && hello.capabilities().contains("interactive-v1")) {
            usable.add(WireProtocol.Operation.INTERACTIVE);
        }
        if (hello.metadata().major() == 1
                && supported.contains("bindings-v5")
                && hello.capabilities().contains("bindings-v5")) {
            usable.add(WireProtocol.Operation.BINDINGS);
        }
        // A capability that passed the check above can still be dropped for its version; if either
        // side required it, the handshake fails here.
        final var requiredByEither = new HashSet<>(required);
        requiredByEither.addAll(hello.required());
        if ((requiredByEither.contains("discover-v1") && !usable.contains(WireProtocol.Operation.DISCOVER))
                || (requiredByEither.contains("render-rgba-v1") && !usable.contains(WireProtocol.Operation.RENDER))) {
            throw new IllegalArgumentException("Required capability version incompatible");
        }
        if ((requiredByEither.contains("layout-v1")
                && !usable.contains(WireProtocol.Operation.MEASURE))
                || (requiredByEither.contains("interactive-v1")
                && !usable.contains(WireProtocol.Operation.INTERACTIVE))) {
            throw new IllegalArgumentException("Required capability version incompatible");
        }
        if (requiredByEither.contains("bindings-v5")
                && !usable.contains(WireProtocol.Operation.BINDINGS)) {
            throw new IllegalArgumentException("Required capability version incompatible");
        }
        // State becomes READY only after every check has passed.
        operations = Set.copyOf(usable);
        state = State.READY;
        return operations;
    }

    public synchronized WireProtocol.Welcome welcome() {
        ready();
        // The reply always states wire version 1.0 along with the negotiated operations.
        return new WireProtocol.Welcome(session, new WireProtocol.Version(1, 0), operations);
    }

    public synchronized WireProtocol.Packet request(
            final WireProtocol.Operation operation, final String context, final String snapshot,
            final Map<String, Long> revisions, final int width, final int height,
            final byte[] payload, final Instant now, final Duration timeout) {
        ready();
        if (!operations.contains(operation)) throw new IllegalStateException("Operation not negotiated");
        // The timeout must lie in the range (0, 5 minutes].
        if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(Duration.ofMinutes(5)) > 0) {
            throw new IllegalArgumentException("Invalid request timeout");
        }
        // Expiring first lets timed-out requests free slots before the MAX_PENDING check; their
        // CANCEL packets are kept for the next expire call.
        expired.addAll(expire(now));
        if (pending.size() >= WireProtocol.MAX_PENDING) throw new IllegalStateException("Too many pending requests");
        // The sequence advances before the Identity and Packet constructors run, so a rejected
        // request still uses up an id.
        final var packet = new WireProtocol.Packet(WireProtocol.Kind.REQUEST, operation,
                new WireProtocol.Identity(session, Long.toString(++sequence), context, snapshot,
                        revisions, width, height),
                payload);
        // The deadline is now plus timeout, compared inclusively by expire.
        pending.put(packet.identity().request(), new Pending(packet, now.plus(timeout)));
        return packet;
    }

    public synchronized boolean accept(final WireProtocol.Packet result, final Instant now) {
        ready();
        expired.addAll(expire(now));
        // REQUEST and CANCEL packets are refused after the expiry sweep, without touching the
        // pending table.
        if (result.kind() != WireProtocol.Kind.RESULT && result.kind() != WireProtocol.Kind.ERROR) return false;
        final var p = pending.get(result.identity().request());
        // A reply must match the operation and the whole identity, including context, snapshot,
        // revisions and size; a reply that arrives after expiry finds no entry and returns false.
        if (p == null || p.request.operation() != result.operation()
                || !p.request.identity().equals(result.identity())) return false;
        pending.remove(result.identity().request());
        return true;
    }

    public synchronized Optional<WireProtocol.Packet> cancel(final String request) {
        ready();
        // Returns the CANCEL packet to send; an unknown, answered or expired id yields empty.
        final var p = pending.remove(request);
        return p == null ? Optional.empty() : Optional.of(new WireProtocol.Packet(
                WireProtocol.Kind.CANCEL, p.request.operation(), p.request.identity(), new byte[0]));
    }

    /**
     * The deadline is inclusive, so a request whose deadline equals now is cancelled. The result
     * also holds the packets of requests that request or accept expired earlier. Unlike the other
     * methods, this works in any state.
     */
    public synchronized List<WireProtocol.Packet> expire(final Instant now) {
        // Buffered packets go first, then those that expire now.
        final var cancelled = new ArrayList<WireProtocol.Packet>(expired);
        expired.clear();
        final var iterator = pending.values().iterator();
        while (iterator.hasNext()) {
            final var p = iterator.next();
            if (!now.isBefore(p.deadline)) {
                cancelled.add(new WireProtocol.Packet(
                        WireProtocol.Kind.CANCEL, p.request.operation(), p.request.identity(), new byte[0]));
                iterator.remove();
            }
        }
        return List.copyOf(cancelled);
    }

    private void ready() {
        if (state != State.READY) throw new IllegalStateException("Session not authenticated or closed");
    }

    @Override
    public synchronized void close() {
        // Pending requests are dropped, but buffered CANCEL packets stay and expire can still
        // return them.
        state = State.CLOSED;
        pending.clear();
    }
}
