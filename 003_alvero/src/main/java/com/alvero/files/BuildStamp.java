/*
 * Wraps a dotted version string that must parse to exactly three numeric parts, such as "2.5.1",
 * and exposes its major, minor and patch numbers. Parsing, ordering and equality are handed to
 * VersionParts. parse returns null for any other shape, and parseOrFail turns that null into an
 * IllegalArgumentException, so every instance holds exactly three parts.
 */
package com.alvero.files;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildStamp implements Comparable {
  private static final int PART_COUNT = 3;

  @NotNull private final VersionParts version;

  private BuildStamp(@NotNull VersionParts version) {
    this.version = version;
    // Only parse calls this constructor, and it checks the same count first, so this call to
    // Assertions.fail guards an invariant rather than caller input.
    if (version.length() != PART_COUNT) Assertions.fail();
  }

  @Nullable
  public static BuildStamp parse(@NotNull String text) {
    VersionParts version = new VersionParts(text);
    if (version.length() != PART_COUNT) return null;
    return new BuildStamp(version);
  }

  @NotNull
  public static BuildStamp parseOrFail(@NotNull String text) {
    BuildStamp r = parse(text);
    if (r == null) {
      throw new IllegalArgumentException("Invalid app version: " + text);
    } else {
      return r;
    }
  }

  public int compareVersion(@NotNull BuildStamp buildStamp) {
    if (buildStamp.version.length() != PART_COUNT) Assertions.fail();
    return version.compareParts(buildStamp.version);
  }

  @Override
  public String toString() {
    return getString();
  }

  @NotNull
  public String getMajorMinor() {
    // For "2.5.1" this yields "2.5", dropping the patch part.
    return getMajor() + "." + getMinor();
  }

  @NotNull
  public String getString() {
    return version.getText();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BuildStamp that = (BuildStamp) o;
    return Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version);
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
    // The cast means an argument of another type throws ClassCastException. Parts compare as
    // numbers, so "1.10.0" sorts after "1.9.0".
    return compareVersion((BuildStamp) o);
  }
}
