/*
 * Feeds text line by line to a callback and writes whole strings to files. All readLines overloads
 * end in the charset version: the File overload opens a buffered stream and closes it when done,
 * and the plain stream overload supplies StringUtils.UTF8_CHARSET. A LineProcessor gets each line
 * with its number and returns false to stop early, while AbstractLineProcessor always continues.
 * The write methods hand the text to FileUtils.writeTextWithFlags and differ only in the flag
 * value; tryWriteFile turns an IOException into a logged false.
 */
package com.alvero.files;

import com.alvero.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

public final class FileAppender {

    public static void readLines(@NotNull InputStream stream, @NotNull Charset charset, @NotNull LineProcessor lineProcessor) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (charset == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (lineProcessor == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        // The reader is not closed here, so the stream stays owned by the caller; the File
        // overload closes it through try-with-resources.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        // Numbers start at 1. Once process returns false no further line is read, and any unread
        // input stays in the stream, part of it possibly already buffered by the reader.
        int lineNumber = 1;
        String line;
        while ((line = reader.readLine()) != null) {
            if (!lineProcessor.process(line, lineNumber++)) {
                break;
            }
        }
    }

    public static void readLines(@NotNull InputStream stream, @NotNull LineProcessor lineProcessor) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (lineProcessor == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        readLines(stream, StringUtils.UTF8_CHARSET, lineProcessor);
    }

    public static void readLines(@NotNull File file, @NotNull LineProcessor lineProcessor) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (lineProcessor == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            readLines(stream, lineProcessor);
        }
    }

    public static void appendToFile(@NotNull File file, @NotNull String content) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (content == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        FileUtils.writeTextWithFlags(file, content, 7);
    }

    public static void writeToFile(@NotNull File file, @NotNull String content) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (content == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        FileUtils.writeTextWithFlags(file, content, 1);
    }

    public static boolean tryWriteFile(@NotNull File file, @NotNull String text) {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (text == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Only IOException is caught; runtime exceptions from the write still propagate.
        try {
            writeToFile(file, text);
            return true;
        } catch (IOException ex) {
            Logger.error("Cannot write file " + file, ex);
            return false;
        }
    }

    /**
     * Subclasses that only consume lines implement handleLine. Since process always returns true,
     * every line of the input is read.
     */
    public abstract static class AbstractLineProcessor implements LineProcessor {
        protected abstract void handleLine(@NotNull String s, int i);

        @Override
        public boolean process(@NotNull String line, int lineNumber) {
            if (line == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            handleLine(line, lineNumber);
            return true;
        }
    }

    /**
     * Returning false from process stops readLines, and the int is the 1-based line number.
     */
    public interface LineProcessor {
        boolean process(@NotNull String str, int i);
    }
}
