/*
 * Extracts a Java major version from version text and classifies runtimes by vendor string and
 * version range. parseJavaVersion finds the quoted version after a known prefix and passes the
 * rest to parseMajorVersion. parseMajorVersion drops a leading "1." before parsing, so text like
 * 1.8 is parsed from 8. Text it cannot parse gives 0.
 */
package com.alvero.files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NumberParser {

    public static int parseMajorVersion(@NotNull String version) {
        if (version == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        int major = version.startsWith("1.") ? StringUtils.parseIntOrDefault(version.substring(2), 0) : StringUtils.parseIntOrDefault(version, 0);
        // A negative parse result is clamped to 0, so callers see 0 for both bad and negative
        // input.
        return Math.max(major, 0);
    }

    public static boolean isIbmJ9(@NotNull String javaVendor) {
        if (javaVendor == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A vendor string containing both markers counts as OpenJ9, not as IBM J9.
        return javaVendor.contains("IBM J9 VM") && !isOpenJ9(javaVendor);
    }

    public static boolean isOpenJ9(@NotNull String javaVendor) {
        if (javaVendor == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return javaVendor.contains("OpenJ9");
    }

    public static boolean isJava11OrLater(@NotNull String javaVersion) {
        if (javaVersion == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return parseJavaVersion(javaVersion) >= 11;
    }

    public static boolean isUnsupportedJava(@NotNull String javaVersion, @Nullable MutableInt parsedVersionOut) {
        if (javaVersion == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        int version = parseJavaVersion(javaVersion);
        if (parsedVersionOut != null) {
            // The parsed version is written out before the check, so callers can report it even
            // when the answer is true.
            parsedVersionOut.setValue(version);
        }
        boolean allowNewer = FlagReader.getBooleanProperty("yjp.allow-attach-to-newer-java", false);
        // && binds tighter than ||. Versions below 8, including 0 from unparsable text, are always
        // unsupported. Versions above 23 are unsupported unless the flag read through FlagReader
        // is true, and that flag defaults to false.
        return version < 8 || version > 23 && !allowNewer;
    }

    public static int parseJavaVersion(@NotNull String javaRuntimeName) {
        if (javaRuntimeName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Prefixes are tried in order and the first one found wins; for openjdk version "17.0.2"
        // the text from 17.0.2" onward goes to parseMajorVersion.
        for (String[] str : new String[][]{new String[]{"openjdk version \""}, new String[]{"java version \""}}) {
            String prefix = str[0];
            int ind = javaRuntimeName.indexOf(prefix);
            if (ind >= 0) {
                return parseMajorVersion(javaRuntimeName.substring(ind + prefix.length()));
            }
        }
        // Text with neither prefix yields 0, which isUnsupportedJava treats as unsupported and
        // isJava11OrLater as false.
        return 0;
    }
}
