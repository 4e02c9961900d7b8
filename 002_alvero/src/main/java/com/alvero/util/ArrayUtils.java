/*
 * Array helpers: a stable merge sort for int arrays ordered by a caller's comparator, binary and
 * linear searches, prefix and range checks, allocators that hand back shared empty arrays for size
 * 0, and a content-based map key for long arrays. Ranges are half-open (from inclusive, to
 * exclusive), and a broken precondition goes to Assertions.fail, which throws
 * IllegalStateException.
 */
package com.alvero.util;

import java.util.ArrayList;
import java.util.Arrays;

public final class ArrayUtils {
  /**
   * Shared zero-length arrays; the new...Array methods return these for size 0, so callers may
   * receive the same instance each time.
   */
  public static final int[] EMPTY_INTS = {};

  public static final Object[] EMPTY_OBJECTS = {};
  public static final String[] EMPTY_STRINGS = {};

  public static final char[] EMPTY_CHARS = {};
  public static final long[] EMPTY_LONGS = {};
  /**
   * Ranges of 1 to 6 elements are insertion-sorted instead of being split further.
   */
  private static final int INSERTION_THRESHOLD = 7;

  /**
   * Negative when a comes first, zero when equal, positive when b comes first; the sort needs a
   * consistent total order.
   */
  public static interface IntComparator {
    int compare(int a, int b);
  }

  public static void sort(int[] array, IntComparator comp) {
    sortRange(array, 0, array.length, comp);
  }

  /**
   * Sorts array[fromIndex, toIndex) in place and leaves elements outside the range untouched.
   */
  public static void sortRange(int[] array, int fromIndex, int toIndex, IntComparator c) {
    if (fromIndex < 0) Assertions.fail();
    if (fromIndex > toIndex) Assertions.fail();
    if (toIndex > array.length) Assertions.fail();
    // The clone gives the scratch buffer the same contents as array; each recursion level sorts in
    // whichever of the two it is handed and the levels alternate, so both must start with the
    // input. off starts at 0 and stays 0.
    mergeSort(array.clone(), array, fromIndex, toIndex, 0, c);
  }

  // merges from buffer into array; small ranges are insertion-sorted in array
  private static void mergeSort(int[] buffer, int[] array, final int from, final int to, final int off, IntComparator ic) {
    // The two recursive calls swap buffer and array, so each half ends sorted in buffer and is
    // then merged back into array. Example: a range of 10 splits at mid 5, both 5-element halves
    // are insertion-sorted in buffer, then merged into array.
    final int length = to - from;
    if (length < INSERTION_THRESHOLD) {
      for (int i = from; i < to; i++) {
        // Each element moves left while its left neighbour compares greater, so equal elements
        // never pass each other.
        for (int j = i; j > from && (ic.compare(array[j - 1], array[j]) > 0); j--) {
          swap(array, j, j - 1);
        }
      }
      return;
    }
    int a = from;
    int b = to;
    int start = a + off;
    int end = b + off;
    // The unsigned shift halves the sum correctly even if start + end overflows int.
    int mid = (start + end) >>> 1;
    mergeSort(array, buffer, start, mid, -off, ic);
    mergeSort(array, buffer, mid, end, -off, ic);
    // When the left half's last element is no greater than the right half's first, the halves are
    // already in order and one copy replaces the merge.
    if (ic.compare(buffer[mid - 1], buffer[mid]) <= 0) {
      System.arraycopy(buffer, start, array, a, length);
      return;
    }
    for (int p = start, q = mid, i = a; i < b; i++) {
      // Ties take from the left half, which keeps the sort stable.
      if (q >= end || (p < mid && (ic.compare(buffer[p], buffer[q]) <= 0))) {
        array[i] = buffer[p++];
      } else {
        array[i] = buffer[q++];
      }
    }
  }

  private static void swap(int[] array, int a, int b) {
    int t = array[a];
    array[a] = array[b];
    array[b] = t;
  }

  /**
   * A negative size fails the assertion; the int and long variants below behave the same way.
   */
  public static char[] newCharArray(int size) {
    if (size < 0) Assertions.fail();
    return size == 0 ? EMPTY_CHARS : new char[size];
  }

  public static int[] newIntArray(int size) {
    if (size < 0) Assertions.fail();
    return size == 0 ? EMPTY_INTS : new int[size];
  }

