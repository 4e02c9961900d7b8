/*
 * Checksums at most the first 1024 bytes of a file with Crc32, as read by FileUtil.read.
 */
package com.alvero.util;

import java.io.File;
import java.io.IOException;

public final class SnapshotDigest {
  public static int getSnapshotDigest(File yjpFile) throws IOException {
    byte[] buf = FileUtil.read(yjpFile, (int) Math.min(yjpFile.length(), 1024));
    Crc32 crc = new Crc32();
    crc.update(buf);
    return crc.getValue();
  }
}
