/*
 * Lists CPU architectures, each with a name and a 64-bit flag, and maps several text sources to
 * one of them through fromArchProperty: the os.arch property of this JVM (read once, when the
 * class loads), java -version output, a property listing, and a JDK release file. When the
 * architecture is not recognised there are three results: UNKNOWN, which has no bitness, and
 * UNKNOWN_32 and UNKNOWN_64, which keep the bitness hint. refine lets a caller replace an unknown
 * result with one from another source.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

/**
 * CPU architecture.
 */
public enum CpuArch {
  /**
   * The flags decide bitness for every constant except UNKNOWN, which answers false to both
   * is64Bit and is32Bit.
   */
  UNKNOWN("unknown", false), // unknown bitness
  UNKNOWN_32("unknown-32", false),
  UNKNOWN_64("unknown-64", true),
  X86_32("x86-32", false),
  X86_64("x86-64", true),
  ARM_32("arm32", false),
  ARM_64("arm64", true),
  RISCV_64("riscv64", true);

  @NotNull
  private static final CpuArch ourCurrentCpuArch = fromArchProperty(Properties.os_arch.value(""));

  @NotNull
  private final String myName;

  private final boolean my64Bit;

  CpuArch(@NotNull String name, boolean is64Bit) {
    myName = name;
    my64Bit = is64Bit;
  }

  // unknown type not 64-bit
  public boolean is64Bit() {
    return this != UNKNOWN && my64Bit;
  }

  // unknown type not 32-bit
  public boolean is32Bit() {
    return this != UNKNOWN && !my64Bit;
  }

  public boolean isArm() {
    return this == ARM_32 || this == ARM_64;
  }

  public boolean isIntel() {
    return this == X86_32 || this == X86_64;
  }

  public boolean isRiscv64() {
    return this == RISCV_64;
  }

  @NotNull
  public static CpuArch current() {
    return ourCurrentCpuArch;
  }

  @NotNull
  public static com.alvero.util.CpuArch[] allKnown() {
    // Leaves out the three unknown constants and builds a new array on each call.
    return new com.alvero.util.CpuArch[] { X86_64, X86_32, ARM_64, ARM_32, RISCV_64 };
  }

  public boolean isUnknown() {
    return this == com.alvero.util.CpuArch.UNKNOWN
        || this == com.alvero.util.CpuArch.UNKNOWN_32
        || this == com.alvero.util.CpuArch.UNKNOWN_64;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return getName();
  }

  @NotNull
  public static com.alvero.util.CpuArch fromName(@NotNull String name) {
    // Matches the names given here, such as "x86-64" with a hyphen, so the os.arch spelling
    // "x86_64" is not found and gives UNKNOWN.
    for (com.alvero.util.CpuArch t : values()) {
      if (t.myName.equals(name)) return t;
    }
    return com.alvero.util.CpuArch.UNKNOWN;
  }

  @NotNull
  public static <E extends Exception> CpuArch fromNameOrThrow(
      @NotNull String name, @NotNull Supplier<E> e) throws E {
    com.alvero.util.CpuArch res = fromName(name);
    // isUnknown covers all three unknown constants, so even the exact name "unknown-64" throws.
    if (res.isUnknown()) throw e.get();
    return res;
  }

  /**
   * Get cpu architecture from java version output. Example of java version output: <pre>
   * $ java -version
   * openjdk version "11.0.16" 2022-07-19 LTS
   * OpenJDK Runtime Environment Corretto-11.0.16.8.1 (build 11.0.16+8-LTS)
   * OpenJDK 64-Bit Server VM Corretto-11.0.16.8.1 (build 11.0.16+8-LTS, mixed mode)
   * </pre>
   */
  @NotNull
  public static com.alvero.util.CpuArch fromJavaVersion(@NotNull String output) {
    // Empty output gives UNKNOWN with no bitness, rather than UNKNOWN_32.
    if (output.isEmpty()) {
      return com.alvero.util.CpuArch.UNKNOWN;
    }
    // Only x86-64 and RISC-V are named in this output. ARM output falls through to the bitness
    // guess below.
    if (output.contains("amd64") || output.contains("amd64-64") || output.contains("x86_64")) {
      return com.alvero.util.CpuArch.X86_64;
    }

    if (output.contains("riscv")) {
      return RISCV_64;
    }

    // For the sample above, "64-Bit Server VM" with no arch keyword gives UNKNOWN_64.
    return output.contains("64-Bit")
        ? com.alvero.util.CpuArch.UNKNOWN_64
        : com.alvero.util.CpuArch.UNKNOWN_32;
  }

