/*
 * Wraps the raw command-line strings and looks up options written as "name=value" by their name.
 * Each lookup scans the array in order and uses the first match. The file, integer and required
 * helpers are built on findValue. Errors are reported as unchecked ArgumentException subclasses
 * that carry a readable message.
 */
package com.alvero.i.args;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.i.logging.ConsoleLogSink;
import com.alvero.i.logging.Logger;
import com.alvero.util.FileUtils;
import com.alvero.files.StringUtils;

import java.io.File;
import java.io.PrintStream;

public final class Arguments {
	public static class ArgumentException extends RuntimeException {
		public ArgumentException(@NotNull String message) {
			super(message);
		}
	}

	public static class MissingArgumentException extends ArgumentException {
		public MissingArgumentException(@NotNull String message) {
			super(message);
		}
	}

	public static class IntegerArgumentException extends ArgumentException {
		public IntegerArgumentException(@NotNull String message) {
			super(message);
		}
	}

	@NotNull
	private final String[] arguments;
	@NotNull
	private String usage = "";

	public Arguments(@NotNull String... arguments) {
		this.arguments = arguments;
	}

	public void showHelp() {
		Logger.getInstance().addSink(new ConsoleLogSink());
	}

	public boolean isEmpty() {
		return arguments.length == 0;
	}

	public int size() {
		return arguments.length;
	}

	@NotNull
	public String get(int index) {
		return arguments[index];
	}

	@NotNull
	public String getUsage() {
		return usage;
	}

	public void setUsage(@NotNull String usage) {
		this.usage = usage;
	}

	public void printUsage(@NotNull PrintStream out) {
		String helpText = getUsage();
		if (!helpText.isEmpty()) {
			out.println("Usage: " + helpText);
		}
	}

	public boolean hasArgument(@NotNull String argumentName) {
		// True for a bare flag equal to the name or for an argument whose text before its first
		// '=' equals it; "out=a=b" counts as "out".
		for (String arg : arguments) {
			if (arg.equals(argumentName)) {
				return true;
			}
			int index = arg.indexOf('=');
			if (index >= 0) {
				String argName = arg.substring(0, index);
				if (argName.equals(argumentName)) {
					return true;
				}
			}
		}
		return false;
	}

	@NotNull
	public String getValueOrDefault(@NotNull String prefix, @NotNull String defaultValue) {
		// The first argument that starts with "name=" wins, and its value can be empty: "out="
		// gives "".
		prefix = prefix + "=";
		for (String arg : arguments) {
			if (arg.startsWith(prefix)) {
				return arg.substring(prefix.length());
			}
		}
		return defaultValue;
	}

	@Nullable
	public String findValue(@NotNull String prefix) {
		prefix = prefix + "=";
		for (String arg : arguments) {
			if (arg.startsWith(prefix)) {
				return arg.substring(prefix.length());
			}
		}
		return null;
	}

	@NotNull
	public String getRequiredValue(@NotNull String prefix) {
		String value = findValue(prefix);
		if (value != null) {
			return value;
		}
		throw new MissingArgumentException("Parameter \"" + prefix + "\" must be specified.");
	}

	@Nullable
	public File findFile(@NotNull String prefix) {
		String path = findValue(prefix);
		// A missing option gives null; the path is resolved by FileUtils.fileFromHomePath.
		return path != null ? FileUtils.fileFromHomePath(path) : null;
	}

	@NotNull
	public File getRequiredFile(@NotNull String prefix) {
		return FileUtils.fileFromHomePath(getRequiredValue(prefix));
	}

	public int getIntOrDefault(@NotNull String prefix, int defaultValue) {
		// When the option is present but not an integer, this throws instead of returning the
		// default.
		String value = findValue(prefix);
		if (value != null) {
			Integer number = StringUtils.parseIntOrNull(value);
			if (number != null) {
				return number;
			}
			throw new IntegerArgumentException("Parameter \"" + prefix + "\" must be integer number.");
		}
		return defaultValue;
	}

	public int getInt(@NotNull String prefix) {
		// An absent option gives 0.
		return getIntOrDefault(prefix, 0);
	}

	public int getRequiredInt(@NotNull String prefix) {
		// Throws when the parameter is absent
		getRequiredValue(prefix);
		// After the presence check this cannot fall back to 0, but a non-integer value still
		// throws IntegerArgumentException.
		return getInt(prefix);
	}
}
