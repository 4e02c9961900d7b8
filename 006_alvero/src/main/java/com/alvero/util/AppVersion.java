/*
 * Wraps a MultiVersion of exactly three int parts, read as year, month and build number, and
 * compares, hashes and prints versions through it. parseSafe builds the MultiVersion, rejects any
 * other part count with null and only then calls the constructor. parse turns that null into an
 * IllegalArgumentException.
 */
package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.Objects;

public class AppVersion implements Comparable<AppVersion> {
  private static final int ELEMENT_COUNT = 3;

  @NotNull
  private final MultiVersion myVersion;

  public AppVersion(@NotNull MultiVersion version) {
    // The getters read indices 0 to 2, and they rely on this three-part check.
    Asserts.requireEqual(version.length(), ELEMENT_COUNT);
    myVersion = version;
  }

  @Nullable
  public static AppVersion parseSafe(@NotNull String versionStr) {
    MultiVersion version = new MultiVersion(versionStr);
    // A string that yields two or four parts returns null here, so the constructor's assertion is
    // never reached for it.
    if (version.length() != ELEMENT_COUNT) {
      return null;
    }
    return new AppVersion(version);
  }

  @NotNull
  public static AppVersion parse(@NotNull String versionStr) throws IllegalArgumentException {
    AppVersion appVersion = parseSafe(versionStr);
    if (appVersion == null) {
      throw new IllegalArgumentException("Invalid app version: " + versionStr);
    }
    return appVersion;
  }

  @Override
  public int compareTo(@NotNull AppVersion other) {
    // Ordering is left to MultiVersion. The other side is asserted to have three parts too, so
    // both sides are compared part by part over the same length.
    Asserts.requireEqual(other.myVersion.length(), ELEMENT_COUNT);
    return myVersion.compareTo(other.myVersion);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    AppVersion that = (AppVersion) o;
    return Objects.equals(myVersion, that.myVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myVersion);
  }

  @Override
  public String toString() {
    return getYearMonthBuild();
  }

  @NotNull
  public String getYearMonth() {
    // The ints are joined without padding, so year 2024 and month 3 give "2024.3", not "2024.03".
    return getYear() + "." + getMonth();
  }


  @NotNull
  public String getYearMonthBuild() {
    return myVersion.asString();
  }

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
