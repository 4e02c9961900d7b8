/*
 * Finds the caller by taking a fresh stack trace and returning the class of the first frame after
 * the given class's frames, or null if there is none.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

public class StackCallerResolver implements CallerResolver
{
    @Override
    @Nullable
    public String findCallerClass(@NotNull final String className)
    {
        if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        for (boolean found = false;;)
        {
            // The caller is the first frame after the frames of the given class.
            for (final StackTraceElement item: new Exception().getStackTrace())
            {
                final String cls = item.getClassName();

                // found stays true after the first match, so earlier frames, such as this
                // resolver's own, are skipped. Matching ignores case and needs the full class
                // name.
                final boolean eq = className.equalsIgnoreCase(cls);
                found |= eq;
                if (!found || eq)
                {
                    continue;
                }

                return cls;
            }

            return null;
        }
    }
}
