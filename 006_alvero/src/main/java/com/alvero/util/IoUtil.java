/*
 * Feeds text line by line to a callback and writes UTF-8 files through FileUtil. The File overload
 * opens and closes its own buffered stream, while the stream overloads leave closing to the caller
 * and decode UTF-8 unless given a charset.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class IoUtil {
  /**
   * A callback returns false to stop the read after the current line.
   */
  @FunctionalInterface
  public interface LineIterator {
    /**
     * @return true - keep iterating
     */
    boolean readLine(@NotNull String line, int lineNumber);
  }

  @FunctionalInterface
  public interface AllLineIterator extends LineIterator {
    void readLineImpl(@NotNull String line, int lineNumber);

    @Override
    default boolean readLine(@NotNull String line, int lineNumber) {
      readLineImpl(line, lineNumber);
      return true;
    }
  }

  public static void readByLine(
      @NotNull InputStream stream, @NotNull Charset charset, @NotNull LineIterator iterator)
      throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
    // Line numbers start at 1 and go up only after the callback asks to continue, so each call
    // gets the 1-based index of its line.
    int lineNumber = 1;
    for (String line; (line = reader.readLine()) != null; ) {
      boolean ok = iterator.readLine(line, lineNumber);
      if (!ok) {
        break;
      }
      lineNumber++;
    }
  }

  public static void readByLine(@NotNull InputStream stream, @NotNull LineIterator iterator)
      throws IOException {
    readByLine(stream, Strings.UTF_8, iterator);
  }

  public static void readByLine(@NotNull File file, @NotNull LineIterator iterator)
      throws IOException {
    try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
      readByLine(stream, iterator);
    }
  }

  public static void appendlnUtf8(@NotNull File file, @NotNull String str) throws IOException {
    FileUtil.writeUtf8(file, str, 7);
  }

  public static void writeUtf8(@NotNull File file, @NotNull String str) throws IOException {
    FileUtil.writeUtf8(file, str, 1);
  }

  public static boolean writeUtf8Safe(@NotNull File file, @NotNull String str) {
    try {
      writeUtf8(file, str);
      return true;
    } catch (IOException exc) {
      // Only IOException is logged and turned into false. Any other exception still propagates.
      Logger.error("Cannot write file " + file, exc);
      return false;
    }
  }
}
