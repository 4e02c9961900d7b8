/*
 * Reads text streams line by line through a callback and writes UTF-8 files through FileUtil. The
 * stream overload of readByLine drives a LineIterator with 1-based line numbers and stops as soon
 * as the iterator returns false. The other overloads supply UTF-8 or open and close a file, and
 * AllLineIterator adapts a callback that always continues.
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

@SuppressWarnings({"unused", "WeakerAccess"})
public final class IoUtil {

  // Neither the reader nor the stream is closed here, so the caller keeps ownership of the stream;
  // the File overload closes its own stream with try-with-resources.
  public static void readByLine(@NotNull InputStream in, @NotNull Charset charset,
                                @NotNull LineIterator iterator) throws IOException {
    var reader = new BufferedReader(new InputStreamReader(in, charset));
    String line;
    var lineNum = 1;
    while ((line = reader.readLine()) != null) {
      // Returning false ends reading at once and leaves the rest of the stream unread.
      if (!iterator.readLine(line, lineNum)) {
        return;
      }
      lineNum++;
    }
  }


  /**
   * Assumes UTF-8 encoding.
   */
  public static void readByLine(@NotNull InputStream in, @NotNull LineIterator iterator) throws IOException {
    readByLine(in, Strings.UTF_8, iterator);
  }

  public static void readByLine(@NotNull File file, @NotNull LineIterator iterator) throws IOException {
    try (var in = new BufferedInputStream(new FileInputStream(file))) {
      readByLine(in, iterator);
    }
  }

  // This and writeUtf8 differ only in the integer argument they pass to FileUtil.writeUtf8.
  public static void appendlnUtf8(@NotNull File file, @NotNull String line) throws IOException {
    FileUtil.writeUtf8(file, line, 7);
  }

  public static void writeUtf8(@NotNull File file, @NotNull String content) throws IOException {
    FileUtil.writeUtf8(file, content, 1);
  }

  // Only IOException is caught, logged and turned into false; any other exception still
  // propagates.
  public static boolean writeUtf8Safe(@NotNull File file, @NotNull String content) {
    try {
      writeUtf8(file, content);
      return true;
    } catch (IOException e) {
      Logger.error("Cannot write file " + file, e);
      return false;
    }
  }

  // Always answers true, so the whole input is read.
  public static abstract class AllLineIterator implements LineIterator {
    @Override
    public boolean readLine(@NotNull String line, int lineNum) {
      readLineImpl(line, lineNum);
      return true;
    }

    protected abstract void readLineImpl(@NotNull String line, int lineNum);
  }

  public interface LineIterator {
    /**
     * @param lineNumber 1-based
     * @return whether to continue processing
     */
    boolean readLine(@NotNull String line, int lineNumber);
  }
}
