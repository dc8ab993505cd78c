/*
 * Defines the messages exchanged with the worker and the size limits that bound them. The worker's
 * Hello, the Welcome reply and Packets each check their fields in a compact constructor, so every
 * instance stays within the limits. Packet rules depend on the operation. DISCOVER carries no size
 * or revisions, BINDINGS needs revisions but no size, and the other operations need both. RENDER
 * results carry exact RGBA bytes, while every other payload must be UTF-8 text.
 */
package de.welredex.fxdesigner.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class WireProtocol {
    /**
     * A limit in characters, applied to identity strings and model occurrences.
     */
    public static final int MAX_TEXT = 4 * 1024;
    public static final int MAX_METADATA = 1024 * 1024;
    /**
     * 16 MiB, e.g. 2048 x 2048 RGBA pixels.
     */
    public static final int MAX_IMAGE = 16 * 1024 * 1024;
    /**
     * 17 MiB: the largest image plus 1 MiB.
     */
    public static final int MAX_FRAME = MAX_IMAGE + 1024 * 1024;
    public static final int MAX_DOCUMENTS = 128;
    public static final int MAX_PENDING = 128;

    private WireProtocol() {}

    public record Version(int major, int minor) {
        public Version {
            if (major < 0 || minor < 0) throw new IllegalArgumentException("Negative version");
        }
    }

    public sealed interface Message permits Hello, Welcome, Packet {}

    public record Hello(
            String session,
            long workerPid,
            String token,
            Version wire,
            Version metadata,
            Version preview,
            Set<String> capabilities,
            Set<String> required) implements Message {
        public Hello {
            Objects.requireNonNull(session);
            Objects.requireNonNull(token);
            Objects.requireNonNull(wire);
            Objects.requireNonNull(metadata);
            Objects.requireNonNull(preview);
            // Set.copyOf makes the sets immutable and rejects null elements.
            capabilities = Set.copyOf(capabilities);
            required = Set.copyOf(required);
        }

        @Override
        public String toString() {
            // Only session and pid are shown, so the token never appears in logs or messages built
            // from toString.
            return "Hello[session=" + session + ", workerPid=" + workerPid
                    + ", credentials=<redacted>]";
        }
    }

    public record Welcome(String session, Version wire, Set<Operation> operations)
            implements Message {
        public Welcome {
            Objects.requireNonNull(session);
            Objects.requireNonNull(wire);
            operations = Set.copyOf(operations);
        }
    }

    public enum Kind { REQUEST, RESULT, ERROR, CANCEL }
    public enum ErrorCode { INVALID_REQUEST, LOAD_FAILED, TIMEOUT, CANCELLED, INTERNAL_ERROR }
    public enum Operation { DISCOVER, RENDER, MEASURE, OCCURRENCES, INTERACTIVE, BINDINGS }

    public record Identity(
            String session,
            String request,
            String context,
            String snapshot,
            Map<String, Long> revisions,
            int width,
            int height) {
        public Identity {
            // List.of throws NullPointerException if any of these is null; each must be non-blank
            // and at most MAX_TEXT characters.
            for (final String value : List.of(session, request, context, snapshot)) {
                if (value.isBlank() || value.length() > MAX_TEXT) {
                    throw new IllegalArgumentException("Invalid correlation identity");
                }
            }
            revisions = Map.copyOf(revisions);
            if (revisions.size() > MAX_DOCUMENTS || revisions.values().stream().anyMatch(r -> r < 0)) {
                throw new IllegalArgumentException("Invalid revisions");
            }
            // Each side is at most 8192 and width*height*4 at most MAX_IMAGE, so 2048x2048 and
            // 4096x1024 fit but 8192x8192 does not; the long cast keeps the product exact.
            if (width < 0 || height < 0 || width > 8192 || height > 8192
                    || (long) width * height * 4 > MAX_IMAGE) {
                throw new IllegalArgumentException("Invalid image dimensions");
            }
        }
    }

    public record Packet(
            Kind kind, Operation operation, Identity identity, byte[] payload) implements Message {
        public Packet {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(operation);
            Objects.requireNonNull(identity);
            Objects.requireNonNull(payload);
            // True for RENDER, MEASURE, OCCURRENCES and INTERACTIVE.
            final boolean render = operation != Operation.DISCOVER
                    && operation != Operation.BINDINGS;
            if (render && (identity.width() == 0 || identity.height() == 0
                    || identity.revisions().isEmpty())) {
                throw new IllegalArgumentException("Rendering needs dimensions and document revisions");
            }
            if (operation == Operation.BINDINGS && (identity.width() != 0
                    || identity.height() != 0 || identity.revisions().isEmpty())) {
                throw new IllegalArgumentException(
                        "Binding discovery needs document revisions and no dimensions");
            }
            if (operation == Operation.DISCOVER && (identity.width() != 0
                    || identity.height() != 0 || !identity.revisions().isEmpty())) {
                throw new IllegalArgumentException("Discovery does not carry render identity");
            }
            // Render results carry raw RGBA pixels; everything else is UTF-8 text.
            final var image = operation == Operation.RENDER && kind == Kind.RESULT;
            // A RENDER result must be exactly width*height*4 bytes, so 100x50 needs 20000. Every
            // other packet, including a RENDER request, may carry up to MAX_METADATA bytes.
            if (image ? payload.length != (long) identity.width() * identity.height() * 4
                    : payload.length > MAX_METADATA) {
                throw new IllegalArgumentException("Invalid payload size");
            }
            if (kind == Kind.CANCEL && payload.length != 0) {
                throw new IllegalArgumentException("Cancellation payload must be empty");
            }
            if (!image) {
                try {
                    final var text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(payload)).toString();
                    if (kind == Kind.ERROR) {
                        // An error payload is "CODE\ndetail". A missing or leading newline gives
                        // split < 1, and valueOf rejects an unknown code. The detail may be empty,
                        // so "TIMEOUT\n" passes.
                        final int split = text.indexOf('\n');
                        if (split < 1) throw new IllegalArgumentException("Error needs code and detail");
                        ErrorCode.valueOf(text.substring(0, split));
                    }
                } catch (final CharacterCodingException e) {
                    throw new IllegalArgumentException("Invalid UTF-8 payload", e);
                }
            }
            // The array is cloned here and in the accessor, so callers cannot change a packet's
            // payload after construction.
            payload = payload.clone();
        }

        @Override
        public byte[] payload() {
            return payload.clone();
        }
    }
}
