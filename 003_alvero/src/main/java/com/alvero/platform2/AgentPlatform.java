package com.alvero.platform2;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Agent binary location per OS and CPU. platformDir is the folder under "bin"; the one-argument
 * constructor uses "libyjpagent.so".
 */
public enum AgentPlatform {

  LINUX_ARM_32("linux-arm-32"),
  LINUX_ARM_64("linux-arm-64"),
  LINUX_MUSL_ARM_64("linux-musl-arm-64"),
  LINUX_MUSL_X86_64("linux-musl-x86-64"),
  LINUX_PPC_64_LE("linux-ppc-64le"),
  LINUX_X86_32("linux-x86-32"),
  LINUX_X86_64("linux-x86-64"),

  /**
   * One folder serves both mac architectures.
   */
  MAC("mac", "libyjpagent.dylib"),

  WINDOWS_ARM_64("windows-arm-64", "yjpagent.dll"),
  WINDOWS_X86_32("windows-x86-32", "yjpagent.dll"),
  WINDOWS_X86_64("windows-x86-64", "yjpagent.dll");

  @NotNull private final String agentFileName;
  @NotNull private final String platformDir;

  AgentPlatform(@NotNull String platformDir) {
    this(platformDir, "libyjpagent.so");
  }

  AgentPlatform(@NotNull String platformDir, @NotNull String agentFileName) {
    this.agentFileName = agentFileName;
    this.platformDir = platformDir;
  }

  /**
   * E.g.
   * <p>{@code "bin/linux-x86-64/libyjpagent.so"} - for platform {@link AgentPlatform#LINUX_X86_64}</p>
   * <p>{@code "bin/mac/libyjpagent.dylib"} - for platform {@link AgentPlatform#MAC}</p>
   * <p>{@code "bin/windows-x86-64/yjpagent.dll"} - for platform {@link AgentPlatform#WINDOWS_X86_64}</p>
   * File.separator is used as path delimiter
   */
  @NotNull
  public String getAgentPath() {
    // Builds on getPlatformPath, so both use the same "bin" prefix.
    return getPlatformPath() + File.separator + agentFileName;
  }

  /**
   * E.g.
   * <p>{@code "bin/linux-x86-64"} - for platform {@link AgentPlatform#LINUX_X86_64}</p>
   * <p>{@code "bin/mac"} - for platform {@link AgentPlatform#MAC}</p>
   * <p>{@code "bin/windows-x86-64"} - for platform {@link AgentPlatform#WINDOWS_X86_64}</p>
   * File.separator is used as path delimiter
   */
  @NotNull
  public String getPlatformPath() {
    return "bin" + File.separator + platformDir;
  }

  @NotNull
  public String getPlatformDir() {
    return platformDir;
  }

  /**
   * E.g.
   * <p>{@code "libyjpagent.so"} - for platform {@link AgentPlatform#LINUX_X86_64}</p>
   * <p>{@code "libyjpagent.dylib"} - for platform {@link AgentPlatform#MAC}</p>
   * <p>{@code "yjpagent.dll"} - for platform {@link AgentPlatform#WINDOWS_X86_64}</p>
   */
  @NotNull
  public String getFileName() {
    return agentFileName;
  }
}
