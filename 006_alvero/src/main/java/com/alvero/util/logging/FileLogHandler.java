/*
 * Appends each log record, formatted by LogUtil.format, as a UTF-8 line to a fixed file, opening
 * the file again through IoUtil on every call.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public final class FileLogHandler implements LogHandler {

    @NotNull
    private final File myLogFile;

    public FileLogHandler(@NotNull File logFile) {
        myLogFile = logFile;
    }

    @Override
    public void log(@NotNull Date timestamp, @NotNull LogLevel level, @NotNull String message, @Nullable Throwable exc) {
        // An IOException is swallowed, so a log file that cannot be written drops its records
        // instead of failing the code that logged.
        try {
            IoUtil.appendlnUtf8(myLogFile, LogUtil.format(timestamp, level, message, exc));
        } catch (IOException ignored) {}
    }

}
