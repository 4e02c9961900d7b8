/*
 * Static helpers for arrays: a stable merge sort of int arrays ordered by a caller's
 * IntComparator, binary and linear searches, factories that hand out shared empty arrays for size
 * 0, a hashable wrapper for long arrays, and small filters and builders. Null arguments raise
 * IllegalArgumentException, while bad sizes or ranges go through Assertions.fail, which throws
 * IllegalStateException. sort and sortRange drive mergeSort, which passes two buffers with equal
 * contents back and forth between recursion levels.
 */
package com.alvero.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class ArrayUtils {

  public static void sort(int[] array, IntComparator comparator) {
    sortRange(array, 0, array.length, comparator);
  }

  /**
   * Sorts array[fromIndex, toIndex) in place and keeps equal values in their original order; the
   * bounds must satisfy 0 <= fromIndex <= toIndex <= array.length, otherwise it fails before
   * anything is changed.
   */
  public static void sortRange(int[] array, int fromIndex, int toIndex, IntComparator comparator) {
    if (fromIndex < 0) {
      Assertions.fail();
    }
    if (fromIndex > toIndex) {
      Assertions.fail();
    }
    if (toIndex > array.length) {
      Assertions.fail();
    }
    // The clone must start equal to array, because leaf ranges are insertion-sorted in place in
    // whichever buffer is the destination at that depth while the parent merges out of the other
    // buffer.
    int[] copy = array.clone();
    mergeSort(copy, array, fromIndex, toIndex, 0, comparator);
  }

  private static final int INSERTION_SORT_THRESHOLD = 7;

  /**
   * Sorts the range into b by merging out of a; each recursive call swaps the two buffers, so the
   * halves end up sorted in a. sortRange passes offset 0, and negating 0 keeps it 0, so both
   * buffers use the same indices.
   */
  private static void mergeSort(int[] a, int[] b, int fromIndex, int toIndex, int offset, IntComparator c) {
    int length = toIndex - fromIndex;

    if (length < INSERTION_SORT_THRESHOLD) {
      for (int i = fromIndex; i < toIndex; i++) {
        for (int j = i; j > fromIndex && c.compare(b[j - 1], b[j]) > 0; j--) {
          swap(b, j, j - 1);
        }
      }
      return;
    }

    int destLow  = fromIndex;
    int destHigh = toIndex;
    fromIndex += offset;
    toIndex += offset;
    int mid = (fromIndex + toIndex) >>> 1;
    mergeSort(b, a, fromIndex, mid, -offset, c);
    mergeSort(b, a, mid, toIndex, -offset, c);

    // When the left half's last element is not greater than the right half's first, the halves
    // already form one sorted run and are copied with a single arraycopy.
    if (c.compare(a[mid - 1], a[mid]) <= 0) {
      System.arraycopy(a, fromIndex, b, destLow, length);
      return;
    }

    // On a tie the left element is taken, which keeps the sort stable: left {1,4} and right {2,4}
    // merge as 1 (p), 2 (q), 4 (p), 4 (q).
    for (int i = destLow, p = fromIndex, q = mid; i < destHigh; i++) {
      if (q >= toIndex || (p < mid && c.compare(a[p], a[q]) <= 0)) {
        b[i] = a[p++];
      } else {
        b[i] = a[q++];
      }
    }
  }

  private static void swap(int[] a, int i, int j) {
    int t = a[i];
    a[i] = a[j];
    a[j] = t;
  }

  public interface IntComparator {
    /** Returns:
          negative value - if o1 &lt; o2,
          zero           - if o1 == o2,
          positive value - o1 > o2
     */
    int compare(int o1, int o2);
  }
  
  public static final char[] EMPTY_CHARS = new char[0];

  /**
   * Size 0 returns the shared EMPTY_CHARS, so every zero-length result is the same instance;
   * negative sizes fail through Assertions.fail.
   */
  public static char[] newCharArray(int size) {
    if (size < 0) {
      Assertions.fail();
    }
    return (size == 0) ? EMPTY_CHARS : new char[size];
  }

  
  public static final int[] EMPTY_INTS = new int[0];

  public static int[] newIntArray(int size) {
    if (size < 0) {
      Assertions.fail();
    }
    return (size == 0) ? EMPTY_INTS : new int[size];
  }

  public static final long[] EMPTY_LONGS = new long[0];
  
  public static long[] newLongArray(int size) {
    if (size < 0) {
      Assertions.fail();
    }
    return (size == 0) ? EMPTY_LONGS : new long[size];
  }


  /**
   * Needs a sorted range and returns the key's index, or -(insertion point + 1) when the key is
   * absent. For {1,3,5} and key 4: mid 1 sets low to 2, mid 2 sets high to 1, and the result is
   * -3. With duplicates any matching index may be returned.
   */
  public static int binarySearch(long[] a, int fromIndex, int toIndex, long key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      long midVal = a[mid];

      if (midVal < key) {
        low = mid + 1;
      } else if (midVal > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low + 1);
  }

  public static int binarySearch(int[] a, int fromIndex, int toIndex, int key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      int midVal = a[mid];

      if (midVal < key) {
        low = mid + 1;
      } else if (midVal > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low + 1);
  }

  public static boolean startsWithPrefix(byte[] array, byte[] prefix, int prefixLength) {
    if (array == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (array.length < prefixLength) {
      Assertions.fail();
    }
    if (prefix.length < prefixLength) {
      Assertions.fail();
    }
    for (int i = 0; i < prefixLength; i++) {
      if (array[i] != prefix[i]) {
        return false;
      }
    }
    return true;
  }


  public static Object[] withoutNulls(Object... array) {
    if (array == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ArrayList<Object> list = new ArrayList<Object>();
    for (Object obj : array) {
      if (obj != null) {
        list.add(obj);
      }
    }
    // copyOf keeps the input's runtime component type, so a String[] argument gives a String[]
    // result; its slots are then filled with the non-null elements in order.
    Object[] r = Arrays.copyOf(array, list.size());
    for (int i = 0; i < r.length; i++) {
      r[i] = list.get(i);
    }
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public static int indexOf(int[] a, int value) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = 0; i < a.length; i++) {
      if (a[i] == value) {
        return i;
      }
    }
    return -1;
  }

  public static int indexOfSafe(int[] a, int value) {
    return (a != null) ? indexOf(a, value) : -1;
  }
  
  public static int indexOf(byte[] a, byte value) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = 0; i < a.length; i++) {
      if (a[i] == value) {
        return i;
      }
    }
    return -1;
  }

  public static int indexOf(Object[] a,  Object value) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = 0; i < a.length; i++) {
      if (nullSafeEquals(a[i], value)) {
        return i;
      }
    }
    return -1;
  }
  
  public static boolean contains(Object[] a,  Object value) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return ArrayUtils.indexOf(a, value) != -1;
  }

  /**
   * Gives a long[], held by reference, value-based equals and a cached content hash; the array
   * must not change after the first hashCode call.
   */
  private static final class LongArrayKey {
    private final long[] values;
    private int hash;

    public LongArrayKey(long[] values) {
      this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof LongArrayKey && Arrays.equals(values, ((LongArrayKey) obj).values);
    }

    @Override
    public int hashCode() {
      int h = hash;
      if (h == 0) {
        for (long v : values) {
          h = 31 * h + (int) (v ^ (v >>> 32));
        }
        // A computed 0 is stored as 1 so that the cache test above stays valid; an empty array
        // hashes to 1.
        if (h == 0) {
          h = 1;
        }
        hash = h;
      }
      return h;
    }
  }

  public static Object wrapLongArray(long[] a) {
    Object o = new LongArrayKey(a);
    if (o == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return o;
  }
  

  public static boolean containsNonZero(byte[] a, int start, int end) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = start; i < end; i++) {
      if (a[i] != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Both ends are inclusive: range(3, 5) gives {3, 4, 5}, and start > end gives the shared
   * EMPTY_INTS.
   */
  public static int[] range(int start, int end) {
    if (start > end) {
      return EMPTY_INTS;
    }
    int[] array = new int[end - start + 1];
    for (int i = start; i <= end; i++) {
      array[i - start] = i;
    }
    return array;
  }

  public static String[] toStringArray(Collection<?> c) {
    if (c == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String[] a = c.toArray(new String[c.size()]);
    if (a == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return a;
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    if (o1 == null || o2 == null) {
      return o1 == o2;
    }
    return o1.equals(o2);
  }

  public static final String[] EMPTY_STRINGS = new String[0];
  public static final Object[] EMPTY_OBJECTS = new Object[0];
}
