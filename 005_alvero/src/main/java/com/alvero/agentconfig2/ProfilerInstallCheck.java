/*
 * Checks the profiler installation before launch and returns the first problem as a user-facing
 * message, or null when none is found. Checks run in order: the saved plugin configuration must
 * load, every configured agent library path must exist, and the configured profiler directory must
 * be a directory.
 */
package com.alvero.agentconfig2;

import com.alvero.agentconfig.AgentConfig;
import com.alvero.checks.Nullable;

import java.io.File;

public final class ProfilerInstallCheck {
	@Nullable
	public static String findProblem() {
		AgentConfig config = AgentConfig.load();
		if (config == null) {
			return "No valid Acme Perf Studio plugin configuration settings are found:\n" +
					"file " + AgentConfig.CONFIG_FILE.getAbsolutePath() + " is missing or is obsolete" +
					"\n \n" +
					"To solve the problem:\n" +
					"1) Launch Acme Perf Studio\n" +
					"2) Run \"Profile | Profile from within the IDE...\"";
		}

		// Stops at the first missing library, so later paths go unreported.
		for (String path : config.getAgentPaths().values()) {
			String problem = checkAgentLibrary(path);
			if (problem != null) {
				return problem;
			}
		}

		String profilerDir = config.profilerDir;
		File dir = new File(profilerDir);
		if (!dir.isDirectory()) {
			return "Cannot launch Acme Perf Studio:\n" +
					"Profiler directory " + profilerDir + " does not exist." +
					"\n \n" +
					"To solve the problem:\n" +
					"1) Make sure Acme Perf Studio is properly installed\n" +
					"2) Launch Acme Perf Studio\n" +
					"3) Run \"Profile | Profile from within the IDE...\"";
		}

		return null;
	}

	/**
	 * Only existence is tested, and the message begins with a newline, unlike the other two
	 * messages.
	 */
	@Nullable
	private static String checkAgentLibrary(String path) {
		File agentLibrary = new File(path);
		if (!agentLibrary.exists()) {
			return "\n" + "Profiler agent library not found: " + agentLibrary.getAbsolutePath() +
					"\n \n" +
					"To solve the problem:\n" +
					"1) Make sure Acme Perf Studio is properly installed\n" +
					"2) Launch Acme Perf Studio\n" +
					"3) Run \"Profile | Profile from within the IDE...\"";
		}
		return null;
	}
}
