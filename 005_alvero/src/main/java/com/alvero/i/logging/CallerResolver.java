/*
 * Strategy Logger uses to name the class that called into it; it may return null.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

public interface CallerResolver
{
    @Nullable
    String findCallerClass(@NotNull final String className);
}
