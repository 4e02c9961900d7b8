/*
 * Sets LaunchSettings.forcedArchitecture to a CPU architecture for the JVM under a given Java
 * home, chosen from the architectures the agent configuration supports. applyDetectedArchitecture
 * decides whether detection is needed at all. detectArchitecture reads the JVM's release file,
 * falls back to running the java launcher, then maps what it found onto a supported architecture.
 * Results are stored per launcher path, so later calls for the same JVM reuse them.
 */
package com.alvero.ide;

import com.alvero.AgentConfig;
import com.alvero.util.CpuArch;
import com.alvero.files.ProcessRunner;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.util.HashMap;

public class ArchitectureDetector {
  /**
   * Keyed by launcher path and holds the mapped result, including UNKNOWN when nothing matched, so
   * a failed detection is not retried.
   */
  private static final HashMap<String, CpuArch> cache = new HashMap<>();

  /**
   * The order of checks matters: a single supported architecture overrides even an explicit user
   * choice, a value that is not unknown is then kept as set, and a null javaHome leaves the
   * setting unknown.
   */
  public static void applyDetectedArchitecture(
      @NotNull LaunchSettings launchSettings, @Nullable String javaHome) {

    CpuArch[] architectures = com.alvero.config.AgentConfig.getSupportedArchs();

    if (architectures.length == 1) {
      launchSettings.forcedArchitecture = architectures[0];
      PluginLog.log("JVM CPU architecture: only one possible: " + launchSettings.forcedArchitecture);
      return;
    }

    if (!launchSettings.forcedArchitecture.isUnknown()) {
      PluginLog.log("JVM CPU architecture: user choice: " + launchSettings.forcedArchitecture);
      return;
    }

    if (javaHome == null) {
      PluginLog.log("JVM CPU architecture detector: cannot detect: javaHome is null");
      return;
    }

    PluginLog.log("JVM CPU architecture detector: javaHome = " + javaHome);

    launchSettings.forcedArchitecture = detectArchitecture(javaHome, architectures);
  }

  @NotNull
  private static CpuArch detectArchitecture(
      @NotNull String javaHome, @NotNull CpuArch[] architectures) {
    String java = javaHome + (AgentConfig.IS_WINDOWS ? "\\bin\\java.exe" : "/bin/java");

    CpuArch architecture = cache.get(java);
    if (architecture == null) {
      architecture = CpuArch.fromReleaseFile(java);
      PluginLog.log(java + ": JVM CPU architecture from release file: " + architecture);

      if (architecture.isUnknown()) {
        // The launcher is run only when the release file gives nothing; any failure is logged and
        // the release-file result stands.
        try {
          ProcessRunner.ProcessResult result = new ProcessRunner(java, "-XshowSettings:properties", "-version").execute();
          PluginLog.log(java + " -XshowSettings:properties -version:\n" + result.describe());

          architecture = architecture.refine(() -> CpuArch.fromJavaVersionWithProperties(result.getAllOutput()));
          PluginLog.log(java + ": JVM CPU architecture from Java properties: " + architecture);
        } catch (Exception e) {
          PluginLog.logError(e);
        }
      }

      // The first match in the supported list wins: an exact match, or, for a width-only finding,
      // the first supported 32- or 64-bit entry. For example, UNKNOWN_64 picks the first entry
      // whose is64Bit is true; with no match the result stays UNKNOWN.
      CpuArch result = CpuArch.UNKNOWN;

      for (CpuArch availableArchitecture : architectures) {
        if ((architecture == availableArchitecture)
            || ((architecture == CpuArch.UNKNOWN_32) && availableArchitecture.is32Bit())
            || ((architecture == CpuArch.UNKNOWN_64) && availableArchitecture.is64Bit())) {

          result = availableArchitecture;
          break;
        }
      }
      PluginLog.log("JVM CPU architecture detector: detected = " + architecture);
      PluginLog.log("JVM CPU architecture detector: result = " + result);
      cache.put(java, result);
      return result;
    }
    return architecture;
  }
}
