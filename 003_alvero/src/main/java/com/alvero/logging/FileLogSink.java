/*
 * Log sink that appends each formatted entry to one fixed file through FileAppender.
 */
package com.alvero.logging;

import com.alvero.files.FileAppender;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileLogSink implements LogSink
{
	private final @NotNull File file;
	
	public FileLogSink(final @NotNull File file)
	{
		super();
		
		this.file = file;
	}
	
	@Override
	public void log(
		final @NotNull Date date,
		final @NotNull LogLevel level,
		final @NotNull String text,
		final @Nullable Throwable t)
	{
		try
		{
			// An IOException here drops only this entry, with no retry or report, so a broken log
			// file never makes the logging call fail.
			FileAppender.appendToFile(this.file, LogFormatter.format(date, level, text, t));
		}
		catch (IOException ignored)
		{
			// Ignore inability to write to log.
		}
	}
}
