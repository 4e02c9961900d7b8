/*
 * Persists the profiler's IDE integration settings as key=value lines in a file under
 * Platform.settingsDir: two agent paths, plugin id and version, profiler directory, and the
 * ask-for-bitness flag. load parses that file into an immutable instance, or returns null. save
 * writes an instance back using the same key constants. shouldAskForBitness reads the flag through
 * load once and caches it in a static field.
 */
package com.alvero.ide;

import com.alvero.Platform;
import com.alvero.util.BinaryFiles;
import com.alvero.util.StringUtils;
import com.alvero.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class JavaRuntime {
	/**
	 * Read by load and written by save; both use the key constants below as the left side of each
	 * key=value line.
	 */
	public static final File configFile = new File(Platform.settingsDir, "ide2014.txt");
	private static final String agent32Key = "agent-32";
	private static final String agent64Key = "agent-64";
	private static final String pluginIdeKey = "plugin-ide";
	private static final String pluginVersionKey = "plugin-version";
	private static final String profilerDirKey = "profiler-dir";
	private static final String askForBitnessKey = "should-ask-for-bitness";

	private final String agent32Path;
	private final String agent64Path;

	public final String pluginIde;
	public final String pluginVersion;
	public final String profilerDir;
	private final boolean askForBitness;

	/**
	 * All five strings are required. load substitutes "" for a blank plugin id or version before
	 * calling this, so only a missing agent path or profiler directory makes load return null
	 * instead.
	 */
	public JavaRuntime(final String agent32Path, final String agent64Path, final String pluginIde, final String pluginVersion, final String profilerDir, final boolean askForBitness) {
		if (agent32Path == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (agent64Path == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (pluginIde == null) {
			throw new IllegalArgumentException("Parameter 3 must not be null");
		}
		if (pluginVersion == null) {
			throw new IllegalArgumentException("Parameter 4 must not be null");
		}
		if (profilerDir == null) {
			throw new IllegalArgumentException("Parameter 5 must not be null");
		}
		this.agent32Path = agent32Path;
		this.agent64Path = agent64Path;
		this.pluginIde = pluginIde;
		this.pluginVersion = pluginVersion;
		this.profilerDir = profilerDir;
		this.askForBitness = askForBitness;
	}

	/**
	 * Picks the 64-bit agent path when bit64 is true, otherwise the 32-bit one.
	 */
	public String getAgentPath(final boolean bit64) {
		final String s = bit64 ? agent64Path : agent32Path;
		if (s == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return s;
	}

	/**
	 * Null until shouldAskForBitness first runs outside test mode. After that it holds that first
	 * answer for the life of the class, and save does not reset it.
	 */
	private static Boolean cachedAskForBitness;

	/**
	 * In test mode the answer is false and nothing is cached. Otherwise a load that throws or
	 * returns null counts as true, so the user is asked whenever no usable config exists.
	 */
	public static boolean shouldAskForBitness() {
		if (Platform.testMode) {
			return false;
		}
		if (cachedAskForBitness != null) {
			return cachedAskForBitness;
		} else {
			JavaRuntime runtime = null;
			try {
				runtime = load();
			} catch (Exception e) {
				// ignore
			}
			final boolean b = (runtime != null) ? runtime.askForBitness : true;
			cachedAskForBitness = b;
			return b;
		}
	}

	/**
	 * Returns null when the file can't be read or lacks agent-32, agent-64 or profiler-dir. A
	 * missing or blank plugin-ide or plugin-version becomes "".
	 */
	public static JavaRuntime load() {
		try {
			final String text = BinaryFiles.readTextNormalized(configFile);
			final HashMap map = new HashMap();
			final String lines[] = text.split("\n");
			for (final String line : lines) {
				final String s = line.trim();
				// Trimmed lines starting with "#" are comments. Every other line, blank ones
				// included, is handed to Utils.putKeyValue.
				if (!s.startsWith("#")) {
					Utils.putKeyValue(map, s);
				}
			}
			final String agent32Path = (String) map.get(agent32Key);
			final String agent64Path = (String) map.get(agent64Key);
			final String pluginIde = (String) map.get(pluginIdeKey);
			final String pluginVersion = (String) map.get(pluginVersionKey);
			final String profilerDir = (String) map.get(profilerDirKey);
			// Only the exact text "true" sets the flag; "TRUE", "yes" or a missing key all give
			// false.
			final boolean askForBitness = "true".equals(map.get(askForBitnessKey));
			if ((agent32Path == null) || (agent64Path == null) || (profilerDir == null)) {
				return null;
			}
			return new JavaRuntime(agent32Path, agent64Path, (StringUtils.nonBlankOrNull(pluginIde) == null) ? "" : pluginIde, (StringUtils.nonBlankOrNull(pluginVersion) == null) ? "" : pluginVersion, profilerDir, askForBitness);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes six lines in a fixed order, from "agent-32=<path>" to "should-ask-for-bitness=true"
	 * or "=false", in the key=value form load reads.
	 */
	public void save() throws IOException {
		final StringBuilder out = new StringBuilder();
		appendLine(out, agent32Key, agent32Path);
		appendLine(out, agent64Key, agent64Path);
		appendLine(out, pluginIdeKey, pluginIde);
		appendLine(out, pluginVersionKey, pluginVersion);
		appendLine(out, profilerDirKey, profilerDir);
		appendLine(out, askForBitnessKey, Boolean.toString(askForBitness));
		BinaryFiles.writeTextNative(configFile, out.toString());
	}

	/**
	 * Appends one "key=value\n" line; a null part throws rather than writing "null".
	 */
	private void appendLine(final StringBuilder out, final String key, final String value) {
		if (out == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (key == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("Parameter 3 must not be null");
		}
		out.append(key);
		out.append('=');
		out.append(value);
		out.append('\n');
	}
}
