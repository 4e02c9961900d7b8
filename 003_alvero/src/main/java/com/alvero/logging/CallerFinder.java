/*
 * Contract for naming the class that called into a given class, or null when none is found.
 */
package com.alvero.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CallerFinder
{
    @Nullable
    String getCallerName(@NotNull String someClassName);
}
