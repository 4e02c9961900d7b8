/*
 * Decides which agent architecture a launch should use and stores it in settings.jvmArch. detect
 * first takes the single configured architecture if there is only one, then an explicit user
 * choice, and only then inspects the JVM under javaHome through detectForJava. detectForJava
 * caches its answers by java executable path for the life of the process.
 */
package com.alvero.launch;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.SystemInfo;
import com.alvero.config.AgentConfig;
import com.alvero.util.CpuArch;
import com.alvero.util.ProcessRunner;

import java.util.HashMap;

public class JvmArchDetector {
    /**
     * Holds the matched supported architecture, including UNKNOWN, so a failed detection is not
     * retried for the same path.
     */
    private static final HashMap<String, CpuArch> archCache = new HashMap<>();

    public static void detect(
            final @NotNull LaunchSettings settings, final @Nullable String javaHome
    ) {
        final CpuArch[] supportedArchs = AgentConfig.getSupportedArchs();
        // When only one architecture is configured, it is used even over a user choice.
        if (supportedArchs.length == 1) {
            settings.jvmArch = supportedArchs[0];
            PluginLog.log("JVM CPU architecture: only one possible: " + settings.jvmArch);
            return;
        }
        if (!settings.jvmArch.isUnknown()) {
            PluginLog.log("JVM CPU architecture: user choice: " + settings.jvmArch);
            return;
        }
        if (javaHome == null) {
            PluginLog.log("JVM CPU architecture detector: cannot detect: javaHome is null");
            // settings.jvmArch stays unknown in this case.
            return;
        }
        PluginLog.log("JVM CPU architecture detector: javaHome = " + javaHome);
        settings.jvmArch = detectForJava(javaHome, supportedArchs);
    }

    private static @NotNull CpuArch detectForJava(
            final @NotNull String javaHome, final @NotNull CpuArch[] supportedArchs
    ) {
        final String javaPath = javaHome + (SystemInfo.isWindows ? "\\bin\\java.exe" : "/bin/java");

        CpuArch jvmArch = JvmArchDetector.archCache.get(javaPath);
        if (jvmArch == null) {
            // The release file is tried first; the java process is started only when the release
            // file gives no answer.
            jvmArch = CpuArch.fromReleaseFile(javaPath);
            String logLine = javaPath + ": JVM CPU architecture from release file: " + jvmArch;
            PluginLog.log(logLine);
            if (jvmArch.isUnknown()) {
                try {
                    final ProcessRunner.Result output =
                            new ProcessRunner(javaPath, "-XshowSettings:properties", "-version").run();
                    PluginLog.log(javaPath + " -XshowSettings:properties -version:\n" + output.getOutput());
                    // The properties are read from the error stream. If running the process fails,
                    // the error is logged and jvmArch stays unknown.
                    jvmArch = jvmArch.ifUnknown(() -> CpuArch.fromJavaProperties(output.getErrorOutput()));
                    logLine = javaPath + ": JVM CPU architecture from Java properties: " + jvmArch;
                    PluginLog.log(logLine);
                } catch (final Exception e) {
                    PluginLog.error(e);
                }
            }
            CpuArch result = CpuArch.UNKNOWN;
            // The first supported architecture in array order that matches wins: either an exact
            // match, or, for UNKNOWN_32 and UNKNOWN_64, any supported one with that bitness. With
            // no match the result is UNKNOWN.
            for (final CpuArch candidate : supportedArchs) {
                if (jvmArch == candidate || (jvmArch == CpuArch.UNKNOWN_32 && candidate.is32Bit()) ||
                        (jvmArch == CpuArch.UNKNOWN_64 && candidate.is64Bit())) {
                    result = candidate;
                    break;
                }
            }
            PluginLog.log("JVM CPU architecture detector: detected = " + jvmArch);
            PluginLog.log("JVM CPU architecture detector: result = " + result);
            JvmArchDetector.archCache.put(javaPath, result);
            return result;
        }
        return jvmArch;
    }
}
