/*
 * Static helpers for file and stream I/O. They copy and read streams, read and write file bytes
 * and text as UTF-8, compare file names using ProfilerConfig.isWindows to choose between
 * case-insensitive and exact matching, and recognise profile artifact names. They also walk and
 * delete directory trees, move directory contents, create temp files and restrict a file to its
 * owner. walkTree drives FileWalkListener callbacks and deleteRecursively builds on it; the text
 * readers go through readFileBytes, and the text writers go through writeTextWithFlags and its
 * WriteFlags bits.
 */
package com.alvero.files;

import com.alvero.ProfilerConfig;
import com.alvero.logging.Logger;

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
import java.util.Objects;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bunch of small File / IO-stream helpers.
 */
public final class FileUtils {
    /**
     * Shared zero-length result for listChildFiles; a zero-length array has no elements to change,
     * so handing the same instance to every caller is harmless.
     */
    public static final File[] EMPTY_FILES = new File[0];

    /**
     * Canonicalizes both files, then climbs from the child's parent toward the root, comparing
     * each ancestor. A file is not its own parent, and "/a/b" is a parent of "/a/b/c/d". A
     * canonicalization failure escapes as the RuntimeException from toCanonicalFile.
     */
    public static boolean isParent(@NotNull final File parent, @NotNull final File mayBeChild) {
        final File parent2 = toCanonicalFile(parent);
        for (File p = toCanonicalFile(mayBeChild).getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(parent2)) return true;
        }
        return false;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so the caller owns both.
     */
    public static void copyStream(@NotNull final InputStream is, @NotNull final OutputStream os) throws IOException {
        final byte[] buf = new byte[4096];
        for (int m; (m = is.read(buf)) != -1;) {
            os.write(buf, 0, m);
        }
    }

    public static void copyFile(@NotNull final File src, @NotNull final File dest) throws IOException {
        // The nested try-with-resources closes the output before the input; an existing dest is
        // truncated and overwritten.
        try (final FileInputStream is = new FileInputStream(src)) {
            try (final FileOutputStream os = new FileOutputStream(dest)) {
                copyStream(is, os);
            }
        }
    }

    @NotNull
    public static byte[] readAllBytes(@NotNull final InputStream in) throws IOException {
        // Drains the whole input into memory; the input stream stays open for the caller.
        try (final ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            copyStream(in, bo);
            bo.flush();
            return bo.toByteArray();
        }
    }

    /**
     * Appends to whatever dest already holds rather than replacing it, and leaves the reader open.
     */
    public static void readInto(@NotNull final Reader reader, @NotNull final StringBuilder dest) throws IOException {
        final char[] buff = new char[4096];
        for (int m; (m = reader.read(buff, 0, buff.length)) != -1;) {
            dest.append(buff, 0, m);
        }
    }

    @NotNull
    public static File toCanonicalFile(@NotNull final File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Note that on Windows the absolute-path fallback is converted to lower case! */
    @NotNull
    public static String canonicalPathKey(@NotNull final File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // When canonicalization fails, the absolute path is used instead, so the key may still
            // hold "..", "." or symbolic-link segments.
            final String path = file.getAbsolutePath();
            final String pathKey = ProfilerConfig.isWindows ? path.toLowerCase() : path;
            return pathKey;
        }
    }

    @NotNull
    public static String canonicalDirPath(@NotNull final File file) {
        // Ending the key with the separator means a startsWith test against it cannot match a
        // sibling: "/a/b/" is not a prefix of "/a/bc".
        final String path = canonicalPathKey(file);
        final String pathKey = path.endsWith(File.separator) ? path : path + File.separator;
        return pathKey;
    }

    /** Note: uses platform-specific check for case-sensitivity. */
    public static boolean hasNameSuffix(@NotNull final File file, @NotNull final String suffix) {
        return endsWithPlatform(file.getName(), suffix);
    }

    /** Note: uses platform-specific check for case-sensitivity. */
    public static boolean endsWithPlatform(@NotNull final String str, @NotNull final String suffix) {
        return ProfilerConfig.isWindows ? StringUtils.endsWithIgnoreCase(str, suffix)  : str.endsWith(suffix);
    }

