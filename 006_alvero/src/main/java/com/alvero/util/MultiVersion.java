/*
 * Holds a dot-separated numeric version such as 1.10.2 as an int array, keeping the text it came
 * from. Ordering compares parts left to right, then by count, so 1.9 < 1.10 < 1.10.0; equality and
 * hashing use only the parsed parts.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;

import java.util.Arrays;

public final class MultiVersion implements Comparable<MultiVersion> {
  @NotNull private final String myOriginalVersionString;
  @NotNull private final int[] myParsed;

  public MultiVersion(@NotNull String versionString) {
    myOriginalVersionString = versionString;
    myParsed = parse(versionString);
  }

  @NotNull
  public String asString() {
    return myOriginalVersionString;
  }

  public int length() {
    return myParsed.length;
  }

  public int compareTo(@NotNull MultiVersion other) {
    final int[] myParts = myParsed;
    final int[] otherParts = other.myParsed;
    for (int i = 0, n = Math.min(myParts.length, otherParts.length); i < n; i++) {
      int v1 = myParts[i];
      int v2 = otherParts[i];
      if (v1 != v2) {
        return Util.compare(v1, v2);
      }
    }
    // With all shared parts equal, the shorter version is smaller, so an unparsable version, which
    // has no parts, sorts before every parsable one.
    return Util.compare(myParts.length, otherParts.length);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MultiVersion version = (MultiVersion)o;
    return Arrays.equals(myParsed, version.myParsed);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myParsed);
  }

  @NotNull
  public static int[] parse(@NotNull String versionStr) {
    // split drops trailing empty strings, so without this check "1.2." would parse as 1.2.
    if (versionStr.isEmpty() || versionStr.charAt(versionStr.length() - 1) == '.') {
      return ArrayUtils.EMPTY_INTS;
    }
    String[] elements = versionStr.split("\\.");
    int[] result = new int[elements.length];
    for (int i = 0; i < elements.length; i++) {
      String e = elements[i];
      int integer = Strings.parseInt(e, -1);
      // One bad part empties the whole result, the same as for empty input.
      if (integer < 0) {
        return ArrayUtils.EMPTY_INTS;
      }
      result[i] = integer;
    }
    return result;
  }

  public int get(int index) {
    return myParsed[index];
  }
}
