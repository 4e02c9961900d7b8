/*
 * Static guard methods that check an argument or some state and throw when the check fails. Most
 * of them return the checked value, so a call can wrap an expression in place. Every require
 * method throws IllegalArgumentException, using the caller's message when an overload takes one.
 * fail throws IllegalStateException, and the two event-dispatch-thread checks reach it through
 * fail. The shared assertionsEnabled flag gates only those two thread checks; every other method
 * checks unconditionally.
 */
package com.alvero.preconditions;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Objects;

/**
 * Argument and state checks that throw when they fail.
 */
public final class Assertions {
    /**
     * Shared by all callers and starts as true; only assertEdt and assertNotEdt read it.
     */
    private static boolean assertionsEnabled = true;

    private Assertions() {
    }

    /**
     * Scans from the front and reports the first null it finds, so [a, null, null] gives a message
     * naming index 1 and length 3. A null array fails with a NullPointerException when its length
     * is read.
     */
    @NotNull
    public static <T> T[] requireNoNullElements(@NotNull final T[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                throw new IllegalArgumentException("array contains null at " + i + "; length=" + array.length);
            }
        }
        return array;
    }

    public static void fail() {
        throw new IllegalStateException("assertion failed");
    }

    /**
     * The int and long overloads behave alike; the versions without a message put the offending
     * value in the text, so requireZero(5) reports "v=5".
     */
    public static void requireZero(final int v) {
        if (v != 0) {
            throw new IllegalArgumentException("v=" + v);
        }
    }

    public static void requireZero(final int v, @NotNull final String message) {
        if (v != 0) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireZero(final long v) {
        if (v != 0) {
            throw new IllegalArgumentException("v=" + v);
        }
    }

    public static void requireZero(final long v, @NotNull final String message) {
        if (v != 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Unlike the other numeric checks, this throws with no message, so the failing value does not
     * show up in the exception.
     */
    public static int requireNonZero(final int v) {
        if (v == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    public static long requireNonZero(final long v) {
        if (v == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    public static int requireNonNegative(final int v) {
        if (v < 0) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    public static long requireNonNegative(final long v) {
        if (v < 0) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    /**
     * Zero fails here but passes requireNonNegative: requirePositive(0) throws, while
     * requireNonNegative(0) returns 0.
     */
    public static int requirePositive(final int v) {
        if (v <= 0) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    public static long requirePositive(final long v) {
        if (v <= 0) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    public static long requirePositive(final long v, @NotNull final String message) {
        if (v <= 0) {
            throw new IllegalArgumentException(message);
        }
        return v;
    }

    public static void requireEqual(final int a, final int b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(final int a, final int b, @NotNull final String message) {
        if (a != b) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireEqual(final long a, final long b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(final boolean a, final boolean b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    /**
     * Uses Objects.equals, so two nulls pass, and a null compared against a value fails; the
     * String overload below works the same way.
     */
    public static void requireEqual(@Nullable final Enum<?> a, @Nullable final Enum<?> b) {
        if (!Objects.equals(a, b)) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(@Nullable final String a, @Nullable final String b) {
        if (!Objects.equals(a, b)) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    @NotNull
    public static String requireNonEmpty(@Nullable final String v) {
        if (requireNonNull(v).isEmpty()) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    /**
     * A null v fails inside requireNonNull with the generic "assertion failed: null" text; the
     * message given here is used only when v is the empty string.
     */
    @NotNull
    public static String requireNonEmpty(@Nullable final String v, @NotNull final String message) {
        if (requireNonNull(v).isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return v;
    }

    @NotNull
    public static <X, Y extends Collection<X>> Y requireNonEmpty(@Nullable final Y v) {
        if (requireNonNull(v).isEmpty()) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    /**
     * Arrays are checked only by length, so an array full of nulls still passes; call
     * requireNoNullElements as well when that matters.
     */
    @NotNull
    public static <T> T[] requireNonEmpty(@Nullable final T[] v) {
        if (requireNonNull(v).length == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    @NotNull
    public static long[] requireNonEmpty(@Nullable final long[] v) {
        if (requireNonNull(v).length == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    @NotNull
    public static int[] requireNonEmpty(@Nullable final int[] v) {
        if (requireNonNull(v).length == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    @NotNull
    public static <T> T[] requireEmpty(@NotNull final T[] a) {
        if (a.length != 0) {
            throw new IllegalArgumentException("assertion failed: array is not empty");
        }
        return a;
    }

    /**
     * The failure message embeds the collection's toString, so a large collection produces a long
     * message.
     */
    public static void requireEmpty(@NotNull final Collection<?> a) {
        if (!a.isEmpty()) {
            throw new IllegalArgumentException("assertion failed: " + a + " is not empty");
        }
    }

    public static void requireFalse(final boolean v) {
        if (v) {
            throw new IllegalArgumentException();
        }
    }

    public static void requireFalse(final boolean v, @NotNull final String message) {
        if (v) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireTrue(final boolean v) {
        if (!v) {
            throw new IllegalArgumentException();
        }
    }

    public static void requireTrue(final boolean v, @NotNull final String message) {
        if (!v) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Class.isInstance returns false for null, so a null v fails here instead of passing through;
     * on success the value comes back already cast to T.
     */
    @NotNull
    public static <T> T requireInstanceOf(@Nullable final Object v, @NotNull final Class<T> type) {
        if (!type.isInstance(v)) {
            throw new IllegalArgumentException("assertion failed: " + v + " is not an instance of " + type);
        }
        return type.cast(v);
    }

    @NotNull
    public static <T> T requireNonNull(@Nullable final T v) {
        if (v == null) {
            throw new IllegalArgumentException("assertion failed: null");
        }
        return v;
    }

    @NotNull
    public static <T> T requireNonNull(@Nullable final T v, @NotNull final String message) {
        if (v == null) {
            throw new IllegalArgumentException(message);
        }
        return v;
    }

    /**
     * Returns v whenever it is non-null without looking at defaultObj; only when v is null must
     * defaultObj be non-null, otherwise it throws with the message "defaultObj".
     */
    @NotNull
    public static <T> T firstNonNull(@Nullable final T v, @Nullable final T defaultObj) {
        @Nullable final T result = v != null ? v : requireNonNull(defaultObj, "defaultObj");
        return result;
    }

    public static void requireNull(@Nullable final Object a) {
        if (a != null) {
            throw new IllegalArgumentException("assertion failed; " + a);
        }
    }

    public static void requireNull(@Nullable final Object a, @NotNull final String message) {
        if (a != null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws IllegalStateException through fail when the caller is on the AWT event dispatch
     * thread; EventQueue.isDispatchThread is consulted only after the flag test.
     */
    public static void assertNotEdt() {
        // The check runs only while assertionsEnabled is true, which is the default.
        if (assertionsEnabled && EventQueue.isDispatchThread()) {
            fail();
        }
    }

    /**
     * The reverse check: throws when the caller is any thread other than the AWT event dispatch
     * thread.
     */
    public static void assertEdt() {
        // Like assertNotEdt, this fails only while assertionsEnabled is true.
        if (assertionsEnabled && !EventQueue.isDispatchThread()) {
            fail();
        }
    }

    public static boolean areAssertionsEnabled() {
        return assertionsEnabled;
    }

    /**
     * Passing false leaves requireNonNull and the other require methods untouched; they keep
     * throwing.
     */
    public static void setAssertionsEnabled(boolean assertionsEnabled) {
        Assertions.assertionsEnabled = assertionsEnabled;
    }
}
