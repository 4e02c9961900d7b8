/*
 * Three log severities, each tied to a java.util.logging Level returned by getLevel. LogFormatter
 * turns each severity into a text prefix.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;

import java.util.logging.Level;

public enum Severity
{
    ERROR(Level.SEVERE),
    MESSAGE(Level.INFO),
    WARNING(Level.WARNING);

    @NotNull
    private final Level level;

    Severity(
        @NotNull final Level level)
    {
        if (level == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.level = level;
    }

    @NotNull
    public Level getLevel()
    {
        final Level out = this.level;

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }
}
