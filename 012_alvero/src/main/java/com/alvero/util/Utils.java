package com.alvero.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Common utility methods.
 */
public final class Utils {

  public static void init() {
    // empty method
  }

  /**
   * Compares two long values, eliminating overflows possible in expression "(int) (longValue1 - longValue2)".
   * 
   * @param longValue1 first long value to be compared.
   * @param longValue2 second long value to be compared.
   * @return -1 if the first value is less than the second, 1 if the first long is greater, or zero if equal.
   */
  public static int compareLong(final long longValue1, final long longValue2) {
    // Plain comparisons rather than subtraction: for example 0 - Long.MIN_VALUE overflows and
    // would give the wrong sign.
    return (longValue1 < longValue2) ? (-1) : ((longValue1 > longValue2) ? (+1) : (0));
  }

  /**
   * Compares two int values, eliminating overflows possible in expression "(int) (intValue1 - intValue2)".
   * 
   * @param intValue1 first integer to be compared.
   * @param intValue2 second integer to be compared.
   * @return -1 if the first value is less than the second, 1 if the first int is greater, or zero if equal.
   */
  public static int compareInt(final int intValue1, final int intValue2) {
    return (intValue1 < intValue2) ? (-1) : ((intValue1 > intValue2) ? (+1) : (0));
  }

  /**
   * Compares two double values.
   * 
   * @param d1 first double to be compared.
   * @param d2 second double to be compared.
   * @return -1 if the first value is less than the second, 1 if the first double is greater, or zero if equal.
   */
  public static int compareDouble(final double d1, final double d2) {
    // Double.compare orders NaN above every other value and treats -0.0 as less than 0.0, unlike
    // the < and > operators.
    return Double.compare(d1, d2);
  }

  /**
   * Compares two strings the same as {@link String#compareToIgnoreCase}, but accepts nulls are valid values. If both
   * s1 and s2 are null they're treated as equivalent even though s1.compareToIgnoreCase(s2) would throw
   * {@link NullPointerException} and s1.equalsIgnoreCase(s2) would return false.
   * 
   * @param s1 first string to be compared.
   * @param s2 second string to be compared.
   * @return -1 if the first value is less than the second, 1 if the first string is greater, or zero if equal.
   */
  public static int compareIgnoreCase(final String s1, final String s2) {
    // A null string sorts before any non-null string, and two nulls compare as equal.
    if (s1 == null) {
      return (s2 == null) ? 0 : -1;
    }
    return (s2 == null) ? +1 : s1.compareToIgnoreCase(s2);
  }

  /**
   * Rounds by adding 0.5 and truncating. Returned values are slightly different from Math.round(param).
   */
  public static int roundToInt(final double param) {
    // The cast truncates toward zero, so negative values round differently from Math.round. For
    // example, -2.7 becomes -2.2 and then -2, where Math.round gives -3. Results beyond the int
    // range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE.
    return (int) (param + 0.5);
  }

  /**
   * Rounds by adding 0.5 and truncating. Returned values are slightly different from Math.round(param).
   */
  public static long roundToLong(final double param) {
    // Same truncation toward zero as roundToInt, saturating at the long range.
    return (long) (param + 0.5);
  }

  /**
   * Does same that Thread.sleep does but without throwing InterruptedException.
   * 
   * @param millis the length of time to sleep in milliseconds.
   */
  public static void sleep(final long millis) {
    try {
      // The interrupt is swallowed and the thread's interrupt flag is not restored, so callers
      // cannot detect the interruption.
      Thread.sleep(millis);
    } catch (final InterruptedException ex) {
      // ignored
    }
  }

  /**
   * Runs garbage collector thrice.
   */
  public static void runGcThrice() {
    runGc(3);
  }

  public static void runGc(final int count) {
    for (int i = 0; i < count; i++) {
      // System.gc is only a request, so several calls raise the chance that a collection actually
      // runs.
      System.gc();
    }
  }

