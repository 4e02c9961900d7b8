/*
 * Provides static precondition checks that throw IllegalArgumentException, or
 * IllegalStateException from fail, whether or not JVM assertions are enabled. Many checks return
 * their argument so a call can wrap an expression, e.g. n = requirePositive(count). Overloads that
 * take a message use that text verbatim; the others either build a message from the values or
 * throw with no message. The two EDT checks depend on the static ourHeadless flag, which is shared
 * by all callers and can be changed at runtime through setHeadless.
 */
package com.alvero.asserts;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Objects;

public final class Asserts {
    /**
     * Headless by default; EDT checks are skipped while headless.
     */
    private static boolean ourHeadless = true;

    private Asserts() {
    }

    /**
     * Scans the whole array and reports the first null index, e.g. {a, null, b} fails with "array
     * contains null at 1; length=3".
     */
    public static @NotNull <T> T[] requireNotNullElements(final @NotNull T[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                throw new IllegalArgumentException("array contains null at " + i + "; length=" + a.length);
            }
        }
        return a;
    }

    /**
     * Always throws; unlike {@code assert false} it does not depend on assertions being enabled.
     */
    public static void fail() {
        throw new IllegalStateException("assertion failed");
    }

    public static void requireZero(int v) {
        if (v != 0) {
            throw new IllegalArgumentException("v=" + v);
        }
    }

    public static void requireZero(int v, final @NotNull String message) {
        if (v != 0) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireZero(long v) {
        if (v != 0) {
            throw new IllegalArgumentException("v=" + v);
        }
    }

    public static void requireZero(long v, final @NotNull String message) {
        if (v != 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws with no message, unlike requireZero, which includes the value.
     */
    public static int requireNotZero(int v) {
        if (v == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    public static long requireNotZero(long v) {
        if (v == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    public static int requireNotNegative(int v) {
        if (v < 0) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    public static long requireNotNegative(long v) {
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

    public static long requirePositive(long v, final @NotNull String message) {
        if (v <= 0) {
            throw new IllegalArgumentException(message);
        }
        return v;
    }

    public static void requireEqual(int a, int b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(int a, int b, final @NotNull String message) {
        if (a != b) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireEqual(long a, long b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(boolean a, boolean b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    /**
     * Uses Objects.equals, so two nulls pass and a single null fails.
     */
    public static void requireEqual(@Nullable Enum<?> a, @Nullable Enum<?> b) {
        if (!Objects.equals(a, b)) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(@Nullable String a, @Nullable String b) {
        if (!Objects.equals(a, b)) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static @NotNull String requireNotEmpty(final @Nullable String s) {
        // A null string fails inside requireNotNull with "assertion failed: null"; an empty string
        // fails here with no message, and both cases throw IllegalArgumentException.
        if (Asserts.requireNotNull(s).isEmpty()) {
            throw new IllegalArgumentException();
        }
        return s;
    }

    /**
     * The same message is used whether the string is null or empty.
     */
    public static @NotNull String requireNotEmpty(final @Nullable String s, final @NotNull String message) {
        if (Asserts.requireNotNull(s, message).isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return s;
    }

    /**
     * Returns the argument typed as Y, so the caller keeps its own collection type, e.g. a List
     * stays a List.
     */
    public static @NotNull <X, Y extends Collection<? extends X>> Y requireNotEmpty(final @Nullable Y c) {
        if (requireNotNull(c).isEmpty()) {
            throw new IllegalArgumentException();
        }
        return c;
    }

    public static @NotNull <X, Y extends Collection<? extends X>> Y requireNotEmpty(final @Nullable Y c, final @NotNull String message) {
        if (requireNotNull(c, message).isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return c;
    }

    public static @NotNull <T> T[] requireNotEmpty(final @Nullable T[] a) {
        if (Asserts.requireNotNull(a).length == 0) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    public static @NotNull long[] requireNotEmpty(final @Nullable long[] a) {
        if (Asserts.requireNotNull(a).length == 0) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    public static @NotNull int[] requireNotEmpty(final @Nullable int[] a) {
        if (Asserts.requireNotNull(a).length == 0) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    /**
     * Unlike requireNotEmpty, there is no null check first, so the array must already be non-null.
     */
    public static @NotNull <T> T[] requireEmpty(final @NotNull T[] a) {
        if (a.length != 0) {
            throw new IllegalArgumentException("assertion failed: array is not empty");
        }
        return a;
    }

    /**
     * The message includes the collection's toString, so a large collection produces a long
     * message.
     */
    public static void requireEmpty(final @NotNull Collection<?> a) {
        if (!a.isEmpty()) {
            throw new IllegalArgumentException("assertion failed: " + a + " is not empty");
        }
    }

    public static void requireFalse(final boolean b) {
        if (b) {
            throw new IllegalArgumentException();
        }
    }

    public static void requireFalse(final boolean b, final @NotNull String message) {
        if (b) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireTrue(final boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    public static void requireTrue(final boolean b, final @NotNull String message) {
        if (!b) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A null obj fails because isInstance(null) is false; on success, cast returns the same object
     * typed as T.
     */
    public static @NotNull <T> T requireInstanceOf(final @Nullable Object obj, final @NotNull Class<T> type) {
        if (!type.isInstance(obj)) {
            throw new IllegalArgumentException("assertion failed: " + obj + " is not an instance of " + type);
        }
        return type.cast(obj);
    }

    public static @NotNull <T> T requireNotNull(final @Nullable T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("assertion failed: null");
        }
        return obj;
    }

    public static @NotNull <T> T requireNotNull(final @Nullable T obj, final @NotNull String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }

    /**
     * Returns obj when it is non-null; otherwise returns defaultObj, which must itself be non-null
     * or the call fails with the message "defaultObj".
     */
    public static @NotNull <T> T requireNotNullElse(final @Nullable T obj, final @Nullable T defaultObj) {
        return obj != null ? obj : Asserts.requireNotNull(defaultObj, "defaultObj");
    }

    public static void requireNull(final @Nullable Object o) {
        if (o != null) {
            throw new IllegalArgumentException("assertion failed; " + o);
        }
    }

    public static void requireNull(final @Nullable Object o, final @NotNull String message) {
        if (o != null) {
            throw new IllegalArgumentException( message);
        }
    }

    /**
     * Fails only when headless mode is off and the current thread is not the AWT event dispatch
     * thread; while headless it always passes.
     */
    public static void requireEdt() {
        if (!ourHeadless && !EventQueue.isDispatchThread()) {
            fail();
        }
    }

    /**
     * The inverse of requireEdt, and it is likewise skipped entirely while headless.
     */
    public static void requireNotEdt() {
        if (!ourHeadless && EventQueue.isDispatchThread()) {
            fail();
        }
    }

    public static boolean isHeadless() {
        return ourHeadless;
    }

    /**
     * The flag is static, so the change applies to every caller; both EDT checks start enforcing
     * once it is set to false.
     */
    public static void setHeadless(final boolean headless) {
        ourHeadless = headless;
    }

}