  public static long[] newLongArray(int size) {
    if (size < 0) Assertions.fail();
    return size == 0 ? EMPTY_LONGS : new long[size];
  }

  /**
   * Expects array[fromIndex, toIndex) sorted ascending; returns a matching index or
   * -(insertionPoint + 1). Example: key 5 in {1, 3, 7}: mid 1 (3 < 5) sets low 2, mid 2 (7 > 5)
   * sets high 1, so the result is -(2 + 1) = -3.
   */
  public static int binarySearch(long[] array, int fromIndex, int toIndex, long key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      long midVal = array[mid];
      if (midVal < key) {
        low = mid + 1;
      } else if (midVal > key) {
        high = mid - 1;
      } else
        return mid;
    }
    return -(low + 1);
  }

  public static int binarySearch(int[] array, int fromIndex, int toIndex, int key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      int midVal = array[mid];

      if (midVal < key) {
        low = mid + 1;
      } else if (midVal > key) {
        high = mid - 1;
      } else
        return mid;
    }
    return -(low + 1);
  }

  /**
   * Length 0 gives true; a length beyond either array fails the assertion.
   */
  public static boolean prefixEquals(byte[] array1, byte[] array2, int length) {
    if (array1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (array2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    if (array1.length < length) Assertions.fail();
    if (array2.length < length) Assertions.fail();
    for (int i = 0; i < length; i++) {
      if (array1[i] != array2[i]) return false;
    }
    return true;
  }

  /**
   * Arrays.copyOf sizes the result to the non-null count and keeps the argument's runtime array
   * type, then the loop overwrites every slot. Example: {a, null, b} gives {a, b}.
   */
  public static Object[] nonNullElements(Object... array) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    ArrayList<Object> result = new ArrayList<Object>();
    for (Object element : array) {
      if (element != null)
        result.add(element);
    }
    Object[] newArray = Arrays.copyOf(array, result.size());
    for (int i = 0; i < newArray.length; i++) {
      newArray[i] = result.get(i);
    }
    if (newArray == null) throw new IllegalStateException("Method must not return null");
    return newArray;
  }

  public static int indexOf(int[] array, int value) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    for (int i = 0; i < array.length; i++) {
      if (array[i] == value)
        return i;
    }
    return -1;
  }

  /**
   * A null array is treated as empty.
   */
  public static int indexOfNullable(int[] array, int value) {
    return array != null ? indexOf(array, value) : -1;
  }

  public static int indexOf(long[] array, long value) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    for (int i = 0; i < array.length; i++) {
      if (array[i] == value)
        return i;
    }
    return -1;
  }

  public static int indexOf(byte[] array, byte value) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    for (int i = 0; i < array.length; i++) {
      if (array[i] == value)
        return i;
    }
    return -1;
  }

  public static int indexOf(Object[] array, Object value) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    for (int i = 0; i < array.length; i++) {
      // equalsNullSafe lets a null value match the first null element.
      if (CommonUtils.equalsNullSafe(array[i], value)) return i;
    }
    return -1;
  }

  /**
   * Lets a long array serve as a hash key compared by contents rather than by identity.
   */
  public static Object hashKey(final long[] array) {
    return new LongArrayKey(array);
  }

  /**
   * The array is held by reference and its hash is cached, so its contents must not change while
   * the key is in use.
   */
  private static final class LongArrayKey {
    private final long[] array;
    private int cachedHash;

    public LongArrayKey(long[] array) {
      this.array = array;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof LongArrayKey && Arrays.equals(array, ((LongArrayKey) o).array);
    }

    @Override
    public int hashCode() {
      int result = cachedHash;
      if (result != 0) return result;
      for (long l : array) {
        result = 31 * result + (int) (l ^ (l >>> 32));
      }
      // Zero marks a hash not yet computed, so a computed 0 (for example, from an empty array) is
      // stored as 1 to avoid recomputing it on every call.
      if (result == 0) result = 1;
      cachedHash = result;
      return result;
    }
  }

  /**
   * Scans array[off, end); an empty range returns false.
   */
  public static boolean hasNonZeroInRange(byte[] array, int off, int end) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    for (int i = off; i < end; i++) {
      if (array[i] != 0) return true;
    }
    return false;
  }
}