    /**
     * On Windows "Foo.TXT" equals "foo.txt"; elsewhere only an exact match counts.
     */
    public static boolean nameEqualsPlatform(@NotNull final File file, @NotNull final String name) {
        return ProfilerConfig.isWindows ? file.getName().equalsIgnoreCase(name) : file.getName().equals(name);
    }

    public static boolean nameStartsWithPlatform(@NotNull final File file, @NotNull final String prefix) {
        final String name = file.getName();
        // On Windows, the name and the prefix are compared ignoring case.
        return ProfilerConfig.isWindows ? StringUtils.startsWithIgnoreCase(name, prefix) : name.startsWith(prefix);
    }

    @NotNull
    public static String stripExtension(@NotNull final String fileName) {
        // Only the last dot counts: "a.tar.gz" gives "a.tar". A leading dot counts too, so
        // ".bashrc" gives "".
        final int dotAt = fileName.lastIndexOf('.');
        return dotAt == -1 ? fileName : fileName.substring(0, dotAt);
    }

    @NotNull
    public static Pair<String, String> splitExtension(@NotNull final String fileName) {
        // The second part is the rest of the name after the stripped prefix, dot included:
        // "a.tar.gz" splits into ("a.tar", ".gz") and "README" into ("README", "").
        final String withoutExt = stripExtension(fileName);
        return new Pair<String, String>(withoutExt, fileName.substring(withoutExt.length()));
    }

    /** Pads the string with underscores to at least three characters */
    @NotNull
    public static String padToThreeChars(@NotNull final String s) {
        // Example: "a" becomes "a__"; strings of three or more characters come back unchanged.
        final int length = s.length();
        if (length == 0) return "___";
        if (length == 1) return s + "__";
        if (length == 2) return s + "_";
        return s;
    }

    /** Returns the last extension including the dot, or empty string if there is no dot */
    @NotNull
    public static String extensionOf(@NotNull final String fileName) {
        final int dotAt = fileName.lastIndexOf('.');
        // Example: "a.tar.gz" gives ".gz" and "README" gives "".
        return dotAt == -1 ? "" : fileName.substring(dotAt);
    }

    public static void makeExecutable(@NotNull final File file) {
        if (ProfilerConfig.isWindows) {
            Assertions.fail();
        }
        try {
            // chmod runs in the parent directory with just the file name; a null parent makes exec
            // use the current working directory. The exit code is not inspected.
            final Process process = Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile());
            try {
                process.waitFor();
            }
            finally {
                // The streams are closed even if waitFor is interrupted, releasing the pipes to
                // the child process.
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
            }
        }
        catch (Exception e) {
            // Every failure is swallowed; an interrupt is passed on only by restoring the thread's
            // interrupt flag.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    public static boolean isSnapshotName(@NotNull final String path) {
        return endsWithPlatform(path, ".snapshot");
    }

    public static boolean isProfileFile(@NotNull final File file) {
        return isProfileName(file.getName());
    }

    /** Returns true for snapshot, PHD, JFR and HPROF file names according to platform file case semantics */
    public static boolean isProfileName(@NotNull final String fileName) {
        // An empty postfix reduces the check to the bare extensions .snapshot, .phd, .jfr and
        // .hprof.
        return endsWithArtifactSuffix(fileName, "");
    }

    /** Returns true for gzipped profile files like ".snapshot.gz" according to platform file case semantics */
    public static boolean isGzipFile(@NotNull final File file) {
        return endsWithArtifactSuffix(file.getName(), ".gz");
    }

    public static boolean isZstdFile(@NotNull File file) {
        // Example: "run.jfr.zst" and "heap.hprof.zstd" both match, each through one of the two
        // suffix checks.
        return endsWithArtifactSuffix(file.getName(), ".zst")
                ||
               endsWithArtifactSuffix(file.getName(), ".zstd")
                ;
    }

    private static boolean endsWithArtifactSuffix(@NotNull final String file, @NotNull String postfix) {
        // The leading false only lets every suffix line start with ||. Each suffix is an artifact
        // extension followed by the postfix, e.g. ".phd.gz".
        return false
                || endsWithPlatform(file, ".snapshot" + postfix)
                || endsWithPlatform(file, ".phd"      + postfix)
                || endsWithPlatform(file, ".jfr"      + postfix)
                || endsWithPlatform(file, ".hprof"    + postfix)
                ;
    }

