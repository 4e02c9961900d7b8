/*
 * Static helpers for copying, reading, writing, comparing, naming and deleting files, with
 * platform differences keyed off Platform.IS_WINDOWS. Most stream-based methods open a stream,
 * then hand the work to closeAfter as an IoAction, so the stream is closed on every path and a
 * close failure does not hide the first I/O error. walkFiles drives a depth-first traversal
 * through FileWalker callbacks, and deleteRecursively builds on it. Name checks fold case on
 * Windows and compare exactly elsewhere. Path identity goes through canonicalPath, which falls
 * back to the absolute path when the canonical one cannot be resolved.
 */
package com.alvero.util;

import com.alvero.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

public final class BinaryFiles {

  public static void copyFile(final File src, final File dst) throws IOException {
    if (src == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dst == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // The input stream is opened before the output file, so a missing source fails before the
    // destination is created or truncated. The nested closeAfter calls close the output first,
    // then the input.
    final FileInputStream in = new FileInputStream(src);
    closeAfter(in, new IoAction() {
      @Override
      public void run() throws IOException {
        final FileOutputStream os = new FileOutputStream(dst);
        closeAfter(os, new IoAction() {
          @Override
          public void run() throws IOException {
            FileUtils.copy(in, os);
          }
        });
      }
    });
  }

  /**
   * Runs the action and then closes c on every exit path. If both the action and close throw
   * IOException, the action's exception is rethrown with the close error attached as suppressed.
   * If only close fails, its exception propagates. A non-IOException from the action leaves
   * firstException null, so a failing close replaces that exception.
   */
  public static void closeAfter(Closeable c, IoAction action) throws IOException {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (action == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    IOException firstException = null;
    try {
      action.run();
    } catch (IOException e) {
      firstException = e;
      throw e;
    } finally {
      if (firstException == null) {
        c.close();
      } else {
        try {
          c.close();
        } catch (IOException e) {
          addSuppressed(firstException, e);
          throw firstException;
        }
      }
    }
  }

  /**
   * Attaches e to firstException reflectively, and only when Platform reports support. Any
   * reflective failure is swallowed, so the suppressed detail can be lost but the primary
   * exception is never replaced.
   */
  private static void addSuppressed(Throwable firstException, IOException e) {
    if (firstException == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (!Platform.SUPPORTS_SUPPRESSED_EXCEPTIONS) return;
    try {
      Method m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
      m.setAccessible(true);
      m.invoke(firstException, e);
    } catch (Throwable ignored) {
    }
  }

  /**
   * The input stream is not closed here; the caller keeps ownership of it. Closing a
   * ByteArrayOutputStream has no effect, so toByteArray still returns everything FileUtils.copy
   * wrote.
   */
  public static byte[] readAllBytes(InputStream in) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      FileUtils.copy(in, out);
    } finally {
      out.close();
    }
    byte[] result = out.toByteArray();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Base walker whose callbacks only reject null arguments. Subclasses override the events they
   * need and call stop() to end a walk early.
   */
  public static class FileWalkerAdapter implements FileWalker {
    private boolean stopped;

    @Override
    public boolean isStopped() {
      return stopped;
    }

    public final void stop() {
      stopped = true;
    }

    @Override
    public void onFile(File file) throws IOException {
      if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    @Override
    public void onDirectoryEntered(File dir) throws IOException {
      if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    @Override
    public void onDirectoryLeft(File dir) throws IOException {
      if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }
  }

  /**
   * Callbacks for walkFiles. isStopped is polled before the walk and after every event.
   */
  public interface FileWalker {

    boolean isStopped();

    void onFile(File file) throws IOException;

    void onDirectoryEntered(File dir) throws IOException;

    void onDirectoryLeft(File dir) throws IOException;
  }

  /**
   * Body run by closeAfter, which closes the associated stream afterwards.
   */
  public interface IoAction {

    void run() throws IOException;
  }

  public static String canonicalPath(File name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String path;
    try {
      path = name.getCanonicalPath();
    } catch (IOException e) {
      // Fallback when the path cannot be resolved. On Windows it is lowercased, so comparisons
      // stay case-insensitive.
      path = name.getAbsolutePath();
      if (Platform.IS_WINDOWS) path = path.toLowerCase();
    }
    if (path != null) return path;
    throw new IllegalStateException("Method must not return null");
  }

  public static String canonicalDirPath(File f) {
    if (f == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String path = canonicalPath(f);
    // For example, "/tmp/a" becomes "/tmp/a/". This lets a prefix test against a directory path
    // avoid matching a sibling such as "/tmp/ab".
    if (!path.endsWith(File.separator)) path += File.separator;
    if (path == null) throw new IllegalStateException("Method must not return null");
    return path;
  }

  public static boolean nameEndsWith(File file, String suffix) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (suffix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    return endsWithFold(file.getName(), suffix);
  }

  public static boolean endsWithFold(String str, String suffix) {
    if (str == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (suffix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // On Windows "DUMP.HPROF" matches ".hprof", while elsewhere only the exact case matches.
    return Platform.IS_WINDOWS ? StringUtils.endsWithIgnoreCase(str, suffix) : str.endsWith(suffix);
  }

  public static boolean nameEquals(File file, String name) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    return Platform.IS_WINDOWS ? file.getName().equalsIgnoreCase(name) : file.getName().equals(name);
  }

  public static boolean nameStartsWith(File file, String prefix) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (prefix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    String name = file.getName();
    // On Windows only the file name is lowercased; the prefix is used as given.
    return Platform.IS_WINDOWS ? name.toLowerCase().startsWith(prefix) : name.startsWith(prefix);
  }

  public static String stripExtension(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The last dot wins. "a.b.txt" gives "a.b", and ".profile" gives an empty string.
    int lastDotIndex = name.lastIndexOf('.');
    String result = lastDotIndex == -1 ? name : name.substring(0, lastDotIndex);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static String extensionOf(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    int lastDotIndex = name.lastIndexOf('.');
    // The dot is kept. "a.b.txt" gives ".txt", and a name without a dot gives an empty string.
    String result = lastDotIndex == -1 ? "" : name.substring(lastDotIndex);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static void makeExecutable(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (Platform.IS_WINDOWS) Assertions.fail();
    try {
      // chmod gets the bare name and runs in the parent directory. When there is no parent, exec
      // uses the current working directory. The process is waited for, and any failure is
      // swallowed.
      Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile()).waitFor();
    } catch (Exception e) {
    }
  }

  public static boolean isDumpFile(File f) {
    return nameEndsWith(f, ".hprof") || nameEndsWith(f, ".bin");
  }

  public static boolean isSnapshot(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return nameEndsWith(file, ".snapshot");
  }

  public static String stripSnapshotSuffix(String string) {
    if (string == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String ext = ".snapshot";
    // On Windows "Heap.SNAPSHOT" becomes "Heap"; elsewhere only the lowercase suffix is stripped.
    if (endsWithFold(string, ext)) {
      String result = string.substring(0, string.length() - ext.length());
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    }
    if (string == null) throw new IllegalStateException("Method must not return null");
    return string;
  }

  /**
   * platformExtensions selects javaw.exe over java.exe, but only on Windows; other platforms
   * always get bin/java under java.home.
   */
  public static String javaExecutable(boolean platformExtensions) {
    return new File(System.getProperty("java.home"),
        Platform.IS_WINDOWS ? platformExtensions ? "bin\\javaw.exe" : "bin\\java.exe" : "bin/java").getAbsolutePath();
  }

  public static String expandHome(final String path) {
    if (path == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final String prefix = "~/";
    // Only the "~/" form expands: "~/data" becomes the user.home value followed by "/data". A bare
    // "~" or "~user/x" is returned unchanged.
    if (path.startsWith(prefix)) {
      String expanded = System.getProperty("user.home") + "/" + path.substring(prefix.length());
      if (expanded == null) throw new IllegalStateException("Method must not return null");
      return expanded;
    }
    if (path == null) throw new IllegalStateException("Method must not return null");
    return path;
  }

  /**
   * Visits the children of top depth-first, not top itself. Each directory gets
   * onDirectoryEntered, then its contents, then onDirectoryLeft. A null listing, for a
   * non-directory or an unreadable one, ends that level silently. Child order is whatever
   * listFiles returns.
   */
  public static void walkFiles(final File top,
                               final FileWalker receiver) throws IOException {
    if (receiver.isStopped()) return;
    File[] files = top.listFiles();
    if (files == null) return;
    for (File file : files) {
      // Symbolic links to directories go to onFile and are not descended into, which keeps the
      // walk inside the tree and out of link cycles.
      if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
        receiver.onDirectoryEntered(file);
        if (receiver.isStopped()) return;
        walkFiles(file, receiver);
        // Even when the walk was stopped inside the subdirectory, onDirectoryLeft still fires for
        // it before this level returns.
        receiver.onDirectoryLeft(file);
        if (receiver.isStopped()) return;
      } else {
        receiver.onFile(file);
        if (receiver.isStopped()) return;
      }
    }
  }

  public static void walkTimed(File top, FileWalker receiver) throws IOException {
    long t1 = System.currentTimeMillis();
    walkFiles(top, receiver);
    long t2 = System.currentTimeMillis();
    // Elapsed time is truncated to whole seconds, so 1999 ms prints as 1.
    System.out.println(StringUtils.trimAtChar(StringUtils.afterLastChar(receiver.getClass().getName(), '.'), '$') +
        ": elapsed " + (t2 - t1) / 1000 + " seconds");
  }

  public static byte[] readFileBytes(File file) throws IOException {
    // File.length() gives 0 for a missing file. The open in readBytesOfLength then fails with
    // FileNotFoundException.
    long byteCountLong = file.length();
    // Keeps the size within what a Java byte array can hold before narrowing to int.
    if (byteCountLong > Integer.MAX_VALUE - 8) {
      throw new IOException("File is too big: " + file.getAbsolutePath());
    }
    byte[] result = readBytesOfLength(file, (int) byteCountLong);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Reads exactly length bytes from the start of the file. A shorter file raises EOFException from
   * readFully, and bytes beyond length are ignored. A negative length fails at allocation, before
   * the file is opened.
   */
  public static byte[] readBytesOfLength(File file, final int length) throws IOException {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final byte[] buf = new byte[length];
    final DataInputStream in = new DataInputStream(new FileInputStream(file));
    closeAfter(in, new IoAction() {
      @Override
      public void run() throws IOException {
        in.readFully(buf);
      }
    });
    if (buf == null) throw new IllegalStateException("Method must not return null");
    return buf;
  }

  public static String readText(File file) throws IOException {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String result = StringUtils.bytesToString(readFileBytes(file));
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Returns null for any IOException, including a missing or unreadable file. Runtime exceptions
   * still propagate.
   */
  public static String readTextOrNull(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    try {
      return readText(file);
    } catch (IOException e) {
      return null; // ignore
    }
  }

  public static String readTextNormalized(File file) throws IOException {
    final String text = readText(file);
    // Only CRLF pairs are rewritten; a lone "\r" stays.
    final String result = Platform.IS_WINDOWS ? StringUtils.replace(text, "\r\n", "\n") : text;
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Loops because Reader.read may return fewer chars than requested. If the stream ends early,
   * EOFException is thrown and the chars read so far stay in the buffer. An empty buffer returns
   * at once.
   */
  public static void readFully(Reader in, char buffer[]) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (buffer == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    int totalRead = 0;
    final int length = buffer.length;
    while (totalRead < length) {
      int bytesRead = in.read(buffer, totalRead, length - totalRead);
      if (bytesRead < 0) {
        throw new EOFException();
      }
      totalRead += bytesRead;
    }
  }

  /**
   * Same loop as the Reader version, for bytes. A read of zero bytes leaves totalRead unchanged
   * and retries.
   */
  public static void readFully(InputStream in, byte buffer[]) throws IOException {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (buffer == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    int totalRead = 0;
    final int length = buffer.length;
    while (totalRead < length) {
      int bytesRead = in.read(buffer, totalRead, length - totalRead);
      if (bytesRead < 0) {
        throw new EOFException();
      }
      totalRead += bytesRead;
    }
  }

  public static String readAsciiText(File file) throws IOException {
    byte[] bytes = readFileBytes(file);
    StringBuilder result = new StringBuilder(bytes.length);
    for (byte b : bytes) {
      // The mask undoes sign extension. Byte 0xE9 is -23 as a byte, so without the mask it would
      // pass the < 128 test; masked it is 233 and becomes a space.
      int v = 0xff & b;
      result.append(v < 128 ? (char) v : ' ');
    }
    String text = result.toString();
    if (text == null) throw new IllegalStateException("Method must not return null");
    return text;
  }

  public static void writeBytes(File file, final byte[] bytes) throws IOException {
    // Creates the file or truncates it. closeAfter closes the buffered stream, which flushes it.
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    closeAfter(out, new IoAction() {
      @Override
      public void run() throws IOException {
        out.write(bytes);
      }
    });
  }

  public static void appendBytes(File file, final byte[] bytes) throws IOException {
    // The true flag opens in append mode, creating the file if it is absent.
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true));
    closeAfter(out, new IoAction() {
      @Override
      public void run() throws IOException {
        out.write(bytes);
      }
    });
  }

  public static void writeText(File file, String text) throws IOException {
    writeBytes(file, StringUtils.stringToBytes(text));
  }

  public static void appendText(File file, String text) throws IOException {
    appendBytes(file, StringUtils.stringToBytes(text));
  }

  public static void writeTextNative(File file, String text) throws IOException {
    // On Windows each "\n" becomes "\r\n" before encoding.
    writeText(file, Platform.IS_WINDOWS ? StringUtils.replace(text, "\n", "\r\n") : text);
  }

  public static void appendTextNative(File file, String text) throws IOException {
    appendText(file, Platform.IS_WINDOWS ? StringUtils.replace(text, "\n", "\r\n") : text);
  }

  public static String[] readLines(File file) throws IOException {
    final ArrayList<String> lines = new ArrayList<>();
    // FileReader decodes with the platform default charset. readLine drops "\n", "\r" and "\r\n"
    // terminators, and an empty file yields an empty array.
    final BufferedReader in = new BufferedReader(new FileReader(file));
    closeAfter(in, new IoAction() {
      @Override
      public void run() throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
          lines.add(line);
        }
      }
    });
    return ArrayUtils.toStringArray(lines);
  }

  public static String[] readLinesFrom(InputStream stream) throws IOException {
    final ArrayList<String> lines = new ArrayList<>();
    // Closing the reader through closeAfter also closes the caller's stream.
    final BufferedReader in = new BufferedReader(new InputStreamReader(stream));
    closeAfter(in, new IoAction() {
      @Override
      public void run() throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
          lines.add(line);
        }
      }
    });
    return ArrayUtils.toStringArray(lines);
  }

  public static boolean isSamePath(File file1, File file2) {
    if (file1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (file2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Both sides are canonicalized, so "a/../b" and "b" compare equal. Windows also ignores case.
    return Platform.IS_WINDOWS ? canonicalPath(file1).equalsIgnoreCase(canonicalPath(file2)) :
        canonicalPath(file1).equals(canonicalPath(file2));
  }

  public static void deleteFile(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The result of delete is ignored: a missing file or a non-empty directory is left without
    // error.
    file.delete();
  }

  public static void makeDirectories(File directory) {
    if (directory == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The result of mkdirs is ignored, including when the directory already exists.
    directory.mkdirs();
  }

  public static void deleteRecursively(File top) {
    if (top == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    try {
      // Directories are deleted in onDirectoryLeft, after their contents, so they are empty by
      // then. Links are deleted as files and their targets are untouched.
      walkFiles(top, new BinaryFiles.FileWalkerAdapter() {
        @Override
        public void onFile(File file) {
          if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          deleteFile(file);
        }

        @Override
        public void onDirectoryLeft(File dir) {
          if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          deleteFile(dir);
        }
      });
    } catch (IOException e) {
      // The callbacks here never throw IOException, but walkFiles declares it, so it is wrapped to
      // keep this method unchecked.
      throw new RuntimeException(e);
    }
    // walkFiles never reports top itself, so it is removed last.
    deleteFile(top);
  }

  public static boolean contentEquals(final String pathName1, final String pathName2) throws IOException {
    if (pathName1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (pathName2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Different lengths settle the answer without opening either file.
    if (new File(pathName1).length() != new File(pathName2).length()) return false;

    // Holds the result because the anonymous IoActions can only capture final variables.
    final ChangeFlag same = new ChangeFlag();
    same.setValue(true);

    final BufferedInputStream file1 = new BufferedInputStream(new FileInputStream(pathName1));
    closeAfter(file1, new IoAction() {

      @Override
      public void run() throws IOException {
        final DataInputStream file2 = new DataInputStream(new BufferedInputStream(new FileInputStream(pathName2)));
        closeAfter(file2, new IoAction() {

          @Override
          public void run() throws IOException {
            final byte[] buf1 = new byte[128 * 1024]; // 128K
            final byte[] buf2 = new byte[buf1.length];
            int bytesRead;
            // Each chunk read from file1 is matched by exactly as many bytes from file2. If file2
            // turns out shorter, readFully throws EOFException instead of returning false.
            while ((bytesRead = file1.read(buf1)) != -1) {
              file2.readFully(buf2, 0, bytesRead);
              for (int i = 0; i < bytesRead; i++) {
                if (buf1[i] != buf2[i]) {
                  same.setValue(false);
                  // Leaves only the inner action; both closeAfter wrappers still close their
                  // streams.
                  return;
                }
              }
            }
          }
        });

      }
    });

    return same.getValue();
  }

  /**
   * One shared empty array, returned for every directory that cannot be listed.
   */
  private static final File[] EMPTY_FILES = new File[0];

  public static File[] listFilesOrEmpty(File dir) {
    if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    File[] result = (File[]) Coalesce.firstNonNull(dir.listFiles(), EMPTY_FILES);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static boolean isValidNameChar(char c) {
    // Rejects control chars below 32 and the nine listed chars. 'a' passes; ':' and tab (9) fail.
    return c >= 32 && "\\/<>|\":?*".indexOf(c) < 0;
  }

  public static boolean isResolvable(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    try {
      file.getCanonicalPath();
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Returns the first rejected char, or null when every char passes, including for an empty name.
   */
  public static Character findInvalidChar(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!isValidNameChar(c)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Replaces each rejected char with '-' and keeps the length. "a:b?c" becomes "a-b-c".
   */
  public static String sanitizeName(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final StringBuilder buffer = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (isValidNameChar(c)) {
        buffer.append(c);
      } else {
        buffer.append('-');
      }
    }
    String result = buffer.toString();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    if (prefix == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (suffix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    Random random = new Random();
    // sequential numbers first, random ones after 99 attempts
    for (int counter = 1; ; counter++) {
      // With prefix "log" and suffix ".txt", this tries log1.txt, log2.txt and so on, up to
      // log99.txt.
      int r = counter < 100 ? counter : Math.abs(random.nextInt());
      File file = new File(tmpDir, prefix + r + suffix);
      // createNewFile checks and creates in one atomic step, so two callers cannot both get the
      // same name. An IOException, for example a missing temp directory, ends the loop.
      if (file.createNewFile()) {
        if (file == null) throw new IllegalStateException("Method must not return null");
        return file;
      }
    }
  }

  public static boolean isWritable(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // For a Windows directory, writability is tested by creating and deleting a temp file in it;
    // failure to create gives false. canWrite still has to agree afterwards.
    if (Platform.IS_WINDOWS && file.isDirectory()) {
      File tempFile;
      try {
        tempFile = File.createTempFile("yjp_chk_", ".tmp", file);
      } catch (IOException e) {
        return false;
      }
      deleteFile(tempFile);
    }
    return file.canWrite();
  }

}
