/*
 * Builds a pseudo-unique string by joining the wall-clock milliseconds and the nanoTime value,
 * each written in base 36, with no separator.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;

public class UidGenerator {
  @NotNull
  public static String generateRandomString() {
    long millis = System.currentTimeMillis();
    long nanos = System.nanoTime();
    String generated = Long.toString(millis, 36) + Long.toString(nanos, 36);
    return generated;
  }
}
