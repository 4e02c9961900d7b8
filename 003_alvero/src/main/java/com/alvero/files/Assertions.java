/*
 * Static checks that throw as soon as a condition fails, mostly with IllegalArgumentException,
 * while fail() throws IllegalStateException instead. The equality checks put both the expected and
 * the actual value into the message.
 */
package com.alvero.files;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Assertions {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private Assertions() {
	}

	public static void assertNoNullElements(@NotNull final Object[] arr) {
		if (arr == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// Scanning runs from the end, so the reported index is the last null; for [a, null, null]
		// the message reads "array contains null at 2; length=3".
		for (int i = arr.length - 1; i >= 0; i--) {
			if (arr[i] == null)
				throw new IllegalArgumentException("array contains null at " + i + "; length=" + arr.length);
		}
	}

	public static void fail() {
		throw new IllegalStateException("assertion failed");
	}

	public static void assertEqualsInt(final int expected, final int actual) {
		if (expected != actual) {
			throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
		}
	}

	public static void assertEqualsLong(final long expected, final long actual) {
		if (expected != actual) {
			throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
		}
	}

	/**
	 * Primitive != is used, so NaN never equals NaN and this throws, while 0.0 and -0.0 compare
	 * equal and pass.
	 */
	public static void assertEqualsDouble(final double expected, final double actual) {
		if (expected != actual) {
			throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
		}
	}

	public static void assertEqualsFloat(final float expected, final float actual) {
		if (expected != actual) {
			throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
		}
	}

	public static void assertEqualsBoolean(final boolean expected, final boolean actual) {
		if (expected != actual) {
			throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
		}
	}

	public static void assertEqualsObject(@Nullable final Object expected, @Nullable final Object actual) {
		// Objects.equals lets two nulls pass and calls expected.equals(actual) otherwise.
		if (!Objects.equals(expected, actual)) {
			throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
		}
	}

	public static void assertNull(final Object value) {
		if (value != null) {
			throw new IllegalArgumentException("assertion failed; " + value);
		}
	}

	/**
	 * Throws with no message, so the stack trace alone shows which check failed.
	 */
	public static void assertFalse(final boolean value) {
		if (value) {
			throw new IllegalArgumentException();
		}
	}

	public static void assertTrue(final boolean value) {
		if (!value) {
			throw new IllegalArgumentException();
		}
	}

	public static void assertWithMessage(final boolean value, @NotNull final String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (!value) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Returns v so the check can wrap an expression inline; zero passes.
	 */
	public static int requireNonNegative(final int v) {
		if (v < 0) {
			throw new IllegalArgumentException("v=" + v);
		}
		return v;
	}
}
