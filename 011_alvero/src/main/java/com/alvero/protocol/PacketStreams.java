/*
 * Binary framing helpers over DataInputStream and DataOutputStream, which use big-endian ints and
 * longs. Each packet begins with a header: an 8-byte magic number, then a 4-byte type. On reading,
 * type 0 means the peer sent an error whose message string follows. Strings are an int byte length
 * followed by UTF-8 bytes, and length -1 stands for null. The readers check magic, counts and
 * lengths and report bad data as CommunicationException, using INCORRECT_DATA_MESSAGE.
 */
package com.alvero.protocol;

import com.alvero.files.StringUtils;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketStreams {
    private PacketStreams() {
    }

    /**
     * Written as an 8-byte long, so the reader must call readLong; any other value read back is
     * rejected as a bad header.
     */
    public static final long MAGIC_NUMBER = 123456789;

    public static void writeHeader(@NotNull DataOutputStream out, int packetType) throws IOException {
        writeLong(out, MAGIC_NUMBER);
        writeInt(out, packetType);
    }

    public static int readHeader(
            @NotNull DataInputStream s,
            @NotNull String packetTypeName)
            throws IOException
    {
        long magic = s.readLong();
        if (MAGIC_NUMBER != magic) {
            throw new IOException("Invalid header magic number:" + magic);
        }
        int packetType = s.readInt();
        // Type 0 is never a valid packet; it carries an error text. A message starting with
        // "Unknown packet type:" is tagged with the caller's packetTypeName, so the failing
        // request can be named.
        if (packetType == 0) {
            String message = readString(s);
            if (message.startsWith("Unknown packet type:")) {
                throw new CommunicationException(packetTypeName, message);
            } else {
                throw new CommunicationException(message);
            }
        }
        return packetType;
    }

    public static void expectPacketType(@NotNull DataInputStream s, int expectedPacketType, @NotNull String packetTypeName)
            throws IOException
    {
        int packetType = readHeader(s, packetTypeName);
        // For example, expecting type 5 and reading type 7 gives "Wrong packet type: 7, expected
        // 5". A type 0 error packet is raised earlier, inside readHeader.
        if (packetType != expectedPacketType) {
            throw new CommunicationException(
                    packetTypeName,
                    "Wrong packet type: " + packetType + ", expected " + expectedPacketType);
        }
    }

    public static void writeInt(@NotNull DataOutputStream out, int value) throws IOException {
        out.writeInt(value);
    }

    public static int readInt(@NotNull DataInputStream s) throws IOException {
        return s.readInt();
    }

    /**
     * Zero is accepted. Only negative values are rejected, so callers can loop or allocate from
     * the result.
     */
    public static int readCount(@NotNull DataInputStream in) throws IOException {
        int count = readInt(in);
        if (count < 0) {
            throw new CommunicationException(ProtocolMessages.INCORRECT_DATA_MESSAGE, "negative count: " + count);
        }
        return count;
    }

    public static void writeBoolean(@NotNull DataOutputStream out, boolean value) throws IOException {
        // One byte per boolean. readBoolean treats any nonzero byte as true, not just 1.
        out.writeByte(value ? 1 : 0);
    }

    public static boolean readBoolean(@NotNull DataInputStream s) throws IOException {
        return s.readByte() != 0;
    }

    public static void writeLong(@NotNull DataOutputStream out, long value) throws IOException {
        out.writeLong(value);
    }

    public static long readLong(@NotNull DataInputStream s) throws IOException {
        return s.readLong();
    }

    public static void writeNullableString(@NotNull DataOutputStream out, @Nullable String value) throws IOException {
        if (value == null) {
            // length -1 means null string
            out.writeInt(-1);
        } else {
            writeString(out, value);
        }
    }

    public static void writeString(@NotNull DataOutputStream out, @NotNull String value) throws IOException {
        // The length prefix counts UTF-8 bytes, not chars. For example, "é" is written as length 2
        // followed by two bytes.
        byte[] data = StringUtils.getUtf8Bytes(value);
        out.writeInt(data.length);
        for (byte b : data) {
            out.writeByte(b);
        }
    }

    @Nullable
    public static String readNullableString(@NotNull DataInputStream in) throws IOException {
        int length = in.readInt();
        // -1 maps back to null, and 0 gives an empty string. Any other negative length is corrupt
        // data.
        if (length == -1) {
            return null;
        }

        if (length < 0) {
            throw new CommunicationException(ProtocolMessages.INCORRECT_DATA_MESSAGE, "Negative string length: " + length);
        }
        byte[] bytes;
        // A corrupt length such as 2000000000 could exhaust memory. Catching the error turns it
        // into a protocol failure instead of crashing the reader.
        try {
            bytes = new byte[length];
        } catch (OutOfMemoryError e) {
            throw new CommunicationException(ProtocolMessages.INCORRECT_DATA_MESSAGE, "Cannot allocate " + length + " bytes");
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = in.readByte();
        }
        return StringUtils.fromUtf8Bytes(bytes);
    }

    @NotNull
    public static String readString(@NotNull DataInputStream in) throws IOException {
        // Used where the protocol does not allow null. The -1 marker is reported as incorrect
        // data.
        String result = readNullableString(in);
        if (result == null) {
            throw new CommunicationException(ProtocolMessages.INCORRECT_DATA_MESSAGE, "Unexpected null string");
        }
        return result;
    }

    public static void flush(@NotNull DataOutputStream out) throws IOException {
        out.flush();
    }
}
