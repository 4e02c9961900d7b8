/*
 * Destination for log records; Logger.log calls write on each registered sink with the same
 * timestamp.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.util.Date;

@FunctionalInterface
public interface LogSink
{
    void write(
        @NotNull final Date date,
        @NotNull final Severity level,
        @NotNull final String message,
        @Nullable final Throwable thrown);
}
