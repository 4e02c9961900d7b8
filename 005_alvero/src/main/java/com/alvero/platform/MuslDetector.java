/*
 * Reports whether the running system uses the musl C library and caches the answer in a static
 * field. Detection returns false off Linux, then looks for the Alpine name in /etc/os-release,
 * then runs ldd --version and scans its error stream for a musl banner. Failures in either probe
 * are logged and fall through to the next step or to false.
 */
package com.alvero.platform;

import com.alvero.checks.Nullable;
import com.alvero.util.FileUtils;
import com.alvero.util.Os;
import com.alvero.i.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MuslDetector {
  /**
   * Null until the first isMusl call; afterwards holds the detected result.
   */
  @Nullable private static Boolean ourMuslCache;

  public static boolean isMusl() {
    if (ourMuslCache == null) {
      ourMuslCache = detectMusl();
    }
    return ourMuslCache;
  }

  private static boolean detectMusl() {
    if (!Os.getCurrent().isLinux()) {
      return false;
    }

    try {
      String osRelease = FileUtils.readFileText(new File("/etc/os-release"));
      // contains is case-sensitive, so both spellings are checked.
      if (osRelease.contains("Alpine") || osRelease.contains("alpine")) {
        return true;
      }
    } catch (IOException ex) {
      Logger.logError(ex);
    }

    try {
      // If ldd cannot be started, the catch below logs the error and detection returns false.
      Process process = Runtime.getRuntime().exec("ldd --version");

      // the version banner is looked for on the error stream
      try (BufferedReader reader =
          new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.contains("musl libc")) {
            return true;
          }
        }
      }
    } catch (Exception ex) {
      Logger.logError(ex);
    }

    return false;
  }
}
