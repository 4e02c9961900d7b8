/*
 * Log sink that prints each entry to standard error as one line, with timestamp, level prefix and
 * any stack trace from LogFormatter.
 */
package com.alvero.logging;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConsoleLogSink implements LogSink
{
    @Override
    public void log(@NotNull Date date, @NotNull LogLevel level, @NotNull String text, @Nullable Throwable t)
    {
        System.err.println(LogFormatter.format(date, level, text, t));
    }
}
