package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Misc utility methods for logging.
 * 
 * This class should contain nothing but static methods. Please don't use instance methods.
 */
public final class LogUtil {
  /**
   * Formats a log message.
   * 
   * @param timestamp  optional timestamp to include in the message.
   * @param e  optional exception to include in the message
   */
  public static String format(final @Nullable Date timestamp, final @NotNull LogLevel level,
      final @NotNull String msg, final @Nullable Throwable e) {
    StringBuilder b = new StringBuilder();
    // A null timestamp gives an empty string here, and a MESSAGE level does the same below.
    Strings.appendSeparated(b, formatTimestamp(timestamp), " ");
    Strings.appendSeparated(b, formatLevel(level), " ");
    Strings.appendSeparated(b, msg, " ");
    if (e != null) {
      // The stack trace follows the message after ": " and spans several lines, each frame on its
      // own tab-indented line.
      Strings.appendSeparated(b, formatStackTrace(e), ": ");
    }

    return b.toString();
  }

  /**
   * Formats a prefix to be prepended to a log message.
   */
  public static @NotNull String formatTimestamp(final @Nullable Date timestamp) {
    if (timestamp != null) {
      // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
      // keeps the digits and the output independent of the default locale.
      SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.US);
      String s = format.format(timestamp);
      if (s == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return s;
    } else {
      return "";
    }
  }

  public static @NotNull String formatLevel(final @NotNull LogLevel level) {
    switch (level) {
    case ERROR:
      return "ERROR:";
    case MESSAGE:
      return "";
    case WARNING:
      return "WARNING:";
    default:
      // Any level outside the three handled constants fails loudly instead of logging without a
      // prefix.
      throw new RuntimeException("Unknown level=" + level);
    }
  }

  /**
   * Generates the ready to print message based on a plain message and optional exception.
   */
  public static @NotNull String formatMessage(final @NotNull String msg, final @Nullable Throwable e) {
    if (e == null) {
      if (msg != null) {
        return msg;
      }
    } else {
      // Only the exception branch uses msg here; a null msg with no exception falls through to the
      // exception below.
      StringBuilder b = new StringBuilder(msg);
      Strings.appendSeparated(b, formatStackTrace(e), ": ");
      String s = b.toString();
      if (s != null) {
        return s;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * Generates human-readable multi-line stacktrace that can be used in various reports and
   * presented to humans.
   */
  public static @NotNull String formatStackTrace(final @NotNull Throwable e) {
    StringBuilder result = new StringBuilder();
    printStackTrace(result, e);
    String s = result.toString();

    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  /**
   * Appends the stack trace frames present in the specified trace.
   * 
   * @param elementsToSkip  The number of elements in the trace array to be skipped from the
   *        appended stack trace
   */
  public static void printStackTrace(final @NotNull StringBuilder result,
      final @NotNull StackTraceElement[] trace, final int elementsToSkip) {
    // A negative elementsToSkip makes the first access throw, and a value at or above trace.length
    // appends nothing.
    for (int i = elementsToSkip; i < trace.length; i++) {
      result.append("\tat ");
      result.append(trace[i].toString());
      result.append('\n');
    }
  }

  /**
   * Appends the throwable, its stack trace and its chain of causes.
   */
  public static void printStackTrace(final @NotNull StringBuilder result, final @NotNull Throwable e) {
    // The first line comes from the throwable's toString, normally the class name followed by the
    // message.
    result.append(e);
    result.append('\n');
    StackTraceElement[] trace = e.getStackTrace();
    printStackTrace(result, trace, 0);

    // Print cause, if any
    Throwable cause = e.getCause();
    if (cause != null) {
      printStackTraceAsCause(result, cause, trace);
    }
  }

  /**
   * Print our stack trace as a cause for the specified stack trace.
   */
  private static void printStackTraceAsCause(final @NotNull StringBuilder result,
      final @NotNull Throwable e, final @NotNull StackTraceElement[] causedTrace) {
    // Compute number of frames in common between this and caused
    StackTraceElement[] trace = e.getStackTrace();
    // Walk both traces from their last frames while they match, so m ends at the last frame unique
    // to this cause. If one trace is [a,b,x,y] and the caller's is [c,x,y], m stops at index 1 and
    // framesInCommon is 2.
    int m = trace.length - 1, n = causedTrace.length - 1;
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    // Frames shared with the enclosing trace are left out and counted; when the traces share
    // nothing this is 0 and no "... more" line is printed.
    int framesInCommon = trace.length - 1 - m;

    result.append("Caused by: ");
    result.append(e);
    result.append('\n');
    for (int i = 0; i <= m; i++) {
      result.append("\tat ");
      result.append(trace[i].toString());
      result.append('\n');
    }
    if (framesInCommon != 0) {
      result.append("\t... ");
      result.append(framesInCommon);
      result.append(" more");
      result.append('\n');
    }

    // Recurse if we have a cause
    Throwable ourCause = e.getCause();
    if (ourCause != null) {
      // Each cause is compared against its immediate enclosing trace, not the top-level one, so
      // the shared-frame count is computed per link.
      printStackTraceAsCause(result, ourCause, trace);
    }
  }
}
