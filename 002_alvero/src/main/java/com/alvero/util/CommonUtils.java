/*
 * General helpers: null-tolerant comparison and equality, quiet sleeping, repeated
 * garbage-collection requests, key=value parsing into a map, int clamping and a text rendering of
 * a Throwable. stackTraceToString drives appendTrace, which writes the exception and its frames
 * through appendFrames. It then passes the cause chain to appendCause, which prints each cause
 * against the frames of the exception that wraps it.
 */
package com.alvero.util;

import java.util.HashMap;

public class CommonUtils {
  public static void doNothing() {
  }

  /**
   * A null default is rejected, so the result is never null.
   */
  public static Object orDefault(Object object, Object defaultObject) {
    if (defaultObject == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    return object != null ? object : defaultObject;
  }

  /**
   * Explicit comparisons return exactly -1, 0 or 1 and avoid the overflow that subtracting could
   * hit, as in Long.MIN_VALUE - 1.
   */
  public static int compareLongs(long id1, long id2) {
    return id1 < id2 ? -1 : id1 > id2 ? 1 : 0;
  }

  public static int compareInts(int i1, int i2) {
    return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
  }

  /**
   * Double.compare gives a total order: -0.0 sorts below 0.0 and NaN above every other value.
   */
  public static int compareDoubles(double x1, double x2) {
    return Double.compare(x1, x2);
  }

  /**
   * Null sorts before any string, and two nulls compare equal.
   */
  public static int compareIgnoreCase(String s1, String s2) {
    if (s1 == null) return s2 == null ? 0 : -1;
    if (s2 == null) return 1;
    return s1.compareToIgnoreCase(s2);
  }

  public static boolean equalsNullSafe(Object o1, Object o2) {
    if (o1 == null || o2 == null) {
      return o1 == o2;
    } else {
      return o1.equals(o2);
    }
  }

  /**
   * An interrupt ends the sleep early and is swallowed, so the method just returns.
   */
  public static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
    }
  }

  public static void collectGarbage() {
    collectGarbageTimes(3);
  }

  /**
   * Each System.gc call only requests a collection; times of 0 or less makes no call.
   */
  public static void collectGarbageTimes(int times) {
    for (int i = 0; i < times; i++) {
      System.gc();
    }
  }

  /**
   * Splits at the first '=': "a=b=c" stores key "a" with value "b=c". A line without '=' is
   * ignored, and a repeated key overwrites the earlier value.
   */
  public static void parseKeyValueInto(HashMap<String, String> result, String line) {
    if (result == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (line == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    int ind = line.indexOf('=');
    if (ind == -1) return;
    result.put(line.substring(0, ind), line.substring(ind + 1));
  }

  public static int clampToInt(int value, long max) {
    // value is widened to long for Math.min; the result is never above value, so the cast back to
    // int is exact.
    return (int) Math.min(value, max);
  }

  public static int clampToInt(long value, int max) {
    // The result never exceeds max; the cast is exact only when value is at least
    // Integer.MIN_VALUE.
    return (int) Math.min(value, max);
  }

  public static String stackTraceToString(Throwable e) {
    if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    StringBuilder builder = new StringBuilder();
    appendTrace(builder, e);
    String result = builder.toString();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static void clearMap(HashMap<?, ?> map) {
    if (map == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // clear() is skipped when the map is already empty.
    if (!map.isEmpty()) {
      map.clear();
    }
  }

  private static void appendTrace(StringBuilder builder, Throwable e) {
    if (builder == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (e == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    builder.append(e.toString());
    builder.append('\n');

    StackTraceElement[] trace = e.getStackTrace();
    // All of the outer exception's frames are printed, starting at offset 0.
    appendFrames(builder, trace, 0);

    Throwable problem = e.getCause();
    if (problem != null)
      appendCause(builder, problem, trace);
  }

  /**
   * Frames before offset are skipped; each line is a tab, "at " and the frame's toString.
   */
  public static void appendFrames(StringBuilder builder, StackTraceElement[] trace, int offset) {
    if (builder == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (trace == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    for (int i = offset; i < trace.length; i++) {
      builder.append("\tat ");
      builder.append(trace[i].toString());
      builder.append('\n');
    }
  }

  private static void appendCause(StringBuilder builder, Throwable problem, StackTraceElement[] causedTrace) {
    if (builder == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (problem == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (causedTrace == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    StackTraceElement[] trace = problem.getStackTrace();
    // Locate the number of common frames
    int m = trace.length - 1, n = causedTrace.length - 1;
    // Walks both traces from their last frames while they match. Example: a cause with 5 frames
    // inside a trace of 4 whose last 3 agree leaves m at 1, so framesInCommon is 5 - 1 - 1 = 3;
    // frames 0 and 1 are printed, then "... 3 more".
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }

    int framesInCommon = trace.length - 1 - m;

    builder.append("Caused by: ")
        .append(problem.toString())
        .append('\n');

    for (int i = 0; i <= m; i++) {
      builder.append("\tat ")
          .append(trace[i].toString())
          .append('\n');
    }
    if (framesInCommon != 0) {
      builder.append("\t... ")
          .append(String.valueOf(framesInCommon))
          .append(" more")
          .append('\n');
    }

    Throwable cause = problem.getCause();
    // The next cause is matched against this cause's full trace, not against the outermost one.
    if (cause != null)
      appendCause(builder, cause, trace);
  }
}
