/*
 * Lists operating systems with their display names and caches the one the program runs on.
 * getCurrent detects it from the OS name on first use and keeps the answer. setCurrent replaces
 * the cached value, and passing null makes the next getCurrent detect again.
 */
package com.alvero.files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum OsType {
  AIX("AIX"),
  FREEBSD("FreeBSD"),
  HPUX("HP-UX"),
  LINUX("Linux"),
  MAC("macOS"),
  SOLARIS("Solaris"),
  UNKNOWN("Unknown"),
  WINDOWS("Windows");

  private static @Nullable OsType current;

  @NotNull private final String displayName;

  OsType(@NotNull String displayName) {
    this.displayName = displayName;
  }

  @NotNull
  public String getName() {
    return displayName;
  }

  @NotNull
  public static OsType fromDisplayName(@NotNull String displayName) {
    for (OsType type : values()) {
      if (type.displayName.equals(displayName)) {
        return type;
      }
    }
    return UNKNOWN;
  }

  public boolean isLinux() {
    return this == LINUX;
  }

  public boolean isMac() {
    return this == MAC;
  }

  public boolean isUnknown() {
    return this == UNKNOWN;
  }

  public boolean isWindows() {
    return this == WINDOWS;
  }

  @NotNull
  public static OsType getCurrent() {
    if (current == null) {
      current = detectCurrent();
    }
    return current;
  }

  public static void setCurrent(@Nullable OsType os) {
    current = os;
  }

  @NotNull
  private static OsType detectCurrent() {
    // Lowercasing makes the prefix checks case-insensitive. Only Linux, macOS and Windows are
    // recognized here, so AIX, Solaris and the rest come back as UNKNOWN.
    String s = FlagReader.osName.getOrDefault("").toLowerCase();
    if (s.startsWith("linux")) return LINUX;
    else if (s.startsWith("mac os x")) return MAC;
    else if (s.startsWith("windows")) return WINDOWS;
    else return UNKNOWN;
  }
}
