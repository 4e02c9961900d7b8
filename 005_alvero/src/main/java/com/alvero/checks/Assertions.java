/*
 * Static guard methods that throw IllegalArgumentException when an argument or state condition
 * fails, except fail, which throws IllegalStateException. Most return the checked value so a call
 * can wrap an expression inline. Overloads taking a message test that message for null first, so a
 * null message throws even when the checked value is fine. Only the two event-dispatch-thread
 * checks consult the static enabled switch; every other check always runs.
 */
package com.alvero.checks;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Objects;

/**
 * Runtime checks for arguments and state.
 */
public final class Assertions {

	/**
	 * Private so the class is never instantiated.
	 */
	private Assertions() {
	}

	/**
	 * Checks that the array and all its elements are non-null.
	 */
	@NotNull
	public static <T> T[] requireNoNulls(@NotNull T[] xs) {
		// Rejects a null array before scanning; the scan stops at the first null and reports its
		// index, e.g. {a, null, c} gives "array contains null at 1; length=3".
		if (xs == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}

		for (int i = 0; i < xs.length; i++) {
			if (xs[i] == null) {
				throw new IllegalArgumentException("array contains null at " + i + "; length=" + xs.length);
			}
		}

		return xs;
	}

	/**
	 * Always throws {@link IllegalStateException}.
	 */
	public static void fail() {
		// Callers catching only IllegalArgumentException do not catch this; both thread checks
		// below end here.
		throw new IllegalStateException("assertion failed");
	}

	/**
	 * The message carries the value, e.g. requireZero(5) throws "v=5".
	 */
	public static void requireZero(int v) {
		if (v != 0) {
			throw new IllegalArgumentException("v=" + v);
		}
	}

