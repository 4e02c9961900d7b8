/*
 * Formats log entries with the current date, a fixed product label and the calling class name. It
 * prints them to standard output when verbose is set, and otherwise appends them to ide-plugin.log
 * in a log folder under the profiler home. logWithTag, logError and logException each build a
 * string and pass it to log, so every entry takes the same route.
 */
package com.alvero.plugin;

import com.alvero.ProfilerDirs;
import com.alvero.annotations.NotNull;
import com.alvero.util.FileUtil;
import com.alvero.util.exceptions.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Logger {
  public static boolean verbose = false;

  public static void logWithTag(@NotNull final String tag, @NotNull final String msg) {
    log("[" + tag + "]: " + msg);
  }

  public static void logError(@NotNull final String tag, @NotNull final Throwable e) {
    logWithTag(tag, ExceptionUtil.stackTraceToString(e));
  }

  public static void log(@NotNull final String msg) {
    final String s = new Date() + " [AlveRo Java Profiler 2025.9-b191] " + callerClassName() + ": " + msg + '\n';
    if (verbose) {
      // The entry already ends in '\n', so println leaves a blank line after each entry in verbose
      // mode.
      System.out.println(s);
    } else {
      File logDir = new File(ProfilerDirs.HOME_DIR, "log");
      FileUtil.ensureDirExists(logDir);
      // An IOException from the append is dropped, so a failed write does not reach the caller.
      try {
        FileUtil.appendText(new File(logDir, "ide-plugin.log"), s, 10);
      } catch (IOException ignored) {
      }
    }
  }

  public static void logException(@NotNull final Throwable throwable) {
    log(ExceptionUtil.stackTraceToString(throwable));
  }

  /**
   * Frame 0 is this method, so its class is Logger. The first frame of any other class is the real
   * caller, even when the call came through logWithTag or logError. An empty string is returned if
   * no such frame exists.
   */
  private static String callerClassName() {
    final StackTraceElement[] stack = new Exception().getStackTrace();
    final String thisClassName = stack[0].getClassName();
    for (StackTraceElement element : stack) {
      String className = element.getClassName();
      if (!thisClassName.equals(className))
        return className;
    }
    return "";
  }
}
