/*
 * Maps oops mode name strings to three modes; fromName scans them in declaration order with exact,
 * case-sensitive equals and throws UnexpectedValueException for any unmatched string.
 */
package com.alvero.gc.oops;

import com.alvero.checks.NotNull;
import com.alvero.util.UnexpectedValueException;

public enum OopsMode {
  _32_BIT("oops_32"),
  _64_BIT_FULL("oops_64_full"),
  _64_BIT_COMPRESSED("oops_64_compressed");

  public final String oopsName;

  OopsMode(@NotNull String oopsName) {
    this.oopsName = oopsName;
  }

  @NotNull
  public static OopsMode fromName(@NotNull String oopName) {
    OopsMode[] modes = values();
    for (OopsMode oopsMode : modes) {
      if (oopsMode.oopsName.equals(oopName)) {
        return oopsMode;
      }
    }
    throw new UnexpectedValueException(oopName);
  }
}
