/*
 * Static checks that throw on failure: fail raises IllegalStateException, while the assertEquals
 * overloads and assertNoNullElements raise IllegalArgumentException with both values or the
 * offending index in the message.
 */
package com.alvero.util;

public final class Assertions {

  /**
   * The private constructor keeps the class from being instantiated.
   */
  private Assertions() { }


  public static void assertNoNullElements(Object[] a) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Scans from the end, so when there are several nulls the highest index is reported.
    for (int i = a.length - 1; i >= 0; i--) {
      if (a[i] == null) {
        throw new IllegalArgumentException("array contains null at " + i + "; length=" + a.length);
      }
    }
  }

  public static void fail() {
    throw new IllegalStateException("assertion failed");
  }


  public static void assertEquals(int expected, int actual) {
    if (expected != actual) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }

  public static void assertEquals(long expected, long actual) {
    if (expected != actual) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }

  /**
   * Compared with !=, so NaN never equals itself and 0.0 equals -0.0; the float overload behaves
   * the same.
   */
  public static void assertEquals(double expected, double actual) {
    if (expected != actual) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }

  public static void assertEquals(float expected, float actual) {
    if (expected != actual) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }

  public static void assertEquals(boolean expected, boolean actual) {
    if (expected != actual) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }

  /**
   * Two nulls are equal, a null never equals a non-null, and otherwise the equals method of o1
   * decides.
   */
  private static boolean objectsEqual(Object o1, Object o2) {
    if (o1 == null || o2 == null) {
      return o1 == o2;
    }
    return o1.equals(o2);
  }

  public static void assertEquals(Object expected, Object actual) {
    if (!objectsEqual(expected, actual)) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }
}
