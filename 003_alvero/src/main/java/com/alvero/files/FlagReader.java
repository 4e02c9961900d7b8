/*
 * Reads and writes JVM system properties through System.getProperty and System.setProperty, and
 * adds typed getters with defaults, a prefix search, and loading of -Dkey=value lines from a text
 * file. loadPropertiesFile passes each -D line to setPropertyFromDefine, which splits it at the
 * first '=' and calls setProperty, where a null value clears the key. SystemProperty wraps one key
 * and reads it again on every call, so later setProperty changes are visible through it; the
 * constants at the end bind common JVM keys.
 */
package com.alvero.files;

import com.alvero.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FlagReader {
    public static @Nullable String getProperty(@NotNull String key) {
        return System.getProperty(key);
    }

    public static @NotNull String getPropertyOrDefault(final @NotNull String key, final @NotNull String defaultValue) {
        final String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    @SuppressWarnings("UseOfPropertiesAsHashtable")
    public static @NotNull String[] getPropertyNamesWithPrefix(@NotNull String prefix) {
        final Set<String> enabledProperties = new HashSet<>();

        @SuppressWarnings("MagicConstant")
        final Properties properties = System.getProperties();
        for (@Nullable Object key : properties.keySet()) {
            if (key instanceof String) {
                final String stringKey = (String) key;

                if (stringKey.startsWith(prefix)) {
                    enabledProperties.add(stringKey);
                }
            }
        }
        return enabledProperties.toArray(new String[0]);
    }

    /**
     * Only the exact lowercase "true" yields true; "TRUE", "yes" or an empty string yield false
     * rather than def, because def applies only when the property is absent.
     */
    public static boolean getBooleanProperty(@NotNull String key, boolean def) {
        final String value = getProperty(key);
        if (value == null) {
            return def;
        }
        return "true".equals(value);
    }

    public static int getIntProperty(@NotNull String key, int def) {
        // An absent property is passed on as null; how null or unparsable text maps to def is
        // decided by StringUtils.parseIntOr.
        return StringUtils.parseIntOr(getProperty(key), def);
    }

    public static double getDoubleProperty(@NotNull String key, double def) {
        // Any null from StringUtils.parseDoubleOrNull falls back to def; an absent property is
        // passed in as null.
        final Double value = StringUtils.parseDoubleOrNull(getProperty(key));
        return value != null ? value : def;
    }

    public static void setProperty(@NotNull String key, @Nullable String value) {
        // A null value removes the key instead of storing it, because System.setProperty rejects
        // null values with a NullPointerException.
        if (value != null) {
            System.setProperty(key, value);
        } else {
            System.clearProperty(key);
        }
    }

    public static boolean isInternal() {
        // False unless the property yk.internal is exactly "true".
        return getBooleanProperty("yk.internal", false);
    }

    /**
     * Reads the whole file first, then splits it on '\n' and trims each line, which drops a
     * trailing '\r' and any indentation. Only lines starting with "-D" are applied, in file order,
     * so a later line for the same key wins. A read failure only logs a warning, and no property
     * changes because nothing is applied until the text has been read.
     */
    public static void loadPropertiesFile(@NotNull File file) {
        try {
            final String text = FileUtils.readFileText(file);
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith("-D")) {
                    setPropertyFromDefine(line.substring(2));
                }
            }
        } catch (IOException e) {
            Logger.warn("Cannot read properties file: " + file);
        }
    }

    /**
     * Empty input is ignored, and "flag" with no '=' sets the key to the empty string. The split
     * is at the first '=', so "a=b=c" gives key a and value b=c. One pair of enclosing double
     * quotes is stripped, so "x y" in quotes becomes x y, while a lone quote character stays
     * because its length is not above 1.
     */
    public static void setPropertyFromDefine(@NotNull String param) {
        if (param.isEmpty()) return;

        final int equals = param.indexOf('=');
        if (equals == -1) {
            setProperty(param, "");
            return;
        }

        final String key = param.substring(0, equals);
        String value = param.substring(equals + 1);

        // Removing quotes
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }

        setProperty(key, value);
    }

    /**
     * Named handle for one property key; value() reads the current system value on each call
     * rather than caching it.
     */
    public static class SystemProperty {
        private final @NotNull String key;

        public SystemProperty(@NotNull String key) {
            this.key = key;
        }

        public @Nullable String value() {
            return getProperty(key);
        }

        /**
         * Throws NullPointerException from Objects.requireNonNull when the property is unset.
         */
        public @NotNull String requireValue() {
            return Objects.requireNonNull(value());
        }

        @Override
        public String toString() {
            return value();
        }

        public @NotNull String getOrDefault(@NotNull String def) {
            return getPropertyOrDefault(key, def);
        }

        public @NotNull String getKey() {
            return key;
        }
    }

    /**
     * Shared handles for standard JVM property keys; some, such as sun.boot.class.path, may be
     * unset on a given JVM, in which case value() returns null.
     */
    public static final SystemProperty classPath = new SystemProperty("java.class.path");
    public static final SystemProperty javaHome = new SystemProperty("java.home");
    public static final SystemProperty tempDir = new SystemProperty("java.io.tmpdir");
    public static final SystemProperty libraryPath = new SystemProperty("java.library.path");
    public static final SystemProperty runtimeVersion = new SystemProperty("java.runtime.version");
    public static final @NotNull SystemProperty
        bootClassPath = new SystemProperty("sun.boot.class.path"),
        dataModel = new SystemProperty("sun.arch.data.model"),
        osArch = new SystemProperty("os.arch"),
        vendor = new SystemProperty("java.vendor"),
        javaVersion = new SystemProperty("java.version"),
        vmInfo = new SystemProperty("java.vm.info"),
        vmName = new SystemProperty("java.vm.name"),
        vmVendor = new SystemProperty("java.vm.vendor"),
        vmVersion = new SystemProperty("java.vm.version"),
        osName = new SystemProperty("os.name"),
        osVersion = new SystemProperty("os.version"),
        userHome = new SystemProperty("user.home"),
        userName = new SystemProperty("user.name");
}
