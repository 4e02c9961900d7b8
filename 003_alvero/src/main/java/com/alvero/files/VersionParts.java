/*
 * Parses a dot-separated version string into non-negative integers and compares versions part by
 * part. Text that fails to parse gives zero parts rather than an error, so callers check length().
 * Equality and hashing use only the parsed numbers, not the text, so all unparsable texts are
 * equal to each other.
 */
package com.alvero.files;

import com.alvero.util.Utils;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionParts implements Comparable {
  @NotNull private final String text;
  @NotNull private final int[] parts;

  public VersionParts(@NotNull String text) {
    this.text = text;
    int[] parts = parseParts(text);
    this.parts = parts != null ? parts : ArrayUtils.EMPTY_INTS;
  }

  @NotNull
  public String getText() {
    return text;
  }

  public int length() {
    return parts.length;
  }

  public int compareParts(@NotNull VersionParts otherVersion) {
    int[] thisParts = parts;
    int[] thatParts = otherVersion.parts;
    int count = Math.min(thisParts.length, thatParts.length);
    for (int i = 0; i < count; i++) {
      int a = thisParts[i];
      int b = thatParts[i];
      if (a != b) {
        return Utils.compareInts(a, b);
      }
    }
    // When one list is a prefix of the other the shorter sorts first, so "1.2" is less than
    // "1.2.0".
    return Utils.compareInts(thisParts.length, thatParts.length);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    VersionParts that = (VersionParts) o;
    return Arrays.equals(parts, that.parts);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }

  @Nullable private static int[] parseParts(@NotNull String text) {
    if (text.isEmpty()) return null;
    // A trailing dot is rejected here because split drops trailing empty strings, so "1.2." would
    // otherwise parse as [1, 2].
    if (text.charAt(text.length() - 1) == '.') return null;
    String[] a = text.split("\\.");
    int[] r = new int[a.length];
    for (int i = 0; i < a.length; i++) {
      int part = StringUtils.parseIntOr(a[i], -1);
      // Any negative result, including the -1 fallback passed to parseIntOr, fails the whole text.
      if (part < 0) return null;
      r[i] = part;
    }
    return r;
  }

  public int getPart(int index) {
    return parts[index];
  }

  @Override
  public int compareTo(@NotNull Object o) {
    return compareParts((VersionParts) o);
  }
}
