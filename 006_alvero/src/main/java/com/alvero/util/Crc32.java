/*
 * Wraps java.util.zip.CRC32, adding an int result, update overloads that take an exclusive end
 * index instead of a length, and updateInt, which feeds an int as four bytes, low byte first.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;

import java.util.zip.CRC32;

public class Crc32 {
  @NotNull
  private final CRC32 myCrc = new CRC32();

  public int getValue() {
    // Cuts the 32-bit checksum to an int, so values above 0x7FFFFFFF come out negative.
    return (int) myCrc.getValue();
  }

  public void reset() {
    myCrc.reset();
  }

  public void update(@NotNull byte[] buf) {
    update(buf, buf.length);
  }

  public void update(@NotNull byte[] buf, int count) {
    update(buf, 0, count);
  }

  public void update(@NotNull byte[] buf, int start, int end) {
    if (start == end) {
      return;
    }
    // With start 2 and end 5, three bytes are fed.
    myCrc.update(buf, start, end - start);
  }

  public void updateInt(int value) {
    myCrc.update(value & 0xFF);
    myCrc.update((value >> 8) & 0xFF);
    myCrc.update((value >> 16) & 0xFF);
    myCrc.update((value >> 24) & 0xFF);
  }
}
