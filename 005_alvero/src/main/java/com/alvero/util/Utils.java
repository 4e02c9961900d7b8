/*
 * Static helpers for comparing and rounding, combining hashes, clamping and scaled arithmetic,
 * joining command lines, reflective getter and field access, and shared no-op predicates,
 * comparators, runnables and futures. No method needs another to be called first; a few reuse
 * others, such as scaledDivide capping its result through minLongToInt.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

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

import static java.lang.Math.max;
import static java.lang.Math.min;

public final class Utils {

    public static void touch() {
    }

    public static int compareLongs(long x, long y) {
        return Long.compare(x, y);
    }

    public static int compareInts(int x, int y) {
        return Integer.compare(x, y);
    }

    public static int compareDoubles(double x, double y) {
        return Double.compare(x, y);
    }

    /**
     * Orders null before any string and treats two nulls as equal; otherwise compares the strings
     * ignoring case.
     */
    public static int compareStringsIgnoreCase(@Nullable String s1, @Nullable String s2) {
        if (s1 == null) {
            return (s2 == null ? 0 : -1);
        } else if (s2 == null) {
            return 1;
        } else {
            return s1.compareToIgnoreCase(s2);
        }
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, and -2.5 gives -3 because -3.0 truncates toward
     * zero to -3.
     */
    public static int round(double value) {
        return (int) (value >= 0 ? value + 0.5 : value - 0.5);
    }

    /**
     * Adds 0.5 and truncates, so 2.5 gives 3 and 2.4 gives 2.
     */
    public static long roundToLong(double value) {
        return (long) (value + 0.5);
    }

    /**
     * Uses the same 31-multiplier scheme as String.hashCode, and int overflow wraps without error.
     * For example, combineHash3(1, 2, 3) is (31 + 2) * 31 + 3 = 1026.
     */
    public static int combineHash(int h1, int h2) {
        return h1 * 31 + h2;
    }

    public static int hashPair(@NotNull Object o1, @NotNull Object o2) {
        return combineHash(o1.hashCode(), o2.hashCode());
    }

    public static int combineHash3(int h1, int h2, int h3) {
        return (h1 * 31 + h2) * 31 + h3;
    }

    public static int combineHash4(int h1, int h2, int h3, int h4) {
        return ((h1 * 31 + h2) * 31 + h3) * 31 + h4;
    }

    /**
     * An interrupt ends the sleep early and is swallowed rather than rethrown.
     */
    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    public static void collectGarbage() {
        int GC_COUNT = 3;
        gcRepeatedly(GC_COUNT);
    }

    public static void gcRepeatedly(int count) {
        for (int i = 0; i < count; i++) {
            System.gc();
        }
    }

    /**
     * Splits at the first '=' only, so "a=b=c" stores key "a" with value "b=c". Text without '='
     * is ignored.
     */
    public static void putKeyValue(@NotNull Map<String, String> map, @NotNull String arg) {
        int p = arg.indexOf('=');
        if (p == -1) return;
        map.put(arg.substring(0, p), arg.substring(p + 1));
    }

    public static int minToInt(int i1, long i2) {
        return (int) min(i1, i2);
    }

    public static int minLongToInt(long i1, int i2) {
        return (int) min(i1, i2);
    }

    /**
     * If minValue exceeds maxValue, minValue wins: clampInt(5, 10, 0) returns 10.
     */
    public static int clampInt(int value, int minValue, int maxValue) {
        return max(min(value, maxValue), minValue);
    }

    public static long clampLong(long value, long minValue, long maxValue) {
        return max(min(value, maxValue), minValue);
    }

    public static double clampDouble(double value, double minValue, double maxValue) {
        // Unlike clampInt and clampLong, inverted bounds throw here instead of returning minValue.
        if (minValue > maxValue) {
            throw new IllegalArgumentException("value=" + value + "; min=" + minValue + "; max=" + maxValue);
        }
        return max(min(value, maxValue), minValue);
    }

    /**
     * Rounds up to the next multiple of 8: 13 gives 16, and 16 stays 16.
     */
    public static long alignTo8(long i) {
        return (i % 8 == 0) ? i : (i / 8 * 8 + 8);
    }

    public static int scaledDivide(int value, int multiplier, int divisor) {
        if (value < 0) throw new IllegalArgumentException("Negative value: " + value);
        if (multiplier < 0) throw new IllegalArgumentException("Negative multiplier: " + multiplier);
        if (divisor <= 0) throw new IllegalArgumentException("Negative or zero divider: " + divisor);
        // The product is formed in long so value * multiplier cannot overflow int. For example,
        // 100000 * 100000 / 1 is 10^10, which the cap turns into Integer.MAX_VALUE.
        long result = (long) value * multiplier / divisor;
        return minLongToInt(result, Integer.MAX_VALUE);
    }

    /**
     * Joins arguments with single spaces, quoting any that contain a space or tab unless they
     * already start with a double quote.
     */
    @NotNull
    public static String joinCommandLine(@NotNull String[] args) {
        StringBuilder buf = new StringBuilder(80);
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                buf.append(' ');
            }
            String s = args[i];
            if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
                if (s.charAt(0) == '"') {
                    buf.append(s);
                } else {
                    buf
                        .append('"')
                        .append(s);
                    // A trailing backslash is doubled so that it does not escape the closing
                    // quote: the argument C:\dir x\ becomes "C:\dir x\\".
                    if (s.endsWith("\\")) {
                        buf.append("\\");
                    }
                    buf.append('"');
                }
            } else {
                buf.append(s);
            }
        }
        return buf.toString();
    }

    /**
     * Invokes a public no-argument method found by getMethod, so inherited methods count. A null
     * object, a missing method or any failure in the call yields null, which looks the same as a
     * getter that returned null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T callGetter(@Nullable Object obj, @NotNull String getterName) {
        if (obj == null) {
            return null;
        }

        Class<?> cls = obj.getClass();
        try {
            Method m = cls.getMethod(getterName);
            m.setAccessible(true);
            return (T) m.invoke(obj);
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T getFieldValue(@Nullable Object obj, @NotNull String fieldName) {
        if (obj == null) {
            return null;
        }

        Class<?> cls = obj.getClass();
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones; any failure gives null.
            Field f = cls.getDeclaredField(fieldName);
            f.setAccessible(true);
            return (T) f.get(obj);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns an empty string whenever the getter result is not a String, including when it is
     * null.
     */
    @NotNull
    public static String callStringGetter(@Nullable Object obj, @NotNull String getterName) {
        Object o = Utils.callGetter(obj, getterName);
        if (o instanceof String) {
            return (String) o;
        }
        return "";
    }

    @NotNull
    public static String getAbsolutePathOrEmpty(@Nullable Object o) {
        String path = "";
        if (o instanceof File) {
            path = ((File) o).getAbsolutePath();
        }
        return path;
    }

    @NotNull
    public static <T> ArrayList<T> withoutNulls(@NotNull List<T> list) {
        ArrayList<T> l = new ArrayList<>();
        for (T i : list) {
            if (i != null) {
                l.add(i);
            }
        }
        return l;
    }

    /**
     * Truncates value * 10 and keeps its last digit: 3.47 gives 4, and -3.47 gives -4 because
     * Java's remainder keeps the sign.
     */
    public static int firstDecimalDigit(double value) {
        return ((int) (value * 10)) % 10;
    }

    /**
     * Waits for the result and wraps any failure, including InterruptedException and
     * ExecutionException, in an unchecked RuntimeException.
     */
    public static <T> T awaitResult(@NotNull Future<T> future) {
        try {
            return future.get();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the text before '@' in the runtime name and parses it as the process id; a non-numeric
     * prefix throws NumberFormatException.
     */
    public static int currentPid() {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        String val = rt.getName();
        String[] parts = val.split("@");
        return Integer.parseInt(parts[0]);
    }

    /**
     * These shared lambdas ignore their argument, so the unchecked generic casts in alwaysTrue and
     * alwaysFalse never cause a ClassCastException.
     */
    @NotNull private static final Predicate<Object> ALWAYS_TRUE = o -> true;
    @NotNull private static final Predicate<Object> ALWAYS_FALSE = o -> false;

    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> Predicate<T> alwaysTrue() {
        return (Predicate<T>) ALWAYS_TRUE;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> Predicate<T> alwaysFalse() {
        return (Predicate<T>) ALWAYS_FALSE;
    }

    /**
     * Treats every pair as equal, so a stable sort using it keeps the input order.
     */
    @NotNull private static final Comparator<Object> ZERO_COMPARATOR = (o1, o2) -> 0;

    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> Comparator<T> zeroComparator() {
        return (Comparator<T>) ZERO_COMPARATOR;
    }

    /**
     * Returns the same instance when e is already unchecked; otherwise wraps it.
     */
    @NotNull
    public static RuntimeException asRuntimeException(@NotNull Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    @NotNull private static final Runnable NO_OP_RUNNABLE = () -> {};

    @NotNull
    public static Runnable noOpRunnable() {
        return NO_OP_RUNNABLE;
    }

    /**
     * A single future, already completed with null, is returned to every caller.
     */
    @NotNull private static final CompletableFuture<?> COMPLETED_FUTURE = CompletableFuture.completedFuture(null);

    @NotNull
    public static CompletableFuture<?> completedFuture() {
        return COMPLETED_FUTURE;
    }

    @NotNull private static final Consumer<?> NO_OP_CONSUMER = o -> {};

    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> noOpConsumer() {
        return (Consumer<T>) NO_OP_CONSUMER;
    }

    /**
     * A null Optional and an empty Optional both give null.
     */
    @Nullable
    public static <T> T unwrapOptional(@Nullable Optional<T> op) {
        return (op != null && op.isPresent() ? op.get() : null);
    }

}
