/*
 * Builds an unchecked exception that carries the given message text.
 */
package com.alvero.am.args;

import org.jetbrains.annotations.NotNull;

public interface ExceptionFactory {
    @NotNull
    RuntimeException createException(@NotNull String message);
}
