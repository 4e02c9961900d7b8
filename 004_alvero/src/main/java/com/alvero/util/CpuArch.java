/*
 * Names processor architectures, each with a display name and a 64-bit flag, and detects them from
 * several text sources. current is resolved once when the enum loads, by mapping the os.arch value
 * through fromArchProperty. Other factories read a display name, version output text, properties
 * output or a JDK release file. refine lets a caller replace an unknown result with a second guess
 * from a supplier. UNKNOWN_32 and UNKNOWN_64 keep the word size when the exact architecture is not
 * recognised.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

/**
 * CPU architecture
 */
public enum CpuArch {
  UNKNOWN("unknown", false),
  UNKNOWN_32("unknown-32", false),
  UNKNOWN_64("unknown-64", true),
  X86_32("x86-32", false),
  X86_64("x86-64", true),
  ARM_32("arm32", false),
  ARM_64("arm64", true),
  PPC_64("ppc64", true),
  PPC_64LE("ppc64le", true);

  /**
   * Current CPU architecture
   */
  @NotNull
  public static CpuArch current() {
    return ourCurrentCpuArch;
  }

  /**
   * Computed during class initialization; an empty value maps to UNKNOWN.
   */
  @NotNull
  private static final CpuArch ourCurrentCpuArch = fromArchProperty(Properties.os_arch.value(""));

  @NotNull
  public static CpuArch[] allKnown() {
    // Unknown variants are left out, and a new array is built on each call, so callers may change
    // it without affecting others.
    return new CpuArch[]{X86_64, X86_32, ARM_64, ARM_32, PPC_64, PPC_64LE};
  }

  @NotNull
  private final String myName;
  private final boolean my64Bit;

  CpuArch(@NotNull String name, boolean is64Bit) {
    myName = name;
    my64Bit = is64Bit;
  }

  public boolean isUnknown() {
    return this == UNKNOWN || this == UNKNOWN_32 || this == UNKNOWN_64;
  }

  public boolean is64Bit() {
    // UNKNOWN reports neither 64-bit nor 32-bit, while UNKNOWN_32 and UNKNOWN_64 report their
    // recorded size.
    return this != UNKNOWN && my64Bit;
  }

  public boolean is32Bit() {
    return this != UNKNOWN && !my64Bit;
  }

  public boolean isArm() {
    return this == ARM_32 || this == ARM_64;
  }

  public boolean isIntel() {
    return this == X86_32 || this == X86_64;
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
  public static CpuArch fromName(@NotNull String name) {
    // Matches the display name exactly, so "x86-64" gives X86_64 but "x86_64" or "X86-64" gives
    // UNKNOWN.
    for (CpuArch arch : values()) {
      if (arch.myName.equals(name)) {
        return arch;
      }
    }
    return UNKNOWN;
  }

  @NotNull
  public static CpuArch fromJavaVersion(@NotNull String output) {
    if (output.isEmpty()) {
      return UNKNOWN;
    }
    // The checks run in order: any amd64 or x86_64 mention wins before ppc64-64. Text with none of
    // them still yields UNKNOWN_64 if it contains "64-Bit".
    if (output.contains("amd64") || output.contains("amd64-64") || output.contains("x86_64")) {
      return X86_64;
    }
    if (output.contains("ppc64-64")) {
      return PPC_64;
    }
    return output.contains("64-Bit") ? UNKNOWN_64 : UNKNOWN_32;
  }

  @NotNull
  public static CpuArch fromJavaVersionWithProperties(@NotNull String output) {
    var prefix = "os.arch = ";
    // Lines are trimmed before the prefix test, and the first matching line decides the result.
    // Output without such a line gives UNKNOWN.
    for (String line : output.split("\n")) {
      line = line.trim();
      if (line.startsWith(prefix)) {
        var arch = fromArchProperty(Strings.cutPrefix(line, prefix));
        if (arch != null) {
          return arch;
        }
      }
    }
    return UNKNOWN;
  }

  @NotNull
  public static CpuArch fromReleaseFile(@NotNull String javaPath) {
    var path = Paths.get(javaPath);
    //  /java/11.0/bin/java.exe => /java/11.0/release
    var parentPath = path.getParent();
    // A path without a parent, a missing or unreadable release file, or an absent OS_ARCH all end
    // in UNKNOWN, because exceptions are swallowed.
    if (parentPath != null) {
      var release = parentPath.resolveSibling("release");
      if (Files.isRegularFile(release)) {
        var props = new java.util.Properties();
        try (var in = Files.newInputStream(release)) {
          props.load(in);
          var str = Strings.notNull(props.getProperty("OS_ARCH"));
          // The value is unquoted before mapping, so a quoted "x86_64" still gives X86_64.
          var arch = fromArchProperty(Strings.unquote(str));
          if (arch != null) {
            return arch;
          }
        } catch (Exception ignored) {
        }
      }
    }
    return UNKNOWN;
  }

  @NotNull
  private static CpuArch fromArchProperty(@NotNull String value) {
    if (Strings.isNullOrEmpty(value)) {
      return UNKNOWN;
    }
    if ("x86_64".equals(value) || "amd64".equals(value)) {
      return X86_64;
    }
    if ("i386".equals(value) || "i586".equals(value) || "x86".equals(value)) {
      return X86_32;
    }
    if ("ppc64".equals(value)) {
      return PPC_64;
    }
    if ("ppc64le".equals(value)) {
      return PPC_64LE;
    }
    if ("arm".equals(value)) {
      return ARM_32;
    }
    if ("aarch64".equals(value) || "arm64".equals(value)) {
      return ARM_64;
    }
    // Unrecognised values keep only the word size: "riscv64" gives UNKNOWN_64 and "s390x" gives
    // UNKNOWN_32.
    return value.contains("64") ? UNKNOWN_64 : UNKNOWN_32;
  }

  @NotNull
  public CpuArch refine(@NotNull Supplier<CpuArch> refine) {
    // Plain UNKNOWN takes whatever the supplier returns. A sized unknown is replaced only by a
    // non-UNKNOWN answer, so UNKNOWN_64 refined to UNKNOWN stays UNKNOWN_64. Known values never
    // call the supplier.
    if (this == UNKNOWN) {
      return refine.get();
    }
    if (this == UNKNOWN_32 || this == UNKNOWN_64) {
      var arch = refine.get();
      return arch == UNKNOWN ? this : arch;
    }
    return this;
  }

}
