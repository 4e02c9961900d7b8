/*
 * Lists operating systems with display names and tracks the one the program runs on. getCurrent
 * detects it once from the os_name property and caches it in a static field. setCurrent replaces
 * the cached value, and null makes the next getCurrent detect again. fromName matches display
 * names exactly, case included.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.function.Supplier;

/**
 * Use {@link #getName()} as boundary between internal and external representation
 */
public enum Os {
  AIX      ("AIX"),
  FREEBSD  ("FreeBSD"),
  HPUX     ("HP-UX"),
  LINUX    ("Linux"),
  MAC      ("macOS"),
  SOLARIS  ("Solaris"),
  UNKNOWN  ("Unknown"),
  WINDOWS  ("Windows");

  @NotNull private final String myName;
  @Nullable private static Os ourCurrent;

  Os(@NotNull String name) {
    myName = name;
  }

  /**
   * Returns a non-ambiguous name of the OS
   */
  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public static Os fromName(@NotNull String name) {
    for (Os os : values()) {
      if (os.myName.equals(name)) {
        return os;
      }
    }
    // Unmatched names map to UNKNOWN, so fromNameOrThrow also throws for the name "Unknown".
    return UNKNOWN;
  }

  @NotNull
  public static <E extends Exception> Os fromNameOrThrow(
      @NotNull String name, @NotNull Supplier<E> exceptionSupplier
  ) throws E {
    final Os os = fromName(name);
    if (!os.isUnknown()) {
      return os;
    } else {
      throw exceptionSupplier.get();
    }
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
  public static Os getCurrent() {
    if (ourCurrent == null) {
      ourCurrent = getOsImpl();
    }
    return ourCurrent;
  }

  public static void setCurrent(@Nullable Os os) {
    ourCurrent = os;
  }

  @NotNull
  private static Os getOsImpl() {
    // Only Linux, macOS and Windows are recognised, by lowercase prefix, so "Windows 10" gives
    // WINDOWS, while AIX, FreeBSD, HP-UX, Solaris or a missing property give UNKNOWN.
    final String name = Properties.os_name.value("").toLowerCase();
    if (name.startsWith("linux")) {
      return LINUX;
    }
    else if (name.startsWith("mac os x")) {
      return MAC;
    }
    else if (name.startsWith("windows")) {
      return WINDOWS;
    }
    else {
      return UNKNOWN;
    }
  }
}
