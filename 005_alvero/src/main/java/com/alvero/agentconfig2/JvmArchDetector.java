/*
 * Decides which agent architecture to use for a given Java home and stores it in
 * settings.forceArch. It tries choices in order: the only supported architecture, then an explicit
 * user choice, then detection through Architecture.fromJavaHome. If that fails, it runs java
 * -XshowSettings:properties -version and parses the output. The detected value is mapped onto a
 * supported architecture and cached per java binary path in a static map shared by all callers.
 */
package com.alvero.agentconfig2;

import java.util.HashMap;

import com.alvero.ProfilerConfig;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.Architecture;
import com.alvero.files.ProcessRunner;

public class JvmArchDetector {

    private static final HashMap<String, Architecture> archCache = new HashMap<>();

    public static void detectArchitecture(@NotNull final ProfilerSettings settings, @Nullable final String javaHomeDir) {
        Architecture[] supportedArchs = com.alvero.agentconfig.AgentConfig.getAgentTypes();

        // With a single agent type there is nothing to choose, so this overwrites even a user's
        // forced choice.
        if (supportedArchs.length == 1) {
            settings.forceArch = supportedArchs[0];
            PluginLog.writeLog("JVM CPU architecture: only one possible: " + settings.forceArch);
            return;
        }

        // A known forceArch is kept as is; it is not checked against supportedArchs here.
        if (!settings.forceArch.isUnknown()) {
            PluginLog.writeLog("JVM CPU architecture: user choice: " + settings.forceArch);
            return;
        }

        // With no Java home, forceArch stays unknown, and AgentConfig later falls back to
        // Architecture.current().
        if (javaHomeDir == null) {
            PluginLog.writeLog("JVM CPU architecture detector: cannot detect: javaHome is null");
            return;
        }
        PluginLog.writeLog("JVM CPU architecture detector: javaHome = " + javaHomeDir);

        settings.forceArch = detectFromJavaHome(javaHomeDir, supportedArchs);
    }

    @NotNull
    private static Architecture detectFromJavaHome(@NotNull String javaHomeDir, @NotNull Architecture[] supportedArchs) {
        // The cache key is the full binary path, for example /jdk/bin/java, so two different Java
        // homes never share an entry.
        String javaBinary = javaHomeDir + (ProfilerConfig.isWindows ? "\\bin\\java.exe" : "/bin/java");
        Architecture result = archCache.get(javaBinary);
        if (result == null) {
            Architecture detected = Architecture.fromJavaHome(javaBinary);
            PluginLog.writeLog(javaBinary + ": JVM CPU architecture from release file: " + detected);

            if (detected.isUnknown()) {
                // A failure while starting or reading the process is only logged, and the mapping
                // below continues with whatever value detected holds.
                try {
                    ProcessRunner.ProcessResult res = new ProcessRunner(javaBinary, "-XshowSettings:properties", "-version").execute();
                    PluginLog.writeLog(javaBinary + " -XshowSettings:properties -version:\n" + res.describe());

                    detected = detected.orElse(() -> Architecture.fromJvmOutput(res.getAllOutput()));
                    PluginLog.writeLog(javaBinary + ": JVM CPU architecture from Java properties: " + detected);
                } catch (Exception e) {
                    PluginLog.logException(e);
                }
            }

            result = Architecture.UNKNOWN;
            // The first fitting entry in supportedArchs wins. That is either an exact match or,
            // for a width-only result such as UNKNOWN_64, the first 64-bit architecture in array
            // order. If nothing fits, the result is UNKNOWN.
            for (Architecture arch : supportedArchs) {
                if (detected == arch
                        || detected == Architecture.UNKNOWN_32 && arch.is32Bit()
                        || detected == Architecture.UNKNOWN_64 && arch.is64Bit()) {
                    result = arch;
                    break;
                }
            }
            PluginLog.writeLog("JVM CPU architecture detector: detected = " + detected);
            PluginLog.writeLog("JVM CPU architecture detector: result = " + result);
            // UNKNOWN results are cached too, so a failed detection for a binary is not retried by
            // later calls.
            archCache.put(javaBinary, result);
        }

        return result;
    }
}
