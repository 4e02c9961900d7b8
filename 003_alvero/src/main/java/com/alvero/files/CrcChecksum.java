/*
 * Wraps a java.util.zip.CRC32 that builds up a checksum over byte arrays and ints until reset, and
 * hands the result back as a signed 32-bit int.
 */
package com.alvero.files;

import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

public class CrcChecksum {

	@NotNull
	private final CRC32 crc = new CRC32();

	public CrcChecksum() {
	}

	public int getChecksum() {
		// getValue is in 0 to 2^32-1; the cast keeps the low 32 bits, so values of 2^31 or more
		// come back negative.
		return (int) crc.getValue();
	}

	public void reset() {
		crc.reset();
	}

	public void update(@NotNull final byte[] arr) {
		if (arr == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		updateLength(arr, arr.length);
	}

	public void updateLength(@NotNull final byte[] arr, final int len) {
		if (arr == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		updateRange(arr, 0, len);
	}

	public void updateRange(@NotNull final byte[] arr, final int fromIndex, final int toIndex) {
		if (arr == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (fromIndex == toIndex) {
			return;
		}
		// toIndex is exclusive; equal indices return early without touching the CRC.
		crc.update(arr, fromIndex, toIndex - fromIndex);
	}

	public void updateInt(final int val) {
		// Feeds the low byte first, so 0x01020304 is hashed as the bytes 04, 03, 02, 01.
		crc.update(0xff & val);
		crc.update(0xff & (val >> 8));
		crc.update(0xff & (val >> 16));
		crc.update(0xff & (val >> 24));
	}
}
