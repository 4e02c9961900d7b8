/*
 * Wraps a command-line argument array and answers lookups on it, treating tokens of the form
 * key=value as options and bare tokens as flags. Each lookup scans the array from the start, so
 * the first matching token wins. The typed getters build on getValue. Required variants throw
 * MissingOptionException when the key is absent, and integer parsing throws
 * InvalidIntegerException; both are unchecked subclasses of ArgumentException.
 */
package com.alvero.am.args;

import com.alvero.files.FileUtils;
import com.alvero.files.StringUtils;
import com.alvero.logging.ConsoleLogSink;
import com.alvero.logging.Logger;

import java.io.File;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArgumentParser {
    /**
     * Kept as passed in, without copying, so later writes to the caller's array show up in
     * lookups.
     */
    @NotNull
    private final String[] args;

    /**
     * When empty, printUsage prints nothing.
     */
    @NotNull
    private String usage = "";

    /**
     * Base of this parser's unchecked errors, so a caller can catch every argument failure with
     * one clause.
     */
    public static class ArgumentException extends RuntimeException {
        public ArgumentException(@NotNull String message) {
            super(message);
        }
    }

    public static class MissingOptionException extends ArgumentException {
        public MissingOptionException(@NotNull String message) {
            super(message);
        }
    }

    public static class InvalidIntegerException extends ArgumentException {
        public InvalidIntegerException(@NotNull String message) {
            super(message);
        }
    }

    public ArgumentParser(@NotNull String... args) {
        this.args = args;
    }

    /**
     * Adds a new ConsoleLogSink to the shared Logger instance and leaves the arguments untouched.
     */
    public void register() {
        Logger.getInstance().addLogSink(new ConsoleLogSink());
    }

    public boolean isEmpty() {
        return args.length == 0;
    }

    public int getArgCount() {
        return args.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when i is outside 0 to getArgCount() - 1.
     */
    @NotNull
    public String getArg(int i) {
        return args[i];
    }

    @NotNull
    public String getUsage() {
        return usage;
    }

    public void setUsage(@NotNull String usage) {
        this.usage = usage;
    }

    public void printUsage(@NotNull PrintStream out) {
        String usage = getUsage();
        if (!usage.isEmpty()) {
            out.println("Usage: " + usage);
        }
    }

    /**
     * Matches either the whole token or the part before its first '='. With args {"port=8080",
     * "verbose"}, both "port" and "verbose" give true.
     */
    public boolean hasOption(@NotNull String option) {
        for (@NotNull
        String arg : args) {
            if (arg.equals(option)) {
                return true;
            }
            // also matches the "option=value" form
            int index = arg.indexOf('=');
            if (index >= 0 && arg.substring(0, index).equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the first token that starts with key=, or defaultValue when no token
     * does. For the token "key=", that text is empty.
     */
    @NotNull
    public String getValueOrDefault(@NotNull String qualifiedKey, @NotNull String defaultValue) {
        String prefix = qualifiedKey + "=";
        for (@NotNull
        String arg : args) {
            if (arg.startsWith(prefix)) {
                final String value = arg.substring(prefix.length());
                if (value != null) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    @Nullable
    public String getValue(@NotNull String qualifiedKey) {
        // The '=' in the prefix keeps key "a" from matching the token "ab=1". The token "key="
        // yields an empty string, not null.
        String prefix = qualifiedKey + "=";
        for (@NotNull
        String arg : args) {
            if (arg.startsWith(prefix)) {
                return arg.substring(prefix.length());
            }
        }
        return null;
    }

    @NotNull
    public String getRequiredValue(@NotNull String qualifiedKey) {
        String value = getValue(qualifiedKey);
        if (value == null) {
            throw new MissingOptionException("Parameter \"" + qualifiedKey + "\" must be specified.");
        }
        return value;
    }

    /**
     * The value text goes through FileUtils.expandHomeFile; the result is null when the key is
     * absent.
     */
    @Nullable
    public File getFile(@NotNull String qualifiedKey) {
        String value = getValue(qualifiedKey);
        return value != null ? FileUtils.expandHomeFile(value) : null;
    }

    /**
     * Like getFile, but an absent key throws MissingOptionException before any path expansion.
     */
    @NotNull
    public File getRequiredFile(@NotNull String qualifiedKey) {

        return FileUtils.expandHomeFile(getRequiredValue(qualifiedKey));
    }

    /**
     * An absent key gives defaultValue. A present value that StringUtils.parseIntOrNull rejects
     * throws InvalidIntegerException instead of falling back.
     */
    public int getIntOrDefault(@NotNull String qualifiedKey, int defaultValue) {
        String value = getValue(qualifiedKey);
        if (value != null) {
            Integer parsed = StringUtils.parseIntOrNull(value);
            if (parsed == null) {
                throw new ArgumentParser.InvalidIntegerException("Parameter \"" + qualifiedKey + "\" must be integer number.");
            }
            return parsed;
        } else {
            return defaultValue;
        }
    }

    /**
     * An absent key gives 0, so callers can't tell it apart from an explicit key=0.
     */
    public int getInt(@NotNull String qualifiedKey) {
        return getIntOrDefault(qualifiedKey, 0);
    }

    public int getRequiredInt(@NotNull String qualifiedKey) {
        // Called only so that an absent key throws MissingOptionException; getInt then does the
        // parsing.
        getRequiredValue(qualifiedKey);
        return getInt(qualifiedKey);
    }
}
