/*
 * Tests ProtocolSession with a fixed instant NOW instead of the real clock. The handshake checks
 * the token, turns the capabilities both sides share into operations and enforces required ones; a
 * failed handshake blocks any later one. Requests must use a negotiated operation and a bounded
 * timeout. Replies must match a pending request exactly and are accepted only once. Expiry at the
 * deadline, the pending limit and closing are covered as well. Sessions use id s1 and number 42
 * with a fresh token per test instance.
 */
package de.welredex.fxdesigner.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProtocolSessionTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final WireProtocol.Version V1 = new WireProtocol.Version(1, 0);
    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
    /**
     * A new token per test instance. Sessions are built with it, so a hello passes only when it
     * carries the same token.
     */
    private final String token = ProtocolSession.newToken();

    /**
     * The session offers discover, render, layout and bindings capabilities; required lists the
     * ones the client must share.
     */
    private ProtocolSession session(final Set<String> required) {
        return new ProtocolSession("s1", 42, token, Set.of("discover-v1", "render-rgba-v1", "layout-v1", "bindings-v5"), required);
    }

    private WireProtocol.Hello hello(final String token, final WireProtocol.Version metadata, final Set<String> capabilities) {
        return new WireProtocol.Hello("s1", 42, token, V1, metadata, V1, capabilities, Set.of());
    }

    /**
     * The client offers no render-rgba-v1, so RENDER is not negotiated on a ready session.
     */
    private ProtocolSession ready() {
        final var session = session(Set.of());
        session.authenticate(LOOPBACK, hello(token, V1, Set.of("discover-v1", "layout-v1", "bindings-v5")));
        return session;
    }

    @Test
    void handshakeNegotiatesSharedOperationsAndCorrelatesOneReply() {
        final var session = session(Set.of("discover-v1"));
        // interactive-v1 is unknown to the session and adds nothing, and render is missing on the
        // client. layout-v1 yields both MEASURE and OCCURRENCES, as the expected set shows.
        final var operations = session.authenticate(LOOPBACK,
                hello(token, V1, Set.of("discover-v1", "layout-v1", "interactive-v1", "bindings-v5")));
        assertEquals(Set.of(WireProtocol.Operation.DISCOVER, WireProtocol.Operation.MEASURE,
                WireProtocol.Operation.OCCURRENCES, WireProtocol.Operation.BINDINGS), operations);
        assertEquals(operations, session.welcome().operations());
        final var request = session.request(WireProtocol.Operation.DISCOVER, "main", "snap", Map.of(), 0, 0,
                new byte[0], NOW, Duration.ofSeconds(30));
        // The first request of a session gets id "1".
        assertEquals("1", request.identity().request());
        final var reply = new WireProtocol.Packet(WireProtocol.Kind.RESULT, WireProtocol.Operation.DISCOVER,
                request.identity(), "ok".getBytes());
        // The matching reply is accepted once; the same reply again is refused because its request
        // is no longer pending.
        assertTrue(session.accept(reply, NOW.plusSeconds(1)));
        assertFalse(session.accept(reply, NOW.plusSeconds(1)));
    }

    @Test
    void handshakeFailsOnceAndForGoodOnIdentityOrCapabilityMismatch() {
        final var wrong = session(Set.of());
        // A wrong token fails. After that, even the correct token gets IllegalStateException and
        // no welcome exists.
        assertThrows(IllegalArgumentException.class, () -> wrong.authenticate(LOOPBACK,
                hello(ProtocolSession.newToken(), V1, Set.of("discover-v1"))));
        assertThrows(IllegalStateException.class, () -> wrong.authenticate(LOOPBACK, hello(token, V1, Set.of("discover-v1"))));
        assertThrows(IllegalStateException.class, wrong::welcome);
        // A required capability the client lacks fails with this message. A required capability
        // offered with version 2.0 in the helper's metadata slot fails as incompatible.
        assertEquals("Required capability unavailable", assertThrows(IllegalArgumentException.class,
                () -> session(Set.of("render-rgba-v1")).authenticate(LOOPBACK, hello(token, V1, Set.of("discover-v1"))))
                .getMessage());
        assertEquals("Required capability version incompatible", assertThrows(IllegalArgumentException.class,
                () -> session(Set.of("discover-v1")).authenticate(LOOPBACK,
                        hello(token, new WireProtocol.Version(2, 0), Set.of("discover-v1")))).getMessage());
        // A token of "ABC" is refused when the session is built.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolSession("s1", 42, "ABC", Set.of(), Set.of()));
    }

    @Test
    void requestsNeedNegotiatedOperationsSaneTimeoutsAndExactReplies() {
        final var session = ready();
        final var timeout = Duration.ofSeconds(10);
        // RENDER was not negotiated, so the request fails. A timeout of 6 minutes is refused,
        // while 10 and 30 seconds pass.
        assertThrows(IllegalStateException.class, () -> session.request(WireProtocol.Operation.RENDER, "main", "snap",
                Map.of("v", 1L), 10, 10, new byte[0], NOW, timeout));
        assertThrows(IllegalArgumentException.class, () -> session.request(WireProtocol.Operation.DISCOVER, "main", "snap",
                Map.of(), 0, 0, new byte[0], NOW, Duration.ofMinutes(6)));
        final var request = session.request(WireProtocol.Operation.BINDINGS, "main", "snap", Map.of("v", 1L), 0, 0,
                new byte[0], NOW, timeout);
        // Same request id but a different snapshot, so the reply does not match. The request
        // packet itself is not accepted as a reply either.
        final var otherSnapshot = new WireProtocol.Identity("s1", request.identity().request(), "main", "snap2",
                Map.of("v", 1L), 0, 0);
        assertFalse(session.accept(new WireProtocol.Packet(WireProtocol.Kind.RESULT, WireProtocol.Operation.BINDINGS,
                otherSnapshot, new byte[0]), NOW));
        assertFalse(session.accept(request, NOW));
        // The deadline is inclusive: at exactly now + timeout the request is cancelled.
        final var cancelled = session.expire(NOW.plus(timeout));
        // The expired request yields one CANCEL packet. Cancelling its id afterwards returns
        // nothing because it is already gone.
        assertEquals(1, cancelled.size());
        assertEquals(WireProtocol.Kind.CANCEL, cancelled.get(0).kind());
        assertTrue(session.cancel(request.identity().request()).isEmpty());
        // Fills the pending table to MAX_PENDING, so the next request is refused.
        for (int i = 0; i < WireProtocol.MAX_PENDING; i++) {
            session.request(WireProtocol.Operation.DISCOVER, "main", "snap", Map.of(), 0, 0, new byte[0], NOW, timeout);
        }
        assertThrows(IllegalStateException.class, () -> session.request(WireProtocol.Operation.DISCOVER, "main", "snap",
                Map.of(), 0, 0, new byte[0], NOW, timeout));
        // A request at the deadline expires the others; the next expire still returns their CANCEL packets.
        session.request(WireProtocol.Operation.DISCOVER, "main", "snap", Map.of(), 0, 0, new byte[0], NOW.plus(timeout), timeout);
        // The new request's deadline lies one timeout later, so only the MAX_PENDING older
        // requests are cancelled.
        assertEquals(WireProtocol.MAX_PENDING, session.expire(NOW.plus(timeout)).size());
        session.close();
        // Once the session is closed, cancel is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> session.cancel("2"));
    }
}
