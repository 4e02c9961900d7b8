/*
 * Three modes, each tied to an integer code; findByValue turns a code back into its mode.
 */
package com.alvero.api;

import com.alvero.a.f;

public enum ProbeActivityMode {
  OFF(0),
  ON(1),
  AUTO(2);

  public final int myValue;
  /**
   * Codes listed in declaration order: 0, 1, 2.
   */
  public static final int[] ALL = new int[] { OFF.myValue, ON.myValue, AUTO.myValue };

  ProbeActivityMode(int value) {
    myValue = value;
  }

  @f
  public static ProbeActivityMode findByValue(int value) {
    for (ProbeActivityMode mode : values()) {
      if (mode.myValue == value) {
        return mode;
      }
    }
    // Unknown codes such as 3 or -1 give null, not an exception.
    return null;
  }
}
