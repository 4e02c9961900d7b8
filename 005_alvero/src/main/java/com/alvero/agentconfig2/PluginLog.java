/*
 * Writes timestamped, tagged plugin log lines, each stamped with the calling class, to a file in a
 * "log" subdirectory of AgentFiles.yjpDir. When debugMode is set, lines go to standard output
 * instead. I/O failures are swallowed so that logging does not disturb the caller.
 */
package com.alvero.agentconfig2;

import com.alvero.AgentFiles;
import com.alvero.checks.NotNull;
import com.alvero.util.FileUtils;
import com.alvero.i.logging.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class PluginLog {
	public static boolean debugMode;

	public static void logTagged(@NotNull String tag, @NotNull String message) {
		writeLog("[" + tag + "]: " + message);
	}

	public static void logTaggedException(@NotNull String tag, @NotNull Throwable exception) {
		logTagged(tag, LogFormatter.stackTraceToString(exception));
	}

	public static void writeLog(@NotNull String message) {
		String line = new Date() + " [Acme Perf Studio 2026.3.176] " + callerClassName() + ": " + message + "\n";
		if (PluginLog.debugMode) {
			System.out.println(line);
			return;
		}

		File logDir = new File(AgentFiles.yjpDir, "log");
		FileUtils.ensureDirectory(logDir);
		try {
			FileUtils.writeText(new File(logDir, "ide-plugin.log"), line, 10);
		} catch (IOException ignored) {
		}
	}

	public static void logException(@NotNull Throwable exception) {
		writeLog(LogFormatter.stackTraceToString(exception));
	}

	/**
	 * Frame 0 is this method in PluginLog, so the first frame from another class is the code that
	 * called into the logger. An empty string comes back if every frame belongs to PluginLog.
	 */
	private static String callerClassName() {
		StackTraceElement[] stack = new Exception().getStackTrace();
		String topClassName = stack[0].getClassName();
		for (StackTraceElement frame : stack) {
			String frameClassName = frame.getClassName();
			if (!topClassName.equals(frameClassName)) {
				return frameClassName;
			}
		}
		return "";
	}
}
