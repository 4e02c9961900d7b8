/*
 * Array helpers for primitive and object arrays: shared empty arrays and allocators that hand them
 * out for zero lengths, a stable merge sort of int ranges driven by a caller-supplied comparator,
 * binary and linear searches, null removal that keeps the element type, and a hashable key wrapper
 * for long arrays. The sort clones the array so that two copies with identical contents can swap
 * roles as source and destination at each recursion level.
 */
package com.alvero.util;

import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Supplements {@link java.util.Arrays}.
 */
public final class ArrayUtils {

  @NotNull
  public static final byte[] EMPTY_BYTES = {};
  @NotNull
  public static final char[] EMPTY_CHARS = {};
  @NotNull
  public static final int[] EMPTY_INTS = {};
  @NotNull
  public static final long[] EMPTY_LONGS = {};
  @NotNull
  public static final Object[] EMPTY_OBJECTS = {};
  @NotNull
  public static final String[] EMPTY_STRINGS = {};

  public static void sort(@NotNull int[] array, @NotNull IntComparator comparator) {
    sortRange(array, 0, array.length, comparator);
  }

  // stable merge sort of the range [lowIndex, highIndex)
  public static void sortRange(
      @NotNull int[] array,
      int lowIndex,
      int highIndex,
      @NotNull IntComparator comparator)
  {
    // The range is half-open, so lowIndex == highIndex is an empty range that sorts nothing.
    Assertions.requireNonNegative(lowIndex);
    Assertions.requireTrue(highIndex >= lowIndex);
    Assertions.requireTrue(highIndex <= array.length);

    // Both arrays start with identical contents, which the recursion needs: at every level the
    // destination of a call must already hold the unsorted values that its insertion-sort leaves
    // work on.
    mergeSort(array.clone(), array, lowIndex, highIndex, 0, comparator);
  }

  /**
   * Sorts [low, high) into dest, using src as scratch, and swaps the two arrays at each level.
   * With off always 0, indexes in both arrays line up. For a length of 10, two length-5 halves are
   * insertion-sorted into src and then merged back into dest.
   */
  private static void mergeSort(int[] src, int[] dest, int low, int high, int off, IntComparator c) {
    int length = high - low;
    int i;

    // Insertion sort on smallest arrays
    if (length < INSERTION_SORT_THRESHOLD) {
      for (i = low; i < high; i++) {
        int j;

        // The loop stops on equal elements because only compare > 0 swaps, so equal values keep
        // their order and the sort stays stable.
        for (j = i; j > low && c.compare(dest[j - 1], dest[j]) > 0; j--) {
          swap(dest, j, j - 1);
        }
      }
      return;
    }

    // Recursively sort halves of dest into src
    final int destLow = low;
    final int destHigh = high;
    low += off;
    high += off;
    final int mid = (low + high) >>> 1;
    mergeSort(dest, src, low, mid, -off, c);
    mergeSort(dest, src, mid, high, -off, c);

    // If list is already sorted, just copy from src to dest.  This is an
    // optimization that results in faster sorts for nearly ordered lists.
    if (c.compare(src[mid - 1], src[mid]) <= 0) {
      System.arraycopy(src, low, dest, destLow, length);
    }
    else {

      // Merge sorted halves (now in src) into dest
      for (int p = low, q = mid, _i = destLow;
           _i < destHigh; _i++)
      {
        // Right half exhausted (q >= high) or left head not greater than right head: take from the
        // left. Taking the left element on ties keeps the merge stable.
        if (q >= high || p < mid && c.compare(src[p], src[q]) <= 0) {
          dest[_i] = src[p++];
        }
        else {
          dest[_i] = src[q++];
        }
      }
    }
  }

  private static void swap(int x[], int a, int b) {
    int t = x[a];

    x[a] = x[b];
    x[b] = t;
  }

  /*
   * Array allocation.
   */

  public static char[] newCharArray(int count) {
    // Zero returns the shared EMPTY_CHARS instance, so callers must not rely on distinct
    // identities for empty results. Every other count must pass requirePositive before allocation.
    return (count == 0) ? EMPTY_CHARS : new char[Assertions.requirePositive(count)];
  }

  public static int[] newIntArray(int count) {
    return (count == 0) ? EMPTY_INTS : new int[Assertions.requirePositive(count)];
  }

  public static long[] newLongArray(int count) {
    return (count == 0) ? EMPTY_LONGS : new long[Assertions.requirePositive(count)];
  }

  /*
   * Binary search.
   */

