package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.Date;

/**
 * Receives every record from Logger; implementations are called on the logging thread and should
 * not throw.
 */
@FunctionalInterface
public interface LogHandler {

    /**
     * @param timestamp message date and time
     * @param level message level
     * @param message the message text
     * @param exc an exception to log, or null if no exception is passed
     */
    void log(@NotNull Date timestamp, @NotNull LogLevel level, @NotNull String message, @Nullable Throwable exc);

}
