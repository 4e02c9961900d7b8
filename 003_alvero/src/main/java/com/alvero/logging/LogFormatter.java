/*
 * Builds the text of log entries and system diagnostics. format joins the timestamp, level prefix
 * and message, then adds the throwable's trace. stacktrace, appendThrowable and appendCauseTrace
 * print a throwable and its cause chain in the JDK style, where frames shared with the enclosing
 * trace are folded into "... n more". logSystemInfo writes system info, sorted system properties
 * and, in verbose mode, sorted environment variables through the Logger singleton as MESSAGE
 * entries.
 */
package com.alvero.logging;

import com.alvero.files.FlagReader;
import com.alvero.files.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogFormatter
{
	public LogFormatter()
	{
		super();
	}

	/**
	 * The parts are joined with a space separator through StringUtils. When a throwable is
	 * present, its whole trace is joined with ": ", so it follows the message on the same line and
	 * then continues over many lines.
	 */
	public static @NotNull String format(
		final @Nullable Date date,
		final @NotNull LogLevel level,
		final @NotNull String text,
		final @Nullable Throwable t)
	{
		final StringBuilder sb = new StringBuilder();

		StringUtils.appendWithSeparator(sb, formatDate(date), " ");
		StringUtils.appendWithSeparator(sb, prefix(level), " ");
		StringUtils.appendWithSeparator(sb, text, " ");

		if (t != null)
		{
			StringUtils.appendWithSeparator(sb, stacktrace(t), ": ");
		}

		return sb.toString();
	}
	/**
	 * A new SimpleDateFormat is built on each call because instances of that class are not
	 * thread-safe. A null date gives an empty string.
	 */
	public static @NotNull String formatDate(final @Nullable Date date)
	{
		return date != null
			? new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.US).format(date)
			: "";
	}

	/**
	 * MESSAGE maps to an empty prefix, so plain messages carry only the timestamp and text.
	 */
	public static @NotNull String prefix(final @NotNull LogLevel level)
	{
		switch (level)
		{
			case ERROR:
				return "ERROR:";

			case MESSAGE:
				return "";

			case WARNING:
				return "WARNING:";

			// Any LogLevel constant added later without a case here fails at format time with a
			// RuntimeException.
			default:
				throw new RuntimeException("Unknown level=" + level);
		}
	}

	/**
	 * Returns text unchanged when t is null; otherwise it appends the full trace with the same ":
	 * " separator that format uses.
	 */
	public static @NotNull String withCause(final @NotNull String text, final @Nullable Throwable t)
	{
		if (t == null)
		{
			return text;
		}

		final StringBuilder sb = new StringBuilder(text);
		StringUtils.appendWithSeparator(sb, stacktrace(t), ": ");
		return sb.toString();
	}

	/**
	 * A fixed list built fresh on each call, so the Date line shows the time of the call. The
	 * remaining values come from FlagReader.
	 */
	public static @NotNull List<? extends String> getSystemInfoLines()
	{
		return Arrays.asList(
			"Product: Example Profiler 2024.9-b162 - built on 202412291151",
			"Date:" + formatDate(new Date()),
			"JDK: " + FlagReader.runtimeVersion,
			"OS arch: " + FlagReader.osArch,
			"OS version: " + FlagReader.osVersion,
			"OS: " + FlagReader.osName,
			"VM version: " + FlagReader.vmVersion,
			"VM: " + FlagReader.vmName,
			"Vendor: " + FlagReader.vmVendor
		);
	}
	
	public static @NotNull String stacktrace(final @NotNull Throwable t)
	{
		final StringBuilder sb = new StringBuilder();
		
		appendThrowable(sb, t);
		
		return sb.toString();
	}
	
	/**
	 * start lets callers skip leading frames; a start at or past the array length appends nothing.
	 */
	public static void appendStackTrace(
		final @NotNull StringBuilder sb,
		final @NotNull StackTraceElement[] ste,
		final int start)
	{
		for (int i = start; i < ste.length; ++i)
		{
			sb.append("\tat ").append(ste[i].toString()).append('\n');
		}
	}
	
	/**
	 * The top-level throwable prints all of its frames. Its own frames are then handed to the
	 * cause printer, so that frames the cause shares with it can be folded.
	 */
	public static void appendThrowable(final @NotNull StringBuilder sb, final @NotNull Throwable t)
	{
		sb.append(t).append('\n');
		
		final StackTraceElement[] ste = t.getStackTrace();
		
		appendStackTrace(sb, ste, 0);
		
		final Throwable cause = t.getCause();
		
		if (cause != null)
		{
			appendCauseTrace(sb, cause, ste);
		}
	}

	private static void appendCauseTrace(
		final @NotNull StringBuilder sb,
		final @NotNull Throwable t,
		final @NotNull StackTraceElement[] callerSte)
	{
		final StackTraceElement[] ste = t.getStackTrace();
		
		// The comparison walks both arrays from their outermost frame inward, since a cause and
		// its wrapper share the bottom of the stack.
		int m = ste.length - 1;
		int n = callerSte.length - 1;
		
		// Eliminate shared frames:
		while (m >= 0 && n >= 0 && ste[m].equals(callerSte[n]))
		{
			m--;
			n--;
		}
		
		// Example: the cause has 5 frames and the caller has 4, and the last 3 match. The loop
		// stops at m=1, so frames 0 and 1 are printed and "... 3 more" follows.
		int framesInCommon = ste.length - 1 - m;
		
		sb.append("Caused by: ").append(t).append('\n');
			
		for (int i = 0; i <= m; ++i)
		{
			sb.append("\tat ").append(ste[i].toString()).append('\n');
		}
		
		if (framesInCommon != 0)
		{
			sb.append("\t... ").append(framesInCommon).append(" more").append('\n');
		}

		// Recurse if a nested cause is present.
		final Throwable cause = t.getCause();
		
		if (cause != null)
		{
			appendCauseTrace(sb, cause, ste);
		}
	}

	/**
	 * Each line goes out as a separate MESSAGE entry, so every sink registered on the singleton
	 * receives them.
	 */
	public static void logSystemInfo()
	{
		final Logger logger = Logger.getInstance();
		
		logger.log(LogLevel.MESSAGE, "System info:", null);
		logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
		for (final String s : getSystemInfoLines())
		{
			logger.log(LogLevel.MESSAGE, s, null);
		}

		logger.log(LogLevel.MESSAGE, "System properties:", null);
		logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
		for (final String s : getPropertyLines())
		{
			logger.log(LogLevel.MESSAGE, s, null);
		}
		
		// The environment section appears only when the logger is in verbose mode.
		if (logger.isVerbose())
		{
			logger.log(LogLevel.MESSAGE, "Environment:", null);
			logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
			for (final String s : getEnvironmentLines())
			{
				logger.log(LogLevel.MESSAGE, s, null);
			}
		}
	}
	
	private static @NotNull List<? extends String> getEnvironmentLines()
	{
		final Map<String, String> sss = System.getenv();
		final ArrayList<String> keys = new ArrayList<String>(sss.keySet());
		// Keys are sorted so the output order stays stable from run to run.
		Collections.sort(keys);
		
		final ArrayList<String> lines = new ArrayList<String>(keys.size());
		
		for (final String key : keys)
		{
			lines.add(key + "=" + sss.get(key));
		}
		
		return lines;
	}

	private static @NotNull List<? extends String> getPropertyLines()
	{
		final ArrayList<String> names = new ArrayList<String>();
		final Properties props = System.getProperties();
		
		// Non-String property keys are skipped, so they never reach the sort or the output.
		for (final Object name : props.keySet())
		{
			if (name instanceof String)
			{
				names.add((String) name);
			}
		}
		
		Collections.sort(names);
		
		final ArrayList<String> lines = new ArrayList<String>(names.size());
		
		for (final String name : names)
		{
			lines.add(name + "=" + props.get(name));
		}
		
		return lines;
	}
}
