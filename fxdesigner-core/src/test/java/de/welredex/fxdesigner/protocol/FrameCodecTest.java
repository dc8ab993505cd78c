/*
 * Tests FrameCodec on WireProtocol messages. A Hello, a Welcome and a Packet written back to back
 * must be read again in order. Corrupted copies of one valid frame, each patched at a single byte
 * or at the leading length, must be refused with the matching message. An identity too large to
 * encode must fail before any byte reaches the stream.
 */
package de.welredex.fxdesigner.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FrameCodecTest {
	/**
	 * Encodes one message into a fresh byte array.
	 */
	private static byte[] frame(WireProtocol.Message message) throws IOException {
		var out = new ByteArrayOutputStream(); FrameCodec.write(out, message); return out.toByteArray();
	}
	private static WireProtocol.Message read(byte[] bytes) throws IOException { return FrameCodec.read(new ByteArrayInputStream(bytes)); }

	@Test
	void writesAndReadsHelloWelcomeAndPacketsFrameAfterFrame() throws IOException {
		var hello = new WireProtocol.Hello("s1", 42, "t0k", new WireProtocol.Version(1, 0), new WireProtocol.Version(1, 2),
				new WireProtocol.Version(1, 0), Set.of("discover-v1", "layout-v1"), Set.of("discover-v1"));
		var welcome = new WireProtocol.Welcome("s1", new WireProtocol.Version(1, 0),
				EnumSet.of(WireProtocol.Operation.DISCOVER, WireProtocol.Operation.RENDER));
		var identity = new WireProtocol.Identity("s1", "7", "main", "snap", Map.of("file:/V.fxml", 3L, "file:/C.fxml", 0L), 2, 1);
		var pixels = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
		var stream = new ByteArrayOutputStream();
		// Three frames share one stream, and each read must consume exactly one. available() being
		// 0 at the end shows nothing was left unread.
		for (var message : new WireProtocol.Message[] {hello, welcome,
				new WireProtocol.Packet(WireProtocol.Kind.RESULT, WireProtocol.Operation.RENDER, identity, pixels)})
			FrameCodec.write(stream, message);
		var in = new ByteArrayInputStream(stream.toByteArray());
		assertEquals(hello, FrameCodec.read(in));
		assertEquals(welcome, FrameCodec.read(in));
		var packet = (WireProtocol.Packet) FrameCodec.read(in);
		assertEquals(WireProtocol.Kind.RESULT, packet.kind());
		assertEquals(WireProtocol.Operation.RENDER, packet.operation());
		assertEquals(identity, packet.identity());
		assertArrayEquals(pixels, packet.payload());
		assertEquals(0, in.available());
	}

	@Test
	void rejectsCorruptFramesAndWritesNothingForOversizedText() throws IOException {
		var valid = frame(new WireProtocol.Packet(WireProtocol.Kind.REQUEST, WireProtocol.Operation.DISCOVER,
				new WireProtocol.Identity("s", "1", "main", "snap", Map.of(), 0, 0), "q".getBytes()));
		// Flipping a bit of byte 4 is reported as a bad magic value.
		var magic = valid.clone(); magic[4] ^= 1;
		assertEquals("Invalid protocol magic", assertThrows(IOException.class, () -> read(magic)).getMessage());
		// A frame cut short by one byte ends in EOFException.
		assertInstanceOf(EOFException.class, assertThrows(IOException.class, () -> read(Arrays.copyOf(valid, valid.length - 1))));
		// putInt at offset 0 overwrites the four length bytes; -1 is refused.
		var negative = valid.clone(); ByteBuffer.wrap(negative).putInt(0, -1);
		assertEquals("Invalid frame length", assertThrows(IOException.class, () -> read(negative)).getMessage());
		// The length is raised so the declared frame also takes in the appended zero byte, which
		// the codec then reports as trailing content.
		var trailing = Arrays.copyOf(valid, valid.length + 1); ByteBuffer.wrap(trailing).putInt(0, valid.length - 3);
		assertEquals("Trailing frame content", assertThrows(IOException.class, () -> read(trailing)).getMessage());
		// A type byte of 7 is refused, and so is an operation byte of 6.
		var type = valid.clone(); type[8] = 7;
		assertEquals("Unknown frame type", assertThrows(IOException.class, () -> read(type)).getMessage());
		var operation = valid.clone(); operation[10] = 6;
		assertEquals("Unknown message kind/operation", assertThrows(IOException.class, () -> read(operation)).getMessage());
		// A space inside the session text still decodes, but the identity refuses it. The
		// IllegalArgumentException arrives as the cause of an IOException.
		var blankSession = valid.clone(); blankSession[15] = ' ';
		assertInstanceOf(IllegalArgumentException.class, assertThrows(IOException.class, () -> read(blankSession)).getCause());
		// 0xff can never appear in UTF-8, so decoding the text fails.
		var invalidUtf8 = valid.clone(); invalidUtf8[15] = (byte) 0xff;
		assertEquals("Invalid UTF-8", assertThrows(IOException.class, () -> read(invalidUtf8)).getMessage());

		var out = new ByteArrayOutputStream();
		// 2000 euro signs take 6000 bytes in UTF-8. Writing fails, and out.size() of 0 shows
		// nothing was partly written.
		var wide = new WireProtocol.Identity("€".repeat(2000), "1", "main", "snap", Map.of(), 0, 0);
		assertThrows(IOException.class, () -> FrameCodec.write(out, new WireProtocol.Packet(WireProtocol.Kind.REQUEST,
				WireProtocol.Operation.DISCOVER, wide, new byte[0])));
		assertEquals(0, out.size());
	}
}
