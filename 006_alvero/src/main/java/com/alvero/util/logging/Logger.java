/*
 * Holds one process-wide Logger, created lazily by Holder. It sends each record to a list of
 * LogHandlers that can be changed while logging is going on. The static error, warning and message
 * helpers add the name of the calling class to the front of the text. They find it through a
 * replaceable CallerClassNameRetriever, using Logger itself as the class to skip past.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Properties;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public final class Logger {

    @NotNull
    public static Logger getLogger() {
        return Holder.ourLogger;
    }

    /**
     * The handler array is never changed in place. addHandler and removeHandler build a new array
     * and swap it in with compareAndSet, retrying if another thread swapped first. This way log
     * can go through a snapshot without locking.
     */
    @NotNull
    private final AtomicReference<LogHandler[]> myHandlers = new AtomicReference<LogHandler[]>(new LogHandler[0]);
    @NotNull
    private CallerClassNameRetriever myCallerClassNameRetriever = new CallerClassNameRetrieverJava7Impl();

    /**
     * The starting value comes from Properties.getBooleanProperty with a default of false.
     * ProductLogUtil uses it to decide whether to log the environment.
     */
    private boolean myVerbose=        Properties.getBooleanProperty("yk.verbose", false);

    public void reset() {
        LogHandler[] handlers;
        // The loop removes the first handler until the array it reads is empty. A handler that
        // another thread adds during the loop is removed as well.
        while ((handlers = getHandlers()).length != 0) {
            removeHandler(handlers[0]);
        }
    }

    @NotNull
    public LogHandler[] getHandlers() {
        return myHandlers.get();
    }

    public void addHandler(@NotNull LogHandler handler) {
        for (;;) {
            LogHandler[] oldHandlers = myHandlers.get();
            int length = oldHandlers.length;

            LogHandler[] newHandlers = new LogHandler[length + 1];
            System.arraycopy(oldHandlers, 0, newHandlers, 0, length);
            // Duplicates are not checked, so a handler added twice receives each record twice.
            newHandlers[length] = handler;

            if (myHandlers.compareAndSet(oldHandlers, newHandlers)) {
                break;
            }
        }
    }

    public void removeHandler(@NotNull LogHandler handler) {
        for (;;) {
            LogHandler[] oldHandlers = myHandlers.get();
            int length = oldHandlers.length;
            if (length == 0) {
                return;
            }
            // Only the entry at the index that ArrayUtils.indexOf returns is removed. Other copies
            // of the same handler stay.
            int idx = ArrayUtils.indexOf(oldHandlers, handler);
            if (idx < 0) {
                return;
            }
            LogHandler[] newHandlers = new LogHandler[length - 1];
            System.arraycopy(oldHandlers, 0, newHandlers, 0, idx);
            System.arraycopy(oldHandlers, idx + 1, newHandlers, idx, length - idx - 1);

            if (myHandlers.compareAndSet(oldHandlers, newHandlers)) {
                break;
            }
        }
    }

    public void log(@NotNull LogLevel level, @NotNull String message, @Nullable Throwable exc) {
        // One Date is taken before the loop, so every handler gets the same timestamp for a
        // record.
        Date timestamp = new Date();
        // A handler added or removed while this loop runs does not change this record's delivery,
        // because the loop uses the array read here.
        LogHandler[] handlers = myHandlers.get();
        for (LogHandler handler : handlers) {
            handler.log(timestamp, level, message, exc);
        }
    }

    public boolean isVerbose() {
        return myVerbose;
    }

    public void setVerbose(boolean verbose) {
        myVerbose = verbose;
    }

    @NotNull
    public CallerClassNameRetriever getCallerClassNameRetriever() {
        return myCallerClassNameRetriever;
    }

    public void setCallerClassNameRetriever(@NotNull CallerClassNameRetriever retriever) {
        myCallerClassNameRetriever = retriever;
    }

    public static void error(@NotNull String message) {
        error(message, null);
    }

    public static void error(@NotNull Throwable throwable) {
        // The message is empty, so the text is just the caller prefix followed by the stack trace.
        error("", throwable);
    }

    public static void error(@NotNull String message, @Nullable Throwable t) {
        Logger logger = Logger.getLogger();
        logger.log(LogLevel.ERROR, logger.getCaller() + ": " + message, t);
    }

    public static void warning(@NotNull String message) {
        warning(message, null);
    }

    public static void warning(@NotNull String message, @Nullable Throwable t) {
        Logger logger = Logger.getLogger();
        logger.log(LogLevel.WARNING, logger.getCaller() + ": " + message, t);
    }

    public static void message(@NotNull String message) {
        message(message, null);
    }

    public static void message(@NotNull Throwable throwable) {
        message("", throwable);
    }

    public static void message(@NotNull String message, @Nullable Throwable e) {
        Logger logger = Logger.getLogger();
        logger.log(LogLevel.MESSAGE, logger.getCaller() + ": " + message, e);
    }

    @NotNull
    public String getCaller() {
        String thisClassName = Logger.class.getName();
        // The stack frames inside Logger are those of getCaller and the static helpers. Skipping
        // them leaves the class that called error, warning or message. When that class cannot be
        // found, the fallback text is used instead.
        String callerClassName = myCallerClassNameRetriever.getCallerClassName(thisClassName);
        return callerClassName != null ? callerClassName : "<unknown caller>";
    }

    /**
     * Holder is initialized only on the first getLogger call. JVM class initialization then
     * ensures a single Logger even if several threads make that first call together.
     */
    private static final class Holder {
        public static final Logger ourLogger = new Logger();
    }

}
