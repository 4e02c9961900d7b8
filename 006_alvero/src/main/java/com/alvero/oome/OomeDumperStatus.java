/*
 * Gives each dumper status a fixed integer code and converts codes back. findByValue scans the
 * constants and returns null for an unknown code, while findByValueNotNull throws
 * UnexpectedValueException instead. For example, 1 maps to ON, -2 maps to UNKNOWN and 5 gives
 * null.
 */
package com.alvero.oome;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.UnexpectedValueException;

public enum OomeDumperStatus {
  OFF(0),
  ON(1),
  UNSUPPORTED(-1),
  UNKNOWN(-2);

  private final int myValue;

  OomeDumperStatus(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }

  @Nullable
  public static OomeDumperStatus findByValue(int value) {
    for (OomeDumperStatus s : values()) {
      if (s.getValue() == value) {
        return s;
      }
    }

    return null;
  }

  @NotNull
  public static OomeDumperStatus findByValueNotNull(int value) {
    OomeDumperStatus status = findByValue(value);
    if (status == null) {
      throw new UnexpectedValueException(value);
    }

    return status;
  }
}
