package com.alvero.util;

import com.alvero.ProfilerConfig;
import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.files.StringUtils;
import com.alvero.checks.Nullable;
import com.alvero.i.logging.Logger;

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
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Static helpers for working with {@link File}.
 */
public final class FileUtils {

    /**
     * A file constant to use instead of {@code null}.
     */
    public static final File[] EMPTY_FILES = new File[0];

    /**
     * Determines whether the given file is inside the given dir.
     */
    public static boolean isDescendantOf(@NotNull File ancestor, @NotNull File descendant) {
        // Both sides are canonicalized so that "..", "." and symbolic links cannot make a path
        // look inside or outside the dir; a failure here surfaces as RuntimeException from
        // canonicalFile.
        File canonicalParent = canonicalFile(ancestor);
        // The walk starts at the parent, so a file is never reported as its own descendant:
        // isDescendantOf(d, d) is false.
        File file = canonicalFile(descendant).getParentFile();
        for (; file != null; file = file.getParentFile()) {
            if (file.equals(canonicalParent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the given input stream contents and writes them to the given output stream.
     */
    public static void copyStream(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) throws IOException {
        // 1 << 12 = 4096 bytes per chunk. Neither stream is closed; the caller owns both.
        byte[] buffer = new byte[1 << 12];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Copy the given file to the destination.
     */
    public static void copyFile(@NotNull File src, @NotNull File dest) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            // Opening the output truncates dest; the nested blocks close the output before the
            // input.
            try (OutputStream out = new FileOutputStream(dest)) {
                copyStream(in, out);
            }
        }
    }

    /**
     * Returns the contents of the given stream.
     */
    public static @NotNull
    byte[] readAllBytes(@NotNull InputStream stream) throws IOException {
        try (ByteArrayOutputStream s = new ByteArrayOutputStream()) {
            copyStream(stream, s);
            s.flush();
            return s.toByteArray();
        }
    }

    /**
     * Reads all characters from the given reader into the {@code output} builder.
     */
    public static void readAllInto(@NotNull Reader reader, @NotNull StringBuilder output) throws IOException {
        char[] buf = new char[1 << 12];
        int len;
        while ((len = reader.read(buf, 0, buf.length)) != -1) {
            output.append(buf, 0, len);
        }
    }

    /**
     * A wrapper around {@link File#getCanonicalFile()} that never throws {@link IOException}.
     */
    public static @NotNull
    File canonicalFile(@NotNull File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the canonical path of this file. If canonical path cannot be resolved for some reason, the absolute path is returned instead.
     */
    public static @NotNull
    String canonicalPath(@NotNull File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException ex) {
            String absPath = file.getAbsolutePath();
            // The fallback path is lower-cased only when ProfilerConfig.isWindows is set.
            return ProfilerConfig.isWindows ? absPath.toLowerCase() : absPath;
        }
    }

    /**
     * Same as {@link #canonicalPath(File)} but if the path doesn't end with a trailing separator, one is added.
     */
    public static @NotNull
    String canonicalPathWithSeparator(@NotNull File file) {
        String path = canonicalPath(file);
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Is convenience method for:
     * <pre><code>
     * return {@linkplain #endsWithCaseAware(String, String) endsWithCaseAware}({@linkplain File#getName() file.getName()}, suffix);
     * </code></pre>
     */
    public static boolean nameEndsWith(@NotNull File file, @NotNull String suffix) {
        return endsWithCaseAware(file.getName(), suffix);
    }

    /**
     * Returns {@code str.endsWith(suffix)} except on Windows where the comparison will be case insensitive.
     */
    public static boolean endsWithCaseAware(@NotNull String str, @NotNull String suffix) {
        return Os.getCurrent().isWindows() ? StringUtils.endsWithIgnoreCase(str, suffix) : str.endsWith(suffix);
    }

    /**
     * Case aware check for equality of a file name and the given {@code name}.
     */
    public static boolean nameEqualsCaseAware(@NotNull File file, @NotNull String name) {
        return ProfilerConfig.isWindows ? file.getName().equalsIgnoreCase(name) : file.getName().equals(name);
    }

    /**
     * Case aware check for whether the given {@code file} name starts with the given {@code prefix}.
     */
    public static boolean nameStartsWithCaseAware(@NotNull File file, @NotNull String prefix) {
        String fileName = file.getName();
        // On Windows, the name and the prefix are compared ignoring case.
        return ProfilerConfig.isWindows ? StringUtils.startsWithIgnoreCase(fileName, prefix) : fileName.startsWith(prefix);
    }

    /**
     * Removes extension, if any, from the given {@link File#getName() file name}.
     * <p/>
     * If the file has no extension, returns the given name unchanged.
     */
    public static @NotNull
    String removeExtension(@NotNull String fileName) {
        // The last dot counts, e.g. "a.tar.gz" gives "a.tar", and ".bashrc" gives "".
        int p = fileName.lastIndexOf('.');
        return p == -1 ? fileName : fileName.substring(0, p);
    }

    /**
     * Splits extension, if any, from the given file name.
     * <p/>
     * If the file has no extension, returns the given name unchanged as the first value of the pair, and {@code ""} as the second.
     */
    public static @NotNull
    Pair<String, String> splitExtension(@NotNull String fileName) {
        // The extension is whatever removeExtension dropped, dot included: "a.tar.gz" gives
        // ("a.tar", ".gz"), "noext" gives ("noext", "").
        String name = removeExtension(fileName);
        String extension = fileName.substring(name.length());
        return new Pair<String, String>(name, extension);
    }

    /**
     * Returns {@code name} if it is no shorter than 3 characters, or the {@code name} with a suffix of {@code '_'}s to make its length 3 characters.
     */
    public static @NotNull
    String padToThreeChars(@NotNull String name) {
        // For example "" gives "___", "a" gives "a__", "ab" gives "ab_".
        switch (name.length()) {
            case 0:
                return "___";
            case 1:
                return name + "__";
            case 2:
                return name + '_';
        }
        return name;
    }

    /**
     * Returns file extension (with a leading dot) extracted from the given name, or
     * <code>&quot;&quot;</code> if the name does not contain a dot.
     */
    public static @NotNull
    String getExtensionWithDot(@NotNull String fileName) {
        int p = fileName.lastIndexOf('.');
        // Includes the dot: "a.tar.gz" gives ".gz".
        return p == -1 ? "" : fileName.substring(p);
    }

    /**
     * Tries to make given file executable.
     */
    public static void makeExecutable(@NotNull File file) {
        // Requires ProfilerConfig.isWindows to be unset.
        Assertions.requireFalse(ProfilerConfig.isWindows);

        try {
            String[] cmd = {"chmod", "ugoa+x", file.getName()};
            // chmod runs in the parent dir with the bare name and is waited for; every error is
            // ignored, so success is not reported.
            Runtime.getRuntime().exec(cmd, null, file.getParentFile()).waitFor();
        } catch (Exception ignored) {
        }
    }

    public static @NotNull
    File[] toFileArray(@NotNull Collection<File> files) {
        return files.toArray(new File[0]);
    }

    public static String javaExecutablePath(boolean windowed) {
        String javaHome = Properties.java_home.value();
        String unixRelPath = "bin/java";
        String windowsRelPath = windowed ? "bin\\javaw.exe" : "bin\\java.exe";
        // For example JAVA_HOME /opt/jdk gives /opt/jdk/bin/java; on Windows, with windowed
        // true it gives JAVA_HOME\bin\javaw.exe.
        return new File(javaHome, ProfilerConfig.isWindows ? windowsRelPath : unixRelPath).getAbsolutePath();
    }

    /**
     * Expands leading {@code ~/} in the given path.
     */
    public static @NotNull
    String expandHomePath(@NotNull String path) {
        String result = path;
        // Only a leading "~/" is expanded; "~" alone or "~name/..." are returned unchanged.
        if (path.startsWith("~/")) {
            String home = Properties.user_home.value();
            result = home + "/" + path.substring("~/".length());
        }
        return result;
    }

    /**
     * Returns a new file created with path expanded by {@link #expandHomePath(String) expandHomePath}.
     */
    public static @NotNull
    File fileFromHomePath(@NotNull String path) {
        return new File(expandHomePath(path));
    }

    /**
     * Walks given {@code file} recursively.
     */
    public static void walkTree(@NotNull File file, @NotNull FileTreeVisitor v) {
        // The stop flag is checked before listing and after every callback so stop() takes effect
        // immediately; the given root itself is never passed to a callback.
        if (v.isStopped()) {
            return;
        }

        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // visited.
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                // Order per directory: enterDirectory, its whole subtree, then leaveDirectory.
                v.enterDirectory(child);
                if (v.isStopped()) {
                    return;
                }

                walkTree(child, v);

                v.leaveDirectory(child);
                if (v.isStopped()) {
                    return;
                }
            } else {
                v.visitFile(child);
                if (v.isStopped()) {
                    return;
                }
            }
        }
    }

    public static void forEachChild(@NotNull File file, @NotNull FileTreeVisitor v) {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }

        // Every child, directories included, goes to visitFile; nothing recurses and isStopped is
        // not checked.
        for (File child : children) {
            v.visitFile(child);
        }
    }

    /**
     * Reads file contents as bytes.
     */
    public static @NotNull
    byte[] readFileBytes(@NotNull File file) throws IOException {
        long len = file.length();
        // Integer.MAX_VALUE - 8 keeps the length within what an int-sized byte array can hold.
        if (len > Integer.MAX_VALUE - 8) {
            throw new IOException("File is too big: " + file.getAbsolutePath());
        }

        return readBytesOfLength(file, (int) len);
    }

    /**
     * Same as {@link #readFileBytes(File)} but allows to explicitly specify how many bytes to read.
     */
    public static @NotNull
    byte[] readBytesOfLength(@NotNull File file, int length) throws IOException {

        // Exactly length bytes are read; readFully throws EOFException if the file holds fewer,
        // and extra bytes are ignored.
        byte[] result = new byte[length];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(result);
        }
        return result;
    }

    /**
     * Returns stream contents as text.
     */
    public static @NotNull
    String readStreamText(@NotNull InputStream in) throws IOException {
        return StringUtils.fromUtf8Bytes(readAllBytes(in));
    }

    /**
     * Returns file contents as text.
     */
    public static @NotNull
    String readFileText(@NotNull File file) throws IOException {
        return StringUtils.fromUtf8Bytes(readFileBytes(file));
    }

    /**
     * Same as {@link #readFileText(File)} but returns {@code null} on {@link IOException}.
     */
    public static @Nullable
    String readFileTextOrNull(@NotNull File file) {
        try {
            return readFileText(file);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reads file as text and, on Windows, replaces {@code \r\n} with {@code \n}
     */
    public static @NotNull
    String readFileTextUnixNewlines(@NotNull File file) throws IOException {
        String text = FileUtils.readFileText(file);
        return ProfilerConfig.isWindows ? StringUtils.replace(text, "\r\n", "\n") : text;
    }

    /**
     * Same as {@link Reader#read(char[])} but fills the whole buffer and throws {@link EOFException} if can't read enough characters.
     */
    public static void readFully(@NotNull Reader reader, @NotNull char[] buf) throws IOException {
        int total = buf.length;
        int offset = 0;
        while (offset < total) {
            int read = reader.read(buf, offset, total - offset);
            // Zero-length buffers return at once; a short read just loops until the buffer is full
            // or the stream ends.
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    /**
     * Same as {@link InputStream#read(byte[])} but fills the whole buffer and throws {@link EOFException} if can't read enough bytes.
     */
    public static void readFully(@NotNull InputStream in, @NotNull byte[] buf) throws IOException {
        int total = buf.length;
        int offset = 0;
        while (offset < total) {
            int read = in.read(buf, offset, total - offset);
            // Zero-length buffers return at once; a short read just loops until the buffer is full
            // or the stream ends.
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    /**
     * Converts file contents to a {@link String} using as lenient conversion as possible: just replaces chars points > 127 with a space.
     */
    public static @NotNull
    String readFileAsAscii(@NotNull File file) throws IOException {
        byte[] bytes = readFileBytes(file);
        StringBuilder sb = new StringBuilder(bytes.length);

        for (byte b : bytes) {
            // bytes over 127 are replaced with a space:
            int v = b & 0xFF; // force byte to positive int
            // For example byte 0xE9 gives v = 233, so a space is appended; the result always has
            // one char per byte.
            char c = v < 128 ? (char) v : ' ';
            sb.append(c);
        }

        return sb.toString();
    }

    public static void writeText(@NotNull File file, @NotNull String text, int flags) throws IOException {
        boolean createParentDirs = (flags & WriteFlags.CREATE_PARENT_DIRS) != 0;
        boolean append = (flags & WriteFlags.APPEND) != 0;
        boolean extraNewline = (flags & WriteFlags.NEWLINE) != 0;
        // CRLF has effect only when ProfilerConfig.isWindows is set; otherwise text is written
        // unchanged.
        boolean unixToCrlf = ProfilerConfig.isWindows && (flags & WriteFlags.CRLF) != 0;

        if (createParentDirs) {
            createParentDirs(file);
        }

        // APPEND keeps existing content; without it the file is truncated.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, append))) {
            // "a\nb" becomes "a\r\nb" with conversion on.
            byte[] content = StringUtils.getUtf8Bytes(unixToCrlf ? StringUtils.replace(text, "\n", "\r\n") : text);
            out.write(content);
            if (extraNewline) {
                // The extra newline follows the same line-end style as the converted text.
                if (unixToCrlf) {
                    out.write('\r');
                }
                out.write('\n');
            }
        }
    }

    public static void writeBytes(@NotNull File file, @NotNull byte[] bytes) throws IOException {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(bytes);
        }
    }

    public static void appendBytes(@NotNull File file, @NotNull byte[] bytes) throws IOException {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true))) {
            out.write(bytes);
        }
    }

    /**
     * Writes given text.
     */
    public static void writeString(@NotNull File file, @NotNull String text) throws IOException {
        writeText(file, text, WriteFlags.NONE);
    }

    /**
     * Writes given text.
     * <p>
     * Replaces '\n' with '\r\n' on windowz only.
     */
    public static void writeStringWithCrlf(@NotNull File file, @NotNull String text) throws IOException {
        writeText(file, text, WriteFlags.CRLF);
    }

    /**
     * Reads all lines from given {@code file} using {@linkplain StringUtils#UTF8} encoding.
     */
    public static String[] readLines(@NotNull File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return readLinesFromStream(in);
        }
    }

    /**
     * Reads all lines from given {@code in} using {@linkplain StringUtils#UTF8} encoding.
     */
    public static String[] readLinesFromStream(@NotNull InputStream in) throws IOException {
        return FileUtils.readLinesWithCharset(in, StringUtils.UTF8_CHARSET);
    }

    public static String[] readLinesWithCharset(@NotNull InputStream in, @NotNull Charset charset) throws IOException {
        List<String> result = new ArrayList<String>();
        // Closing the reader also closes the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        }
        return ArrayUtils.toStringArray(result);
    }

    /**
     * Various options for use by {@link FileUtils#writeText(File, String, int)} method.
     */
    public static final class WriteFlags {
        public static final int NONE = 0;

        /**
         * Create parent dirs if they do not exist.
         */
        public static final int CREATE_PARENT_DIRS = 1;

        /**
         * Append to file if it exists instead of overwriting.
         */
        public static final int APPEND = 2;

        /**
         * Add a newline at the end.
         */
        public static final int NEWLINE = 4;

        /**
         * Replace '\n' with '\r\n' on windows only.
         */
        public static final int CRLF = 8;
    }

    public static boolean isSameFile(@Nullable File file1, @Nullable File file2) {
        // Two nulls count as the same file; one null never matches a file.
        if (file1 == null || file2 == null) {
            return file1 == file2;
        }

        if (Os.getCurrent().isWindows()) {
            return FileUtils.canonicalPath(file1).equalsIgnoreCase(FileUtils.canonicalPath(file2));
        } else {
            return FileUtils.canonicalPath(file1).equals(FileUtils.canonicalPath(file2));
        }
    }

    /**
     * @return true if the specified dir is ensured to exists, false if there were errors creating it.
     */
    public static boolean ensureDirectory(@NotNull File dir) {
        // mkdirs returns false when the dir already exists, hence the exists check.
        return dir.mkdirs() || dir.exists();
    }

    /**
     * Returns true if everything was successfully deleted.
     */
    public static boolean deleteRecursively(@NotNull File root) {
        // Deletion errors are only recorded, so the walk still tries to delete everything else.
        final Flag failed = new Flag();

        // walkTree calls leaveDirectory after a directory's children were visited, so each
        // directory is deleted only after its contents.
        if (root.isDirectory()) {
            walkTree(root, new DefaultFileTreeVisitor() {
                @Override
                public void visitFile(@NotNull File file) {
                    if (!file.delete()) {
                        failed.setFlag(true);
                    }
                }

                @Override
                public void leaveDirectory(@NotNull File dir) {
                    if (!dir.delete()) {
                        failed.setFlag(true);
                    }
                }
            });
        }

        // The root is deleted last; the result is true only when both the root deletion and every
        // nested deletion succeeded.
        return root.delete() && !failed.getFlag();
    }

    /**
     * Compares two files bytewise and returns true if they are equal.
     */
    public static boolean haveSameContent(@NotNull String file1, @NotNull String file2) throws IOException {
        // Differing lengths settle the answer without opening either file.
        if (new File(file1).length() != new File(file2).length()) {
            return false;
        }

        try (InputStream input1 = new BufferedInputStream(new FileInputStream(file1))) {
            try (DataInputStream input2 = new DataInputStream(new BufferedInputStream(new FileInputStream(file2)))) {

                // 1 << 17 = 131072 bytes per chunk.
                byte[] buffer1 = new byte[1 << 17];
                byte[] buffer2 = new byte[buffer1.length];
                int len;
                while ((len = input1.read(buffer1)) != -1) {
                    // readFully on the second stream reads exactly as many bytes as the first read
                    // returned, so chunks line up even when read returns short counts; an
                    // EOFException means the second file ended early.
                    input2.readFully(buffer2, 0, len);
                    for (int i = 0; i < len; i++) {
                        if (buffer1[i] != buffer2[i]) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Convenience alternative for {@link File#listFiles()} that returns a dedicated constant instead of {@code null}.
     */
    public static @NotNull
    File[] listFilesOrEmpty(@NotNull File file) {
        // The shared empty array has no elements to modify, so handing it out to every caller is
        // harmless.
        return Values.firstNonNull(file.listFiles(), EMPTY_FILES);
    }

    /**
     * If the given char can be used in a file name.
     */
    public static boolean isValidFileNameChar(char c) {
        final String FORBIDDEN_SYMBOLS = "\\/<>|\":?*";

        // Control chars below 32 are rejected along with the listed symbols.
        boolean goodSymbol = c >= 32 && FORBIDDEN_SYMBOLS.indexOf(c) < 0;
        return goodSymbol;
    }

    /**
     * Tries to resolve {@code file}'s canonical path and returns {@code false} if not possible.
     */
    public static boolean isCanonicalPathResolvable(@NotNull File file) {
        try {
            file.getCanonicalPath();
            return true;
        } catch (IOException probablyInvalidFileNamePart) {
            return false;
        }
    }

    /**
     * Replaces disallowed file name characters with {@code '-'}.
     */
    public static @NotNull
    String sanitizeFileName(@NotNull String name) {
        // Length is preserved: "a:b?" becomes "a-b-".
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (isValidFileNameChar(c)) {
                sb.append(c);
            } else {
                sb.append('-');
            }
        }
        return sb.toString();
    }

    /**
     * Returns temp directory as configured by {@link SystemProperties#JAVA_IO_TMPDIR java.io.tmpdir}.
     */
    public static @NotNull
    File getTempDir() {
        return new File(Properties.java_io_tmpdir.value());
    }

    /**
     * Creates a new temporary file in {@link #getTempDir() temp dir}.
     */
    public static @NotNull
    File createTempFile(@NotNull String prefix, @NotNull String suffix) throws IOException {
        File dir = getTempDir();
        Random random = new Random();
        // Names go prefix1suffix, prefix2suffix up to prefix99suffix, then random numbers; the
        // loop runs until createNewFile succeeds and passes on its IOException, for example when
        // the dir does not exist.
        for (int i = 1; ; i++) {
            // small sequential numbers first, random ones after that
            int number = i < 100 ? i : Math.abs(random.nextInt());
            File result = new File(dir, prefix + number + suffix);
            // createNewFile is atomic, so an existing file is never reused or overwritten.
            if (result.createNewFile()) {
                return result;
            }
        }
    }

    public static boolean isWritable(@NotNull File file) {
        if (ProfilerConfig.isWindows && file.isDirectory()) {
            try {
                // With ProfilerConfig.isWindows set, a directory is probed by actually creating
                // and then deleting a file in it; failing to create one yields false.
                FileUtils.deleteRecursively(File.createTempFile("yjp_chk_", ".tmp", file));
            } catch (IOException ex) {
                return false;
            }
        }

        return file.canWrite();
    }

    /**
     * Creates parent dirs recursively.
     */
    public static void createParentDirs(@NotNull File file) {
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
    }

    /**
     * Same as {@link Files#createTempDirectory(String, java.nio.file.attribute.FileAttribute[])}
     */
    public static @NotNull
    File createTempDirectory(@NotNull String prefix) throws IOException {
        Path path = Files.createTempDirectory(prefix);
        return path.toFile();
    }

    /**
     * Moves the contents of the sourceFile directory to the destinationDirectory directory. If a subfolder
     * 'subfolder' exists in the sourceFile directory, a subfolder with the same name will be created in the
     * destinationFile directory. If a file with the same name exists in the destinationFile directory folder
     * it will be overwritten.
     *
     * @return true if everything was moved without errors
     */
    public static boolean moveDirectoryContents(@NotNull File sourceDirectory, @NotNull File destinationDirectory) {
        if (!destinationDirectory.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + destinationDirectory);
        }

        if (!sourceDirectory.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + sourceDirectory);
        }

        final Path source = sourceDirectory.toPath();
        final Path target = destinationDirectory.toPath();
        // The flag starts true and each handler below sets it to false on any error, so it ends up
        // meaning "everything moved without errors", the value returned at the end.
        final Flag ok = new Flag(true);

        try {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

                @NotNull
                @Override
                public FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException ioException) {
                    ok.setFlag(false);
                    return FileVisitResult.CONTINUE;
                }

                @NotNull
                @Override
                public FileVisitResult preVisitDirectory(@NotNull Path directory, @NotNull BasicFileAttributes basicFileAttributes) {
                    // Mirrors the source subtree under the target, e.g. source/a/b maps to
                    // target/a/b.
                    Path targetDirectory = target.resolve(source.relativize(directory));
                    try {
                        File targetAsFile = targetDirectory.toFile();

                        if (!targetAsFile.exists()) {
                            Files.createDirectory(targetDirectory);
                        } else if (targetAsFile.isFile()) {
                            Files.delete(targetDirectory);
                            Files.createDirectory(targetDirectory);
                        }
                    } catch (IOException ioException) {
                        ok.setFlag(false);
                        // Nothing can be moved below a directory that could not be created, so its
                        // whole subtree is skipped and stays in the source.
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @NotNull
                @Override
                public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes basicFileAttributes) {
                    Path targetFile = target.resolve(source.relativize(file));

                    // A target directory is never replaced by a file; the source file stays where
                    // it is and the move is marked as failed.
                    if (targetFile.toFile().isDirectory()) {
                        ok.setFlag(false);
                        return FileVisitResult.CONTINUE;
                    }

                    try {
                        // REPLACE_EXISTING makes a same-named file in the destination get
                        // overwritten instead of failing the move.
                        Files.move(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ioException) {
                        ok.setFlag(false);
                    }

                    return FileVisitResult.CONTINUE;
                }

                @NotNull
                @Override
                public FileVisitResult postVisitDirectory(@NotNull Path directory, @Nullable IOException e) {
                    if (e != null) {
                        ok.setFlag(false);
                    } else if (!directory.equals(source)) {
                        try {
                            // This fails when anything was left behind in the directory, for
                            // example a skipped file, and that records the failure too.
                            Files.delete(directory);
                        } catch (IOException ioException) {
                            ok.setFlag(false);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ioException) {
            ok.setFlag(false);
        }

        return ok.getFlag();
    }

    public static boolean restrictAccess(@NotNull File file) {
        try {
            restrictPermissions(file);
            return true;
        } catch (IOException ex) {
            Logger.logError("Cannot restrict access to " + file, ex);
            return false;
        }
    }

    public static void restrictPermissions(@NotNull File file) throws IOException {
        // The file is created first if absent, since permissions cannot be set on a missing file.
        file.createNewFile();

        if (!ProfilerConfig.isWindows) {
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            // The set replaces all existing permissions, leaving only owner read and write (0600).
            Files.setPosixFilePermissions(file.toPath(), perms);
        }
    }

    /**
     * @return true if the specified dir exists and is empty.
     */
    public static boolean isEmptyDirectory(@NotNull File dir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
            return !stream.iterator().hasNext();
        } catch (Exception ignored) { // NoSuchFileException, NotDirectoryException or IOException
        }

        return false;
    }

    public interface FileTreeVisitor {
        boolean isStopped();

        void visitFile(@NotNull File file);

        void enterDirectory(@NotNull File dir);

        void leaveDirectory(@NotNull File dir);
    }

    public static class DefaultFileTreeVisitor implements FileTreeVisitor {
        private boolean stopped;

        @Override
        public boolean isStopped() {
            return stopped;
        }

        /**
         * Stopping is permanent; nothing resets the flag.
         */
        public final void stop() {
            stopped = true;
        }

        @Override
        public void visitFile(@NotNull File file) {
        }

        @Override
        public void enterDirectory(@NotNull File dir) {
        }

        @Override
        public void leaveDirectory(@NotNull File dir) {
        }
    }


}
