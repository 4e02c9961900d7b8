/*
 * Static file-system helpers built on java.io and java.nio. They read whole files or streams as
 * bytes, UTF-8 or ASCII text, or lines, write UTF-8 under bit flags, copy streams, and compare
 * paths, names and binary contents. They also walk, delete and merge directory trees, and create
 * temporary files and directories. The read and write methods build on one another:
 * readTextFileUtf8 calls readUtf8, which calls read, and the write methods fan into writeUtf8 with
 * Flags bits. delete runs visitDirectoryInDepth with a DirectoryVisitorAdapter. On Windows, names
 * compare case-insensitively and text mode converts line endings; elsewhere both are left as they
 * are.
 */
package com.alvero.util;

import com.alvero.Constants;
import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class FileUtil {

  /**
   * Picks the launcher under the java.home directory: on Windows "bin\\javaw.exe" when withJavaW
   * is true, else "bin\\java.exe". On other systems it is always "bin/java" and withJavaW is
   * ignored.
   */
  public static String getOwnJavaExecutablePath(boolean withJavaW) {
    File result = new File(Properties.java_home.valueNotNull(),
                           Constants.OS_WINDOWS ? (withJavaW ? "bin\\javaw.exe" : "bin\\java.exe") : "bin/java");
    return result.getAbsolutePath();
  }

  @NotNull
  public static String expand(@NotNull String fileName) {
    // Only a leading "~/" is expanded, so "~/docs/a.txt" becomes the user home plus "/docs/a.txt".
    // A bare "~" or "~other/x" is returned unchanged.
    String prefix = "~/";
    if (fileName.startsWith(prefix)) {
      return Properties.user_home.valueNotNull() + "/" + fileName.substring(prefix.length());
    } else {
      return fileName;
    }
  }

  @NotNull
  public static File expandAsFile(@NotNull String path) {
    return new File(expand(path));
  }

  /**
   * Callbacks for visitDirectoryInDepth. The walker checks isStopped after each callback, so
   * returning true stops the walk early.
   */
  public interface DirectoryVisitor {
    boolean isStopped();
    void visitFile(@NotNull File f) throws IOException;
    void visitDirectoryBeforeVisitingContent(@NotNull File dir) throws IOException;
    void visitDirectoryAfterVisitingContent(@NotNull File dir) throws IOException;
  }

  /**
   * Depth-first walk over the contents of dir; dir itself gets no before or after callback. A
   * symbolic link to a directory is passed to visitFile rather than followed, so the walk never
   * leaves the tree through a link.
   */
  public static void visitDirectoryInDepth(
    @NotNull File dir,
    @NotNull DirectoryVisitor v
  ) throws IOException {
    if (v.isStopped()) return;
    File[] fs = dir.listFiles();
    if (fs == null) return; // either not a directory or exception is thrown
    for (File f : fs) {
      if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
        v.visitDirectoryBeforeVisitingContent(f);
        // The check sits after the before-callback, so a visitor can stop the walk before a
        // subdirectory is entered.
        if (v.isStopped()) return;
        visitDirectoryInDepth(f, v);
        // Runs even when the nested walk was stopped, so each directory that got a before-callback
        // also gets its after-callback before the walk unwinds.
        v.visitDirectoryAfterVisitingContent(f);
        if (v.isStopped()) return;
      } else {
        v.visitFile(f);
        if (v.isStopped()) return;
      }
    }
  }

  /**
   * Visits only the direct children of dir, and subdirectories also go to visitFile. isStopped is
   * never consulted, so every entry is visited.
   */
  public static void visitDirectoryPlain(@NotNull File dir, @NotNull DirectoryVisitor v) throws IOException {
    File[] fs = dir.listFiles();
    if (fs == null) return; // either not a directory or exception is thrown
    for (File f : fs) {
      v.visitFile(f);
    }
  }

  /**
   * Shared zero-length result for listFilesSafe; an empty array has nothing to mutate, so sharing
   * it is harmless.
   */
  public static final File[] FILE_EMPTY_ARRAY = new File[0];

  @NotNull
  public static byte[] read(@NotNull File file) throws IOException {
    long len = file.length();
    // Rejects lengths that would not fit in a Java byte array before the int cast, so a huge file
    // fails with a clear message instead of overflowing.
    if (len > Integer.MAX_VALUE - 8) throw new IOException("File is too big: " + file.getAbsolutePath());
    byte[] buffer = read(file, (int) len);
    assert buffer != null;
    return buffer;
  }

  @NotNull
  public static byte[] read(@NotNull File file, int bytesToRead) throws IOException {
    byte[] buffer = new byte[bytesToRead];
    try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
      stream.readFully(buffer);
    }
    assert buffer != null;
    return buffer;
  }

  @NotNull
  public static byte[] read(@NotNull InputStream stream) throws IOException {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      copy(stream, out);
      out.flush();
      byte[] buffer = out.toByteArray();
      assert buffer != null;
      return buffer;
    }
  }

  /**
   * Appends to whatever buffer already holds, in 4 KiB chunks, until the reader reports end of
   * input; the reader is left open.
   */
  public static void read(@NotNull Reader reader, @NotNull StringBuilder buffer) throws IOException {
    char[] chars = new char[4 * 1024];
    int count;
    while ((count = reader.read(chars, 0, chars.length)) != -1) {
      buffer.append(chars, 0, count);
    }
  }

  /**
   * Copies in 4 KiB chunks until read returns -1. Neither stream is closed, so the caller must
   * close both.
   */
  public static void copy(@NotNull InputStream stream, @NotNull OutputStream out) throws IOException {
    byte[] buffer = new byte[4 * 1024];
    int len;
    while((len = stream.read(buffer)) != -1) {
      out.write(buffer, 0, len);
    }
  }

  /**
   * The cast picks the stream overload over this File overload. Both streams close on exit, and an
   * existing target file is truncated first.
   */
  public static void copy(@NotNull File fromFile, @NotNull File toFile) throws IOException {
    try (
      FileInputStream in = new FileInputStream(fromFile);
      FileOutputStream out = new FileOutputStream(toFile)) {
      copy(in, (OutputStream) out);
    }
  }

  @NotNull
  public static String readUtf8(@NotNull InputStream stream) throws IOException {
    byte[] buffer = read(stream);
    String result = Strings.createUtf8String(buffer);
    assert result != null;
    return result;
  }

  @NotNull
  public static String readUtf8(@NotNull File file) throws IOException {
    byte[] buffer = read(file);
    String result = Strings.createUtf8String(buffer);
    assert result != null;
    return result;
  }

  @Nullable
  public static String readUtf8Safe(@NotNull File file) {
    try {
      return readUtf8(file);
    } catch (IOException e) {
      return null;
    }
  }

  @NotNull
  public static String readTextFileUtf8(@NotNull File file) throws IOException {
    String text = readUtf8(file);
    // Only on Windows is "\r\n" folded to "\n"; a lone "\r" stays, and other systems get the text
    // unchanged.
    if (Constants.OS_WINDOWS) {
      text = Strings.replace(text, "\r\n", "\n");
    }
    assert text != null;
    return text;
  }

  /**
   * Loops because one read may return fewer chars than asked. Hitting end of input before the
   * buffer is full throws EOFException, and an empty buffer returns at once.
   */
  public static void readFully(@NotNull Reader reader, @NotNull char[] buffer) throws IOException {
    int expected = buffer.length;
    int n = 0;
    while (n < expected) {
      int count = reader.read(buffer, n, expected - n);
      if (count < 0) throw new EOFException();
      n += count;
    }
  }

  /**
   * Same fill-or-EOFException loop as the Reader overload, for bytes.
   */
  public static void readFully(@NotNull InputStream stream, @NotNull byte[] buffer) throws IOException {
    int expected = buffer.length;
    int n = 0;
    while (n < expected) {
      int count = stream.read(buffer, n, expected - n);
      if (count < 0) throw new EOFException();
      n += count;
    }
  }

  @NotNull
  public static String readAscii(@NotNull File file) throws IOException {
    byte[] buffer = read(file);
    StringBuilder builder = new StringBuilder(buffer.length);
    for (byte b : buffer) {
      // Masking makes the byte unsigned, so 0xE9 gives 233 rather than -23. Every value of 128 or
      // more then becomes a space, so the result has one char per file byte.
      int val = 255 & (int) b;
      builder.append(val < 128 ? (char) val : ' ');
    }
    String result = builder.toString();
    assert result != null;
    return result;
  }

  /**
   * Bit values meant to be ORed for writeUtf8; MAKE_PARENTS | APPEND is 3, for example.
   */
  public static final class Flags {
    public static final int NONE = 0;
    public static final int MAKE_PARENTS = 1;
    public static final int APPEND = 2;
    public static final int LN = 4;
    public static final int TEXT_MODE = 8;
  }

  /**
   * Replaces any existing content of the file.
   */
  public static void write(@NotNull File file, @NotNull byte[] data) throws IOException {
    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
      stream.write(data);
    }
  }

  public static void append(@NotNull File file, @NotNull byte[] data) throws IOException {
    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file, /*append*/ true))) {
      stream.write(data);
    }
  }

  public static void writeUtf8(@NotNull File file, @NotNull String data) throws IOException {
    writeUtf8(file, data, Flags.NONE);
  }

  public static void writeTextFileUtf8(@NotNull File file, @NotNull String data) throws IOException {
    writeUtf8(file, data, Flags.TEXT_MODE);
  }

  /**
   * TEXT_MODE takes effect only on Windows, where each "\n" is written as "\r\n". LN adds one
   * trailing line end, "\r\n" in text mode and "\n" otherwise.
   */
  public static void writeUtf8(@NotNull File file, @NotNull String data, int flags) throws IOException {
    boolean makeParents = (flags & Flags.MAKE_PARENTS) != 0;
    boolean append = (flags & Flags.APPEND) != 0;
    boolean ln = (flags & Flags.LN) != 0;
    boolean textMode = Constants.OS_WINDOWS && ((flags & Flags.TEXT_MODE) != 0);

    if (makeParents) {
      // Creating parents before opening the stream lets a file in a missing directory be written
      // instead of failing to open.
      ensureParentDirsExist(file);
    }
    try (BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file, append))) {
      String dataToWrite = textMode ? Strings.replace(data, "\n", "\r\n") : data;
      writer.write(Strings.getUtf8Bytes(dataToWrite));
      if (ln) {
        if (textMode) {
          writer.write('\r');
        }
        writer.write('\n');
      }
    }
  }

  /**
   * The stream opened here is also closed by the reader inside readLines, and closing twice does
   * no harm.
   */
  public static String[] readLines(@NotNull File file) throws IOException {
    try (FileInputStream stream = new FileInputStream(file)) {
      return readLines(stream);
    }
  }

  public static String[] readLines(@NotNull InputStream stream) throws IOException {
    return readLines(stream, Strings.UTF_8);
  }

  /**
   * BufferedReader.readLine splits on "\n", "\r" or "\r\n" and drops the terminators. Closing the
   * reader also closes the caller's stream.
   */
  public static String[] readLines(@NotNull InputStream stream, @NotNull Charset encoding) throws IOException {
    ArrayList<String> result = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding))) {
      String line;
      while((line = reader.readLine()) != null) {
        result.add(line);
      }
    }
    return ArrayUtils.toStringArray(result);
  }

  public static boolean equalPaths(@Nullable File file1, @Nullable File file2) {
    // Two nulls count as equal, and exactly one null counts as unequal.
    if (file1 == null || file2 == null) return file1 == file2;
    String normalized1 = normalize(file1);
    String normalized2 = normalize(file2);
    // Compares canonical forms, so "a/../b" and "b" under the same directory match; on Windows
    // case is ignored too.
    if (Os.getCurrent().isWindows()) {
      return normalized1.equalsIgnoreCase(normalized2);
    } else {
      return normalized1.equals(normalized2);
    }
  }

  /**
   * mkdirs returns false when the directory already exists, so existence afterwards is what
   * decides success.
   */
  public static boolean mkdirsSafe(@NotNull File dir) {
    boolean result = dir.mkdirs();
    return result || dir.exists();
  }

  /**
   * Removes a file or a whole tree bottom-up. Files go in visitFile and each directory goes after
   * its content is gone, and fileOrDir itself goes last. Linked directories are deleted as links,
   * not entered.
   */
  public static boolean delete(@NotNull File fileOrDir) {
    final Flag error = new Flag();
    DirectoryVisitorAdapter v = new DirectoryVisitorAdapter() {
      @Override public void visitFile(@NotNull File f) {
        // Failures are recorded and the walk goes on, so as much as possible is deleted before
        // false is returned.
        if (!f.delete()) error.setFlag(true);
      }

      @Override
      public void visitDirectoryAfterVisitingContent(@NotNull File dir) {
        if (!dir.delete()) error.setFlag(true);
      }
    };
    if (fileOrDir.isDirectory()) {
      try {
        visitDirectoryInDepth(fileOrDir, v);
      } catch (IOException e) {
        // Neither callback throws IOException, so the checked exception is only rewrapped to
        // satisfy the signature.
        throw new RuntimeException(e); // not supposed to happen
      }
    }
    boolean result = fileOrDir.delete();
    return result && !error.getFlag();
  }

  public static boolean equalBinaryFiles(@NotNull final String base,
                                         @NotNull final String patch) throws IOException
  {
    // Different lengths answer false without opening either file, and the length check also keeps
    // the second stream from ending early below.
    if (new File(base).length() != new File(patch).length()) {
      return false;
    }

    try (final InputStream baseInputStream = new BufferedInputStream(new FileInputStream(base));
         final DataInputStream diffInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(patch))))
    {
      final byte[] buf1 = new byte[1024 * 128];
      final byte[] buf2 = new byte[buf1.length];
      int readBytes;
      while ((readBytes = baseInputStream.read(buf1)) != -1) {
        // readFully takes exactly as many bytes as the first stream just gave, which keeps both
        // files at the same offset for each compared chunk.
        diffInputStream.readFully(buf2, 0, readBytes);
        for (int i = 0; i < readBytes; i++) {
          if (buf1[i] != buf2[i]) {
            return false;
          }
        }
      }
      return true;
    }
  }

  @NotNull
  public static File[] listFilesSafe(@NotNull File dir) {
    File[] files = dir.listFiles();
    // listFiles returns null for a non-directory or an I/O error; callers get the shared empty
    // array instead.
    File[] result = Value.notNull(files, FILE_EMPTY_ARRAY);
    assert result != null;
    return result;
  }

  public static boolean isAllowedFileNameCharacter(char c) {
    // Rejects control characters below 32 and the nine characters in the string literal.
    return c >= 32 && "\\/<>|\":?*".indexOf(c) < 0;
  }

  /**
   * Treats a path as valid when it can be canonicalized; an IOException from getCanonicalPath
   * means invalid.
   */
  public static boolean isFileNameValid(@NotNull File file) {
    try {
      file.getCanonicalPath();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @NotNull
  public static String toFileNamePart(@NotNull String s) {
    StringBuilder result = new StringBuilder(s.length());
    for (int index = 0; index < s.length(); index++) {
      char c = s.charAt(index);
      if (isAllowedFileNameCharacter(c)) {
        result.append(c);
      } else {
        result.append('-');
      }
    }
    String fileName = result.toString();
    assert fileName != null;
    return fileName;
  }

  @NotNull
  public static String normalize(@NotNull File file) {
    try {
      String result = file.getCanonicalPath();
      if (result != null) return result;
    } catch (IOException ignore) {}
    // Fallback used only when canonicalization throws. On Windows the absolute path is lower-cased
    // so later comparisons still ignore case.
    String result = file.getAbsolutePath();
    if (Constants.OS_WINDOWS) result = result.toLowerCase();
    assert result != null;
    return result;
  }

  @NotNull
  public static String normalizeDirectory(@NotNull File directory) {
    String result = normalize(directory);
    // Guarantees one trailing separator, so "/tmp" gives "/tmp/" while "/" stays "/".
    if (!result.endsWith(File.separator)) {
      result = result + File.separator;
    }
    assert result != null;
    return result;
  }

  @NotNull
  public static File getTempDir() {
    return new File(Properties.java_io_tmpdir.valueNotNull());
  }

  @NotNull
  public static File getCanonicalFileOrThrow(@NotNull File dir) {
    File result;
    try {
      result = dir.getCanonicalFile();
    } catch (IOException exc) {
      throw new RuntimeException(exc);
    }
    assert result != null;
    return result;
  }

  /**
   * true if parent is higher (by the natural structure) in the directory tree than child,
   * false otherwise.
   */
  public static boolean isParent(@NotNull File parent, @NotNull File child) {
    parent = getCanonicalFileOrThrow(parent);
    child = getCanonicalFileOrThrow(child);
    // Starting from child's parent means a file is never its own parent. With /a and /a/b/c the
    // loop tests /a/b and then matches /a.
    File i = child.getParentFile();
    while (i != null) {
      if (i.equals(parent)) return true;
      i = i.getParentFile();
    }
    return false;
  }

  public static boolean hasExtension(@NotNull File file, @NotNull String extension) {
    return hasExtension(file.getName(), extension);
  }

  /**
   * A plain suffix test, so "x.tar.gz" has ".gz", "gz" and ".tar.gz" alike; the caller chooses
   * whether the dot is included.
   */
  public static boolean hasExtension(@NotNull String name, @NotNull String extension) {
    if (Os.getCurrent().isWindows()) {
      return Strings.endsWithIgnoreCase(name, extension);
    } else {
      return name.endsWith(extension);
    }
  }

  public static boolean hasName(@NotNull File file, @NotNull String name) {
    if (Constants.OS_WINDOWS) {
      return file.getName().equalsIgnoreCase(name);
    } else {
      return file.getName().equals(name);
    }
  }

  public static boolean nameStartsWith(@NotNull File file, @NotNull String prefix) {
    String name = file.getName();
    if (Constants.OS_WINDOWS) {
      return Strings.startsWithIgnoreCase(name, prefix);
    } else {
      return name.startsWith(prefix);
    }
  }

  @NotNull
  public static String getNameWithoutExtension(@NotNull String name) {
    // Only the last dot splits: "archive.tar.gz" gives "archive.tar", and a name with no dot is
    // returned whole.
    int indexOfDot = name.lastIndexOf('.');
    String result = indexOfDot == -1 ? name : name.substring(0, indexOfDot);
    assert result != null;
    return result;
  }

  @NotNull
  public static Pair<String, String> getNameAndExtension(@NotNull String fileName) {
    final String name = getNameWithoutExtension(fileName);
    // The extension keeps its dot: "a.txt" gives ("a", ".txt"), and "README" gives ("README", "").
    final String extension = fileName.substring(name.length());
    return new Pair<>(name, extension);
  }

  @NotNull
  public static String validateTempFilePrefix(@NotNull String prefix) {
    int length = prefix.length();
    if (length == 0) {
      return "___";
    } else if (length == 1) {
      String result = prefix + "__";
      assert result != null;
      return result;
    } else if (length == 2) {
      String result = prefix + "_";
      assert result != null;
      return result;
    } else {
      assert prefix != null;
      return prefix;
    }
  }

  @NotNull
  public static String getExtension(@NotNull String fileName) {
    int indexOfDot = fileName.lastIndexOf('.');
    // Includes the dot, so "a.txt" gives ".txt"; without a dot the result is empty.
    String result = indexOfDot == -1 ? "" : fileName.substring(indexOfDot);
    assert result != null;
    return result;
  }

  public static void setExecutableAttributeAsync(@NotNull File file) {
    Asserts.requireFalse(Constants.OS_WINDOWS);
    try {
      // Runs chmod in the parent directory with the bare name. exec returns without waiting for
      // the process, so no outcome is reported to the caller.
      Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile());
    } catch (Exception e) {
    }
  }

  @NotNull
  public static File[] toArray(@NotNull Collection<File> files) {
    File[] result = files.toArray(new File[0]);
    assert result != null;
    return result;
  }

  @NotNull
  public static File createTempFile(@NotNull String radix, @NotNull String suffix) throws IOException {
    File dir = FileUtil.getTempDir();
    Random random = new Random();
    int index = 1;
    while (true) {
      int runningNumber = index < 100 ? index : Math.abs(random.nextInt());
      File tempFile = new File(dir, radix + runningNumber + suffix);
      if (tempFile.createNewFile()) {
        assert tempFile != null;
        return tempFile;
      }
      index++;
    }
  }

  public static boolean canWrite(@NotNull File file) {
    // On Windows a directory's canWrite flag is probed for real by creating and deleting a file in
    // it; if creation fails the answer is false.
    if (Constants.OS_WINDOWS && file.isDirectory()) {
      try {
        File tempFile = File.createTempFile("yjp_chk_", ".tmp", file);
        delete(tempFile);
      } catch (IOException e) {
        return false;
      }
    }
    return file.canWrite();
  }

  /**
   * Does nothing when the file has no parent component or the parent already exists.
   */
  public static void ensureParentDirsExist(@NotNull File file) {
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
  }

  @NotNull
  public static File createTempDir(@NotNull String prefix) throws IOException {
    // The directory is created under the default temporary directory with a generated name that
    // starts with prefix.
    Path tmpDir = Files.createTempDirectory(prefix);
    File result = tmpDir.toFile();
    assert result != null;
    return result;
  }

  /**
   * Merges the tree under sourceDir into destDir. Directories are created in destDir before their
   * content and files are moved with replacement. Each emptied source subdirectory is removed
   * afterwards while sourceDir itself is kept. Any failure clears the flag, but the walk goes on,
   * so as much as possible is moved.
   */
  public static boolean moveDirContentToDir(@NotNull File sourceDir, @NotNull File destDir) {
    if (!destDir.isDirectory()) {
      throw new IllegalArgumentException("Not a directory: " + destDir);
    }
    if (!sourceDir.isDirectory()) {
      throw new IllegalArgumentException("Not a directory: " + sourceDir);
    }

    final Path sourcePath = sourceDir.toPath();
    final Path destPath = destDir.toPath();

    final Flag success = new Flag(true);
    try {
      Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
        @NotNull
        @Override
        public FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
          success.setFlag(false);
          FileVisitResult result = FileVisitResult.CONTINUE;
          assert result != null;
          return result;
        }

        @NotNull
        @Override
        public FileVisitResult postVisitDirectory(@NotNull Path dir, @Nullable IOException exc) {
          if (exc != null) {
            success.setFlag(false);
          } else {
            // sourceDir itself is kept; only subdirectories emptied by the moves are removed.
            if (!dir.equals(sourcePath)) {
              try {
                Files.delete(dir);
              } catch (IOException e) {
                success.setFlag(false);
              }
            }
          }
          FileVisitResult result = FileVisitResult.CONTINUE;
          assert result != null;
          return result;
        }

        @NotNull
        @Override
        public FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) {
          Path currentPathInSource = sourcePath.relativize(dir);
          Path targetPathInDest = destPath.resolve(currentPathInSource);

          File targetFile = targetPathInDest.toFile();
          // A missing target directory is created; when a failure skips a subtree, its files stay
          // in the source.
          if (!targetFile.exists()) {
            try {
              Files.createDirectory(targetPathInDest);
            } catch (IOException e) {
              success.setFlag(false);
              FileVisitResult result = FileVisitResult.SKIP_SUBTREE;
              assert result != null;
              return result;
            }
          } else if (targetFile.isFile()) {
            try {
              Files.delete(targetPathInDest);
              Files.createDirectory(targetPathInDest);
            } catch (IOException e) {
              success.setFlag(false);
              FileVisitResult result = FileVisitResult.SKIP_SUBTREE;
              assert result != null;
              return result;
            }
          }

          FileVisitResult result = FileVisitResult.CONTINUE;
          assert result != null;
          return result;
        }

        @NotNull
        @Override
        public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
          Path currentPathInSource = sourcePath.relativize(file);
          Path targetPathInDest = destPath.resolve(currentPathInSource);

          File targetFile = targetPathInDest.toFile();
          // A file cannot replace a directory, so it stays in the source. Its parent then is not
          // empty, so the later delete fails too and success stays false.
          if (targetFile.isDirectory()) {
            success.setFlag(false);
            FileVisitResult result = FileVisitResult.CONTINUE;
            assert result != null;
            return result;
          }

          try {
            // REPLACE_EXISTING lets a source file overwrite a same-named file already in destDir.
            Files.move(file, targetPathInDest, StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException e) {
            success.setFlag(false);
          }
          FileVisitResult result = FileVisitResult.CONTINUE;
          assert result != null;
          return result;
        }
      });
    } catch (IOException e) {
      success.setFlag(false);
    }

    return success.getFlag();
  }

  /**
   * Logs the IOException and reports false instead of throwing.
   */
  public static boolean restrictAccessSafe(@NotNull File file) {
    try {
      restrictAccess(file);
      return true;
    } catch (IOException exc) {
      Logger.error("Cannot restrict access to " + file, exc);
      return false;
    }
  }

  public static void restrictAccess(@NotNull File file) throws IOException {
    // Creates the file if it is absent so the permissions can be set before any content is
    // written.
    file.createNewFile();
    if (!Constants.OS_WINDOWS) {
      Set<PosixFilePermission> perm = new HashSet<>();
      perm.add(PosixFilePermission.OWNER_READ);
      perm.add(PosixFilePermission.OWNER_WRITE);
      // Replaces all permission bits with owner read and write only, so group and others lose all
      // access.
      Files.setPosixFilePermissions(file.toPath(), perm);
    }
  }

  /**
   * Any error, including a missing path or a plain file, yields false.
   */
  public static boolean isEmptyDir(@NotNull File dir) {
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir.toPath())) {
      return !dirStream.iterator().hasNext();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * No-op callbacks plus a stop flag; subclasses override only the callbacks they need and call
   * stopIterations to end a walk.
   */
  public static class DirectoryVisitorAdapter implements DirectoryVisitor {

    private boolean myStopped;

    @Override
    public boolean isStopped() {
      return myStopped;
    }

    /**
     * Final, so the stop flag that isStopped reports always reflects calls to this method.
     */
    public final void stopIterations() {
      myStopped = true;
    }

    @Override
    public void visitFile(@NotNull File f) throws IOException {}

    @Override
    public void visitDirectoryBeforeVisitingContent(@NotNull File dir) throws IOException {}

    @Override
    public void visitDirectoryAfterVisitingContent(@NotNull File dir) throws IOException {}
  }
}
