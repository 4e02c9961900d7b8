/*
 * Finds the caller by walking a newly captured stack trace from the innermost frame outward.
 */
package com.alvero.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StackCallerFinder implements CallerFinder
{
    @Nullable
    @Override
    public String getCallerName(@NotNull final String someClassName)
    {
        final StackTraceElement[] stack = new Exception().getStackTrace();

        boolean isCallerFound = false;

        for (final StackTraceElement ste : stack)
        {
            final String className = ste.getClassName();
            final boolean b = someClassName.equalsIgnoreCase(className);

            // The flag turns on at the first frame of someClassName, and the next frame of any
            // other class is returned. For example, the frames StackCallerFinder, Logger, Logger,
            // DeletingFile give DeletingFile. The result is null if the class never appears.
            isCallerFound |= b;

            if (isCallerFound && !b)
            {
                return className;
            }
        }

        return null;
    }
}