    public static boolean isZipFile(@NotNull final File file) {
        return hasNameSuffix(file, ".zip");
    }

    @NotNull
    public static String stripSnapshotSuffix(@NotNull final String snapshotFileName) {
        // The cut uses the literal suffix length, so on Windows "A.SNAPSHOT" becomes "A" as well.
        return endsWithPlatform(snapshotFileName, ".snapshot")
                ? snapshotFileName.substring(0, snapshotFileName.length() - ".snapshot".length())
                : snapshotFileName;
    }

    @NotNull
    public static File[] toFileArray(@NotNull final Collection<File> filesCol) {
        return filesCol.toArray(new File[0]);
    }

    /**
     * @param windowedVersionIfPossible on Windows, whether to point to javaw.exe instead of java.exe
     */
    public static String javaExecutablePath(final boolean windowedVersionIfPossible) {
        // The path is built from the java home flag and not checked for existence; on Windows it
        // becomes, e.g., javaHome plus "\bin\javaw.exe".
        final String javaHome = FlagReader.javaHome.value();
        final String binSubPath = ProfilerConfig.isWindows
                ? (windowedVersionIfPossible ? "bin\\javaw.exe" : "bin\\java.exe")
                : "bin/java";
        return new File(javaHome, binSubPath).getAbsolutePath();
    }

    @NotNull
    public static String expandHomePath(@NotNull final String pathFromUser) {
        // Only a "~/" prefix is expanded; "~" alone or "~user/x" pass through. "~/x" becomes
        // userHome + "/x", with a forward slash on every platform.
        final String homePrefix = "~/";
        return pathFromUser.startsWith(homePrefix)
                ? FlagReader.userHome.value()+"/"+pathFromUser.substring(homePrefix.length())
                : pathFromUser;
    }

    @NotNull
    public static File expandHomeFile(@NotNull final String pathFromUser) {
        return new File(expandHomePath(pathFromUser));
    }

    /**
     * Callback contract driven by walkTree: isStopped is polled after each callback, and
     * enterDirectory and exitDirectory bracket the visit of a directory's contents.
     */
    public interface FileWalkListener {
        boolean isStopped();
        void visitFile2(@NotNull final File f);
        void enterDirectory(@NotNull final File d);
        void exitDirectory(@NotNull final File d);
    }

    /**
     * No-op base for listeners; stop() sets the flag that walkTree checks, so a subclass can end a
     * walk from inside a callback.
     */
    public static class FileWalkAdapter implements FileUtils.FileWalkListener {
        private boolean stopped;

        @Override
        public boolean isStopped() {
            return stopped;
        }

        public final void stop() {
            stopped = true;
        }

        @Override
        public void visitFile2(@NotNull final File f) {
        }

        @Override
        public void enterDirectory(@NotNull final File d) {
        }

        @Override
        public void exitDirectory(@NotNull final File d) {
        }
    }

