/*
 * Log sink that sends formatted entries to the native log file through Natives.messageToLogFile.
 */
package com.alvero.logging;

import com.alvero.Natives;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeLogSink implements LogSink
{
    @Override
    public void log(
        @SuppressWarnings("unused")
        @NotNull Date date, @NotNull LogLevel level, @NotNull String text, @Nullable Throwable t)
    {
        // Passing null makes formatDate return an empty string, so no timestamp text is added on
        // this path.
        Natives.messageToLogFile(LogFormatter.format(null, level, text, t));
    }
}
