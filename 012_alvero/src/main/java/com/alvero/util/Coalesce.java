/*
 * Returns s1 unless it is null, then the required non-null s2.
 */
package com.alvero.util;

public final class Coalesce {

  public static Object firstNonNull(Object s1, Object s2) {
    if (s2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    return s1 != null ? s1 : s2;
  }
}
