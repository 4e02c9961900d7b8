/*
 * Writes each log record, formatted by LogUtil.format, as one line to standard error rather than
 * standard output.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.Date;

public final class ConsoleLogHandler implements LogHandler {

    @Override
    public void log(@NotNull Date timestamp, @NotNull LogLevel level, @NotNull String message, @Nullable Throwable exc) {
        System.err.println(LogUtil.format(timestamp, level, message, exc));
    }

}
