/*
 * Wraps a VersionNumber that must have exactly three parts, read as major, minor and patch. parse
 * returns null for any other part count, while parseValid throws instead. Ordering, equality and
 * hashing all delegate to the wrapped VersionNumber.
 */
package com.alvero.support;

import com.alvero.common.Checks;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;

import java.util.Objects;

public class AppVersion implements Comparable {
  private static final int VERSION_PARTS = 3;

  private final @NotNull VersionNumber version;

  private AppVersion(@NotNull VersionNumber version) {
    // Repeats the three-part check that parse already makes.
    if (version.getPartCount() != VERSION_PARTS)
      Checks.fail();
    this.version = version;
  }

  public static @Nullable AppVersion parse(@NotNull String version) {
    VersionNumber parsedVersion = new VersionNumber(version);
    // When VersionNumber reports three parts, e.g. 1, 2 and 3, getMajorMinor() later gives "1.2";
    // any other count yields null.
    if (parsedVersion.getPartCount() != VERSION_PARTS)
      return null;
    return new AppVersion(parsedVersion);
  }

  public static @NotNull AppVersion parseValid(@NotNull String version) {
    AppVersion res = parse(version);
    if (res == null)
      throw new IllegalArgumentException("Invalid app version: " + version);
    return res;
  }

  public int compareWith(@NotNull AppVersion o) {
    // Checks the argument's part count again before delegating to VersionNumber.compareWith.
    if (o.version.getPartCount() != VERSION_PARTS)
      Checks.fail();
    return version.compareWith(o.version);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AppVersion that = (AppVersion) o;
    return Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version);
  }

  @Override
  public String toString() {
    return asString();
  }

  public @NotNull String getMajorMinor() {
    return getMajor() + "." + getMinor();
  }

  public @NotNull String asString() {
    return version.toVersionString();
  }

  public int getMajor() {
    return version.getPart(0);
  }

  public int getMinor() {
    return version.getPart(1);
  }

  public int getPatch() {
    return version.getPart(2);
  }

  @Override
  public int compareTo(@NotNull Object o) {
    // Casts without checking, so a non-AppVersion argument raises ClassCastException.
    return compareWith((AppVersion) o);
  }
}
