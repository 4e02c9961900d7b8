/*
 * Writes and reads the fields of a binary request/response protocol over Data streams, in the
 * big-endian order those streams use. Each packet starts with a header made of the long MAGIC and
 * an int type; readHeader checks the magic and turns an error-response packet into a
 * PresentableException carrying the description that was sent. Strings are framed as an int length
 * followed by that many bytes, with length -1 meaning null, and the readers reject negative
 * lengths and counts with Protocol.INCORRECT_DATA_MESSAGE. Both sides must read and write in the
 * same order, since nothing but the header marks field boundaries.
 */
package com.alvero.controller;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.PresentableException;
import com.alvero.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {
    public static final long MAGIC = 123456789L;

    private Packet() {
    }

    public static void writeHeader(@NotNull DataOutputStream out, int type) throws IOException {
        long head = MAGIC;
        writeLong(out, head);
        writeInt(out, type);
    }

    /**
     * An error response takes the place of the normal reply: its string body is read here and
     * thrown, and a description starting with "Unknown packet type:" is read as the peer not
     * knowing this request, so incompatibleVersionErrorMessage is attached to it.
     */
    public static int readHeader(@NotNull DataInputStream in, @NotNull String incompatibleVersionErrorMessage) throws IOException {
        long head = in.readLong();
        if (MAGIC != head) {
            throw new IOException("Invalid header magic number:" + head);
        }
        int type = in.readInt();
        if (type == Protocol.PACKET_ERROR_RESP) {
            String errDesc = readStringNotNull(in);
            if (errDesc.startsWith("Unknown packet type:")) {
                throw new PresentableException(incompatibleVersionErrorMessage, errDesc);
            } else {
                throw new PresentableException(errDesc);
            }
        }
        return type;
    }

    /**
     * Runs the same checks; a type mismatch, such as 30001 received where 31001 was expected, is
     * also reported with the incompatible-version message.
     */
    public static void readHeader(@NotNull DataInputStream in, int expectedType, @NotNull String incompatibleVersionErrorMessage) throws IOException {
        int type = readHeader(in, incompatibleVersionErrorMessage);
        if (type != expectedType) {
            throw new PresentableException(incompatibleVersionErrorMessage, "Wrong packet type: " + type + ", expected " + expectedType);
        }
    }

    public static void writeInt(@NotNull DataOutputStream out, int value) throws IOException {
        out.writeInt(value);
    }

    public static int readInt(@NotNull DataInputStream in) throws IOException {
        return in.readInt();
    }

    /**
     * Reads an int that must be 0 or greater, for use as an element count.
     */
    public static int readCount(@NotNull DataInputStream in) throws IOException {
        final int value = readInt(in);
        if (value < 0) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "negative count: " + value);
        }
        return value;
    }

    /**
     * Writes one byte, 1 or 0; readBoolean treats any non-zero byte as true.
     */
    public static void writeBoolean(@NotNull DataOutputStream out, boolean value) throws IOException {
        out.writeByte(value ? 1 : 0);
    }

    public static boolean readBoolean(@NotNull DataInputStream in) throws IOException {
        return in.readByte() != 0;
    }

    public static void writeLong(@NotNull DataOutputStream out, long value) throws IOException {
        out.writeLong(value);
    }

    public static long readLong(@NotNull DataInputStream in) throws IOException {
        return in.readLong();
    }

    /**
     * -1 is the null marker; writeStringNotNull always writes a length of 0 or more, so the two
     * cannot clash.
     */
    public static void writeStringNullable(@NotNull DataOutputStream out, @Nullable String str) throws IOException {
        if (str == null) {
            out.writeInt(-1);
        } else {
            writeStringNotNull(out, str);
        }
    }

    public static void writeStringNotNull(@NotNull DataOutputStream out, @NotNull String str) throws IOException {
        final byte[] data = Strings.getUtf8Bytes(str);
        // The length is the byte count from Strings.getUtf8Bytes, not the char count of str.
        out.writeInt(data.length);
        for (byte aData : data) {
            out.writeByte(aData);
        }
    }

    @Nullable
    public static String readStringNullable(@NotNull DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        // Only -1 means null; -2 or lower is malformed data.
        if (length < 0) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Negative string length: " + length);
        }
        byte[] bytes;
        // A huge length from bad data, e.g. near Integer.MAX_VALUE, can fail allocation; that
        // error is reported as a protocol error instead of propagating as OutOfMemoryError.
        try {
            bytes = new byte[length];
        } catch (OutOfMemoryError oom) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Cannot allocate " + length + " bytes");
        }
        // readByte throws EOFException if the stream ends before length bytes arrive.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = in.readByte();
        }
        return Strings.createUtf8String(bytes);
    }

    @NotNull
    public static String readStringNotNull(@NotNull DataInputStream in) throws IOException {
        String str = readStringNullable(in);
        if (str == null) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Unexpected null string");
        }
        return str;
    }

    public static void flush(@NotNull DataOutputStream out) throws IOException {
        out.flush();
    }

}
