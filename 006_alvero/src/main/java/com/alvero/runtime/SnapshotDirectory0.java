/*
 * Chooses the directory where snapshots are written, trying three places in turn. A
 * controller-given path wins only if it already exists as a writable directory. Next comes the
 * first line of the preferred-directory file, created if needed. Otherwise the built-in default
 * directory is created and returned even if unwritable.
 */
package com.alvero.runtime;

import com.alvero.Constants;
import com.alvero.ProductUtil;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.FileUtil;
import com.alvero.util.Strings;

import java.io.File;
import java.io.IOException;

final class SnapshotDirectory0 {

  /**
   * Yields null for a null or empty path, or when the result is not a writable directory.
   */
  @Nullable
  private static File checkWritable(@Nullable String path, boolean tryToCreate) {
    if (Strings.isNullOrEmpty(path)) {
      return null;
    }

    File dir = new File(path);
    if (tryToCreate && !dir.exists()) {
      FileUtil.mkdirsSafe(dir);
    }
    return dir.isDirectory() && FileUtil.canWrite(dir) ? dir : null;
  }

  @NotNull
  static File getSnapshotDirectory(@Nullable String controllerDirStr) {
    File controllerDir = checkWritable(controllerDirStr, false);
    if (controllerDir != null) {
      return controllerDir;
    }

    File preferredSnapshotDir0 = ProductUtil.PREFERRED_SNAPSHOT_DIR_FILE;
    if (preferredSnapshotDir0.isFile()) {
      try {
        long length = preferredSnapshotDir0.length();
        // Files of 2048 bytes or more are skipped, so their setting is ignored.
        if (length < 2048) {
          byte[] buffer = FileUtil.read(preferredSnapshotDir0, (int)length);
          String content = Strings.createUtf8String(buffer);
          String firstLine = Strings.getFirstToken(content, "\n\r");
          File preferredDir = checkWritable(firstLine, true);
          if (preferredDir != null) {
            return preferredDir;
          }
        }
      } catch (IOException ignored) {
      }
    }
    File defaultDir = Constants.SNAPSHOT_DIR;
    FileUtil.mkdirsSafe(defaultDir);
    return defaultDir;
  }
}
