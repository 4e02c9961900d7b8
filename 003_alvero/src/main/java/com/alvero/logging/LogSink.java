/*
 * Callback that receives each dispatched entry with its timestamp, level, text and optional
 * throwable.
 */
package com.alvero.logging;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface LogSink
{
	public void log(
		final @NotNull Date date,
		final @NotNull LogLevel level,
		final @NotNull String text,
		final @Nullable Throwable t);
}
