/*
 * Stores the agent library paths for 32-bit and 64-bit JVMs, the profiler directory and a
 * bitness-prompt flag in a plain text file of key=value lines. load parses the file and returns
 * null unless all three path keys are present. save writes the same four keys back, so a saved
 * object reloads unchanged. isEnabled reads the flag once per process and caches it.
 */
package com.alvero.settings;

import com.alvero.Platform;
import com.alvero.util.CommonUtils;
import com.alvero.util.FileUtils;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class AgentSettings {
  public final static File settingsFile = new File(Platform.yjpDir, "ide2014.txt");

  public final static String agent32Key = "agent-32";
  public final static String agent64Key = "agent-64";
  public final static String profilerDirKey = "profiler-dir";
  public final static String askBitnessKey = "should-ask-for-bitness";

  @NotNull private final String agent32Path;
  @NotNull private final String agent64Path;
  @NotNull public final String profilerDir;
  private final boolean askForBitness;

  /**
   * Picks the agent path that matches the JVM's bitness.
   */
  public String pathFor(boolean is64Bit) {
    return is64Bit ? agent64Path : agent32Path;
  }

  /**
   * Null until isEnabled first reaches the cache step. After that, later file changes are not
   * seen.
   */
  private static Boolean cachedEnabled;

  public static boolean isEnabled() {
    // On Mac OS X the result is always false and nothing is loaded or cached.
    if (Platform.isMacOsX) {
      return false;
    }
    if (cachedEnabled != null) {
      return cachedEnabled;
    }
    boolean e = true;
    AgentSettings s = null;
    try {
      s = load();
    } catch (Exception x) {
    }
    // If there is no readable or complete settings file, the result defaults to true. Otherwise
    // the stored ask-for-bitness flag is returned.
    if (s != null) {
      e = s.askForBitness;
    }
    cachedEnabled = e;
    return e;
  }

  public AgentSettings(
      @NotNull String agent32Path,
      @NotNull String agent64Path,
      @NotNull String profilerDir,
      boolean askForBitness) {
    this.agent32Path = agent32Path;
    this.agent64Path = agent64Path;
    this.profilerDir = profilerDir;
    this.askForBitness = askForBitness;
  }

  public static AgentSettings load() {
    try {
      String text = FileUtils.readTextNormalized(settingsFile);
      Map<String, String> map = new HashMap<String, String>();
      for (String t : text.split("\n")) {
        String tt = t.trim();
        // Trimmed lines starting with '#' are treated as comments and skipped.
        if (!tt.startsWith("#")) {
          CommonUtils.parseKeyValueInto(map, tt);
        }
      }
      String s32 = map.get(agent32Key);
      String s64 = map.get(agent64Key);
      String sDir = map.get(profilerDirKey);
      // Only the exact text "true" turns the flag on. A missing key or any other text leaves it
      // off.
      boolean sAskBitness = "true".equals(map.get(askBitnessKey));
      // An IOException or a missing path key gives null instead of a partial object.
      if (s32 != null && s64 != null && sDir != null) {
        return new AgentSettings(s32, s64, sDir, sAskBitness);
      }
    } catch (IOException e) {
    }
    return null;
  }

  public void save() throws IOException {
    StringBuilder sb = new StringBuilder();
    appendEntry(sb, agent32Key, agent32Path);
    appendEntry(sb, agent64Key, agent64Path);
    appendEntry(sb, profilerDirKey, profilerDir);
    appendEntry(sb, askBitnessKey, Boolean.toString(askForBitness));
    // Every value is written with key=value and a newline, matching what load parses.
    FileUtils.writeTextLines(settingsFile, sb.toString());
  }

  private void appendEntry(@NotNull StringBuilder sb, @NotNull String key, String value) {
    sb.append(key).append("=").append(value).append("\n");
  }
}
