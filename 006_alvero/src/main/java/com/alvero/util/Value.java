/*
 * Returns a fallback when a possibly null value is missing; the int overload unboxes the Integer
 * only when it is non-null.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public final class Value {

    @NotNull
    public static <T> T notNull(@Nullable T value, @NotNull T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int notNull(@Nullable Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

}
