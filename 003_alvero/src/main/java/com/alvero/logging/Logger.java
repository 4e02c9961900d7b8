/*
 * Fans entries out to a copy-on-write array of sinks held in an AtomicReference. Registration
 * replaces the whole array through compare-and-set, so dispatch never locks. The static error,
 * warn and info helpers use the lazily created singleton and prefix the text with the calling
 * class's name, which the pluggable CallerFinder supplies.
 */
package com.alvero.logging;

import com.alvero.files.ArrayUtils;
import com.alvero.files.FlagReader;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatches log messages to the registered log sinks.
 */
public final class Logger
{
	/**
	 * The array is never changed in place. Each change installs a new array, so a reader can keep
	 * iterating a snapshot it already holds.
	 */
	private final @NotNull AtomicReference<LogSink[]> logSinks = new AtomicReference<>(new LogSink[0]);
	private @NotNull CallerFinder callerFinder;
	/**
	 * Starts from the boolean property read through FlagReader in the constructor, default false,
	 * and can later be changed through setVerbose.
	 */
	private boolean isVerbose;
	
	/**
	 * The holder idiom defers creating the singleton until getInstance is first called, and class
	 * initialisation makes that creation happen only once.
	 */
	private static final class InstanceHolder
	{
		public static final @NotNull Logger INSTANCE = new Logger();
	}

	public static @NotNull Logger getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	public Logger()
	{
		super();

		this.callerFinder = new StackCallerFinder();
		this.isVerbose = FlagReader.getBooleanProperty("yk.verbose", false);
	}

	/**
	 * Removes the first sink again and again until the array is empty. Each pass goes through the
	 * compare-and-set path of removeLogSink.
	 */
	public void reset()
	{
		for (;;)
		{
			final LogSink[] logSinks = getLogSinks();

			if (logSinks.length == 0)
			{
				return;
			}

			removeLogSink(logSinks[0]);
		}
	}

	public @NotNull LogSink[] getLogSinks()
	{
		return logSinks.get();
	}

	public void addLogSink(final @NotNull LogSink logSink)
	{
		for (;;)
		{
			final LogSink[] oldSinks = logSinks.get();
			final int oldListenersCount = oldSinks.length;
			final LogSink[] newSinks = new LogSink[oldListenersCount + 1];
			System.arraycopy(oldSinks, 0, newSinks, 0, oldListenersCount);
			newSinks[newSinks.length - 1] = logSink;

			// If another thread swapped the array since it was read, the copy is discarded and
			// rebuilt from the new array.
			if (logSinks.compareAndSet(oldSinks, newSinks))
			{
				return;
			}
		}
	}

	public void removeLogSink(final @NotNull LogSink logSink)
	{
		for (;;)
		{
			final LogSink[] oldSinks = logSinks.get();
			if (oldSinks.length == 0)
			{
				return;
			}
			// A negative index is treated as not registered. Only the first matching entry is
			// removed, so a sink added twice needs two calls.
			final int index = ArrayUtils.indexOf(oldSinks, logSink);
			if (index < 0)
			{
				return;
			}

			final int oldListenersCount = oldSinks.length;
			final LogSink[] newListeners = new LogSink[oldListenersCount - 1];
			System.arraycopy(oldSinks, 0, newListeners, 0, index);
			System.arraycopy(oldSinks, index + 1, newListeners, index,
				oldListenersCount - index - 1);

			if (logSinks.compareAndSet(oldSinks, newListeners))
			{
				return;
			}
		}
	}

	public void log(
		final @NotNull LogLevel level,
		final @NotNull String text,
		final @Nullable Throwable t)
	{
		// A single Date is taken before dispatch, so every sink records the same timestamp for
		// this entry.
		final Date date = new Date();

		// The array is read once. Sinks added or removed during dispatch take effect only from the
		// next entry.
		final LogSink[] logSinks = this.logSinks.get();
		for (final LogSink sink : logSinks)
		{
			sink.log(date, level, text, t);
		}
	}

	public boolean isVerbose()
	{
		return isVerbose;
	}

	public void setVerbose(final boolean verbose)
	{
		isVerbose = verbose;
	}

	public @NotNull CallerFinder getCallerFinder()
	{
		return callerFinder;
	}

	public void setCallerFinder(final @NotNull CallerFinder callerFinder)
	{
		this.callerFinder = callerFinder;
	}

	public static void error(final @NotNull String text)
	{
		error(text, null);
	}

	public static void error(final @NotNull Throwable t)
	{
		error("", t);
	}

	/**
	 * Example: warn("Cannot delete; file=x") from DeletingFile reaches the sinks as
	 * "com.alvero.files2.DeletingFile: Cannot delete; file=x". error, warn and info build text the
	 * same way.
	 */
	public static void error(final @NotNull String text, final @Nullable Throwable t)
	{
		final Logger logger = getInstance();
		logger.log(LogLevel.ERROR, logger.getCallerName() + ": " + text, t);
	}

	public static void warn(final @NotNull String text)
	{
		warn(text, null);
	}

	public static void warn(final @NotNull String text, final @Nullable Throwable t)
	{
		final Logger logger = getInstance();
		logger.log(LogLevel.WARNING, logger.getCallerName() + ": " + text, t);
	}

	public static void info(final @NotNull String text)
	{
		info(text, null);
	}

	public static void info(final @NotNull Throwable t)
	{
		info("", t);
	}

	public static void info(final @NotNull String text, final @Nullable Throwable t)
	{
		final Logger logger = getInstance();
		logger.log(LogLevel.MESSAGE, logger.getCallerName() + ": " + text, t);
	}

	/**
	 * Passing Logger's own class name makes the finder skip every Logger frame, so the nested
	 * static helpers do not hide the real caller.
	 */
	public @NotNull String getCallerName()
	{
		final String thisClassName = Logger.class.getName();
		final String result = callerFinder.getCallerName(thisClassName);

		return result != null ? result : "<unknown caller>";
	}
}
