/*
 * Writes timestamped diagnostic lines either to standard output or to a log file under the
 * settings directory, each tagged with the class that called in.
 */
package com.alvero.ide;

import com.alvero.ProfilerConfig;
import com.alvero.util.FileUtil;
import com.alvero.util.logging.LogUtil;
import com.alvero.preconditions.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class PluginLog {
  public static boolean debugToConsole = false;

  public static void logTagged(@NotNull String tag, @NotNull String message) {
    log("[" + tag + "]: " + message);
  }

  public static void logErrorTagged(@NotNull String tag, @NotNull Throwable e) {
    logTagged(tag, LogUtil.formatStackTrace(e));
  }

  /**
   * The log directory is ensured on every call, and an IOException from the write is ignored, so a
   * failed write does not reach the caller.
   */
  public static void log(@NotNull String message) {
    String line = new Date() + " [Acme Java Profiler 2025.9-b191] " + callerClassName() + ": " + message + "\n";

    if (debugToConsole) {
      System.out.println(line);
    } else {
      File logDirectory = new File(ProfilerConfig.settingsDir, "log");
      FileUtil.mkdirsSafe(logDirectory);
      try {
        // Flags 10 = APPEND | TEXT_MODE: the line is appended, with CRLF line ends on Windows.
        FileUtil.writeUtf8(new File(logDirectory, "ide-plugin.log"), line, 10);
      } catch (IOException ignore) {
      }
    }
  }

  public static void logError(@NotNull Throwable e) {
    log(LogUtil.formatStackTrace(e));
  }

  private static String callerClassName() {
    // Frame 0 lies in this class, so the first frame from any other class is the caller; logTagged
    // and logError frames are skipped the same way. If no such frame exists, the name is empty.
    StackTraceElement[] stackTrace = new Exception().getStackTrace();
    String name = stackTrace[0].getClassName();
    for (StackTraceElement element : stackTrace) {
      String className = element.getClassName();
      if (!name.equals(className)) {
        return className;
      }
    }
    return "";
  }
}
