/*
 * Decides once per process whether a Linux host uses musl libc and caches the answer; non-Linux
 * hosts always give false.
 */
package com.alvero.platform.util;

import com.alvero.common.Nullable;
import com.alvero.platform.FileUtil;
import com.alvero.platform.SystemInfo;
import com.alvero.platform.diag.Errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MuslDetector {
  /**
   * Null until the first isMusl call.
   */
  @Nullable
  private static Boolean muslCache;

  public static boolean isMusl() {
    if (muslCache == null) {
      muslCache = detectMusl();
    }
    return muslCache;
  }

  private static boolean detectMusl() {
    if (!SystemInfo.getInstance().isLinux()) {
      return false;
    }

    try {
      File osReleaseFile = new File("/etc/os-release");
      String osRelease = FileUtil.readText(osReleaseFile);

      // A mention of Alpine in /etc/os-release counts as musl without running ldd; an unreadable
      // file is reported, and the ldd check still runs.
      if (osRelease.contains("Alpine") || osRelease.contains("alpine")) {
        return true;
      }
    } catch (IOException e) {
      Errors.report(e);
    }

    try {
      // ldd's output is read from stderr; a line containing "musl libc" means musl, and anything
      // else or any failure ends in false.
      Process process = Runtime.getRuntime().exec("ldd --version");
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(process.getErrorStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.contains("musl libc")) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      Errors.report(e);
    }

    return false;
  }
}
