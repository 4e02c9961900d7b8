/*
 * Reads and writes a binary packet protocol over data streams. A packet starts with an 8-byte
 * magic number and a 4-byte packet type, both big-endian as DataOutputStream writes them. Strings
 * are sent as a 4-byte byte count followed by UTF-8 bytes, with -1 standing for null. Readers turn
 * error packets and malformed data into PresentableException.
 */
package com.alvero.transport;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.PresentableException;
import com.alvero.files.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketStreams {
 private static final long HEADER_MAGIC = 123456789L;

 private PacketStreams() {
 }

 /**
  * Must mirror readPacketType: magic first, then the type.
  */
 public static void writeHeader(@NotNull DataOutputStream out, int packetType) throws IOException {
  writeLong(out, HEADER_MAGIC);
  writeInt(out, packetType);
 }

 public static int readPacketType(@NotNull DataInputStream in,
 @NotNull String operation) throws IOException {
  // A wrong magic means the stream is out of sync or is not this protocol, so reading stops at
  // once.
  long magic = in.readLong();
  if (HEADER_MAGIC != magic) {
   throw new IOException("Invalid header magic number:" + magic);
  }
  int packetType = in.readInt();
  // packet type 0 carries an error message
  if (packetType == CommunicationConstants.SUCCESS_CODE) {
   String error = readString(in);
   // Errors with this prefix get the operation name attached for context.
   if (error.startsWith("Unknown packet type:")) {
    throw new PresentableException(operation, error);
   }
   throw new PresentableException(error);
  }
  return packetType;
 }

 /**
  * Throws unless the next header carries exactly the given type.
  */
 public static void expectPacketType(@NotNull DataInputStream in, int packetType, @NotNull String operation) throws IOException {
  int actual = readPacketType(in, operation);
  if (actual != packetType) {
   throw new PresentableException(operation, "Wrong packet type: " + actual + ", expected " + packetType);
  }
 }

 public static void writeInt(@NotNull DataOutputStream out, int v) throws IOException {
  out.writeInt(v);
 }

 public static int readInt(@NotNull DataInputStream in) throws IOException {
  return in.readInt();
 }

 public static void writeLong(@NotNull DataOutputStream out, long v) throws IOException {
  out.writeLong(v);
 }

 public static long readLong(@NotNull DataInputStream in) throws IOException {
  return in.readLong();
 }

 public static void writeNullableString(@NotNull DataOutputStream out,
 @Nullable String s) throws IOException {
  if (s == null) {
   // -1 is the null marker, which readNullableString recognises.
   out.writeInt(-1);
  }
  else {
   writeString(out, s);
  }
 }

 /**
  * The count written is in bytes, not characters, so "é" is sent as length 2.
  */
 public static void writeString(@NotNull DataOutputStream out,
 @NotNull String s) throws IOException {
  byte[] bytes = StringUtils.getUtf8Bytes(s);
  out.writeInt(bytes.length);
  for (byte b : bytes) {
   out.writeByte(b);
  }
 }

 @Nullable
 public static String readNullableString(@NotNull DataInputStream in) throws IOException {
  int length = in.readInt();
  if (length == -1) {
   return null;
  }
  // Any negative other than -1 means corrupt data.
  if (length < 0) {
   throw new PresentableException(CommunicationConstants.COMMUNICATION_FAILED_MESSAGE,
   "Negative string length: " + length);
  }
  byte[] bytes;
  // A huge length from bad data would otherwise end in an OutOfMemoryError; it becomes a
  // reportable error here.
  try {
   bytes = new byte[length];
  }
  catch (OutOfMemoryError e) {
   throw new PresentableException(CommunicationConstants.COMMUNICATION_FAILED_MESSAGE,
   "Cannot allocate " + length + " bytes");
  }
  // readByte throws EOFException if the stream ends before the stated length.
  for (int i = 0; i < bytes.length; i++) {
   bytes[i] = in.readByte();
  }
  return StringUtils.fromUtf8Bytes(bytes);
 }

 @NotNull
 public static String readString(@NotNull DataInputStream in) throws IOException {
  // Used where the protocol forbids null, so the -1 marker is an error here.
  String s = readNullableString(in);
  if (s == null) {
   throw new PresentableException(CommunicationConstants.COMMUNICATION_FAILED_MESSAGE,
   "Unexpected null string");
  }
  return s;
 }

 public static void flush(@NotNull DataOutputStream out) throws IOException {
  out.flush();
 }
}
