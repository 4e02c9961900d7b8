/*
 * Extracts the major Java version from text containing an openjdk or java version line, and
 * derives checks from it such as attach support and VM kind.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

public final class JavaVersion {
    /** Excludes "1." prefix, if present. */
    public static int parseMajor(@NotNull String s) {
        // "1.8.0_292" is read from "8.0_292", "17.0.2" directly, and Math.max floors any negative
        // result at 0.
        return Math.max(
                s.startsWith("1.") ? StringUtils.parseInt(s.substring("1.".length()), 0) : StringUtils.parseInt(s, 0),
                0);
    }

    public static boolean isIbmJ9(@NotNull String outputFromJava) {
        // Text naming both "IBM J9 VM" and "OpenJ9" counts only as OpenJ9.
        return outputFromJava.contains("IBM J9 VM") && !isOpenJ9(outputFromJava);
    }

    public static boolean isOpenJ9(@NotNull String outputFromJava) {
        return outputFromJava.contains("OpenJ9");
    }

    public static boolean isJava11OrLater(@NotNull String javaVersion) {
        return parseVersion(javaVersion) >= 11;
    }

    public static boolean isAttachUnsupported(
            @NotNull String javaVersion, @Nullable Counter parsedVersion) {
        int v = parseVersion(javaVersion);
        if (parsedVersion != null) {
            parsedVersion.set(v);
        }
        boolean allowAttachToNewerJavaVersions =
                SystemProperties.getBoolean("yjp.allow-attach-to-newer-java", false);
        // Below 8 is always unsupported, including 0 from a parse failure; above 26 only unless
        // the property allows it.
        return v < 8 || (v > 26 && !allowAttachToNewerJavaVersions);
    }

    /** Returns 0 on parse error. */
    public static int parseVersion(@NotNull String s) {
        // OpenJDK and Oracle JDKs
        String openJdkPrefix = "openjdk version \"";
        String oraclePrefix = "java version \"";

        // The first prefix found wins, and parsing starts right after its opening quote.
        for (String prefix : new String[] {openJdkPrefix, oraclePrefix}) {
            int idx = s.indexOf(prefix);
            if (idx >= 0) {
                return parseMajor(s.substring(idx + prefix.length()));
            }
        }
        return 0;
    }
}
