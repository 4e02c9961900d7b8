/*
 * File-system helpers for copying, reading and writing bytes and text, handling names and paths,
 * walking trees recursively, deleting and comparing contents. Platform.IS_WINDOWS makes name and
 * path comparisons ignore case and converts line endings between \r\n and \n. walkFiles drives a
 * FileVisitor depth first, calling enterDirectory before a directory's contents and exitDirectory
 * after them; deleteRecursively relies on that order to empty each directory before removing it.
 * Streams opened here are closed in finally blocks, and most methods reject null arguments with
 * IllegalArgumentException.
 */
package com.alvero.util;

import com.alvero.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public final class FileUtils {

  public static void copyFile(File fromFile, File toFile) throws IOException {
    if (fromFile == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (toFile == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    // The output opens only after the input, and the nested finally blocks close output before
    // input; if opening the output throws, the input still closes.
    FileInputStream in = new FileInputStream(fromFile);
    try {
      FileOutputStream out = new FileOutputStream(toFile);
      try {
        FileUtils.copyStream(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Copies 4 KiB at a time until read returns -1; neither stream is flushed or closed here.
   */
  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
  }

  public static String canonicalPath(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    String result;
    try {
      result = file.getCanonicalPath();
    } catch (IOException e) {
      result = file.getAbsolutePath();
      if (Platform.IS_WINDOWS) result = result.toLowerCase();
    }
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static boolean fileNameEndsWith(File file, String suffix) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (suffix == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    String name = file.getName();
    // On Windows only the name is lowercased, so the suffix must be lowercase to match, as it is
    // in isHeapDump and isSnapshot.
    if (Platform.IS_WINDOWS) {
      return name.toLowerCase().endsWith(suffix);
    } else {
      return name.endsWith(suffix);
    }
  }

  /**
   * On Windows the name and the prefix are compared ignoring case.
   */
  public static boolean fileNameStartsWith(File file, String prefix) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (prefix == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    String name = file.getName();
    if (Platform.IS_WINDOWS) {
      return Strings.startsWithIgnoreCase(name, prefix);
    } else {
      return name.startsWith(prefix);
    }
  }

  public static String removeExtension(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // Cuts at the last dot: "a.tar.gz" gives "a.tar", ".profile" gives "", and a name without a
    // dot comes back unchanged.
    int index = name.lastIndexOf('.');
    return index == -1 ? name : name.substring(0, index);
  }

  public static String getExtension(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // Keeps the dot: "a.tar.gz" gives ".gz", and a name without a dot gives "".
    int index = name.lastIndexOf('.');
    return index == -1 ? "" : name.substring(index);
  }

  public static void makeExecutable(File executableFile) {
    if (executableFile == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // Fails on Windows; elsewhere chmod runs in the file's parent directory on its bare name, and
    // the caller waits for it. Any exception, including an interrupted wait, is ignored, and the
    // exit code is not checked.
    if (Platform.IS_WINDOWS) Assertions.fail();

    try {
      Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", executableFile.getName()}, null, executableFile.getParentFile()).waitFor();
    } catch (Exception ignored) {
    }
  }

  public static boolean isHeapDump(File file) {
    return fileNameEndsWith(file, ".hprof") || fileNameEndsWith(file, ".bin");
  }

  public static boolean isSnapshot(File file) {
    return fileNameEndsWith(file, ".snapshot");
  }

  public static String javaExecutablePath(boolean selectExecutableForWindows) {
    // Resolves against java.home's bin directory; on Windows the flag picks javaw.exe over
    // java.exe, and elsewhere it has no effect.
    return new File(System.getProperty("java.home"), Platform.IS_WINDOWS
      ? selectExecutableForWindows ? "bin\\javaw.exe" : "bin\\java.exe"
      : "bin/java"
    ).getAbsolutePath();
  }

  public static String expandHomePath(String path) {
    if (path == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // Only a leading "~/" is expanded: "~/data" becomes the user home plus "/data", while "~"
    // alone or "~name/x" come back unchanged.
    String home = "~/";
    if (path.startsWith(home)) {
      //noinspection UnnecessaryLocalVariable
      String result = System.getProperty("user.home") + "/" + path.substring(home.length());
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    } else {
      return path;
    }
  }

  public static void walkFiles(File directory, FileVisitor visitor) throws IOException {
    File[] files = directory.listFiles();
    // A null listing (not a directory, or an I/O error) or an empty one ends this level quietly.
    if (files == null || files.length == 0) return;
    for (File file : files) {
      // Symbolic links to directories go to visitFile and are never descended, which keeps link
      // cycles from looping the walk. Order within a directory is whatever listFiles returns.
      if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
        visitor.enterDirectory(file);
        walkFiles(file, visitor);
        visitor.exitDirectory(file);
      } else {
        visitor.visitFile(file);
      }
    }
  }

  public static void walkWithTiming(File directory, FileVisitor visitor) throws IOException {
    long start = System.currentTimeMillis();
    FileUtils.walkFiles(directory, visitor);
    long finish = System.currentTimeMillis();
    // Elapsed time is printed in whole seconds by integer division, so 2500 ms shows as 2.
    System.out.println(Strings.substringBeforeAny(Strings.substringAfterLastAny(visitor.getClass().getName(), "."), "$") + ": elapsed " + ((finish - start) / 1000) + " seconds");
  }

  /**
   * Callbacks for walkFiles; an IOException from any of them stops the walk and propagates to
   * walkFiles' caller.
   */
  public interface FileVisitor {
    void visitFile(File file) throws IOException;

    void enterDirectory(File directory) throws IOException;

    void exitDirectory(File directory) throws IOException;
  }

  /**
   * No-op callbacks, so a visitor overrides only the ones it needs.
   */
  public static class FileVisitorAdapter implements FileVisitor {
    @Override
    public void visitFile(File file) throws IOException {
      if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      /* do nothing */
    }

    @Override
    public void enterDirectory(File directory) throws IOException {
    }

    @Override
    public void exitDirectory(File directory) throws IOException {
    }
  }

  public static byte[] readBytes(File file) throws IOException {
    // The size is taken from File.length before reading; files over Integer.MAX_VALUE bytes are
    // rejected with IOException.
    long length = file.length();
    if (length > Integer.MAX_VALUE) {
      throw new IOException("File is too big: " + file.getAbsolutePath());
    }
    byte[] result = readBytesOfLength(file, (int) length);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static byte[] readBytesOfLength(File file, int length) throws IOException {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    byte[] result = new byte[length];
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    try {
      // readFully fills exactly length bytes and throws EOFException if the file is shorter; any
      // bytes past length stay unread.
      in.readFully(result);
    } finally {
      in.close();
    }
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static String readText(File file) throws IOException {
    // Decodes the whole file as UTF-8.
    String result = new String(readBytes(file), "utf-8");
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static String readTextNormalized(File file) throws IOException {
    String s = readText(file);
    if (Platform.IS_WINDOWS) {
      // On Windows only \r\n pairs are converted, so a lone \r is kept.
      s = Strings.replace(s, "\r\n", "\n");
    }
    if (s == null) throw new IllegalStateException("Method must not return null");
    return s;
  }

  public static String readAsciiString(File file) throws IOException {
    byte[] bytes = readBytes(file);
    StringBuilder sb = new StringBuilder(bytes.length);
    // Java bytes are signed, so the values 0x80 to 0xFF arrive negative and fail the b >= 0 test.
    for (byte b : bytes) {
      // non-ASCII bytes become zero characters
      sb.append((char) (b >= 0 && b < 128 ? b : 0));
    }
    String result = sb.toString();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
  }

  public static void writeText(File file, String text) throws IOException {
    FileUtils.writeBytes(file, Strings.toUtf8Bytes(text));
  }

  public static void writeTextLines(File file, String text) throws IOException {
    // On Windows every \n becomes \r\n before the UTF-8 write, so the text should use bare \n line
    // ends.
    if (Platform.IS_WINDOWS) text = Strings.replace(text, "\n", "\r\n");
    FileUtils.writeText(file, text);
  }

  public static String[] readLines(File file) throws IOException {
    ArrayList<String> list = new ArrayList<String>();
    // FileReader decodes with the platform default charset, unlike readText's UTF-8; readLine
    // strips the line terminators.
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        list.add(line);
      }
    } finally {
      reader.close();
    }
    return list.toArray(new String[list.size()]);
  }

  public static String[] readLinesFrom(InputStream inputStream) throws IOException {
    ArrayList<String> list = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        list.add(line);
      }
    } finally {
      // Closing the reader also closes the caller's inputStream; decoding uses the platform
      // default charset.
      reader.close();
    }
    return list.toArray(new String[list.size()]);
  }

  public static boolean isSameCanonicalPath(File file1, File file2) {
    if (file1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (file2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    // On Windows the canonical paths are compared ignoring case.
    if (Platform.IS_WINDOWS) {
      return canonicalPath(file1).equalsIgnoreCase(canonicalPath(file2));
    } else {
      return canonicalPath(file1).equals(canonicalPath(file2));
    }
  }

  public static void deleteFile(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // The boolean result is ignored, so a failed delete goes unreported; makeDirectories treats
    // mkdirs the same way.
    file.delete();
  }

  public static void makeDirectories(File directory) {
    if (directory == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    directory.mkdirs();
  }

  public static void deleteRecursively(final File folder) {
    if (folder == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    try {
      // Each file is deleted when visited and each directory on exit, once its contents are gone;
      // a symbolic link to a directory is removed as a link, and its target is left alone.
      walkFiles(folder, new FileUtils.FileVisitorAdapter() {
        @Override
        public void visitFile(File file) {
          if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

          deleteFile(file);
        }

        @Override
        public void exitDirectory(File dir) {
          deleteFile(dir);
        }
      });
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // The root folder is deleted last, after the walk has emptied it.
    deleteFile(folder);
  }

  public static boolean filesEqual(String file1, String file2) throws IOException {
    if (file1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (file2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    // 128 << 10 is 131072 bytes, a 128 KiB chunk per read.
    int chunkSize = 128 << 10;
    byte[] buffer1 = new byte[chunkSize];
    byte[] buffer2 = new byte[buffer1.length];
    // Files of different lengths return false before either one is opened.
    if (new File(file1).length() != new File(file2).length()) {
      return false;
    }
    InputStream is1 = new BufferedInputStream(new FileInputStream(file1));
    try {
      DataInputStream is2 = new DataInputStream(new BufferedInputStream(new FileInputStream(file2)));
      try {
        int n1;
        while ((n1 = is1.read(buffer1)) != -1) {
          // readFully takes exactly as many bytes from the second file as the first file just
          // returned, keeping the buffers aligned. An early return still closes both streams
          // through the finally blocks.
          is2.readFully(buffer2, 0, n1);
          for (int i = 0; i < n1; i++) {
            if (buffer1[i] != buffer2[i]) {
              return false;
            }
          }
        }
      } finally {
        is2.close();
      }
    } finally {
      is1.close();
    }
    return true;
  }

  /**
   * Shared empty result for listFilesSafe.
   */
  private static final File[] EMPTY_FILES = new File[0];

  public static File[] listFilesSafe(File directory) {
    if (directory == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    File[] files = directory.listFiles();
    // listFiles gives null when the path is not a directory or cannot be listed; that case becomes
    // an empty array.
    File[] result = (File[]) CommonUtils.orDefault(files, EMPTY_FILES);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