	public static void requireZero(int v, @NotNull String message) {
		// Checked before v, so requireZero(0, null) still throws.
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (v != 0) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void requireZero(long v) {
		if (v != 0) {
			throw new IllegalArgumentException("v=" + v);
		}
	}

	public static void requireZero(long v, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (v != 0) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Throws with no message; returns v so it can be used inline.
	 */
	public static int requireNonZero(int v) {
		if (v == 0) {
			throw new IllegalArgumentException();
		}
		return v;
	}

	public static long requireNonZero(long v) {
		if (v == 0) {
			throw new IllegalArgumentException();
		}
		return v;
	}

	/**
	 * Zero passes here but fails requirePositive: requireNonNegative(0) returns 0,
	 * requirePositive(0) throws "v=0".
	 */
	public static int requireNonNegative(int v) {
		if (v < 0) {
			throw new IllegalArgumentException("v=" + v);
		}
		return v;
	}

	public static long requireNonNegative(long v) {
		if (v < 0) {
			throw new IllegalArgumentException("v=" + v);
		}
		return v;
	}

	public static int requirePositive(int v) {
		if (v <= 0) {
			throw new IllegalArgumentException("v=" + v);
		}
		return v;
	}

	public static long requirePositive(long v) {
		if (v <= 0) {
			throw new IllegalArgumentException("v=" + v);
		}
		return v;
	}

	/**
	 * The only requirePositive overload taking a message; it exists for long alone.
	 */
	public static long requirePositive(long v, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (v <= 0) {
			throw new IllegalArgumentException(message);
		}
		return v;
	}

// ==== 'equal' ====

	public static void requireEqual(int expectedVal, int actualVal) {
		// The message lists expected first, e.g. requireEqual(3, 4) throws "assertion failed: 3 !=
		// 4".
		if (expectedVal != actualVal) {
			throw new IllegalArgumentException("assertion failed: " + expectedVal + " != " + actualVal);
		}
	}

	public static void requireEqual(int expectedVal, int actualVal, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 3 must not be null");
		}
		if (expectedVal != actualVal) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void requireEqual(long expectedVal, long actualVal) {
		if (expectedVal != actualVal) {
			throw new IllegalArgumentException("assertion failed: " + expectedVal + " != " + actualVal);
		}
	}

	public static void requireEqual(boolean expectedVal, boolean actualVal) {
		if (expectedVal != actualVal) {
			throw new IllegalArgumentException("assertion failed: " + expectedVal + " != " + actualVal);
		}
	}

	/**
	 * Objects.equals lets two nulls count as equal, while a null against a constant fails.
	 */
	public static void requireEqual(@Nullable Enum<?> expectedVal, @Nullable Enum<?> actualVal) {
		if (!Objects.equals(expectedVal, actualVal)) {
			throw new IllegalArgumentException("assertion failed: " + expectedVal + " != " + actualVal);
		}
	}

	/**
	 * Strings compare by content; null and "" are unequal and fail.
	 */
	public static void requireEqual(@Nullable String expectedVal, @Nullable String actualVal) {
		if (!Objects.equals(expectedVal, actualVal)) {
			throw new IllegalArgumentException("assertion failed: " + expectedVal + " != " + actualVal);
		}
	}

// ==== non-empty ====

	/**
	 * Checks that a given string is non-null and not empty.
	 */
	@NotNull
	public static String requireNonEmpty(@Nullable String v) {
		// requireNonNull handles null, so null throws "assertion failed: null" while an empty
		// string throws with no message.
		if (requireNonNull(v).isEmpty()) {
			throw new IllegalArgumentException();
		}
		return v;
	}

	@NotNull
	public static String requireNonEmpty(@Nullable String v, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		// Null and empty both throw the caller's message.
		if (requireNonNull(v, message).isEmpty()) {
			throw new IllegalArgumentException(message);
		}
		return v;
	}

	/**
	 * Y binds to the caller's collection type, so the same object comes back without a cast.
	 */
	@NotNull
	public static <X, Y extends Collection<? extends X>> Y requireNonEmpty(@Nullable Y v) {
		if (requireNonNull(v).isEmpty()) {
			throw new IllegalArgumentException();
		}
		return v;
	}

	@NotNull
	public static <X, Y extends Collection<? extends X>> Y requireNonEmpty(@Nullable Y v, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (requireNonNull(v, message).isEmpty()) {
			throw new IllegalArgumentException(message);
		}
		return v;
	}

	@NotNull
	public static <T> T[] requireNonEmpty(@Nullable T[] array) {
		// Zero length fails; the long[] and int[] overloads below repeat this for primitive
		// arrays, which T[] cannot accept.
		if (requireNonNull(array).length == 0) {
			throw new IllegalArgumentException();
		}
		return array;
	}

	@NotNull
	public static long[] requireNonEmpty(@Nullable long[] array) {
		if (requireNonNull(array).length == 0) {
			throw new IllegalArgumentException();
		}
		return array;
	}

	@NotNull
	public static int[] requireNonEmpty(@Nullable int[] array) {
		if (requireNonNull(array).length == 0) {
			throw new IllegalArgumentException();
		}
		return array;
	}

// ==== empty and conditions ====

	@NotNull
	public static <T> T[] requireEmpty(@NotNull T[] array) {
		if (array == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (array.length != 0) {
			throw new IllegalArgumentException("assertion failed: array is not empty");
		}
		return array;
	}

	public static void requireEmpty(@NotNull Collection<?> collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (!collection.isEmpty()) {
			// The message embeds the collection's toString output.
			throw new IllegalArgumentException("assertion failed: " + collection + " is not empty");
		}
	}

	public static void requireFalse(boolean condition) {
		if (condition) {
			throw new IllegalArgumentException();
		}
	}

	public static void requireFalse(boolean condition, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (condition) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Like requireFalse, the overload without a message throws a bare IllegalArgumentException.
	 */
	public static void requireTrue(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}

	public static void requireTrue(boolean condition, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

// ==== helper methods ====

	/**
	 * checks that o is an instance of c, then casts it. If o is null, an exception is thrown.
	 */
	@NotNull
	public static <T> T cast(@Nullable Object o, @NotNull Class<T> c) {
		if (c == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		// isInstance is false for null, so a null o fails here; after this check c.cast cannot
		// throw.
		if (!c.isInstance(o)) {
			throw new IllegalArgumentException("assertion failed: " + o + " is not an instance of " + c);
		}
		return c.cast(o);
	}

	@NotNull
	public static <T> T requireNonNull(@Nullable T obj) {
		if (obj == null) {
			throw new IllegalArgumentException("assertion failed: null");
		}
		return obj;
	}

	@NotNull
	public static <T> T requireNonNull(@Nullable T obj, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (obj == null) {
			throw new IllegalArgumentException(message);
		}
		return obj;
	}


	@NotNull
	public static <T> T orDefault(@Nullable T dataObj, @Nullable T defaultObj) {
		// defaultObj is checked only when dataObj is null: orDefault(x, null) returns x,
		// orDefault(null, null) throws "defaultObj".
		return dataObj != null ? dataObj : requireNonNull(defaultObj, "defaultObj");
	}

	public static void requireNull(@Nullable Object obj) {
		if (obj != null) {
			// Unlike the other messages this one uses a semicolon and includes obj's toString.
			throw new IllegalArgumentException("assertion failed; " + obj);
		}
	}

	public static void requireNull(@Nullable Object obj, @NotNull String message) {
		if (message == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (obj != null) {
			throw new IllegalArgumentException(message);
		}
	}

// ==== ON/OFF SWITCH ====

	private static boolean enabled = true;

	/**
	 * With enabled false both thread checks pass on any thread; EventQueue.isDispatchThread
	 * reports whether the caller is the AWT event thread.
	 */
	public static void requireEventDispatchThread() {
		if (enabled && !EventQueue.isDispatchThread()) {
			fail();
		}
	}

	public static void requireNotEventDispatchThread() {
		if (enabled && EventQueue.isDispatchThread()) {
			fail();
		}
	}


	/**
	 * Reports the same switch setEnabled writes; it has no effect on the argument checks.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Static, so one call switches the thread checks for every caller of this class.
	 */
	public static void setEnabled(boolean enabled) {
		Assertions.enabled = enabled;
	}
}
