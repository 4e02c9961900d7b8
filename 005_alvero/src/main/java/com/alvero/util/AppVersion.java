/*
 * Holds a three-part application version on top of a Version object. Construction requires exactly
 * three parts through an assertion. parse turns a string into an instance, or into null when the
 * part count differs, and parseStrict turns that null into an exception. Ordering, equality and
 * hashing all defer to the wrapped Version, and the accessors read parts 0 to 2 by index.
 */
package com.alvero.util;

import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.util.Objects;

/**
 * Application version.
 */
public class AppVersion
    implements Comparable
{
    private static final int PART_COUNT = 3;

    @NotNull
    private final Version parts;

    public AppVersion(@NotNull Version parts) {
        Assertions.requireEqual(parts.getPartCount(), PART_COUNT);
        this.parts = parts;
    }

    /*
     * Returns null unless the version has exactly three parts
     */
    @Nullable
    public static AppVersion parse(@NotNull String s) {
        // A string whose Version has any other part count yields null here instead of reaching the
        // constructor's assertion.
        Version v = new Version(s);
        if (v.getPartCount() != PART_COUNT) {
            return null;
        }
        return new AppVersion(v);
    }

    /*
     * Same as parse(), but throws IllegalArgumentException if the argument is invalid
     */
    @NotNull
    public static AppVersion parseStrict(@NotNull String s) {
        AppVersion r = parse(s);
        if (r == null) {
            throw new IllegalArgumentException("Invalid app version: " + s);
        }
        return r;
    }

    /**
     * Checks that the other side also has three parts, then leaves the ordering to
     * Version.compareTo.
     */
    public int compareParts(@NotNull AppVersion other) {
        Assertions.requireEqual(other.parts.getPartCount(), PART_COUNT);
        return parts.compareTo(other.parts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AppVersion v = (AppVersion) o;
        return Objects.equals(parts, v.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parts);
    }

    @Override
    public String toString() {
        return getFullVersion();
    }

    @NotNull
    public String getMajorMinor() {
        // With parts 2, 5 and 1 this gives "2.5".
        return getMajor() + "." + getMinor();
    }

    @NotNull
    public String getFullVersion() {
        return parts.getText();
    }

    public int getMajor() {
        return parts.getPart(0);
    }

    public int getMinor() {
        return parts.getPart(1);
    }

    public int getPatch() {
        return parts.getPart(2);
    }
    
    @Override
    public int compareTo(@NotNull Object that) {
        // The raw Comparable signature accepts any Object; anything other than an AppVersion fails
        // the cast with ClassCastException.
        return compareParts((AppVersion) that);
    }
}
