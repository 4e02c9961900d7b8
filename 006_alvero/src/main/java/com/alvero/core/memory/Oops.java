/*
 * Ties each of three constants to an external string name; byExternalName scans every constant for
 * a case-sensitive exact match and throws UnexpectedValueException when none matches.
 */
package com.alvero.core.memory;

import com.alvero.asserts.NotNull;
import com.alvero.util.UnexpectedValueException;

public enum Oops {
  _32_BIT("oops_32"),
  _64_BIT_FULL("oops_64_full"),
  _64_BIT_COMPRESSED("oops_64_compressed");

  public final String myExternalName;

  Oops(@NotNull String externalName) {
    myExternalName = externalName;
  }

  @NotNull
  public static Oops byExternalName(@NotNull String externalName) {
    for (Oops oops : values()) {
      if (oops.myExternalName.equals(externalName)) {
        return oops;
      }
    }
    throw new UnexpectedValueException(externalName);
  }
}
