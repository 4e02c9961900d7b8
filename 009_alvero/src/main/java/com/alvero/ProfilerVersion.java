/*
 * Parses the profiler version string once, at class load, and returns that same Version object on
 * every call.
 */
package com.alvero;

import com.alvero.annotations.NotNull;
import com.alvero.util.Version;

public final class ProfilerVersion {
  @NotNull
  private static final Version VERSION = Version.parse("2025.9.191");

  @NotNull
  public static Version getVersion() {
    return VERSION;
  }
}
