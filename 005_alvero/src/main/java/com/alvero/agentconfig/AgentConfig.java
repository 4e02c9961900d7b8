/*
 * Reads and writes a small key=value text file in the agent files directory. The file records the
 * profiler agent library path for each CPU architecture, the plugin's IDE and version, the
 * profiler directory and an optional settings GUID. load parses the file into an instance, and
 * save writes an instance back to the same file. getAgentTypes keeps, in a static field, the
 * architectures named by the first successful load, or the current architecture alone when loading
 * fails.
 */
package com.alvero.agentconfig;

import com.alvero.AgentFiles;
import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.Architecture;
import com.alvero.util.FileUtils;
import com.alvero.files.StringUtils;
import com.alvero.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AgentConfig {
  /**
   * The single file that load reads and save overwrites.
   */
  @NotNull public static final File CONFIG_FILE = new File(AgentFiles.yjpDir, "ide2026_3.txt");
  @NotNull public static final File[] IDE_CONFIG_FILES = {
      new File(AgentFiles.yjpDir, "ide2014.txt"),
      new File(AgentFiles.yjpDir, "ide2019_1.txt"),
      new File(AgentFiles.yjpDir, "ide2019_2.txt"),
      new File(AgentFiles.yjpDir, "ide2020_7.txt"),
      new File(AgentFiles.yjpDir, "ide2020_9.txt"),
      new File(AgentFiles.yjpDir, "ide2021_3.txt"),
      new File(AgentFiles.yjpDir, "ide2021_11.txt"),
      new File(AgentFiles.yjpDir, "ide2022_3.txt"),
      new File(AgentFiles.yjpDir, "ide2022_9.txt"),
      new File(AgentFiles.yjpDir, "ide2023_5.txt"),
      new File(AgentFiles.yjpDir, "ide2023_9.txt"),
      new File(AgentFiles.yjpDir, "ide2024_3.txt"),
      new File(AgentFiles.yjpDir, "ide2024_9.txt"),
      new File(AgentFiles.yjpDir, "ide2025_3.txt"),
      new File(AgentFiles.yjpDir, "ide2025_9.txt"),
  };

  private static final String AGENT_PATH_PREFIX = "agent-path.";
  private static final String KEY_PLUGIN_IDE = "plugin-ide";
  private static final String KEY_PLUGIN_VERSION = "plugin-version";
  private static final String KEY_PROFILER_DIR = "profiler-dir";
  private static final String KEY_PROFILER_GUID = "profiler-guid";

  /**
   * Filled by load only for architectures from Architecture.supported() that have an agent-path
   * entry, in that list's order; load never builds an instance with this map empty.
   */
  @NotNull private final Map<Architecture, String> agentPaths;
  @NotNull public final String pluginIde;
  @NotNull public final String pluginVersion;
  @NotNull public final String profilerDir;
  /**
   * Null when the file had no profiler-guid line; save then leaves the line out.
   */
  @Nullable private final String profilerGuid;
  /**
   * Lazily filled cache shared by all callers. Once set it is never recomputed, so a config saved
   * later does not change what getAgentTypes returns.
   */
  @Nullable private static Architecture[] agentTypes;

  public AgentConfig(
      @NotNull Map<Architecture, String> agentPaths,
      @NotNull String pluginIde,
      @NotNull String pluginVersion,
      @NotNull String profilerDir,
      @Nullable String profilerGuid
  ) {
    this.agentPaths = agentPaths;
    this.pluginIde = pluginIde;
    this.pluginVersion = pluginVersion;
    this.profilerDir = profilerDir;
    this.profilerGuid = profilerGuid;
  }

  @NotNull
  public Map<? extends Architecture, ? extends String> getAgentPaths() {
    return agentPaths;
  }

  @NotNull
  public String getProfilerGuid() {
    // Call this only when a GUID was loaded or passed in, since the field may be null and goes
    // straight to Assertions.requireNonNull.
    return Assertions.requireNonNull(profilerGuid);
  }

  @NotNull
  public static Architecture[] getAgentTypes() {
    if (agentTypes == null) {
      AgentConfig config = null;
      try {
        // Any exception is swallowed here, including ones other than the IOException that load
        // already handles, so a result is always produced.
        config = load();
      } catch (Exception ignore) {
        // fall back to the current architecture below
      }
      // For example, a file without a profiler-dir line makes load return null, so the cache
      // becomes a one-element array holding Architecture.current().
      if (config != null) {
        agentTypes = config.agentPaths.keySet().toArray(new Architecture[0]);
      } else {
        agentTypes = new Architecture[] {Architecture.current()};
      }
    }
    return agentTypes;
  }

  @Nullable
  public static AgentConfig load() {
    try {
      String text = FileUtils.readFileTextUnixNewlines(CONFIG_FILE);
      final Map<String, String> map = new LinkedHashMap<String, String>();
      // The text is read with Unix newlines, so splitting on \n gives one entry per line. Each
      // line is trimmed, and lines that then begin with # are skipped.
      for (String line : text.split("\n")) {
        line = line.trim();
        if (!line.startsWith("#")) {
          Utils.putKeyValue(map, line);
        }
      }

      final Map<Architecture, String> agentPaths = new LinkedHashMap<Architecture, String>();
      for (Architecture arch : Architecture.supported()) {
        // The key is the agent-path. prefix followed by the architecture's string form. Keys for
        // architectures outside the supported list are ignored.
        String agentPath = map.get(AGENT_PATH_PREFIX + arch);
        if (agentPath != null) {
          agentPaths.put(arch, agentPath);
        }
      }
      String pluginIde = map.get(KEY_PLUGIN_IDE);
      String pluginVersion = map.get(KEY_PLUGIN_VERSION);
      String profilerDir = map.get(KEY_PROFILER_DIR);
      String profilerSettingsGuid = map.get(KEY_PROFILER_GUID);
      // Agent paths and profiler-dir are required. A missing plugin-ide or plugin-version becomes
      // an empty string, and a missing GUID stays null.
      if (agentPaths.isEmpty() || profilerDir == null) return null;
      return new AgentConfig(
          agentPaths, StringUtils.nullToEmpty(pluginIde), StringUtils.nullToEmpty(pluginVersion), profilerDir, profilerSettingsGuid);
    } catch (IOException ignore) {
      return null;
    }
  }

  /**
   * Writes one line per agent path, then plugin-ide, plugin-version, profiler-dir and, when
   * present, profiler-guid. The file is written with CRLF line ends.
   */
  public void save() throws IOException {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Architecture, String> e : agentPaths.entrySet()) {
      Architecture arch = e.getKey();
      String path = e.getValue();
      if (path != null) {
        // Null paths are skipped. Keys are written with getName() but load matches on the
        // architecture's string form, so both must give the same text for a saved file to load
        // back.
        writeEntry(sb, AGENT_PATH_PREFIX + arch.getName(), path);
      }
    }
    writeEntry(sb, KEY_PLUGIN_IDE, pluginIde);
    writeEntry(sb, KEY_PLUGIN_VERSION, pluginVersion);
    writeEntry(sb, KEY_PROFILER_DIR, profilerDir);
    if (profilerGuid != null) {
      writeEntry(sb, KEY_PROFILER_GUID, profilerGuid);
    }
    FileUtils.writeStringWithCrlf(CONFIG_FILE, sb.toString());
  }

  private void writeEntry(@NotNull StringBuilder sb, @NotNull String propName, @NotNull String value) {
    // Lines are built with bare \n, and writeStringWithCrlf converts the line ends. Values are
    // appended as they are, with no escaping of = or newlines.
    sb.append(propName).append('=').append(value).append('\n');
  }
}