    /**
     * Calls enterDirectory, walks the subdirectory recursively, then calls exitDirectory, so a
     * listener sees all of a directory's children before its exit. The starting dir itself gets no
     * enter or exit call. Symbolic links to directories are not followed and reach visitFile2
     * instead.
     */
    public static void walkTree(File dir, FileWalkListener l) {
        if (l.isStopped()) return;
        File[] files = dir.listFiles();
        // listFiles gives null for a non-directory or on an I/O error; that subtree is then
        // skipped silently.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                l.enterDirectory(f);
                if (l.isStopped()) return;
                // When the nested walk stops, control still returns here, and exitDirectory runs
                // for this directory before the next check returns.
                walkTree(f, l);
                l.exitDirectory(f);
                if (l.isStopped()) return;
            } else {
                l.visitFile2(f);
                if (l.isStopped()) return;
            }
        }
    }

    /**
     * One level only: subdirectories are also passed to visitFile2, and isStopped is not
     * consulted.
     */
    public static void visitChildFiles(@NotNull File d, @NotNull FileWalkListener l) {
        File[] files = d.listFiles();
        if (files == null) return;
        for (File f : files) {
            l.visitFile2(f);
        }
    }

    @NotNull
    public static byte[] readFileBytes(@NotNull final File file) throws IOException {
        final long lengthEstimate = file.length();
        // The limit leaves a small margin below Integer.MAX_VALUE because the JVM cannot always
        // allocate arrays right at that size. A missing file reports length 0 and then fails when
        // it is opened.
        if (lengthEstimate > Integer.MAX_VALUE - 8) {
            throw new IOException("File is too big: "+file.getAbsolutePath());
        }
        final int length = (int) lengthEstimate;

        return readFileBytesOfLength(file, length);
    }

    @NotNull
    public static byte[] readFileBytesOfLength(@NotNull final File file, final int length) throws IOException {
        // Reads exactly length bytes from the start; readFully throws EOFException if the file is
        // shorter, and bytes past length are ignored.
        final byte[] bytes = new byte[length];
        try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
            is.readFully(bytes);
            return bytes;
        }
    }

    @NotNull
    public static String readString(@NotNull final InputStream is) throws IOException {
        // Decodes the bytes as UTF-8 through StringUtils; the stream is not closed here.
        return StringUtils.fromUtf8Bytes(readAllBytes(is));
    }

    @NotNull
    public static String readFileText(@NotNull final File file) throws IOException {
        return StringUtils.fromUtf8Bytes(readFileBytes(file));
    }

    /** Non-null iff file exists and can be read as text */
    @Nullable
    public static String readFileTextOrNull(@NotNull final File file) {
        try {
            // Only an IOException maps to null; any other exception still propagates.
            return readFileText(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** Convert to UNIX style newlines (on Windows only), useful for comparisons */
    @NotNull
    public static String readFileTextNormalized(@NotNull final File file) throws IOException {
        final String text = readFileText(file);
        // Only on Windows: "a\r\nb" becomes "a\nb"; other platforms return the text as read.
        return ProfilerConfig.isWindows ? StringUtils.replace(text, "\r\n", "\n") : text;
    }

    public static void readFullyChars(@NotNull final Reader is, @NotNull final char[] dest) throws IOException {
        // i advances by each read's count until dest is full; a negative count means the input
        // ended before dest was filled. An empty dest performs no read.
        for (int i = 0, lim = dest.length, total = 0; i < lim; i += total) {
            total = is.read(dest, i, lim - i);
            if (total < 0) throw new EOFException();
        }
    }

    /**
     * Same loop as readFullyChars, over bytes: a stream ending early gives EOFException.
     */
    public static void readFullyBytes(@NotNull final InputStream is, @NotNull final byte[] dest) throws IOException {
        for (int i = 0, lim = dest.length, total = 0; i < lim; i += total) {
            total = is.read(dest, i, lim - i);
            if (total < 0) throw new EOFException();
        }
    }

    /** File is likely some text but in obscure encoding which can't be readily converted to Unicode by {@link #readFileText(File)} */
    @NotNull
    public static String readFileAsAscii(@NotNull final File file) throws IOException {
        final byte[] bytes = readFileBytes(file);
        final StringBuilder sb = new StringBuilder(bytes.length);
        for (final byte abyte : bytes) {
            // non-ASCII bytes become spaces
            int uintByte = abyte & 0xFF;
            sb.append(uintByte < 128 ? (char) uintByte : ' ');
        }
        return sb.toString();
    }

    /** See {@link WriteFlags} */
    public static void writeTextWithFlags(@NotNull final File file, @NotNull final String s, final int flags) throws IOException {
        // CRLF has an effect only on Windows. Flags combine with |; for example, CREATE_PARENTS |
        // TRAILING_NEWLINE is 5.
        final boolean needCrLf = ProfilerConfig.isWindows && (flags & WriteFlags.CRLF) != 0;
        if ((flags & WriteFlags.CREATE_PARENTS) != 0) {
            ensureParentDirectory(file);
        }
        // Without APPEND the file is truncated; with it, the new bytes go after the existing
        // content.
        try (final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, (flags & WriteFlags.APPEND) != 0))) {
            // Each "\n" becomes "\r\n" before the text is encoded as UTF-8.
            final String s2 = needCrLf ? StringUtils.replace(s, "\n", "\r\n"): s;
            out.write(StringUtils.getUtf8Bytes(s2));
            if ((flags & WriteFlags.TRAILING_NEWLINE) != 0) {
                // The trailing newline follows the same line-ending choice as the body.
                if (needCrLf) out.write('\r');
                out.write('\n');
            }
        }
    }

    public static void writeBytes(@NotNull final File file, @NotNull final byte[] bytes) throws IOException {
        // Creates or truncates the file; the parent directory must already exist.
        try (final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(bytes);
        }
    }

    /** Creates the file if it does not exist, appends otherwise */
    public static void appendBytes(@NotNull final File file, @NotNull final byte[] bytes) throws IOException {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true))) {
            out.write(bytes);
        }
    }

    public static void writeText(@NotNull final File file, @NotNull final String text) throws IOException {
        writeTextWithFlags(file, text, WriteFlags.NONE);
    }

    public static void writeTextCrlf(@NotNull final File file, @NotNull final String text) throws IOException {
        writeTextWithFlags(file, text, WriteFlags.CRLF);
    }

    /** Returned lines don't contain line terminators (\r\n or \n) */
    public static String[] readFileLines(@NotNull final File file) throws IOException {
        // readLines closes the stream through its reader, and the outer try closes it again, which
        // FileInputStream tolerates.
        try (final FileInputStream is = new FileInputStream(file)) {
            return readLinesDefault(is);
        }
    }

    public static String[] readLinesDefault(@NotNull final InputStream is) throws IOException {
        return readLines(is, StringUtils.UTF8_CHARSET);
    }

    public static String[] readLines(@NotNull final InputStream is, @NotNull final Charset charset) throws IOException {
        final ArrayList<String> list = new ArrayList<String>();
        // readLine splits on \n, \r or \r\n and drops the terminator; closing the reader also
        // closes is, so callers cannot read it further.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
            for (String line; (line = reader.readLine()) != null;) {
                list.add(line);
            }
        }
        return ArrayUtils.toStringArray(list);
    }

    public static boolean isSameCanonicalPath(@NotNull final File f, @NotNull final File g) {
        // Case-insensitive on Windows and exact elsewhere; the absolute-path fallback of
        // canonicalPathKey applies to both sides.
        return ProfilerConfig.isWindows
            ? canonicalPathKey(f).equalsIgnoreCase(canonicalPathKey(g))
            : canonicalPathKey(f).equals(canonicalPathKey(g))
            ;
    }

    /** @return success of creating directory with all necessary parents, or if {@code dir} already exists */
    public static boolean ensureDirectory(@NotNull final File dir) {
        // mkdirs returns false when the directory already exists, hence the exists() check;
        // exists() is also true for a plain file at that path.
        return dir.mkdirs() || dir.exists();
    }

    public static boolean deleteRecursively(@NotNull final File file) {
        // Collects failures from the callbacks, so deletion continues past items that cannot be
        // removed.
        final MutableBoolean failed = new MutableBoolean();
        if (file.isDirectory()) {
            // walkTree calls exitDirectory only after a directory's contents, so each directory is
            // deleted once it is empty. Symlinked directories arrive at visitFile2, so the link is
            // removed, not its target.
            walkTree(file, new FileWalkAdapter() {
                @Override
                public void visitFile2(@NotNull final File f) {
                    if (!f.delete()) failed.setFlag(true);
                }

                @Override
                public void exitDirectory(@NotNull final File d) {
                    if (!d.delete()) failed.setFlag(true);
                }
            });
        }
        // file.delete() runs first and always, removing the now-empty root or the single file; the
        // result is true only if it and every child were deleted.
        return file.delete() && !failed.getFlag();
    }

    public static boolean hasSameContent(@NotNull final String pathA, @NotNull final String pathB) throws IOException {
        // compares chunk by chunk without reading both files entirely into memory
        if (new File(pathA).length() != new File(pathB).length()) return false;

        try (InputStream in1 = new BufferedInputStream(new FileInputStream(pathA))) {
            try (DataInputStream in2 = new DataInputStream(new BufferedInputStream(new FileInputStream(pathB)))) {
                byte[] buff1 = new byte[128 * 1024];
                byte[] buff2 = new byte[buff1.length];
                for (int read; (read = in1.read(buff1)) != -1;) {
                    // The lengths were already checked equal, so readFully can fetch the same
                    // count from the second file; if that file shrank meanwhile, EOFException
                    // propagates. Both buffers are 128 KiB.
                    in2.readFully(buff2, 0, read);
                    for (int i = 0; i < read; i++) {
                        if (buff1[i] != buff2[i]) return false;
                    }
                }
            }
        }
        return true;
    }

    /** @return Files inside given directory, never null. {@link File#listFiles()} returns null if directory doesn't exist or is actually a file. */
    @NotNull
    public static File[] listChildFiles(@NotNull final File directory) {
        // Objects.requireNonNullElse substitutes the shared empty array whenever listFiles returns
        // null.
        return Objects.requireNonNullElse(directory.listFiles(), EMPTY_FILES);
    }

    /**
     * Example: ':' and '/' are rejected, as is any char below ' ' (code 32), such as a tab.
     */
    public static boolean isValidFileNameChar(char ch) {
        // control characters and characters forbidden in Windows file names (including separators) are not valid
        return ch >= ' ' && "\\/<>|\":?*".indexOf(ch) < 0;
    }

    /** Whether the platform can resolve the canonical path of the file */
    public static boolean isValidPath(@NotNull final File file) {
        // Only whether an IOException occurs matters; the resolved path is discarded.
        try {
            file.getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Replaces each character not valid in a file name with '-' */
    @NotNull
    public static String sanitizeFileName(@NotNull final String origFileName) {
        // The output has the same length as the input: "a/b:c" becomes "a-b-c".
        final StringBuilder sb = new StringBuilder(origFileName.length());
        for (int i = 0; i < origFileName.length(); i++) {
            char ch = origFileName.charAt(i);
            if (isValidFileNameChar(ch)) {
                sb.append(ch);
            } else {
                sb.append('-');
            }
        }
        return sb.toString();
    }

    @NotNull
    public static File tempDirectory() {
        // Reads the temp-dir flag on each call; the directory is neither created nor checked.
        return new File(FlagReader.tempDir.value());
    }

    /** File name suffix must include extension. Creates a new empty file in the temp directory; the caller must delete it */
    @NotNull
    public static File createUniqueTempFile(@NotNull final String fileNamePrefix, @NotNull final String extWithDot) throws IOException {
        final File tempDir = tempDirectory();
        final Random rnd = new Random();
        // Candidates 1 to 99 are tried in order; prefix "log" with ".txt" gives log1.txt, log2.txt
        // and so on. After that, random numbers are used. The loop ends only on success or on an
        // IOException from createNewFile.
        for (int i = 1; ;) {
            int rndMax = 100;
            final int c = i < rndMax ? i : Math.abs(rnd.nextInt());
            final File tempFile = new File(tempDir, fileNamePrefix + c + extWithDot);
            // createNewFile creates the file only if it is absent, in one atomic step, so two
            // concurrent callers never both get the same name.
            if (tempFile.createNewFile()) {
                return tempFile;
            }
            ++i;
        }
    }

    public static boolean isWritable(@NotNull final File dir) {
        // For a directory on Windows, the probe must succeed before canWrite is consulted;
        // elsewhere, and for non-directories, canWrite alone decides.
        if (ProfilerConfig.isWindows && dir.isDirectory()) {
            // probe by creating and deleting a temporary file
            try {
                deleteRecursively(File.createTempFile("yjp_chk_", ".tmp", dir));
            } catch (IOException e) {
                return false;
            }
        }
        return dir.canWrite();
    }

    public static void ensureParentDirectory(@NotNull final File file) {
        // A bare relative name has no parent, so nothing is created. The result of mkdirs is
        // ignored, so a failure surfaces only at the later write.
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    @NotNull
    public static File createTempDirectory(@NotNull final String prefix) throws IOException {
        // Uses the JVM's default temporary-file location, not tempDirectory().
        return Files.createTempDirectory(prefix).toFile();
    }

    /** Moves the contents of src into dst. Not atomic: returns false if anything failed, leaving both directories in an unspecified state */
    public static boolean moveContents(@NotNull final File src, @NotNull final File dst) {
        // Both sides must already be directories; anything else is rejected before any file is
        // touched.
        if (!dst.isDirectory()) throw new IllegalArgumentException("Not a directory: " + dst);
        if (!src.isDirectory()) throw new IllegalArgumentException("Not a directory: " + src);
        final Path srcPath = src.toPath();
        final Path dstPath = dst.toPath();
        final MutableBoolean ok = new MutableBoolean(true);
        try {
            // walkFileTree does not follow symbolic links by default, so a link is moved as a
            // link.
            Files.walkFileTree(srcPath, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(@NotNull final Path path, @NotNull final BasicFileAttributes attrs) {
                    // Maps the source path into dst by its relative path, e.g. src/a/b.txt to
                    // dst/a/b.txt.
                    final Path dstChildPath = dstPath.resolve(srcPath.relativize(path));
                    File dstChild = dstChildPath.toFile();
                    // A directory in the way counts as a failure, and the source file stays where
                    // it is.
                    if (dstChild.isDirectory()) {
                        ok.setFlag(false);
                    } else {
                        try {
                            // REPLACE_EXISTING overwrites a file already at the target.
                            Files.move(path, dstChildPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            ok.setFlag(false);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(@NotNull final Path path, @NotNull final IOException e) {
                    ok.setFlag(false);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(@NotNull final Path dir, @NotNull final BasicFileAttributes attrs) {
                    // For the root, relativize yields an empty path, so this resolves to dst
                    // itself, which exists and is left alone.
                    final Path dstChildPath = dstPath.resolve(srcPath.relativize(dir));
                    File dstChild = dstChildPath.toFile();
                    try {
                        if (!dstChild.exists()) {
                            Files.createDirectory(dstChildPath);
                        } else if (dstChild.isFile()) {
                            Files.delete(dstChildPath);
                            Files.createDirectory(dstChildPath);
                        }
                    } catch (IOException e) {
                        ok.setFlag(false);
                        // Skipping the subtree leaves those source files in place, and their
                        // folders are not entered.
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(@NotNull final Path dir, @Nullable final IOException e) {
                    // Each source subdirectory is deleted after its contents are moved, but src
                    // itself is kept. A directory still holding unmoved entries fails to delete
                    // and marks the result false.
                    if (e != null) {
                        ok.setFlag(false);
                    } else if (!dir.equals(srcPath)) {

                        try {
                            Files.delete(dir);
                        } catch (IOException ex) {
                            ok.setFlag(false);
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            ok.setFlag(false);
        }
        return ok.getFlag();
    }

    /**
     * Reports a failure by logging and returning false instead of throwing; only IOException is
     * caught.
     */
    public static boolean restrictAccessSafe(@NotNull final File file) {
        try {
            restrictToOwner(file);
            return true;
        } catch (IOException e) {
            Logger.error("Cannot restrict access to " + file, e);
            return false;
        }
    }

    public static void restrictToOwner(@NotNull final File file) throws IOException {
        // Creates an empty file first if none exists, so the permissions have a target; the return
        // value is ignored.
        file.createNewFile();
        if (!ProfilerConfig.isWindows) {
            // permissions are only restricted on non-Windows systems
            final Set<PosixFilePermission> posixFilePermissions = new HashSet<PosixFilePermission>();
            posixFilePermissions.add(PosixFilePermission.OWNER_READ);
            posixFilePermissions.add(PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(file.toPath(), posixFilePermissions);
        }
    }

    /** @return true iff it is a directory and is empty. Returns false if it is a file, or doesn't exist, or couldn't be determined, or is non-empty */
    public static boolean isEmptyDirectory(@NotNull final File dir) {
        try {
            // Only the first entry is requested, so a large directory is not listed in full;
            // try-with-resources closes the stream.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir.toPath())) {
                return !dirStream.iterator().hasNext();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Bit flags for writeTextWithFlags. Each is a distinct power of two (1, 2, 4, 8), so any set
     * can be OR-ed into one int; NONE is 0.
     */
    public static final class WriteFlags {
        public static final int NONE = 0;
        public static final int CREATE_PARENTS = 1;
        public static final int APPEND = 1<<1;
        public static final int TRAILING_NEWLINE = 1<<2;
        public static final int CRLF = 1<<3;
    }

}
