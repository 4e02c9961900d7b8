/*
 * Creates and lists files in one temp directory, which getTempDir picks on first use and caches in
 * a static field for later calls.
 */
package com.alvero.util;

import com.alvero.Platform;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public final class TempFiles {
  private static File tempDirCache;

  public static final String IDE_DIR_NAME = ".yjp_ide";
  public static final String UI_DIR_NAME = ".yjp_20071015_ui";

  /**
   * The name is pPrefix followed by the number, e.g. "dump" and 3 give "dump3"; an existing file
   * is reused, the file is marked for deletion at JVM exit, and any exception yields null.
   */
  public static File createTempFile(String pPrefix, int pNumber) {
    if (pPrefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    try {
      File f = new File(getTempDir(), pPrefix + pNumber);
      f.createNewFile();
      f.deleteOnExit();
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only regular files whose names start with pPrefix are returned; a null listing gives an empty
   * array.
   */
  public static File[] listFilesWithPrefix(String pPrefix) {
    File[] files = getTempDir().listFiles(new FileFilter() {
      public boolean accept(File pPathname) {
        return pPathname.isFile() && pPathname.getName().startsWith(pPrefix);
      }
    });

    ArrayList<File> l = new ArrayList();
    if (files != null) {
      for (File f : files) {
        if (f.isFile()) {
          l.add(f);
        }
      }
    }
    return l.toArray(new File[l.size()]);
  }

  private static File getTempDir() {
    if (tempDirCache != null) {
      File v = tempDirCache;
      if (v != null) {
        return v;
      }
    } else {
      File systemSpecific = null;
      // Outside Windows, /tmp is used when it is a writable directory; otherwise
      // CommonUtils.orDefault picks with Platform.fallbackTempDir.
      if (!Platform.isWindows) {
        File f = new File("/tmp");
        if (f.isDirectory() && f.canWrite()) {
          systemSpecific = f;
        }
      }

      tempDirCache = (File)CommonUtils.orDefault(systemSpecific, Platform.fallbackTempDir);
      File v = tempDirCache;
      if (v != null) {
        return v;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }
}
