/*
 * File and stream helpers: copying streams, comparing and splitting paths, walking directories
 * with a FileVisitor, reading lines through a LineHandler, and writing or appending text and bytes
 * after creating missing parent directories. Platform.IS_WINDOWS switches path comparison and
 * suffix matching to ignore case. walkTree calls enterDirectory, recurses, then calls
 * leaveDirectory for each subdirectory, and deleteRecursively relies on that order to empty a
 * directory before deleting it. Methods that open a stream themselves close it in a finally block,
 * while those that receive a stream leave closing to the caller.
 */
package com.alvero.util;

import com.alvero.Platform;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.charset.Charset;

public final class FileUtils {

  /**
   * Copies in 4096-byte chunks until end of stream; neither stream is flushed or closed here.
   */
  public static void copy(InputStream is, OutputStream os) throws IOException {
    if (is == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (os == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    byte[] buffer = new byte[4096];
    int r;
    while ((r = is.read(buffer)) != -1) {
      os.write(buffer, 0, r);
    }
  }


  public static boolean isSameFile(File f1, File f2) {
    if (f1 == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (f2 == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Compares canonical path strings and ignores case on Windows, so two spellings of one file,
    // such as one containing "..", compare equal when canonicalization succeeds.
    return Platform.IS_WINDOWS
        ? canonicalPath(f1).equalsIgnoreCase(canonicalPath(f2))
        : canonicalPath(f1).equals(canonicalPath(f2));
  }
  

  public static String canonicalPath(File f) {
    if (f == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String r;
    try {
      r = f.getCanonicalPath();
      if (r == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return r;
    } catch (IOException ex) {
      // If canonicalization throws, the absolute path is used instead, lowercased on Windows; a
      // canonical result is returned as is.
      r = f.getAbsolutePath();
      r = Platform.IS_WINDOWS ? r.toLowerCase() : r;
      if (r == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return r;
    }
  }

  public static boolean fileNameEndsWith(File f, String s) {
    if (f == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (s == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return endsWithIgnoreCase(f.getName(), s);
  }
  
  public static boolean endsWithIgnoreCase(String path, String extension ){
    if (path == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (extension == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // On Windows only path is lowercased, so extension has to be given in lowercase to match:
    // "A.TXT" matches ".txt" but not ".TXT". On other platforms the match is case-sensitive.
    return Platform.IS_WINDOWS
        ? path.toLowerCase().endsWith(extension)
        : path.endsWith(extension);
  }
  

  public static String removeExtension(String path) {
    if (path == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The last dot anywhere in the string counts, including one in a directory name: "a.b/c" gives
    // "a", and "x.tar.gz" gives "x.tar".
    int r = path.lastIndexOf('.');
    String result = (r == -1) ? path : path.substring(0, r);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
  

  public static String getExtension(String path) {
    if (path == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int r = path.lastIndexOf('.');
    // The result keeps the dot: "x.tar.gz" gives ".gz", and a string without a dot gives an empty
    // string.
    String result = (r == -1) ? "" : path.substring(r);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }


  public interface FileVisitor {
    void visitFile(File f) throws IOException;
    void enterDirectory(File dir) throws IOException;
    void leaveDirectory(File dir) throws IOException;
  }

  /**
   * Accepts every callback and does nothing beyond null checks, so subclasses override only the
   * callbacks they need.
   */
  public static class NoOpFileVisitor implements FileVisitor {
    @Override
    public void visitFile(File f) throws IOException {
      if (f == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
    }
    
    @Override
    public void enterDirectory(File dir) throws IOException {
      if (dir == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
    }
    
    @Override
    public void leaveDirectory(File dir) throws IOException {
      if (dir == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
    }
  }

  
  /**
   * Visits the contents of dir depth-first, and dir itself gets no enter or leave call. When
   * listFiles returns null, as for a non-directory or an I/O error, the walk ends silently;
   * entries come in listFiles order.
   */
  public static void walkTree(File dir, FileVisitor fileVisitor) throws IOException {
    if (dir == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (fileVisitor == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      // Symbolic links to directories are not descended; they go to visitFile like ordinary files,
      // which also keeps link cycles from recursing.
      if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
        fileVisitor.enterDirectory(file);
        walkTree(file, fileVisitor);
        fileVisitor.leaveDirectory(file);
      } else {
        fileVisitor.visitFile(file);
      }
    }
  }


  /**
   * Goes only one level deep: every entry, directories included, is passed to visitFile.
   */
  public static void walkChildren(File dir, FileVisitor fileVisitor) throws IOException {
    if (dir == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (fileVisitor == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      fileVisitor.visitFile(file);
    }
  }
  
  /**
   * Appends everything the reader yields to s; the reader stays open.
   */
  public static void readInto(Reader reader, StringBuilder s) throws IOException {
    if (reader == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (s == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    char[] buffer = new char[4096];
    for (int r; (r = reader.read(buffer, 0, buffer.length)) != -1; ) {
      s.append(buffer, 0, r);
    }
  }
  
  public static byte[] readBytes(File file) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    byte[] bytes = BinaryFiles.readFile(file);
    if (bytes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return bytes;
  }
  

  public static String readText(File file) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String text = StringUtils.fromBytes(readBytes(file));
    if (text == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return text;
  }

  /**
   * onLine always returns true, so a subclass sees every line and cannot stop forEachLine early.
   */
  public static abstract class AbstractLineHandler implements LineHandler {
    
    protected abstract void handleLine(String s, int lineNo);
    
    @Override
    public boolean onLine(String s, int lineNo) {
      if (s == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      handleLine(s, lineNo);
      return true;
    }
  }


  public interface LineHandler {
    boolean onLine(String s, int lineNo);
  }    


  public static void forEachLine(
      InputStream is,
      Charset charset,
      LineHandler lineHandler
  ) throws IOException {
    if (is == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (charset == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (lineHandler == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // Line numbers start at 1, readLine strips line terminators, and a false from the handler
    // stops reading. The reader is not closed, so is stays open for the caller, though it may have
    // been read ahead past the last line handled.
    BufferedReader r = new BufferedReader(new InputStreamReader(is, charset));
    String line;
    int lineNo = 1;
    while ((line = r.readLine()) != null) {
      if (!lineHandler.onLine(line, lineNo)) {
        break;
      }
      lineNo++;
    }
  }


  public static void forEachLine(InputStream is, LineHandler lineHandler) throws IOException { 
    if (is == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (lineHandler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Reads with the charset StringUtils.UTF_8.
    forEachLine(is, StringUtils.UTF_8, lineHandler);
  }

  public static void forEachLine(File file, LineHandler lineHandler) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (lineHandler == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    InputStream is = new BufferedInputStream(new FileInputStream(file));
    // The file stream is closed even when the handler throws.
    try {
      forEachLine(is, lineHandler);
    } finally {
      is.close();
    }
  }
   
  /**
   * Opens the file in append mode and creates it if it is absent; the newline is always "\n",
   * whatever the platform. Closing the writer in finally flushes the buffered text.
   */
  private static void writeAppend(File file, String text, boolean withNewline) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (text == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    createParentDirs(file);
    Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, true)), StringUtils.UTF_8);
    try {
      writer.write(text);
      if (withNewline) {
        writer.write("\n");
      }
    } finally {
      writer.close();
    }
  }

  public static void append(File file, String text) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (text == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    writeAppend(file, text, false);
  }


  public static void appendLine(File file, String text) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (text == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    writeAppend(file, text, true);
  }

  private static void createParentDirs(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    File parent = file.getParentFile();
    // If mkdirs cannot create the directories, the FileOutputStream constructor that follows
    // throws FileNotFoundException.
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
  }

  public static void writeText(File file, String text) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (text == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    createParentDirs(file);
    // Opens without append, so any existing content is replaced.
    Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StringUtils.UTF_8);
    try {
      writer.write(text);
    } finally {
      writer.close();
    }
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (bytes == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    createParentDirs(file);
    OutputStream s = new BufferedOutputStream(new FileOutputStream(file, false));
    try {
      s.write(bytes);
    } finally {
      s.close();
    }
  }

  /**
   * Deletes a file, or a directory tree from the bottom up: files in visitFile, each subdirectory
   * in leaveDirectory after its contents, and then the top entry itself. Returns true if any
   * single delete succeeded, not only when everything was removed.
   */
  public static boolean deleteRecursively(File file) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final ChangeFlag changed = new ChangeFlag();
    if (file.isDirectory()) {
      FileVisitor deleter = new NoOpFileVisitor() {
        @Override
        public void visitFile(File f) {
          if (f == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          boolean deleted = f.delete();
          changed.set(deleted | changed.get());
        }

        @Override
        public void leaveDirectory(File dir) {
          if (dir == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          boolean deleted = dir.delete();
          changed.set(deleted | changed.get());
        }
      };
      walkTree(file, deleter);
    }
    // The top entry is deleted last, once its contents are gone.
    return file.delete() | changed.get();
  }

  
  public static String normalizePath(String path) {
    if (path == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Backslashes become slashes first, so ~\docs is expanded too: a leading "~/" is replaced by
    // the user home's absolute path plus '/', or by "C:/" on Windows.
    String r = path.replace('\\', '/');
    if (r.startsWith("~/")) {
      String prefix = Platform.IS_WINDOWS ? "C:/" : Platform.USER_HOME.getAbsolutePath() + '/';
      r = prefix + r.substring(2);
      if (r == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return r;
    }
    if (path == null) {
      throw new IllegalStateException("Method must not return null");
    }
    // Paths without "~/" are returned with backslashes replaced by forward slashes.
    return r;
  }

  public static File toFile(String path) {
    if (path == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The File is built from the normalized form, so "~/" paths resolve against the prefix that
    // normalizePath chooses.
    File f = new File(normalizePath(path));
    if (f == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return f;
  }
}
