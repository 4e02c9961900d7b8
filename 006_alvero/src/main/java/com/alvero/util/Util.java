/*
 * Static helpers used across the code: null-tolerant comparison and fixed-formula hashing,
 * rounding, clamping and overflow-capped scaling of numbers, quoting of command-line arguments,
 * reflective method calls and field reads that turn any failure into null, and unwrapping of
 * futures and optionals. Stateless shared instances (always-true and always-false predicates, an
 * always-equal comparator, an empty runnable and consumer, a completed future) are handed out
 * under any type parameter by unchecked casts. This works because none of them reads its argument.
 * A few helpers build on others: scaleInt narrows through minInt, hash(Object, Object) through
 * hash(int, int), and getStringViaInstanceMethod through callInstanceMethod.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Util {

    public static void no_op() {
        // no operation
    }

    public static int compare(long v1, long v2) {
        return Long.compare(v1, v2);
    }

    public static int compare(int v1, int v2) {
        return Integer.compare(v1, v2);
    }

    public static int compare(double v1, double v2) {
        return Double.compare(v1, v2);
    }

    /**
     * A null string orders before any non-null one and two nulls are equal, so mixed lists sort
     * nulls first; two non-null strings are compared ignoring case.
     */
    public static int compareIgnoreCase(@Nullable String s1, @Nullable String s2) {
        if (s1 == null) {
            return s2 == null ? 0 : -1;
        }
        if (s2 == null) {
            return 1;
        }
        return s1.compareToIgnoreCase(s2);
    }

    /**
     * The cast truncates toward zero after the half is added or subtracted, e.g. 2.5 becomes 3.0
     * and then 3, and -2.5 becomes -3.0 and then -3.
     */
    public static int roundToInt(double v) {
        // halves are rounded away from zero
        return (int)(v >= 0 ? v + 0.5 : v - 0.5);
    }

    public static long roundToLong(double v) {
        // Adds one half and truncates toward zero, e.g. 2.5 gives 3 and 2.4 gives 2.9, truncated
        // to 2.
        return (long)(v + 0.5);
    }

    public static int hash(int v1, int v2) {
        // Combines with multiplier 31, so hash(1, 2) = 31 + 2 = 33; int overflow wraps silently.
        return 31 * v1 + v2;
    }

    /**
     * Both objects must be non-null, since hashCode is called on each.
     */
    public static int hash(@NotNull Object o1, @NotNull Object o2) {
        return hash(o1.hashCode(), o2.hashCode());
    }

    public static int hash(int v1, int v2, int v3) {
        // Same scheme nested, e.g. hash(1, 2, 3) = 31 * 33 + 3 = 1026.
        return 31 * (31 * v1 + v2) + v3;
    }

    public static int hash(int v1, int v2, int v3, int v4) {
        return 31 * (31 * (31 * v1 + v2) + v3) + v4;
    }

    /**
     * Sleeps for the given time, ignoring an {@link InterruptedException}.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
            // interruption is ignored
        }
    }

    public static void forceGc() {
        forceGc(3);
    }

    /**
     * Each System.gc call is only a request to the JVM; a count of zero or less makes no call.
     */
    public static void forceGc(int count) {
        for (int i = 0; i < count; i++) {
            System.gc();
        }
    }

    public static void parseKeyValuePair(@NotNull Map<String, String> key2value, @NotNull String keyAndValue) {
        // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c"; text without '='
        // leaves the map unchanged, and a repeated key overwrites the earlier value.
        int idx = keyAndValue.indexOf('=');
        if (idx == -1) {
            return;
        }
        String key = keyAndValue.substring(0, idx);
        String value = keyAndValue.substring(idx + 1);
        key2value.put(key, value);
    }

    public static int minInt(int a, long b) {
        return (int) Math.min(a, b);
    }

    public static int minInt(long a, int b) {
        return (int) Math.min(a, b);
    }

    public static int clamp(int value, int min, int max) {
        // The upper bound is applied first and the lower bound last, so swapped bounds yield min:
        // clamp(15, 0, 10) is 10, and clamp(5, 10, 0) is also 10.
        return Math.max(Math.min(value, max), min);
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(Math.min(value, max), min);
    }

    public static double clamp(double value, double min, double max) {
        // guard against swapped bounds
        if (min > max) {
            throw new IllegalArgumentException("value=" + value + "; min=" + min + "; max=" + max);
        }
        // A NaN value passes through both Math calls and is returned as NaN.
        return Math.max(Math.min(value, max), min);
    }

    public static long roundTo8(long size) {
        // Rounds up to the next multiple of 8: 13 gives 13 / 8 * 8 + 8 = 16, while 16 stays 16.
        return size % 8 == 0 ? size : size / 8 * 8 + 8;
    }

    /**
     * Computes value * multiplier / divider in long arithmetic and caps the result at
     * Integer.MAX_VALUE. For example, (1_000_000_000, 3, 2) gives 1_500_000_000, while
     * (2_000_000_000, 3, 2) gives 3_000_000_000, which is capped.
     */
    public static int scaleInt(int value, int multiplier, int divider) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative value: " + value);
        }
        if (multiplier < 0) {
            throw new IllegalArgumentException("Negative multiplier: " + multiplier);
        }
        if (divider <= 0) {
            throw new IllegalArgumentException("Negative or zero divider: " + divider);
        }
        // long to prevent int-overflow
        return Util.minInt((long)value * multiplier / divider, Integer.MAX_VALUE);
    }

    @NotNull
    public static String getCommandLineSpaceSeparated(@NotNull String[] cmd) {
        StringBuilder buf = new StringBuilder(80);
        for (int i = 0; i < cmd.length; i++) {
            if (i > 0) {
                buf.append(' ');
            }

            String s = cmd[i];
            // An empty argument contains neither space nor tab, so it is appended as is and
            // charAt(0) is never reached for it.
            if (s.indexOf(' ') < 0 && s.indexOf('\t') < 0) {
                buf.append(s);
            } else if (s.charAt(0) != '"') {
                buf.append('"');
                buf.append(s);
                // Doubling a trailing backslash keeps it from being read as escaping the closing
                // quote, e.g. C:\My Dir\ becomes "C:\My Dir\\".
                if (s.endsWith("\\")) {
                    buf.append("\\");
                }
                buf.append('"');
            } else {
                /* The argument has already been quoted */
                buf.append(s);
            }
        }

        return buf.toString();
    }

    @Nullable
    public static <T> T callInstanceMethod(@Nullable Object obj, @NotNull String methodName) {
        if (obj == null) {
            return null;
        }
        Class<?> aClass = obj.getClass();
        try {
            // getMethod finds only public zero-argument methods, including inherited ones. A
            // missing method, an access failure, or an exception thrown by the method itself all
            // yield null, as does a method that returns null.
            Method m = aClass.getMethod(methodName);
            m.setAccessible(true);
            return (T)m.invoke(obj);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public static <T> T getInstanceField(@Nullable Object obj, @NotNull String fieldName) {
        if (obj == null) {
            return null;
        }
        try {
            // getDeclaredField searches only the runtime class itself, so a field declared in a
            // superclass is not found and null is returned.
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return (T)f.get(obj);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @NotNull
    public static String getStringViaInstanceMethod(@Nullable Object obj, @NotNull String methodName) {
        Object o = callInstanceMethod(obj, methodName);
        // Any non-String result, including null from a failed call, becomes the empty string.
        return o instanceof String ? (String) o : "";
    }

    @NotNull
    public static String getAbsolutePathOrEmpty(@Nullable Object fileObj) {
        return fileObj instanceof File ? ((File) fileObj).getAbsolutePath() : "";
    }

    @NotNull
    public static <T> ArrayList<T> filterNulls(@NotNull List<T> listWithNulls) {
        ArrayList<T> result = new ArrayList<>();
        for (T element : listWithNulls) {
            if (element != null) {
                result.add(element);
            }
        }
        return result;
    }

    public static int tenths(double value) {
        // Keeps the first decimal digit: 3.47 gives 34.7, then 34, then 4; negative input gives a
        // negative digit, e.g. -3.47 gives -4.
        return (int)(value * 10) % 10;
    }

    public static <T> T resolve(@NotNull Future<T> future) {
        try {
            // Every failure is wrapped, including ExecutionException, InterruptedException and a
            // RuntimeException itself, unlike toRuntimeException, which passes runtime exceptions
            // through unchanged.
            return future.get();
        } catch (Throwable exc) {
            throw new RuntimeException(exc);
        }
    }

    public static int getPid() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Expects the runtime name to start with a decimal number before '@'; otherwise parseInt
        // throws NumberFormatException.
        return Integer.parseInt(runtime.getName().split("@")[0]);
    }

    /**
     * One shared instance serves every type parameter because the lambda never uses its argument;
     * the same holds for the other constants below.
     */
    @NotNull
    private static final Predicate<Object> ourAlwaysTrue = o -> true;

    @NotNull
    private static final Predicate<Object> ourAlwaysFalse = o -> false;

    @NotNull
    private static final Comparator<Object> ourAlwaysEquals = (o1, o2) -> 0;


    /**
     * Returns a constant Java8 predicate, which always returns {@code true}: {@code t -> true}.
     */
    @NotNull
    public static <T> Predicate<T> alwaysTrue() {
        return (Predicate<T>) ourAlwaysTrue;
    }

    /**
     * Returns a constant Java8 predicate, which always returns {@code false}: {@code t -> false}.
     */
    @NotNull
    public static <T> Predicate<T> alwaysFalse() {
        return (Predicate<T>) ourAlwaysFalse;
    }

    /**
     * Returns a constant Java8 comparator, which always returns {@code 0}: {@code (t1, t2) -> 0}.
     */
    @NotNull
    public static <T> Comparator<T> alwaysEquals() {
        return (Comparator<T>) ourAlwaysEquals;
    }

    @NotNull
    public static RuntimeException toRuntimeException(@NotNull Throwable th) {
        return th instanceof RuntimeException ? (RuntimeException) th : new RuntimeException(th);
    }

    @NotNull
    private static final Runnable ourEmptyRunnable = () -> {};

    @NotNull
    public static Runnable emptyRunnable() {
        return ourEmptyRunnable;
    }

    /**
     * Already completed with a null result, so it can be returned to any caller needing a finished
     * future.
     */
    @NotNull
    private static final CompletableFuture<?> ourCompletedFuture = CompletableFuture.completedFuture(null);

    @NotNull
    public static CompletableFuture<?> completedFuture() {
        return ourCompletedFuture;
    }

    @NotNull
    private static final Consumer<?> ourEmptyConsumer = ignored -> {};

    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> emptyConsumer() {
        return (Consumer<T>)ourEmptyConsumer;
    }

    @Nullable
    public static <T> T resolve(@Nullable Optional<T> o) {
        // Both a null Optional and an empty one give null.
        return (o == null || !o.isPresent()) ? null : o.get();
    }
}
