/*
 * Turns log records and throwables into text. format joins the timestamp, the level label, the
 * message and an optional stack trace. The stack trace printers put the throwable's own frames
 * first, then each cause in turn as a "Caused by:" section, leaving out the frames a cause shares
 * with the trace printed just before it.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogUtil {

    /**
     * @param timestamp may be null
     */
    public static String format(@Nullable Date timestamp, @NotNull LogLevel level, @NotNull String message, @Nullable Throwable exc) {
        StringBuilder b = new StringBuilder();
        // Every piece is joined with Strings.appendSeparated, using a space between the header
        // parts and ": " before the stack trace.
        Strings.appendSeparated(b, formatTimestamp(timestamp), " ");
        Strings.appendSeparated(b, formatLevel(level), " ");
        Strings.appendSeparated(b, message, " ");
        if (exc != null) {
            Strings.appendSeparated(b, formatStackTrace(exc), ": ");
        }
        return b.toString();
    }

    /**
     * @param timestamp may be null
     */
    @NotNull
    public static String formatTimestamp(@Nullable Date timestamp) {
        if (timestamp != null) {
            // A new SimpleDateFormat is built on each call because that class keeps mutable state
            // and must not be shared between threads that log at the same time. Locale.US keeps
            // the output the same whatever the default locale is.
            SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.US);
            return format.format(timestamp);
        }
        return "";
    }

    @NotNull
    public static String formatLevel(@NotNull LogLevel level) {
        switch (level) {
            case ERROR:
                return "ERROR:";
            case WARNING:
                return "WARNING:";
            case MESSAGE:
                // MESSAGE records carry no level label. Only errors and warnings are marked.
                return "";
            // This branch can only be reached if a constant is added to LogLevel without adding a
            // case for it here.
            default: throw new RuntimeException("Unknown level=" + level);
        }
    }

    @NotNull
    public static String formatMessage(@NotNull String msg, @Nullable Throwable exc) {
        if (exc == null) {
            return msg;
        }
        StringBuilder b = new StringBuilder(msg);
        Strings.appendSeparated(b, formatStackTrace(exc), ": ");
        return b.toString();
    }

    @NotNull
    public static String formatStackTrace(@NotNull Throwable e) {
        StringBuilder result = new StringBuilder();
        printStackTrace(result, e);
        return result.toString();
    }

    public static void printStackTrace(@NotNull StringBuilder result, @NotNull StackTraceElement[] trace, int elementsToSkip) {
        // If elementsToSkip is at least trace.length, nothing is appended.
        for (int i = elementsToSkip; i < trace.length; i++) {
            result.append("\tat ").append(trace[i].toString()).append('\n');
        }
    }

    public static void printStackTrace(@NotNull StringBuilder result, @NotNull Throwable exc) {
        result.append(exc).append('\n');

        StackTraceElement[] trace = exc.getStackTrace();
        printStackTrace(result, trace, 0);

        Throwable cause = exc.getCause();
        if (cause != null) {
            // The cause is printed against this exception's full trace, so the frames they share
            // can be collapsed.
            printStackTraceAsCause(result, cause, trace);
        }
    }

    private static void printStackTraceAsCause(@NotNull StringBuilder result, @NotNull Throwable e,
                                               @NotNull StackTraceElement[] causedTrace) {
        // Compute number of frames in common between this and caused
        StackTraceElement[] trace = e.getStackTrace();
        // The loop walks both traces back from their outermost frames while they match. For
        // example, with a cause trace of 5 frames and a caused trace of 7 whose last 3 frames are
        // equal, m stops at 1, which gives framesInCommon = 5 - 1 - 1 = 3.
        int m = trace.length - 1, n = causedTrace.length - 1;
        while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
            m--;
            n--;
        }
        int framesInCommon = trace.length - 1 - m;

        result.append("Caused by: ").append(e).append('\n');
        // Only the frames up to index m are unique to this cause. The frames shared with the
        // enclosing trace are printed as the "... n more" line instead.
        for (int i = 0; i <= m; i++) {
            result.append("\tat " + trace[i].toString()).append('\n');
        }
        if (framesInCommon != 0) {
            result.append("\t... ").append(framesInCommon).append(" more").append('\n');
        }

        // Recurse if we have a cause
        Throwable ourCause = e.getCause();
        // Each deeper cause is compared with this cause's full trace, not with the top-level one.
        if (ourCause != null)
            printStackTraceAsCause(result, ourCause, trace);
    }

}
