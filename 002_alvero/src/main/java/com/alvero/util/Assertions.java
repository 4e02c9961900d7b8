/*
 * Runtime checks that throw instead of returning a result: fail() throws IllegalStateException,
 * while requireNoNulls and every assertEquals overload throw IllegalArgumentException, with the
 * offending index or both values in the message.
 */
package com.alvero.util;

public final class Assertions {
  private Assertions() {
  }

  public static void requireNoNulls(Object[] array) {
    if (array == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Scanning from the end reports the highest null index: {a, null, null} reports 2.
    for (int i = array.length - 1; i >= 0; i--) {
      if (array[i] == null) {
        throw new IllegalArgumentException("array contains null at " + i + "; length=" + array.length);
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
   * Because the check uses !=, NaN never equals itself and 0.0 equals -0.0; the float overload
   * behaves the same way.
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
   * Two nulls are equal, exactly one null is unequal, and otherwise expected's equals decides.
   */
  private static boolean objectsEqual(Object o1, Object o2) {
    if (o1 == null || o2 == null) {
      return o1 == o2;
    } else {
      return o1.equals(o2);
    }
  }

  public static void assertEquals(Object expected, Object actual) {
    if (!objectsEqual(expected, actual)) {
      throw new IllegalArgumentException("assertion failed: " + expected + " != " + actual);
    }
  }

  public static void checkAssertionsEnabled() {
    boolean assertionEnabled = true;
    try {
      fail();
      assertionEnabled = false;
    } catch (Throwable ignored) {
    }

    if (!assertionEnabled) {
      throw new RuntimeException("Must run with assertions enabled (-ea)");
    }
  }
}
