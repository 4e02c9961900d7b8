package com.alvero.util;

import com.alvero.checks.NotNull;

/**
 * String helpers that no other string class holds; the rest of the string helpers are
 * {@link com.alvero.files.StringUtils} and {@link Strings}.
 */
public final class StringUtils {
    /**
     * Appends the wildcard to a pattern that has none, so "Foo" gives "Foo*" and "F*o" stays as is.
     */
    @NotNull
    public static String ensureWildcard(@NotNull String pattern, char wildcard) {
        // indexOf gives -1 only when the wildcard is absent, so an empty pattern becomes the
        // wildcard alone.
        return pattern.indexOf(wildcard) == -1 ? pattern + wildcard : pattern;
    }
}
