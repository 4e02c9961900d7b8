package com.alvero.agentconfig2;

import com.alvero.AgentFiles;
import com.alvero.agentconfig.AgentConfig;
import com.alvero.util.Architecture;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The IDE-integration file (~/.yjp/ide2026_3.txt under the tests' ALVERO_HOME), written as the profiler's
 * "Profile from within the IDE" step writes it: an agent library for two architectures and the profiler dir.
 */
public final class IdeIntegration {
  /** Has a space, as install paths may. */
  public static final File PROFILER_DIR = new File(AgentFiles.yjpDir.getParentFile(), "AlveRo Profiler");

  /**
   * Inside PROFILER_DIR, so the path keeps the space in the directory name. AgentArgumentTest
   * expects that space escaped.
   */
  public static File agentLibrary(Architecture arch) {
    return new File(PROFILER_DIR, "bin/" + arch.getName() + "/libyjpagent.so");
  }

  public static void write() throws IOException {
    Map<Architecture, String> paths = new LinkedHashMap<>();
    // One agent library per architecture. Both are saved, so the file lists more than the running
    // machine needs.
    for (Architecture arch : new Architecture[] {Architecture.X86_64, Architecture.ARM_64}) {
      File library = agentLibrary(arch);
      library.getParentFile().mkdirs();
      // Created empty. createNewFile leaves an existing file alone, so tests can call write()
      // again.
      library.createNewFile();
      paths.put(arch, library.getPath());
    }
    AgentConfig.CONFIG_FILE.getParentFile().mkdirs();
    new AgentConfig(paths, "eclipse", "2026.3.176", PROFILER_DIR.getPath(), null).save();
  }
}
