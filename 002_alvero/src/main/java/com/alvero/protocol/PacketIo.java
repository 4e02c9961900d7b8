/*
 * Reads and writes the framing of a binary packet protocol over data streams. A header is an
 * 8-byte magic marker followed by an int type; writeHeader produces it, and readHeader checks it
 * and turns type 0 into a thrown CommunicationException carrying the peer's error text. Strings
 * travel as an int byte count followed by UTF-8 bytes, with -1 meaning null. Writers send the
 * header, then the body fields, then flush; readers call readHeader or expectPacketType first and
 * then read the fields in the order they were written.
 */
package com.alvero.protocol;

import com.alvero.util.Strings;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketIo {
  /**
   * Both ends must use the same value, because readHeader rejects any header whose first long
   * differs.
   */
  private static final long MAGIC_NUMBER = 0x75BCD15L;

  private PacketIo() {
  }

  public static void writeHeader(DataOutputStream o, int type) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    writeLong(o, MAGIC_NUMBER);
    writeInt(o, type);
  }

  /**
   * Shortcut for a header of type 1, the type that expectCompatibleAgent requires.
   */
  public static void writeHeaderDefault(DataOutputStream o) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    writeHeader(o, 1);
  }

  public static int readHeader(DataInputStream in, String context) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (context == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final long magic = in.readLong();
    if (MAGIC_NUMBER != magic) throw new IOException("Invalid header magic number:" + magic);
    final int type = in.readInt();
    // packet type 0 carries an error message
    if (type == 0) {
      final String message = readString(in);
      // For error text with this prefix, the caller's context becomes the message and the peer's
      // text becomes the cause; any other error text becomes the message itself.
      if (message.startsWith("Unknown packet type:")) {
        throw new CommunicationException(context, message); 
      } else {
        throw new CommunicationException(message);
      }
    }
    return type;
  }

  /**
   * Fails unless the next header has type 1, and the agent-incompatible text becomes the exception
   * message.
   */
  public static void expectCompatibleAgent(DataInputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    expectPacketType(in, 1, ProtocolConstants.MSG_AGENT_INCOMPATIBLE);
  }

  public static void expectPacketType(DataInputStream in, int expectedType, String context) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (context == null) throw new IllegalArgumentException("Parameter 3 must not be null");
      // A type-0 error packet throws inside readHeader before the comparison; receiving type 5
      // when 1 is expected throws with the cause text "Wrong packet type: 5, expected 1".
      final int type = readHeader(in, context);
      if (type != expectedType) throw new CommunicationException(context, "Wrong packet type: " + type + ", expected " + expectedType);
  }

  public static void writeInt(DataOutputStream o, int value) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    o.writeInt(value);
  }

  public static int readInt(DataInputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return in.readInt();
  }

  public static void writeBoolean(DataOutputStream o, boolean b) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // A boolean takes one byte, and readBoolean treats any non-zero byte as true.
    o.writeByte(b ? 1 : 0);
  }

  public static boolean readBoolean(DataInputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return in.readByte() != 0;
  }

  public static void writeBytes(DataOutputStream o, byte[] data, int length) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (data == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Writes only the first length bytes; a length beyond the array makes the stream throw.
    o.write(data, 0, length);
  }

  public static int readBytes(DataInputStream in, byte[] data) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (data == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // A single read may return fewer than data.length bytes, and it returns -1 at end of stream,
    // so callers needing a full buffer must loop.
    return in.read(data);
  }

  public static void writeLong(DataOutputStream o, long value) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    o.writeLong(value);
  }

  public static long readLong(DataInputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return in.readLong();
  }

  public static void writeNullableString(DataOutputStream o, String value) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Null is encoded as length -1 with no bytes after it, and readNullableString decodes that
    // back to null.
    if (value == null) {
      o.writeInt(-1);
    } else {
      writeString(o, value);
    }
  }

  public static void writeString(DataOutputStream o, String value) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (value == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // The prefix counts UTF-8 bytes, not chars: "é" is one char but writes length 2 followed by
    // two bytes.
    final byte[] bytes = Strings.toUtf8Bytes(value);
    o.writeInt(bytes.length);
    for (byte b : bytes) {
      o.writeByte(b);
    }
  }

  public static String readNullableString(DataInputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final int bytesCount = in.readInt();
    if (bytesCount == -1) return null;
    // Any other negative length is treated as corrupt data.
    if (bytesCount < 0) {
      throw new CommunicationException(ProtocolConstants.MSG_BAD_RESPONSE, "Negative string length: " + bytesCount);
    }
    final byte bytes[];
    // A huge declared length can exhaust memory, so the allocation error is turned into a protocol
    // failure rather than escaping as OutOfMemoryError.
    try {
      bytes = new byte[bytesCount];
    } catch (OutOfMemoryError e) {
      throw new CommunicationException(ProtocolConstants.MSG_BAD_RESPONSE, "Cannot allocate " + bytesCount + " bytes");
    }
    // readByte throws EOFException if the stream ends before bytesCount bytes arrive.
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = in.readByte();
    }
    return new String(bytes, "utf-8");
  }

  public static String readString(DataInputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final String result = readNullableString(in);
    // Used where null is not allowed, so a -1 length counts as a bad response.
    if (result == null) throw new CommunicationException(ProtocolConstants.MSG_BAD_RESPONSE, "Unexpected null string");
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static void flushStream(DataOutputStream o) throws IOException {
    if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    o.flush();
  }
}
