/*
 * Computes a CRC32 checksum over byte arrays, ranges and ints, exposed as a signed int.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;

import java.util.zip.CRC32;

public class Checksum {
    @NotNull private final CRC32 crc = new CRC32();

    public int getValue() {
        // The cast keeps all 32 CRC bits but may give a negative int.
        return (int) crc.getValue();
    }

    public void reset() {
        crc.reset();
    }

    public void update(@NotNull byte[] buf) {
        updateLength(buf, buf.length);
    }

    public void updateLength(@NotNull byte[] buf, int len) {
        updateRange(buf, 0, len);
    }

    /**
     * end is exclusive.
     */
    public void updateRange(@NotNull byte[] buf, int start, int end) {
        if (start != end) {
            crc.update(buf, start, end - start);
        }
    }

    /**
     * Bytes go low first: 0x01020304 feeds 04, 03, 02, 01.
     */
    public void updateInt(int i) {
        crc.update(i & 0xFF);
        crc.update((i >> 8) & 0xFF);
        crc.update((i >> 16) & 0xFF);
        crc.update((i >> 24) & 0xFF);
    }
}
