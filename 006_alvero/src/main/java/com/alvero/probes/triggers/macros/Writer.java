package com.alvero.probes.triggers.macros;

/**
 * Specialized stream for {@link MacroProcessor}.
 * You must call {@link com.alvero.probes.triggers.macros.Writer#endMessage()} after you finish preparing message.
 */
public abstract class Writer {

  public abstract void write(String str);

  /**
   * Appends the String representation of the <tt>long</tt> argument.
   */
  public final void write(long value) {
    write(Long.toString(value));
  }

  /**
   * Not supported.
   */
  final void write(char value) {
    // Throws on purpose so that a char argument cannot silently reach the long overload and print
    // a number.
    throw new UnsupportedOperationException();
  }

  /**
   * Does all necessary post processing (exception stack traces filling, etc...)
   */
  public abstract void endMessage();

  /**
   * Writes the stack trace of the throwable in the format of {@link Throwable#printStackTrace()}.
   */
  public final void write(Throwable t) {
    // A null throwable prints as the single line "null".
    if (t == null) {
      write("null\n");
      return;
    }
    write(t.toString());
    write("\n");
    StackTraceElement[] trace = t.getStackTrace();
    for (StackTraceElement traceElement : trace) {
      write("\tat ");
      write(traceElement.toString());
      write("\n");
    }

    // Print cause, if any
    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      printStackTraceAsCause(ourCause, trace);
    }
  }

  /**
   * Prints the cause chain. Frames at the end that match the enclosing trace are collapsed into
   * "... N more".
   */
  private void printStackTraceAsCause(Throwable e, StackTraceElement[] causedTrace) {
    /*
     * Print our stack trace as the cause for the exception for which
     * stack trace is about to be printed.
     */
    StackTraceElement[] trace = e.getStackTrace();
    int m = trace.length - 1;
    int n = causedTrace.length - 1;
    // Walks both traces from their last frame while the frames are equal. m ends at the last frame
    // unique to this trace.
    while (m >= 0 && n >=0 && trace[m].equals(causedTrace[n])) {
      m--; n--;
    }
    // For example, with 10 frames where the final 7 match, m ends at 2 and framesInCommon is 10 -
    // 1 - 2 = 7.
    int framesInCommon = trace.length - 1 - m;

    write("Caused by: ");

    write(e.toString());
    write("\n");
    for (int i = 0; i <= m; i++) {
      write("\tat ");
      write(trace[i].toString());
      write("\n");
    }
    // The "... N more" line is skipped when no frames are shared.
    if (framesInCommon != 0) {
      write("\t... ");
      write(framesInCommon);
      write(" more");
      write("\n");
    }

    // Print cause, if any
    Throwable ourCause = e.getCause();
    if (ourCause != null) {
      // Recurses with this cause's own trace, so each level is compared against its direct
      // enclosing exception. A cyclic cause chain would never end.
      printStackTraceAsCause(ourCause, trace);
    }
  }
}
