package com.alvero.jvm;

import com.alvero.annotations.NotNull;
import com.alvero.util.UnexpectedValueException;

public enum OopsMode {
    _32_BIT("oops_32"),
    _64_BIT_FULL("oops_64_full"),
    _64_BIT_COMPRESSED("oops_64_compressed");

    public final @NotNull String jvmName;

    OopsMode(@NotNull final String jvmName) {
        this.jvmName = jvmName;
    }

    /**
     * Returns the constant whose jvmName equals the given text exactly; matching is case-sensitive
     * and any other text throws UnexpectedValueException.
     */
    public static @NotNull OopsMode fromJvmName(@NotNull final String jvmName) {
        for (final OopsMode oopsMode : OopsMode.values()) {
            if (oopsMode.jvmName.equals(jvmName)) {
                return oopsMode;
            }
        }
        throw new UnexpectedValueException(jvmName);
    }
}
