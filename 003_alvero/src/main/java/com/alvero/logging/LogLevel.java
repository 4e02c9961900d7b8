/*
 * Three severities, each mapped to a java.util.logging Level: ERROR to SEVERE, MESSAGE to INFO,
 * WARNING to WARNING.
 */
package com.alvero.logging;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

public enum LogLevel
{
	ERROR(Level.SEVERE),
	MESSAGE(Level.INFO),
	WARNING(Level.WARNING);
	
	private final @NotNull Level level;
	
	private LogLevel(final @NotNull Level level)
	{
		this.level = level;
	}
	
	public @NotNull Level getLevel()
	{
		return this.level;
	}
}
