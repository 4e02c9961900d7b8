/*
 * Writes the environment variables that turn on a .NET profiler for a process started with the
 * given map. Both the COR_* variables (.NET Framework) and the CORECLR_* variables (.NET Core) get
 * the enable flag, the profiler ID and the library paths, plus one startup options string. The
 * path map is first reduced to at most one 32-bit, one x64 and one ARM64 path. The generic and
 * 64-bit path variables are then filled from those, with fallbacks between ARM64 and x64. The
 * option and key strings are public so other code can use the same names.
 */
package com.alvero.launcher;

import com.alvero.util.CpuArch;
import com.alvero.util.Internal;
import com.alvero.preconditions.NotNull;

import java.util.Map;

@Internal
public class EnvironmentConfigurer {
    public static final String SYSTEM_INFO_OPTION = "system-info";
    public static final String OUT_FILE_OPTION = "-out-file";
    public static final String INSTALL_OPTION = "--install";
    public static final String UNINSTALL_OPTION = "--uninstall";

    public static final String COR_PROFILER_KEY = "COR_PROFILER";
    public static final String COR_ENABLE_PROFILING_KEY = "COR_ENABLE_PROFILING";
    public static final String COR_PROFILER_PATH_KEY = "COR_PROFILER_PATH";

    public static final String COR_PROFILER_PATH_32_KEY = "COR_PROFILER_PATH_32";
    public static final String COR_PROFILER_PATH_64_KEY = "COR_PROFILER_PATH_64";
    public static final String COR_PROFILER_PATH_ARM64_KEY = "COR_PROFILER_PATH_ARM64";
    public static final String CORECLR_PROFILER_KEY = "CORECLR_PROFILER";
    public static final String CORECLR_ENABLE_PROFILING_KEY = "CORECLR_ENABLE_PROFILING";
    public static final String CORECLR_PROFILER_PATH_32_KEY = "CORECLR_PROFILER_PATH_32";
    public static final String CORECLR_PROFILER_PATH_KEY = "CORECLR_PROFILER_PATH";
    public static final String CORECLR_PROFILER_PATH_64_KEY = "CORECLR_PROFILER_PATH_64";
    public static final String CORECLR_PROFILER_PATH_ARM64_KEY = "CORECLR_PROFILER_PATH_ARM64";
    public static final String YK_DOTNET_EXE_X86_KEY = "YK_DOTNET_EXE_X86";
    public static final String YK_DOTNET_EXE_X64_KEY = "YK_DOTNET_EXE_X64";
    public static final String YK_DOTNET_EXE_ARM64_KEY = "YK_DOTNET_EXE_ARM64";

    public static final String STARTUP_OPTIONS_KEY = "YNP_STARTUP_OPTIONS";

    /**
     * Puts the environment variables that enable the .NET profiler into the given environment,
     * including the profiler library path for each architecture found in the given map.
     */
    public static void configureProfiler(
            @NotNull Map<String, String> environment,
            @NotNull String profiler,
            @NotNull String options,
            @NotNull Map<? extends CpuArch, ? extends String> profilerPathsByArch)
    {
        // Each setting is written under both the CORECLR_ and COR_ names, so the same map serves
        // either runtime family.
        environment.put(CORECLR_ENABLE_PROFILING_KEY, "1");
        environment.put(CORECLR_PROFILER_KEY, profiler);
        environment.put(COR_ENABLE_PROFILING_KEY, "1");
        environment.put(COR_PROFILER_KEY, profiler);
        environment.put(STARTUP_OPTIONS_KEY, options);

        String profilerPath32 = null;
        String profilerPath64 = null;
        String profilerPathArm64 = null;
        // A later entry of the same kind overwrites an earlier one, and an arch that reports
        // neither 32-bit nor 64-bit is skipped. The 32-bit test runs first, so an arch reporting
        // both counts as 32-bit.
        for (Map.Entry<? extends CpuArch, ? extends String> entry : profilerPathsByArch.entrySet()) {
            CpuArch arch = entry.getKey();
            String path = entry.getValue();
            if (arch.is32Bit()) {
                profilerPath32 = path;
            } else if (arch.is64Bit()) {
                if (arch.isArm()) {
                    profilerPathArm64 = path;
                } else {
                    profilerPath64 = path;
                }
            }
        }

        // Worked cases: with {ARM64:"a", x64:"b"} the generic path is "a" and the _64 keys are
        // "b". With only ARM64:"a", both the generic and _64 keys are "a". With only x64:"b", both
        // are "b".
        if (profilerPathArm64 != null) {
            environment.put(CORECLR_PROFILER_PATH_ARM64_KEY, profilerPathArm64);
            environment.put(COR_PROFILER_PATH_ARM64_KEY, profilerPathArm64);
            environment.put(CORECLR_PROFILER_PATH_KEY, profilerPathArm64);
            environment.put(COR_PROFILER_PATH_KEY, profilerPathArm64);
            if (profilerPath64 == null) {
                environment.put(CORECLR_PROFILER_PATH_64_KEY, profilerPathArm64);
                environment.put(COR_PROFILER_PATH_64_KEY, profilerPathArm64);
            }
        }

        // This runs after the ARM64 block, so when both paths exist the x64 path ends up in the
        // _64 keys. The generic key keeps the ARM64 path.
        if (profilerPath64 != null) {
            environment.put(CORECLR_PROFILER_PATH_64_KEY, profilerPath64);
            environment.put(COR_PROFILER_PATH_64_KEY, profilerPath64);
            if (profilerPathArm64 == null) {
                environment.put(CORECLR_PROFILER_PATH_KEY, profilerPath64);
                environment.put(COR_PROFILER_PATH_KEY, profilerPath64);
            }
        }

        // A 32-bit path fills only the _32 keys and never the generic path. With only a 32-bit
        // entry, COR_PROFILER_PATH and CORECLR_PROFILER_PATH are left unset.
        if (profilerPath32 != null) {
            environment.put(CORECLR_PROFILER_PATH_32_KEY, profilerPath32);
            environment.put(COR_PROFILER_PATH_32_KEY, profilerPath32);
        }
    }
}
