/*
 * Feeds text lines from a stream or file to a visitor that can stop early, and writes whole files
 * through FileUtils. The stream overloads decode with the given charset or UTF-8 and leave closing
 * the stream to the caller. The File overload opens, buffers and closes the file itself.
 * LineAction adapts a callback that never stops into a LineVisitor.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.i.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class LineReader {
    public static void forEachLine(
            @NotNull InputStream input,
            @NotNull Charset encoding,
            @NotNull LineVisitor lineVisitor)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, encoding));
        // Numbers are 1-based and advance only when visit runs.
        int lineNumber = 1;
        String line;
        while ((line = bufferedReader.readLine()) != null && lineVisitor.visit(line, lineNumber++)) {
            // reading stops when the visitor returns false
        }
    }

    public static void forEachLine(
            @NotNull InputStream input, @NotNull LineVisitor lineVisitor) throws IOException {
        // Uses Strings.UTF_8.
        forEachLine(input, Strings.UTF_8, lineVisitor);
    }

    public static void forEachLine(@NotNull File file, @NotNull LineVisitor lineVisitor)
            throws IOException {
        // try-with-resources closes the file even when reading or the visitor throws.
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            forEachLine(is, lineVisitor);
        }
    }

    /**
     * Both write methods call FileUtils.writeText and differ only in the integer passed as its
     * third argument.
     */
    public static void writeFileForced(@NotNull File file, @NotNull String text) throws IOException {
        FileUtils.writeText(file, text, 7);
    }

    public static void writeFile(@NotNull File file, @NotNull String text) throws IOException {
        FileUtils.writeText(file, text, 1);
    }

    /**
     * An IOException is logged and reported as false instead of thrown.
     */
    public static boolean tryWriteFile(@NotNull File file, @NotNull String text) {
        try {
            writeFile(file, text);
            return true;
        } catch (IOException e) {
            Logger.logError("Cannot write file " + file, e);
            return false;
        }
    }

    @FunctionalInterface
    public interface LineVisitor {
        /**
         * Returning false stops reading after this line.
         */
        boolean visit(@NotNull String line, int number);
    }

    @FunctionalInterface
    public interface LineAction extends LineVisitor {
        void accept(@NotNull String line, int number);

        @Override
        default boolean visit(@NotNull String line, int number) {
            accept(line, number);
            // Always continues, so a LineAction sees every line.
            return true;
        }
    }
}
