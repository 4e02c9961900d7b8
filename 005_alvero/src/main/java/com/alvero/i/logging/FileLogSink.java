/*
 * Log sink that formats each record with LogFormatter.format2 and passes the line to
 * LineReader.writeFileForced, targeting the file given at construction.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.LineReader;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public final class FileLogSink implements LogSink
{
    @NotNull
    private final File file;

    public FileLogSink(@NotNull final File file)
    {
        if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.file = file;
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

        // An IOException from writing is swallowed, so a failing log file does not make the
        // logging call throw. The record is then lost for this sink only, and Logger still hands
        // it to the other sinks.
        try
        {
            final String line = LogFormatter.format2(date, level, message, thrown);

            LineReader.writeFileForced(this.file, line);
        }
        catch (IOException ignore)
        {
            // intentionally ignored
        }
    }
}
