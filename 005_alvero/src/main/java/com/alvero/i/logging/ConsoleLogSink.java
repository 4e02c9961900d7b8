/*
 * Log sink that formats each record with LogFormatter.format2 and prints it as one line to
 * standard error; it keeps no state.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.util.Date;

public final class ConsoleLogSink implements LogSink
{
    public ConsoleLogSink()
    {
    }

    @Override
    public void write(
        @NotNull final Date date,
        @NotNull final Severity level,
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (date == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (level == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (message == null) throw new IllegalArgumentException("Parameter 3 must not be null");

        // When a throwable is present, its stack trace becomes part of this same string, so one
        // println writes the whole record.
        final String msg = LogFormatter.format2(date, level, message, thrown);

        System.err.println(msg);
    }
}
