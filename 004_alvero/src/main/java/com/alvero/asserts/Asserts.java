/*
 * Argument and state checks that throw when a condition is violated; many of them return the
 * checked value so a call can wrap an expression. Every failure throws IllegalArgumentException
 * except fail, which throws IllegalStateException and is what the thread checks use. The
 * requireNotEmpty overloads run requireNotNull first, so a null input fails with "assertion
 * failed: null" before the emptiness test. The event-dispatch-thread checks read one static flag,
 * ourHeadless, which starts true and so turns both checks off until setHeadless(false) is called.
 */
package com.alvero.asserts;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Objects;

public final class Asserts {

    private Asserts() {
    }

    @NotNull
    public static <T> T[] requireNotNullElements(@NotNull T[] array) {
        for (int i = 0; i < array.length; i++) {
            T t = array[i];
            if (t == null) {
                throw new IllegalArgumentException("array contains null at " + i + "; length=" + array.length);
            }
        }
        return array;
    }

    /**
     * Unlike the require methods this throws IllegalStateException, so a caller catching
     * IllegalArgumentException will not catch it.
     */
    public static void fail() {
        throw new IllegalStateException("assertion failed");
    }

    public static void requireZero(int v) {
        if (v != 0) {
            throw new IllegalArgumentException("v=" + v);
        }
    }

    /**
     * The message-taking overloads throw with the given text exactly, without the offending value.
     */
    public static void requireZero(int v, @NotNull String message) {
        if (v != 0) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireZero(long v) {
        if (v != 0L) {
            throw new IllegalArgumentException("v=" + v);
        }
    }

    public static void requireZero(long v, @NotNull String message) {
        if (v != 0L) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails with an exception that carries no message.
     */
    public static int requireNotZero(int v) {
        if (v == 0) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    public static long requireNotZero(long v) {
        if (v == 0L) {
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
        if (v < 0L) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    /**
     * Zero fails here but passes requireNotNegative.
     */
    public static int requirePositive(int v) {
        if (v <= 0) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    public static long requirePositive(long v) {
        if (v <= 0L) {
            throw new IllegalArgumentException("v=" + v);
        }
        return v;
    }

    public static long requirePositive(long v, @NotNull String message) {
        if (v <= 0L) {
            throw new IllegalArgumentException(message);
        }
        return v;
    }

    public static void requireEqual(int a, int b) {
        if (a != b) {
            throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
        }
    }

    public static void requireEqual(int a, int b, @NotNull String message) {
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
     * Objects.equals makes two nulls pass and a null against a non-null fail; the String overload
     * below behaves the same way.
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

    @NotNull
    public static String requireNotEmpty(@Nullable String a) {
        // requireNotNull throws for null before isEmpty is reached, so a is known to be non-null
        // at the return.
        if (requireNotNull(a).isEmpty()) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    @NotNull
    public static String requireNotEmpty(@Nullable String a, @NotNull String message) {
        if (requireNotNull(a).isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return a;
    }

    @NotNull
    public static <X, Y extends Collection<X>> Y requireNotEmpty(@Nullable Y a) {
        if (requireNotNull(a).isEmpty()) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    @NotNull
    public static <T> T[] requireNotEmpty(@Nullable T[] a) {
        if (requireNotNull(a).length == 0) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    @NotNull
    public static long[] requireNotEmpty(@Nullable long[] a) {
        if (requireNotNull(a).length == 0) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    @NotNull
    public static int[] requireNotEmpty(@Nullable int[] a) {
        if (requireNotNull(a).length == 0) {
            throw new IllegalArgumentException();
        }
        return a;
    }

    @NotNull
    public static <T> T[] requireEmpty(@NotNull T[] a) {
        if (a.length != 0) {
            throw new IllegalArgumentException("assertion failed: array is not empty");
        }
        return a;
    }

    /**
     * The failure message embeds the collection's toString.
     */
    public static void requireEmpty(@NotNull Collection<?> a) {
        if (!a.isEmpty()) {
            throw new IllegalArgumentException("assertion failed: " + a + " is not empty");
        }
    }

    public static void requireFalse(boolean b) {
        if (b) {
            throw new IllegalArgumentException();
        }
    }

    public static void requireFalse(boolean b, @NotNull String message) {
        if (b) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireTrue(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    public static void requireTrue(boolean b, @NotNull String message) {
        if (!b) {
            throw new IllegalArgumentException(message);
        }
    }

    @NotNull
    public static <T> T requireInstanceOf(@Nullable Object obj, @NotNull Class<T> type) {
        if (!type.isInstance(obj)) {
            throw new IllegalArgumentException("assertion failed: " + obj + " is not an instance of " + type);
        }
        return type.cast(obj);
    }

    @NotNull
    public static <T> T requireNotNull(@Nullable T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("assertion failed: null");
        }
        return obj;
    }

    @NotNull
    public static <T> T requireNotNull(@Nullable T obj, @NotNull String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }

    @NotNull
    public static <T> T requireNotNullElse(@Nullable T obj, @Nullable T defaultObj) {
        return obj != null ? obj : requireNotNull(defaultObj, "defaultObj");
    }

    public static void requireNull(@Nullable Object obj) {
        if (obj != null) {
            throw new IllegalArgumentException("assertion failed; " + obj);
        }
    }

    public static void requireNull(@Nullable Object obj, @NotNull String message) {
        if (obj != null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireEdt() {
        // Skipped while ourHeadless is true; otherwise requireEdt fails off the AWT event dispatch
        // thread and requireNotEdt fails on it.
        if (!ourHeadless && !EventQueue.isDispatchThread()) {
            fail();
        }
    }

    public static void requireNotEdt() {
        if (!ourHeadless && EventQueue.isDispatchThread()) {
            fail();
        }
    }

    /**
     * Shared by requireEdt and requireNotEdt; starts true, so both thread checks are off by
     * default.
     */
    private static boolean ourHeadless = true;

    public static boolean isHeadless() {
        return ourHeadless;
    }

    public static void setHeadless(boolean b) {
        ourHeadless = b;
    }

}