  /**
   * Get cpu architecture from java version output. Example of java version output with properties:
   * <pre>
   * java.vm.version = 25.202-b08
   * java.specification.name = Java Platform API Specification
   * ...
   * os.arch = amd64
   * os.version = 5.15.0-56-generic
   * </pre>
   */
  @NotNull
  public static com.alvero.util.CpuArch fromJavaVersionWithProperties(@NotNull String output) {
    String prefix = "os.arch = ";

    // Takes the first line that starts with the exact prefix after trimming. For example, "
    // os.arch = amd64" becomes "amd64", which maps to X86_64. "os.arch=amd64" without the spaces
    // is skipped, and the result is UNKNOWN.
    for (String line : output.split("\n")) {
      line = line.trim();
      if (!line.startsWith(prefix)) {
        continue;
      }
      return fromArchProperty(Strings.cutPrefix(line, prefix));
    }
    return UNKNOWN;
  }

  /**
   * Reads the OS_ARCH property from the "release" file in the JDK directory
   */
  @NotNull
  public static com.alvero.util.CpuArch fromReleaseFile(@NotNull String javaExePath) {
    Path exePath = Paths.get(javaExePath);
    // For <jdk>/bin/java the parent is <jdk>/bin, and resolveSibling gives <jdk>/release.
    Path binPath = exePath.getParent();
    if (binPath != null) {
      Path releasePath = binPath.resolveSibling("release");
      if (Files.isRegularFile(releasePath)) {
        java.util.Properties p = new java.util.Properties();
        try (InputStream stream = Files.newInputStream(releasePath)) {
          p.load(stream);
          String value = Strings.notNull(p.getProperty("OS_ARCH"));
          // Release files hold the value in quotes, so it is unquoted before it is mapped.
          return fromArchProperty(Strings.unquote(value));
        } catch (Exception e) {
          // return UNKNOWN
        }
      }
    }
    // Reached when the path has no parent, the release file is not a regular file, or loading it
    // threw.
    return UNKNOWN;
  }

  @NotNull
  private static com.alvero.util.CpuArch fromArchProperty(@NotNull String arch) {
    if (Strings.isNullOrEmpty(arch)) {
      return com.alvero.util.CpuArch.UNKNOWN;
    }

    // Matches exact os.arch spellings. In the default branch "ppc64le" contains "64" and gives
    // UNKNOWN_64, while "s390" gives UNKNOWN_32.
    switch (arch) {
      case "x86_64":
      case "amd64":
        return com.alvero.util.CpuArch.X86_64;
      case "i386":
      case "i586":
      case "x86":
        return com.alvero.util.CpuArch.X86_32;
      case "aarch64":
      case "arm64":
        return ARM_64;
      case "arm":
        return ARM_32;
      case "riscv64":
        return RISCV_64;
      default:
        return arch.contains("64")
            ? com.alvero.util.CpuArch.UNKNOWN_64
            : com.alvero.util.CpuArch.UNKNOWN_32;
    }
  }

  /**
   * Fill is64Bit info for unknown {@link com.alvero.util.CpuArch}
   */
  @NotNull
  public com.alvero.util.CpuArch refine(@NotNull Supplier<com.alvero.util.CpuArch> supplier) {
    // UNKNOWN takes whatever the supplier returns, even UNKNOWN. UNKNOWN_32 and UNKNOWN_64 keep
    // their bitness hint if the supplier returns UNKNOWN. A known architecture returns itself
    // without calling the supplier.
    if (this == UNKNOWN) {
      return supplier.get();
    } else if (this == UNKNOWN_32 || this == UNKNOWN_64) {
      com.alvero.util.CpuArch newArch = supplier.get();
      return newArch != UNKNOWN ? newArch : this;
    } else {
      return this;
    }
  }
}
