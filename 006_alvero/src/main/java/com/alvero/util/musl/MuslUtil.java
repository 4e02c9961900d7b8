/*
 * Detects musl-based Linux. Non-Linux systems answer false. Otherwise /etc/os-release is searched
 * for Alpine, then the stderr of `ldd --version` is scanned for "musl libc". The answer is stored
 * in a static field.
 */
package com.alvero.util.musl;

import com.alvero.asserts.Nullable;
import com.alvero.util.FileUtil;
import com.alvero.util.Os;
import com.alvero.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MuslUtil {
  @Nullable
  private static Boolean ourMuslCached;

  public static boolean isLinuxMusl() {
    // Null means not yet computed; afterwards the stored answer is returned without rereading the
    // file or starting a process.
    if (ourMuslCached == null) {
      ourMuslCached = isLinuxMuslImpl();
    }
    return ourMuslCached;
  }

  private static boolean isLinuxMuslImpl() {
    if (!Os.getCurrent().isLinux()) {
      return false;
    }
    try {
      final String linuxReleaseFileContents = FileUtil.readUtf8(new File("/etc/os-release"));
      if (linuxReleaseFileContents.contains("Alpine") || linuxReleaseFileContents.contains("alpine")) {
        return true;
      }
    } catch (IOException e) {
      // A read error is only logged, so detection still falls through to the ldd check.
      Logger.error(e);
    }

    try {
      final Process process = Runtime.getRuntime().exec("ldd --version");
      // musl's ldd reports its version on stderr
      try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.contains("musl libc")) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      Logger.error(e);
    }
    return false;
  }
}