  /**
   * @see java.util.Arrays.binarySearch0 for something more general
   */
  public static int binarySearch(
      @NotNull long[] array, int fromIndex, int toIndex, long key)
  {
    // The range [fromIndex, toIndex) must be sorted ascending. When the key is missing, the result
    // is -(insertion point + 1). For {1,3,5} and key 4: mid 1 (3 < 4) sets low to 2, mid 2 (5 > 4)
    // sets high to 1, and the loop returns -3.
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      // The unsigned shift halves the sum correctly even when low + high overflows int.
      final int mid = (low + high) >>> 1;
      final long midVal = array[mid];

      if (midVal < key) {
        low = mid + 1;
      }
      else if (midVal > key) {
        high = mid - 1;
      }
      else {
        return mid; // key found
      }
    }
    return -(low + 1); // key not found
  }

  /**
   * @see java.util.Arrays.binarySearch0 for something more general
   */
  public static int binarySearch(
      @NotNull int[] array, int from, int to, int key)
  {
    // This works the same way as the long version, with result acting as the low bound.
    int result = from;
    int high = to - 1;
    while (result <= high) {
      final int mid = (result + high) >>> 1;
      final int midVal = array[mid];

      if (midVal < key) {
        result = mid + 1;
      }
      else if (midVal > key) {
        high = mid - 1;
      }
      else {
        return mid; // key found
      }
    }
    return -(result + 1); // key not found
  }

  /*
   * Subarrays testing.
   */

  public static boolean prefixEquals(
      @NotNull byte[] array, @NotNull byte[] prefix, int length)
  {
    // A length of 0 passes both checks and returns true.
    Assertions.requireTrue(array.length >= length);
    Assertions.requireTrue(prefix.length >= length);

    for (int i = 0; i < length; ++i) {
      if (array[i] != prefix[i]) {
        return false;
      }
    }
    return true;
  }

  /*
   * Modifiers.
   */

  /**
   * Removes all {@code null} elements from the array
   * preserving the order of non-null elements.
   */
  @SafeVarargs
  @NotNull
  public static <T> T[] removeNulls(@NotNull T... array) {
    // The first pass counts nulls so that the result can be allocated at its exact size.
    int nulls = 0;

    for (T o : array) {
      if (o == null) {
        ++nulls;
      }
    }
    if (nulls == 0) {
      // With no nulls the same array instance is returned, not a copy.
      return array;
    }

    final T[] result = newTypedArray(array, array.length - nulls);
    int i = 0;

    for (T o : array) {
      if (o != null) {
        result[i++] = o;
      }
    }
    return result;
  }

  // Creates an array of the given length with the same component type as the given array
  @NotNull
  public static <T> T[] newTypedArray(@NotNull T[] array, int newLength) {
    final Class<?> clazz = array.getClass();
    final Object[] result;

    // Any other array class goes through reflection so the result has the input's runtime
    // component type. A String[] input yields a String[], which the unchecked cast relies on.
    if (clazz == Object[].class) {
      result = new Object[newLength];
    } else {
      final Class<?> componentType = clazz.getComponentType();
      result = (Object[]) Array.newInstance(componentType, newLength);
    }

    @SuppressWarnings("unchecked")
    final T[] r = (T[]) result;
    return r;
  }

  /*
   * Searching.
   */

  public static int indexOf(@NotNull int[] array, int v) {
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  public static int indexOf(@NotNull long[] array, long v) {
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  public static int indexOf(@NotNull byte[] array, byte v) {
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  public static <T> int indexOf(@NotNull T[] array, @Nullable T v) {
    for (int i = 0; i < array.length; ++i) {
      // Objects.equals lets a null v match a null element.
      if (Objects.equals(array[i], v)) {
        return i;
      }
    }
    return -1;
  }

  public static <T> boolean contains(@NotNull T[] array, @Nullable T v) {
    return indexOf(array, v) != -1;
  }

  /**
   * Returns a {@link java.util.Map} key wrapper for a {@code long[]}.
   * Generates {@link Arrays#hashCode(long[])} once and caches it;
   * uses {@link Arrays#equals(long[], long[])} for equality test.
   */
  @NotNull
  public static Object wrapLongArray(long[] v) {
    // The key holds the given array itself. Because the hash is cached, the array's contents must
    // stay unchanged while the key is in use.
    return new LongArrayKey(v);
  }

  /*
   * Other.
   */

  public static boolean containsNonZero(@NotNull byte[] array, int from, int to) {
    // Scans the half-open range [from, to).
    for (int i = from; i < to; ++i) {
      if (array[i] != 0) {
        return true;
      }
    }
    return false; // all zeroes
  }

  @NotNull
  public static int[] intRange(int from, int to) {
    // Both ends are inclusive: intRange(3, 5) gives {3, 4, 5}, and from > to gives the shared
    // empty array.
    if (from > to) {
      return EMPTY_INTS;
    }

    final int count = to - from + 1;
    final int[] result = new int[count];

    for (int i = from; i <= to; ++i) {
      result[i - from] = i;
    }
    return result;
  }

  @NotNull
  public static String[] toStringArray(@NotNull Collection<String> strings) {
    // Passing a zero-length array lets toArray allocate a String[] of the collection's size.
    return strings.toArray(new String[0]);
  }

  /*
   * Non-public.
   */

  private static final int INSERTION_SORT_THRESHOLD = 7;

  public interface IntComparator {

    /**
     * Returns a negative, zero or positive value. The sort's stability depends on equal values
     * comparing as zero.
     */
    int compare(int v1, int v2);
  }

  private static final class LongArrayKey {

    @NotNull
    private final long[] v;

    private int cachedHash;

    public LongArrayKey(@NotNull long[] v) {
      this.v = v;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof LongArrayKey && Arrays.equals(v, ((LongArrayKey) other).v);
    }

    @Override
    public int hashCode() {
      int result = cachedHash;
      // Zero marks "not yet computed", so a real hash of 0 is stored as 1. Otherwise it would be
      // recomputed on every call.
      if (result == 0) {
        result = Arrays.hashCode(v);
        if (result == 0) {
          result = 1;
        }
        cachedHash = result;
      }
      return result;
    }
  }
}
