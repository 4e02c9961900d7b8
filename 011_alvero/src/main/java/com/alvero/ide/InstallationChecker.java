/*
 * Checks that the profiler's configuration and files are in place before a launch, and returns the
 * first problem as a user-facing message or null when every check passes.
 */
package com.alvero.ide;

import com.alvero.config.AgentConfig;
import com.alvero.preconditions.Nullable;

import java.io.File;

public final class InstallationChecker {
  /**
   * The checks run in order: the configuration must load, every agent library path in it must
   * exist, and the profiler directory must be a directory. The first failure's message is returned
   * and the remaining checks are skipped.
   */
  public static @Nullable String checkInstallation() {
    AgentConfig config = AgentConfig.load();
    if (config == null) {
      return "No valid Acme Java Profiler plugin configuration settings are found:\n" +
             "file " + AgentConfig.settingsFile.getAbsolutePath() + " is missing or is obsolete\n \nTo solve the problem:\n" +
             "1) Launch Acme Java Profiler\n" +
             "2) Run \"Profile | Profile from within the IDE...\"";
    } else {
      for (String agentPath : config.getAgentPaths().values()) {
        String error = checkAgentLibrary(agentPath);
        if (error != null) {
          return error;
        }
      }
      String profilerDir = config.profilerDir;
      if (!new File(profilerDir).isDirectory()) {
        return "Cannot launch Acme Java Profiler:\n" +
               "Profiler directory " + profilerDir + " does not exist.\n \nTo solve the problem:\n" +
               "1) Make sure Acme Java Profiler is properly installed\n" +
               "2) Launch Acme Java Profiler\n" +
               "3) Run \"Profile | Profile from within the IDE...\"";
      }
    }
    return null;
  }

  /**
   * Only existence is tested, so any file or directory at the path passes.
   */
  private static @Nullable String checkAgentLibrary(String path) {
    File file = new File(path);
    if (!file.exists()) {
      return "\nProfiler agent library not found: " + file.getAbsolutePath() + "\n \n" +
             "To solve the problem:\n" +
             "1) Make sure Acme Java Profiler is properly installed\n" +
             "2) Launch Acme Java Profiler\n" +
             "3) Run \"Profile | Profile from within the IDE...\"";
    }
    return null;
  }
}
