/*
 * Writes and reads length-prefixed binary frames for three wire messages: Hello, Welcome, and a
 * Packet that carries a request identity and a byte payload. write builds the whole frame in
 * memory (magic number, type byte, fields), checks it against MAX_FRAME, then emits a four-byte
 * length followed by the bytes and flushes. read reverses this: it reads the length, loads exactly
 * that many bytes, decodes by type, and reports bad lengths, duplicates, unknown kinds and
 * leftover bytes as IOException.
 */
package de.welredex.fxdesigner.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class FrameCodec {
	/**
	 * Fixed first int of every frame body; read rejects a body that does not start with it.
	 */
	private static final int MAGIC = 0x4E465831;
	private FrameCodec() {}
	public static void write(OutputStream stream, WireProtocol.Message message) throws IOException {
		var bytes = new ByteArrayOutputStream();
		var out = new DataOutputStream(bytes);
		out.writeInt(MAGIC);
		// Type bytes are 0 for Hello, 2 for Welcome and 1 for Packet, and read dispatches on the
		// same numbers.
		if (message instanceof WireProtocol.Hello h) {
			out.writeByte(0); text(out, h.session()); out.writeLong(h.workerPid()); text(out, h.token());
			version(out, h.wire()); version(out, h.metadata()); version(out, h.preview());
			strings(out, h.capabilities()); strings(out, h.required());
		} else if (message instanceof WireProtocol.Welcome w) {
			out.writeByte(2); text(out, w.session()); version(out, w.wire());
			// Operations travel by enum name; on read, Operation.valueOf throws
			// IllegalArgumentException for an unknown name, which read turns into IOException.
			var names = new HashSet<String>(); w.operations().forEach(operation -> names.add(operation.name())); strings(out, names);
		} else if (message instanceof WireProtocol.Packet p) {
			// Kind and operation are sent as one-byte enum ordinals, so both sides need the same
			// constant order.
			out.writeByte(1); out.writeByte(p.kind().ordinal()); out.writeByte(p.operation().ordinal());
			var i = p.identity(); text(out, i.session()); text(out, i.request()); text(out, i.context());
			text(out, i.snapshot()); out.writeInt(i.revisions().size());
			// Sorting the revisions makes equal maps produce equal bytes. The reader accepts at
			// most MAX_DOCUMENTS entries and rejects duplicate keys.
			for (var entry : new TreeMap<>(i.revisions()).entrySet()) { text(out, entry.getKey()); out.writeLong(entry.getValue()); }
			out.writeInt(i.width()); out.writeInt(i.height());
			var data = p.payload(); out.writeInt(data.length); out.write(data);
		}
		// This check covers the body only; the four-byte length prefix is added after it.
		if (bytes.size() > WireProtocol.MAX_FRAME) throw new IOException("Frame exceeds limit");
		// Nothing reaches the stream until the frame is fully built and checked, so a failing
		// field leaves the stream untouched.
		var target = new DataOutputStream(stream); target.writeInt(bytes.size()); bytes.writeTo(target); target.flush();
	}
	public static WireProtocol.Message read(InputStream stream) throws IOException {
		var source = new DataInputStream(stream); var size = source.readInt();
		// A body needs at least the four-byte magic and one type byte, hence the minimum of 5.
		if (size < 5 || size > WireProtocol.MAX_FRAME) throw new IOException("Invalid frame length");
		var data = source.readNBytes(size); if (data.length != size) throw new EOFException("Truncated frame");
		var in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			if (in.readInt() != MAGIC) throw new IOException("Invalid protocol magic");
			var type = in.readUnsignedByte(); WireProtocol.Message message;
			// Fields are read in the order write emits them, and Java evaluates constructor
			// arguments left to right, which keeps that order.
			if (type == 0) message = new WireProtocol.Hello(text(in), in.readLong(), text(in), version(in),
					version(in), version(in), strings(in), strings(in));
			else if (type == 1) {
				var kind = in.readUnsignedByte(); var operation = in.readUnsignedByte();
				// Out-of-range ordinals are rejected before they are used as indexes into
				// values().
				if (kind >= WireProtocol.Kind.values().length || operation >= WireProtocol.Operation.values().length)
					throw new IOException("Unknown message kind/operation");
				var session = text(in); var request = text(in); var context = text(in); var snapshot = text(in);
				var count = count(in, WireProtocol.MAX_DOCUMENTS); var revisions = new LinkedHashMap<String, Long>();
				for (var n = 0; n < count; n++) { var key = text(in); if (revisions.put(key, in.readLong()) != null)
					throw new IOException("Duplicate document revision"); }
				var identity = new WireProtocol.Identity(session, request, context, snapshot, revisions, in.readInt(), in.readInt());
				// A render result carries raw image bytes and gets the larger MAX_IMAGE limit;
				// every other packet is capped at MAX_METADATA.
				var limit = operation == WireProtocol.Operation.RENDER.ordinal() && kind == WireProtocol.Kind.RESULT.ordinal()
						? WireProtocol.MAX_IMAGE : WireProtocol.MAX_METADATA;
				var length = count(in, limit);
				// Example: width 100 and height 50 require exactly 100 * 50 * 4 = 20000 payload
				// bytes; the long cast keeps the product from overflowing int.
				if (operation == WireProtocol.Operation.RENDER.ordinal() && kind == WireProtocol.Kind.RESULT.ordinal()
						&& length != (long) identity.width() * identity.height() * 4)
					throw new IOException("Image dimensions do not match payload");
				// On a byte-array stream, available is the number of unread bytes, so this catches
				// a length larger than what is left in the frame.
				if (length > in.available()) throw new EOFException("Truncated payload");
				message = new WireProtocol.Packet(WireProtocol.Kind.values()[kind], WireProtocol.Operation.values()[operation],
						identity, in.readNBytes(length));
			} else if (type == 2) {
				var session = text(in); var wire = version(in);
				var operations = EnumSet.noneOf(WireProtocol.Operation.class);
				for (var operation : strings(in)) operations.add(WireProtocol.Operation.valueOf(operation));
				message = new WireProtocol.Welcome(session, wire, operations);
			} else throw new IOException("Unknown frame type");
			// Every byte of the frame must be consumed; leftover bytes mean the writer and reader
			// disagree about the layout.
			if (in.available() != 0) throw new IOException("Trailing frame content");
			return message;
		} catch (IllegalArgumentException invalidField) {
			throw new IOException("Invalid protocol fields", invalidField);
		}
	}
	/**
	 * Accepts an int only within 0 to maximum, so negative or oversized lengths never reach
	 * readNBytes or a loop bound.
	 */
	private static int count(DataInputStream in, int maximum) throws IOException {
		var n = in.readInt(); if (n < 0 || n > maximum) throw new IOException("Field exceeds limit"); return n;
	}
	private static void text(DataOutputStream out, String value) throws IOException {
		// The char count is a cheap first bound; the UTF-8 byte length is checked next because a
		// char can encode to more than one byte.
		if (value.length() > WireProtocol.MAX_TEXT) throw new IOException("Text exceeds limit");
		var bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > WireProtocol.MAX_TEXT) throw new IOException("Text exceeds limit");
		out.writeInt(bytes.length); out.write(bytes);
	}
	private static String text(DataInputStream in) throws IOException {
		// The REPORT action makes malformed bytes fail instead of being replaced.
		var n = count(in, WireProtocol.MAX_TEXT); var b = in.readNBytes(n); if (b.length != n) throw new EOFException("Truncated text");
		try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(b)).toString(); }
		catch (CharacterCodingException invalid) { throw new IOException("Invalid UTF-8", invalid); }
	}
	private static void version(DataOutputStream out, WireProtocol.Version v) throws IOException { out.writeInt(v.major()); out.writeInt(v.minor()); }
	private static WireProtocol.Version version(DataInputStream in) throws IOException { return new WireProtocol.Version(in.readInt(), in.readInt()); }
	/**
	 * A TreeSet orders the values so equal sets give equal bytes; more than 128 values fails, the
	 * same cap read applies.
	 */
	private static void strings(DataOutputStream out, Set<String> values) throws IOException {
		if (values.size() > 128) throw new IOException("Too many capabilities");
		out.writeInt(values.size()); for (var v : new TreeSet<>(values)) text(out, v); }
	private static Set<String> strings(DataInputStream in) throws IOException {
		var count = count(in, 128); var s = new HashSet<String>();
		// Duplicates are rejected because a set written by write cannot contain any.
		for (var n = 0; n < count; n++) if (!s.add(text(in))) throw new IOException("Duplicate capability");
		return s;
	}
}
