/*
 * Holds a version made of exactly three integer elements, parsed through MultiVersion, and orders
 * versions by delegating to MultiVersion's comparison. parseSafe returns null for a string that
 * does not yield three elements, and parse turns that null into IllegalArgumentException. The
 * private constructor asserts the same count, so every instance has three elements.
 */
package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.Objects;

/**
 * Allows to compare versions of the form year.month.build.
 */
public class AppVersion implements Comparable<AppVersion> {

  private static final int ELEMENT_COUNT = 3;

  @NotNull
  private final MultiVersion myVersion;

  private AppVersion(@NotNull MultiVersion version) {
    Asserts.requireEqual(version.length(), ELEMENT_COUNT);
    myVersion = version;
  }

  @Nullable
  public static AppVersion parseSafe(@NotNull String string) {
    var multiVersion = new MultiVersion(string);
    // A string yielding two or four elements gives null here instead of an exception, for callers
    // that treat bad input as absent.
    return multiVersion.length() != ELEMENT_COUNT ? null : new AppVersion(multiVersion);
  }

  @NotNull
  public static AppVersion parse(@NotNull String string) throws IllegalArgumentException {
    @Nullable var version = parseSafe(string);
    if (version == null) {
      throw new IllegalArgumentException("Invalid app version: " + string);
    }
    return version;
  }

  @Override
  public int compareTo(@NotNull AppVersion that) {
    Asserts.requireEqual(that.myVersion.length(), ELEMENT_COUNT);

    return this.myVersion.compareTo(that.myVersion);
  }

  @Override
  public boolean equals(Object that) {
    if (this == that) {
      return true;
    }
    if (that == null || getClass() != that.getClass()) {
      return false;
    }
    var appVersion = (AppVersion) that;
    return Objects.equals(myVersion, appVersion.myVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myVersion);
  }

  @Override
  public String toString() {
    return getVersionAs3Numbers();
  }

  @NotNull
  public String getYearDotMonth() {
    // Joins the first two elements with a dot, so elements 5, 7 and 12 give "5.7".
    return getYear() + "." + getMonth();
  }

  @NotNull
  public String getVersionAs3Numbers() {
    return myVersion.asString();
  }

  /**
   * Indexes 0, 1 and 2 are always in range because every instance holds exactly three elements.
   */
  public int getYear() {
    return myVersion.get(0);
  }

  public int getMonth() {
    return myVersion.get(1);
  }

  public int getBuildNumber() {
    return myVersion.get(2);
  }

}
