/*
 * Holds command-line option names and environment variable names, and fills a caller-supplied
 * environment map so that both .NET Framework (COR_*) and .NET Core (CORECLR_*) runtimes enable
 * profiling, load the given profiler and receive the startup options. configureProfiler first
 * writes the fixed flags, then sorts the per-architecture library paths into 32-bit, x64 and ARM64
 * slots and writes the path variables from those slots.
 */
package com.alvero.env;

import com.alvero.checks.NotNull;
import com.alvero.util.Architecture;

import java.util.Map;

/**
 * Option names and environment variables used to set up the .NET profiler.
 */
@ProfilerMarker
public class ProfilerEnvironment {

  /**
   * Command-line option names; they are not used by the method below.
   */
  public static final String SYSTEM_INFO_OPTION = "system-info";
  public static final String OUT_FILE_OPTION = "-out-file";
  public static final String INSTALL_OPTION = "--install";
  public static final String UNINSTALL_OPTION = "--uninstall";
  /**
   * .NET framework profiler
   */
  public static final String COR_PROFILER_VAR = "COR_PROFILER";
  public static final String COR_ENABLE_PROFILING_VAR = "COR_ENABLE_PROFILING";
  public static final String COR_PROFILER_PATH_VAR = "COR_PROFILER_PATH";
  public static final String COR_PROFILER_PATH_32_VAR = "COR_PROFILER_PATH_32";
  public static final String COR_PROFILER_PATH_64_VAR = "COR_PROFILER_PATH_64";
  public static final String COR_PROFILER_PATH_ARM64_VAR = "COR_PROFILER_PATH_ARM64";
  /**
   * .NET Core common language runtime profiler
   */
  public static final String CORECLR_PROFILER_VAR = "CORECLR_PROFILER";
  public static final String CORECLR_ENABLE_PROFILING_VAR = "CORECLR_ENABLE_PROFILING";
  public static final String CORECLR_PROFILER_PATH_32_VAR = "CORECLR_PROFILER_PATH_32";
  public static final String CORECLR_PROFILER_PATH_VAR = "CORECLR_PROFILER_PATH";
  public static final String CORECLR_PROFILER_PATH_64_VAR = "CORECLR_PROFILER_PATH_64";
  public static final String CORECLR_PROFILER_PATH_ARM64_VAR = "CORECLR_PROFILER_PATH_ARM64";
  /**
   * These variables are declared here but not written by configureProfiler.
   */
  public static final String YK_DOTNET_EXE_X86_VAR = "YK_DOTNET_EXE_X86";
  public static final String YK_DOTNET_EXE_X64_VAR = "YK_DOTNET_EXE_X64";
  public static final String YK_DOTNET_EXE_ARM64_VAR = "YK_DOTNET_EXE_ARM64";
  public static final String YNP_STARTUP_OPTIONS_VAR = "YNP_STARTUP_OPTIONS";

  /**
   * @param environment             environment variables to fill in
   * @param profilerPath            value set as CORECLR_PROFILER and COR_PROFILER
   * @param startupOptions          options to configure profiling at startup
   * @param profilerFullLibraryPath profiler native library paths by architecture
   */
  public static void configureProfiler(@NotNull Map<String, String> environment,
      @NotNull String profilerPath,
      @NotNull String startupOptions,
      @NotNull Map<? extends Architecture, ? extends String> profilerFullLibraryPath) {
    // Enable .NET Core and .NET Framework profiling
    environment.put(CORECLR_ENABLE_PROFILING_VAR, "1");
    environment.put(CORECLR_PROFILER_VAR, profilerPath);
    environment.put(COR_ENABLE_PROFILING_VAR, "1");
    environment.put(COR_PROFILER_VAR, profilerPath);
    // Set startup options
    environment.put(YNP_STARTUP_OPTIONS_VAR, startupOptions);
    // Null means no path of that kind was supplied; if the map holds several entries of one kind,
    // the last one iterated wins.
    String x86Profiler = null;
    String x64Profiler = null;
    String x64ArmProfiler = null;
    for (Map.Entry<? extends Architecture, ? extends String> e : profilerFullLibraryPath.entrySet()) {
      Architecture architecture = e.getKey();
      String path = e.getValue();
      // The 32-bit check comes first, so an architecture reporting both is treated as 32-bit; one
      // reporting neither is skipped.
      if (architecture.is32Bit()) {
        x86Profiler = path;
      } else if (architecture.is64Bit()) {
        if (architecture.isArm()) {
          x64ArmProfiler = path;
        } else {
          x64Profiler = path;
        }
      }
    }
    // ARM64 takes the unsuffixed PATH variables. It fills the _64 variables only when no x64 path
    // exists, so a real x64 path is never overwritten.
    if (x64ArmProfiler != null) {
      environment.put(CORECLR_PROFILER_PATH_ARM64_VAR, x64ArmProfiler);
      environment.put(COR_PROFILER_PATH_ARM64_VAR, x64ArmProfiler);
      environment.put(CORECLR_PROFILER_PATH_VAR, x64ArmProfiler);
      environment.put(COR_PROFILER_PATH_VAR, x64ArmProfiler);
      if (x64Profiler == null) {
        environment.put(CORECLR_PROFILER_PATH_64_VAR, x64ArmProfiler);
        environment.put(COR_PROFILER_PATH_64_VAR, x64ArmProfiler);
      }
    }
    // Example: with ARM64 "a" and x64 "b", PATH and PATH_ARM64 are "a" and PATH_64 is "b"; with
    // only x64 "b", PATH and PATH_64 are both "b".
    if (x64Profiler != null) {
      environment.put(CORECLR_PROFILER_PATH_64_VAR, x64Profiler);
      environment.put(COR_PROFILER_PATH_64_VAR, x64Profiler);
      if (x64ArmProfiler == null) {
        environment.put(CORECLR_PROFILER_PATH_VAR, x64Profiler);
        environment.put(COR_PROFILER_PATH_VAR, x64Profiler);
      }
    }
    // The 32-bit path only ever sets the _32 variables, never the unsuffixed PATH ones.
    if (x86Profiler != null) {
      environment.put(CORECLR_PROFILER_PATH_32_VAR, x86Profiler);
      environment.put(COR_PROFILER_PATH_32_VAR, x86Profiler);
    }
  }
}
