/*
 * Holds a version string and parses it into exactly three integer parts; a string that does not
 * parse is kept but marked invalid. CURRENT is this build's version, and when it is invalid the
 * code reports that it is running from sources. Valid versions are compared part by part from left
 * to right.
 */
package com.alvero.process;

import com.alvero.util.Assertions;
import com.alvero.util.Utils;

public class Version {
    public static final Version CURRENT = new Version("2018.04.88");
    private static final int PARTS = 3;

    /**
     * True exactly when CURRENT did not parse as three integers.
     */
    public static boolean isRunningFromSources() {
        return !CURRENT.isValid();
    }

    public static String getVersionName() {
        String result = CURRENT.isValid() ? CURRENT.getVersion() : "running_from_sources";
        if (result == null)
            throw new IllegalStateException("Method must not return null");

        return result;
    }

    public Version(final String version) {
        if (version == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        this.version = version;
        // parts is null for an invalid string, and every other method treats that null as the
        // invalid state.
        parts = parseParts(version);
    }

    private final String version;
    private final int[] parts;

    public boolean isValid() {
        return parts != null;
    }

    /**
     * Both versions must be valid, which also guarantees both arrays have length 3. For "1.2.3"
     * against "1.10.0" the first difference is at index 1, so the result is Utils.compareInt(2,
     * 10).
     */
    public int compareTo(final Version o) {
        if (o == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        if (!isValid()) Assertions.fail();
        if (!o.isValid()) Assertions.fail();
        for (int i = 0; i < parts.length; i++) {
            int ai = parts[i];
            int bi = o.parts[i];
            if (ai != bi) {
                return Utils.compareInt(ai, bi);
            }
        }
        return 0;
    }

    public String getVersion() {
        String s = version;
        if (s == null)
            throw new IllegalStateException("Method must not return null");

        return s;
    }

    private static int[] parseParts(final String version) {
        if (version == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        // The split is on a literal dot. Java drops a trailing empty piece, so "1.2.3." still
        // gives three parts, while "1.2" gives two and returns null.
        String[] split = version.split("\\.");
        if (split.length != PARTS) {
            return null;
        }
        int[] result = new int[PARTS];
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            try {
                result[i] = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // Any part that is not an integer, such as "1.x.3", makes the whole version
                // invalid.
                return null;
            }
        }
        return result;
    }

    /**
     * Requires a valid version. The minor part is padded to two digits: "1.2.3" gives "1.02" and
     * "1.12.0" gives "1.12".
     */
    public String getMajorMinor() {
        int minor = parts[1];
        String idx = "." + (minor < 10 ? "0" : "") + minor;
        String result = parts[0] + idx;
        if (result == null)
            throw new IllegalStateException("Method must not return null");

        return result;
    }
}
