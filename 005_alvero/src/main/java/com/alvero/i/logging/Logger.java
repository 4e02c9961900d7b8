/*
 * Process-wide logging front end. The static logError, logWarning and logMessage helpers fetch the
 * lazily created singleton and prefix the message with the calling class found by the
 * CallerResolver. They then call log, which stamps one Date and hands the record to each
 * registered LogSink in order. The sinks live in an array that is replaced, never edited, through
 * compare-and-set. With no sinks, records are dropped.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Properties;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public final class Logger
{
    /**
     * Holder idiom: the instance is created on first use of getInstance, and JVM class
     * initialization makes that thread-safe.
     */
    private static final class InstanceHolder
    {
        public static final Logger instance = new Logger();
    }

    @NotNull
    private final AtomicReference<LogSink[]> sinks = new AtomicReference<>(new LogSink[0]);

    @NotNull
    private CallerResolver callerResolver;

    private boolean verbose;

    public Logger()
    {
        this.callerResolver = new StackCallerResolver();

        // Read once here with default false; later changes go through setVerbose. SystemInfo
        // checks this flag before listing environment variables.
        this.verbose = Properties.getBooleanProperty("yk.verbose", false);
    }

    @NotNull
    public static Logger getInstance()
    {
        final Logger out = InstanceHolder.instance;

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    /**
     * Repeatedly removes the first sink until the array is empty. Each removal is its own
     * compare-and-set, so a sink added meanwhile may be removed too.
     */
    public void clearSinks()
    {
        for (;;)
        {
            final LogSink[] existing = this.getSinks();

            if (existing.length == 0) break;

            this.removeSink(existing[0]);
        }
    }

    @NotNull
    public LogSink[] getSinks()
    {
        final LogSink[] out = this.sinks.get();

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    public void addSink(@NotNull final LogSink sink)
    {
        if (sink == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // Copy-on-write update, retried until no other thread changed the array in between.
        AtomicReference<LogSink[]> item;
        for (;;)
        {
            // Example: with two sinks, the copy has length 3 and the new sink goes to index 2.
            // Adding the same sink twice stores it twice, so it then receives each record twice.
            item = this.sinks;

            final LogSink[] existing = item.get();

            final int len = existing.length;

            final LogSink[] sinks = new LogSink[len + 1];
            System.arraycopy(existing, 0, sinks, 0, len);
            sinks[len] = sink;

            if (!item.compareAndSet(existing, sinks)) continue;

            return;
        }
    }

    public void removeSink(@NotNull final LogSink sink)
    {
        if (sink == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        AtomicReference<LogSink[]> item;
        for (;;)
        {
            item = this.sinks;

            final LogSink[] existing = item.get();

            // Only the index returned by ArrayUtils.indexOf is dropped. Example: removing index 1
            // from [a, b, c] copies a, then c, into a length-2 array. A failed compareAndSet
            // recomputes the index from the current array.
            if (existing.length == 0) return;

            final int index = ArrayUtils.indexOf(existing, sink);
            if (index < 0)
            {
                return;
            }

            final int len = existing.length;

            final LogSink[] sinks = new LogSink[len - 1];
            System.arraycopy(existing, 0, sinks, 0, index);
            System.arraycopy(existing, index + 1, sinks, index, len - index - 1);

            if (!item.compareAndSet(existing, sinks)) continue;

            return;
        }
    }

    public void log(
        @NotNull final Severity level,
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (level == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (message == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        final Date date = new Date();

        // The array is read once, so a sink added during the loop receives only later records. An
        // exception thrown by a sink stops delivery to the sinks after it.
        for (final LogSink item: this.sinks.get())
        {
            item.write(date, level, message, thrown);
        }
    }

    public boolean isVerbose()
    {
        return this.verbose;
    }

    public void setVerbose(final boolean verbose)
    {
        this.verbose = verbose;
    }

    @NotNull
    public CallerResolver getCallerResolver()
    {
        final CallerResolver out = this.callerResolver;

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    public void setCallerResolver(@NotNull final CallerResolver resolver)
    {
        if (resolver == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.callerResolver = resolver;
    }

    public static void logError(@NotNull final String message)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        Logger.logError(message, null);
    }

    public static void logError(@NotNull final Throwable thrown)
    {
        if (thrown == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // With an empty message, the text becomes the caller name and ': ', and format2 then
        // appends the stack trace.
        Logger.logError("", thrown);
    }

    public static void logError(
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final Logger inst = Logger.getInstance();

        // getCallerName runs inside Logger's own call chain, so the resolver has to skip Logger
        // frames to reach the class that called logError.
        inst.log(Severity.ERROR, inst.getCallerName() + ": " + message, thrown);
    }

    public static void logWarning(@NotNull final String message)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        Logger.logWarning(message, null);
    }

    public static void logWarning(
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final Logger inst = Logger.getInstance();

        inst.log(Severity.WARNING, inst.getCallerName() + ": " + message, thrown);
    }

    public static void logMessage(@NotNull final String message)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        Logger.logMessage(message, null);
    }

    public static void logMessage(@NotNull final Throwable thrown)
    {
        if (thrown == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        Logger.logMessage("", thrown);
    }

    public static void logMessage(
        @NotNull final String message,
        @Nullable final Throwable thrown)
    {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final Logger inst = Logger.getInstance();

        inst.log(Severity.MESSAGE, inst.getCallerName() + ": " + message, thrown);
    }

    @NotNull
    public String getCallerName()
    {
        // Logger's class name tells the resolver which frames to skip. A null result becomes
        // '<unknown caller>'.
        final String out = this.callerResolver.findCallerClass(Logger.class.getName());

        return out != null ? out : "<unknown caller>";
    }
}
