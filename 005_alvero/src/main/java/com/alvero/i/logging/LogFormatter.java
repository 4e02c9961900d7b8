/*
 * Turns a log record into text. format2 joins the timestamp, the severity prefix, the message and,
 * if present, the stack trace. The stack trace comes from appendThrowable, which writes the
 * throwable and its frames and then passes the cause to appendCause. appendCause recurses down the
 * cause chain and collapses frames shared with the enclosing throwable into a '... n more' line.
 * All methods are static and hold no state.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.files.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogFormatter
{
    public static String format2(
        @Nullable final Date date,
        @NotNull final Severity level,
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (level == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (message == null) throw new IllegalArgumentException("Parameter 3 must not be null");

        // Date, prefix and message are joined with ' ', and the stack trace with ': '. How empty
        // pieces such as the MESSAGE prefix or a missing date are joined is decided by
        // StringUtils.appendWithSeparator.
        final StringBuilder buff = new StringBuilder();

        StringUtils.appendWithSeparator(buff, LogFormatter.formatDate(date), " ");
        StringUtils.appendWithSeparator(buff, LogFormatter.levelPrefix(level), " ");
        StringUtils.appendWithSeparator(buff, message, " ");
        if (thrown != null)
        {
            StringUtils.appendWithSeparator(buff, LogFormatter.stackTraceToString(thrown), ": ");
        }

        return buff.toString();
    }

    @NotNull
    public static String formatDate(@Nullable final Date date)
    {
        if (date != null)
        {
            // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
            // between logging threads. The brackets are literal in the pattern, and the default
            // time zone applies.
            final String out = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.US).format(date);

            if (out == null) throw new IllegalStateException("Method must not return null");

            return out;
        }

        return "";
    }

    @NotNull
    public static String levelPrefix(@NotNull final Severity level)
    {
        if (level == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // MESSAGE maps to an empty prefix. The default branch is reached only by a Severity
        // constant that has no case here.
        switch (level)
        {
            case ERROR:
                return "ERROR:";

            case WARNING:
                return "WARNING:";

            case MESSAGE:
                return "";

            default:
                throw new RuntimeException("Unknown level=" + level);
        }
    }

    /**
     * Returns the message unchanged when thrown is null; otherwise it appends the
     * stackTraceToString text with ': ' as separator.
     */
    @NotNull
    public static String messageWithCause(
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        if (thrown == null)
        {
            if (message != null)
            {
                return message;
            }
        }
        else
        {
            final StringBuilder buff = new StringBuilder(message);

            StringUtils.appendWithSeparator(buff, LogFormatter.stackTraceToString(thrown), ": ");

            final String out = buff.toString();
            if (out != null)
            {
                return out;
            }
        }

        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public static String stackTraceToString(@NotNull final Throwable thrown)
    {
        if (thrown == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final StringBuilder buff = new StringBuilder();

        LogFormatter.appendThrowable(buff, thrown);

        final String out = buff.toString();

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    /**
     * Writes each frame from index from to the end as a tab, 'at ', the frame and a newline. If
     * from is at or past stack.length, nothing is written.
     */
    public static void appendFrames(
        @NotNull final StringBuilder buff,
        @NotNull final StackTraceElement[] stack,
        final int from)
    {
        if (buff == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (stack == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        for (int idx = from; idx < stack.length; idx++)
        {
            buff.append("\tat ");
            buff.append(stack[idx].toString());
            buff.append('\n');
        }
    }

    public static void appendThrowable(
        @NotNull final StringBuilder buff,
        @NotNull final Throwable thrown)
    {
        if (buff == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (thrown == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // Throwable.toString gives the class name plus message as the header line.
        buff.append(thrown);
        buff.append('\n');

        final StackTraceElement[] stack = thrown.getStackTrace();

        // The outermost throwable always gets all of its frames; only causes are shortened, by
        // comparing them against this stack.
        LogFormatter.appendFrames(buff, stack, 0);

        final Throwable cause = thrown.getCause();
        if (cause != null)
        {
            LogFormatter.appendCause(buff, cause, stack);
        }
    }

    private static void appendCause(
        @NotNull final StringBuilder buff,
        @NotNull final Throwable thrown,
        @NotNull final StackTraceElement[] parentStack)
    {
        if (buff == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (thrown == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (parentStack == null) throw new IllegalArgumentException("Parameter 3 must not be null");

        final StackTraceElement[] causeStack = thrown.getStackTrace();

        // Skip the rest of the frames if they are equal to the parent's.
        int causeIdx = causeStack.length - 1;
        // Both stacks are walked backwards from their last frames while frames match, so causeIdx
        // ends at the last frame unique to the cause. Example: a 5-frame cause whose last 3 frames
        // match a 7-frame parent stops at causeIdx 1. Then skip is 5 - 1 - 1 = 3, frames 0 and 1
        // are printed, and '... 3 more' follows. If every frame matches, causeIdx is -1 and no
        // frame is printed.
        for (int parentIdx = parentStack.length - 1; causeIdx >= 0 && parentIdx >= 0; causeIdx--, parentIdx--)
        {
            if (!causeStack[causeIdx].equals(parentStack[parentIdx])) break;
        }
        int skip = causeStack.length - 1 - causeIdx;

        buff.append("Caused by: ");
        buff.append(thrown);
        buff.append('\n');

        for (int idx = 0; idx <= causeIdx; idx++)
        {
            buff.append("\tat ");
            buff.append(causeStack[idx].toString());
            buff.append('\n');
        }

        if (skip != 0)
        {
            buff.append("\t... ");
            buff.append(skip);
            buff.append(" more");
            buff.append('\n');
        }

        final Throwable cause = thrown.getCause();
        if (cause != null)
        {
            // A deeper cause is compared against this cause's full stack, not the outermost one.
            LogFormatter.appendCause(buff, cause, causeStack);
        }
    }
}
