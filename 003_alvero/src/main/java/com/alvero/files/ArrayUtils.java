package com.alvero.files;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayUtils {
    @NotNull public static final byte[] EMPTY_BYTES = new byte[0];
    @NotNull public static final char[] EMPTY_CHARS = new char[0];
    @NotNull public static final int[] EMPTY_INTS = new int[0];
    @NotNull public static final long[] EMPTY_LONGS = new long[0];
    @NotNull public static final Object[] EMPTY_OBJECTS = new Object[0];
    @NotNull public static final String[] EMPTY_STRINGS = new String[0];
    private static final int INSERTION_SORT_THRESHOLD = 7;

    public interface IntComparator {
        int compare(int i1, int i2);
    }

    /**
     * Sorts the array according to the order induced by the specified comparator.
     * <p/>
     * This sort is <i>stable</i>:  equal elements are not reordered as a result of the sort.
     *
     * @param a the array to be sorted
     * @param c the comparator to determine the order of the array
     */
    public static void sort(@NotNull int[] a, @NotNull IntComparator c) {
        sort(a, 0, a.length, c);
    }

    /**
     * Precondition: 0 <= fromIndex <= toIndex <= a.length. Only that range is reordered.
     */
    public static void sort(@NotNull int[] a, int fromIndex, int toIndex, @NotNull IntComparator c) {
        if (fromIndex < 0) {
            Assertions.fail();
        }
        if (fromIndex > toIndex) {
            Assertions.fail();
        }
        if (toIndex > a.length) {
            Assertions.fail();
        }
        // mergeSort needs a second array holding the same elements at the same positions (offset
        // 0), and the clone provides it.
        int[] aux = a.clone();
        mergeSort(aux, a, fromIndex, toIndex, 0, c);
    }

    /**
     * Sorts dest[low:high). src holds the same elements as dest, shifted by off.
     */
    private static void mergeSort(int[] src,
                                  int[] dest, int low, int high, int off, IntComparator c) {
        // Source and destination swap at each recursion level, so no extra copying between levels
        // is needed.
        int length = high - low;

        // insertion sort on smallest arrays
        if (length < INSERTION_SORT_THRESHOLD) {
            for (int i = low; i < high; i++) {
                // Swaps only on a strictly greater comparison, so equal elements keep their order.
                // This keeps the sort stable.
                for (int j = i; j > low && (c.compare(dest[j - 1], dest[j]) > 0); j--) swap(dest, j, j - 1);
            }
            return;
        }

        int destLow = low;
        int destHigh = high;
        // Converts the bounds to src positions. dest still uses destLow and destHigh.
        low += off;
        high += off;

        // recursively sort halves of dest into src
        int mid = (low + high) >>> 1;
        mergeSort(dest, src, low, mid, -off, c);
        mergeSort(dest, src, mid, high, -off, c);

        // If list is already sorted, just copy from src to dest.  This is an optimization that results in faster sorts
        // for nearly ordered lists.
        if (c.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh;) {
            // On ties the left element is taken first, which preserves stability.
            if (q >= high || (p < mid && (c.compare(src[p], src[q]) <= 0))) dest[i++] = src[p++];
            else dest[i++] = src[q++];
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(int[] x, int a, int b) {
        int t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    public static char[] newCharArray(int length) {
        if (length < 0) Assertions.fail();
        // Zero length returns a shared empty array, so callers must not rely on getting a distinct
        // instance.
        return length == 0 ? EMPTY_CHARS : new char[length];
    }

    public static int[] newIntArray(int length) {
        if (length < 0) Assertions.fail();
        return length == 0 ? EMPTY_INTS : new int[length];
    }

    public static long[] newLongArray(int length) {
        if (length < 0) Assertions.fail();
        return length == 0 ? EMPTY_LONGS : new long[length];
    }

    /**
     * @return index of the search key, if it is contained in the array within the specified range; otherwise,
     *         {@code (-(insertion point) - 1)}.
     */
    public static int binarySearch(@NotNull long[] a, int fromIndex, int toIndex, long key) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            long midVal = a[mid];
            if (midVal < key) low = mid + 1;
            else if (midVal > key) high = mid - 1;
            else return mid; // key found
        }
        return -(low + 1); // key not found.
    }

    /**
     * @return index of the search key, if it is contained in the array within the specified range; otherwise,
     *         {@code (-(insertion point) - 1)}.
     */
    public static int binarySearch(@NotNull int[] a, int fromIndex, int toIndex, int key) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = a[mid];
            if (midVal < key) low = mid + 1;
            else if (midVal > key) high = mid - 1;
            else return mid; // key found
        }
        return -(low + 1); // key not found.
    }

    /**
     * Checks if array beginnings are equal.
     */
    public static boolean prefixEquals(@NotNull byte[] array1, @NotNull byte[] array2, int length) {
        // Both arrays must be at least length long. A length of 0 always gives true.
        if (array1.length < length) Assertions.fail();
        if (array2.length < length) Assertions.fail();
        for (int i = 0; i < length; ++i) if (array1[i] != array2[i]) return false;
        return true;
    }

    @SafeVarargs
    @NotNull
    public static <T> T[] removeNulls(@NotNull T... arr) {
        int countNulls = 0;
        for (T x : arr) if (null == x) ++countNulls;
        // With no nulls the argument array itself is returned, not a copy.
        if (0 == countNulls) return arr;
        @NotNull T[] withoutNulls = newArrayOf(arr, arr.length - countNulls);
        for (int i = 0, j = 0; i < arr.length; i++) if (null != arr[i]) withoutNulls[j++] = arr[i];
        return withoutNulls;
    }

    /**
     * Creates an array of the given length with the same component type as the prototype.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> T[] newArrayOf(@NotNull T[] prototype, int length) {
        // Keeps the runtime component type, so a String[] prototype yields a String[] rather than
        // an Object[].
        Class<?> type = prototype.getClass();
        T[] result = (type == Object[].class) ? (T[]) new Object[length] :
            (T[]) Array.newInstance(type.getComponentType(), length);
        return result;
    }

    public static int indexOf(@NotNull int[] a, final int value) {
        for (int i = 0; i < a.length; ++i) if (a[i] == value) return i;
        return -1;
    }

    public static int indexOf(@NotNull long[] a, final long value) {
        for (int i = 0; i < a.length; ++i) if (a[i] == value) return i;
        return -1;
    }

    public static int indexOf(@NotNull byte[] a, final byte b) {
        for (int i = 0; i < a.length; ++i) if (a[i] == b) return i;
        return -1;
    }

    public static <T> int indexOf(@NotNull T[] arr, @Nullable T x) {
        for (int i = 0; i < arr.length; ++i) if (Objects.equals(arr[i], x)) return i;
        return -1;
    }

    public static <T> boolean contains(@NotNull T[] arr, @Nullable T x) {
        return -1 != indexOf(arr, x);
    }

    @NotNull
    public static Object longArrayKey(final long[] data) {
        return new LongArrayKey(data);
    }

    /**
     * Checks a[lo, hi), with lo inclusive and hi exclusive.
     */
    public static boolean hasNonZero(@NotNull byte[] a, int lo, int hi) {
        for (int i = lo; i < hi; ++i) if (0 != a[i]) return true;
        return false;
    }

    @NotNull
    public static int[] range(int fromInclusive, int toInclusive) {
        // Both ends are inclusive, so range(2, 4) gives {2, 3, 4}. An inverted range gives an
        // empty array.
        if (fromInclusive > toInclusive) return EMPTY_INTS;
        int length = toInclusive - fromInclusive + 1;
        @NotNull int[] ret = new int[length];
        for (int i = fromInclusive; i <= toInclusive; ++i)  ret[i - fromInclusive] = i;
        return ret;
    }

    @NotNull
    public static String[] toStringArray(@NotNull Collection<String> collection) {
        return collection.toArray(new String[0]);
    }

    /**
     * Gives long arrays content-based equals and hashCode. The array is wrapped, not copied, so
     * changing it after use as a map key breaks lookups.
     */
    private static final class LongArrayKey {
        @NotNull private final long[] values;
        private int cachedHash;

        public LongArrayKey(@NotNull long[] values) {
            this.values = values;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LongArrayKey && Arrays.equals(values, ((LongArrayKey)o).values);
        }

        @Override
        public int hashCode() {
            if (0 == cachedHash) {
                cachedHash = Arrays.hashCode(values);
                // 0 marks "not computed yet", so a real hash of 0 is stored as 1 to keep it from
                // being recomputed each time.
                if (0 == cachedHash) cachedHash = 1;
            }
            return cachedHash;
        }
    }
}