  /**
   * Splits "key=value" at the first '=', so "a=b=c" stores key "a" with value "b=c". A string with
   * no '=' leaves the map unchanged.
   */
  public static void putKeyValue(final HashMap m, final String s) {
    if (m == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (s == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int delimPos = s.indexOf('=');
    if (delimPos == -1) {
      return; // ignore
    }
    String key = s.substring(0, delimPos);
    String value = s.substring(delimPos + 1);
    m.put(key, value);
  }

  /**
   * Calculates minimum over int and long values.
   * 
   * @param i first int.
   * @param l second long.
   * @return i if i is less than or equal to l, otherwise l converted to int is returned.
   */
  public static int minInt(final int i, final long l) {
    // Math.min promotes i to long. The result is never above i, so the cast to int cannot lose
    // bits.
    return (int) Math.min(i, l);
  }

  /**
   * Calculates minimum over long and int values.
   * 
   * @param l first long.
   * @param i second int.
   * @return l converted to int if l is less than or equal to i, otherwise i is returned.
   */
  public static int minLong(final long l, final int i) {
    // The result is never above i, so it always fits in an int.
    return (int) Math.min(l, i);
  }

  /**
   * Converts the given exception stack trace to string.
   * 
   * @param t the Throwable to convert to string.
   * @return a string containing Throwable stack trace. Never returns null.
   */
  public static String stackTraceToString(final Throwable t) {
    if (t == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final StringBuilder sb = new StringBuilder();
    appendThrowable(sb, t);
    final String r = sb.toString();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Describes the given exception - appends description to message and adds exception stack trace in next lines.
   * 
   * @param message the text message to describe exception.
   * @param t the exception to describe.
   * @return message plus exception stack trace. Never returns null.
   */
  public static String describeException(final String message, final Throwable t) {
    if (message == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (t == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final String r = message + ": " + stackTraceToString(t);
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Writes the output in the same layout as Throwable.printStackTrace: the header line, then
   * "\tat" frames, then the chain of causes.
   */
  private static void appendThrowable(final StringBuilder sb, final Throwable t) {
    if (sb == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (t == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    sb.append(t.toString()).append('\n');
    final StackTraceElement[] stackTrace = t.getStackTrace();
    appendStackTrace(sb, stackTrace, 0);
    final Throwable cause = t.getCause();
    if (cause != null) {
      // The parent trace is passed so that frames shared with it can be collapsed into a "... n
      // more" line.
      appendCause(sb, cause, stackTrace);
    }
  }

  /**
   * Builds a dump of the current thread only, taken from a freshly created exception's stack
   * trace.
   */
  public static String threadDump(final int excludeFirstTraceElements) {
    final StackTraceElement[] stackTrace = new Exception().getStackTrace();
    final StringBuilder sb = new StringBuilder();
    final Thread ct = Thread.currentThread();
    sb.append("Thread \"").append(ct.getName()).append("\" #").append(ct.getId());
    if (ct.isDaemon()) {
      sb.append(" daemon");
    }
    sb.append("\n");
    // The extra 1 skips this method's own frame, which is the first element of the trace.
    appendStackTrace(sb, stackTrace, excludeFirstTraceElements + 1);
    final String r = sb.toString();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Elements before start are omitted. A start at or past the array length appends nothing.
   */
  public static void appendStackTrace(final StringBuilder sb, final StackTraceElement[] stackTrace, final int start) {
    if (sb == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (stackTrace == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    for (int i = start; i < stackTrace.length; i++) {
      sb.append("\tat ").append(stackTrace[i].toString()).append('\n');
    }
  }

  private static void appendCause(final StringBuilder sb, final Throwable t, final StackTraceElement[] parentTrace) {
    if (sb == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (t == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (parentTrace == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    final StackTraceElement[] trace = t.getStackTrace();
    // Walk both traces from the outermost frame inward while the frames match. For example, a
    // trace of 10 frames whose last 5 equal the parent's last 5 ends with m = 4. That prints
    // frames 0 to 4 and then "... 5 more".
    int m = trace.length - 1;
    int n = parentTrace.length - 1;
    while (m >= 0 && n >= 0 &&
           trace[m].equals(parentTrace[n])) {
      m--;
      n--;
    }
    int framesInCommon = trace.length - 1 - m;
    sb.append("Caused by: ").append(t.toString()).append('\n');
    for (int i = 0; i <= m; i++) {
      sb.append("\tat ").append(trace[i].toString()).append('\n');
    }
    if (framesInCommon != 0) {
      sb.append("\t... ").append(Integer.toString(framesInCommon)).append(" more").append('\n');
    }
    // recurse if we have more cause
    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      // Each deeper cause is compared against its own direct parent's trace, not against the
      // top-level trace.
      appendCause(sb, ourCause, trace);
    }
  }

  /**
   * Joins arguments with single spaces. An argument containing a space or tab and not starting
   * with a quote is wrapped in double quotes.
   */
  public static String joinCommandLine(final String[] a) {
    if (a == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final StringBuilder sb = new StringBuilder(80);
    for (int i = 0; i < a.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      final String s = a[i];
      // charAt(0) is only reached when the string contains whitespace, so it is never empty at
      // that point.
      if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
        if (s.charAt(0) != '"') {
          sb.append('"').append(s);
          // A trailing backslash is doubled so that it does not escape the closing quote we add.
          if (s.endsWith("\\")) {
            sb.append("\\");
          }
          sb.append('"');
        } else {
          sb.append(s);
        }
      } else {
        sb.append(s);
      }
    }
    final String r = sb.toString();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public static Object invokeMethod(final Object obj, final String methodName) {
    if (methodName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (obj == null) {
      return null;
    }
    // getMethod finds only public methods, including inherited ones. It looks only for the
    // no-argument overload.
    final Class cls = obj.getClass();
    try {
      final Method m = cls.getMethod(methodName);
      m.setAccessible(true);
      return m.invoke(obj);
    } catch (final Throwable ex) {
      // Any failure, including an exception thrown by the target method, yields null, so null does
      // not distinguish failure from a null result.
      return null;
    }
  }

  public static Object readField(final Object obj, final String name) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (obj == null) {
      return null;
    }
    try {
      // getDeclaredField looks only at the runtime class itself, not its superclasses, so
      // inherited fields give null.
      final Field f = obj.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(obj);
    } catch (final Throwable ex) {
      return null;
    }
  }

  public static String invokeStringMethod(final Object obj, final String methodName) {
    if (methodName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Object rval = Utils.invokeMethod(obj, methodName);
    // A non-String result, including null, becomes an empty string.
    final String r = (rval instanceof String) ? (String) rval : "";
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public static String getAbsolutePath2(final Object obj) {
    // Any argument that is not a File, including null, gives an empty string.
    final String r = !(obj instanceof File) ? "" : ((File) obj).getAbsolutePath();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public static String describeAddress(final InetAddress address)
  {
    if (address == null)
      return null != "null" ? "null" : null;
    String addrValue = address.getHostAddress();
    String host = address.getHostName();
    String r = addrValue.equals(host) ? addrValue : (host + "(" + addrValue + ")");
    return r != null ? r : null;
  }

  /**
   * Removes underscore, e.g. turns "1.4.2_12" into "1.4.212".
   *
   * @param version version string to be processed.
   * @return version string where the underscore character is removed.
   * If the arg does not contain an underscore, the original arg is returned.
   * If the underscore is the last character of string, it is not touched. If there are two underscores,
   * only first of them is removed.
   */
  public static String removeUnderscore(final String version) {
    if (version == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int i = indexOfUnderscore(version);
    return i == -1 ? version : version.substring(0, i) + version.substring(i + 1);
  }

  /**
   * Search in version string for the first underscore character.
   *
   * @param version version/patch description string to be processed.
   * @return char position in supplied string, or -1 if there is no underscore or it is the last character.
   */
  public static int indexOfUnderscore(final String version) {
    if (version == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Only the first underscore is considered. A later one is never searched for.
    int i = version.indexOf('_');
    if (i == -1) {
      return -1;
    }
    // is it at end of string
    if (i == version.length() - 1) {
      return -1;
    }
    return i;
  }

  public static boolean isSixtyFourBit(final String platform) {
    if (platform == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // look for markers of a 64-bit platform in the description string
    return platform.contains("64-Bit") || platform.contains("amd64-64") || platform.contains("ppc64-64") || platform.contains("x86_64");
  }
}
