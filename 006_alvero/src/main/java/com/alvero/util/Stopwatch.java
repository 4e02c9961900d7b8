/*
 * Measures elapsed time since construction or the last reset with System.nanoTime, so readings
 * follow a monotonic clock unaffected by wall-clock changes.
 */
package com.alvero.util;

import com.alvero.TimeConstants;

public final class Stopwatch {
  private long myStartNs;

  public Stopwatch() {
    reset();
  }

  public void reset() {
    myStartNs = System.nanoTime();
  }

  public long ms() {
    long currNs = System.nanoTime();
    return TimeConstants.nsToMs(currNs - myStartNs);
  }

  public long ns() {
    return System.nanoTime() - myStartNs;
  }

  @Override
  public String toString() {
    // One reading feeds both fields, so ms and ns agree.
    final long ns = ns();
    return "{ms=" + TimeConstants.nsToMs(ns) + "; ns=" + ns + "}";
  }
}
