/*
 * Null-defaulting helpers. intOrDefault unboxes value only when it is non-null, so a null Integer
 * never triggers an unboxing NullPointerException.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

public final class Values {

    @NotNull
    public static <T> T firstNonNull(@Nullable T value, @NotNull T defaultValue) {
        return (value != null ? value : defaultValue);
    }

    public static int intOrDefault(@Nullable Integer value, int defaultValue) {
        return (value != null ? value : defaultValue);
    }

}
