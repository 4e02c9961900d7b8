/*
 * Lists three object-pointer layouts, each tied to a fixed name string. forName maps a name back
 * to its constant by scanning values() with a case-sensitive equals, and throws
 * UnexpectedValueException for any other string.
 */
package com.alvero.oops;

import com.alvero.util.UnexpectedValueException;

import org.jetbrains.annotations.NotNull;

/**
 * oops_{32,64_compressed,64_full}
 * <p/>
 */
public enum OopsMode {

  _32_BIT("oops_32"),
  _64_BIT_FULL("oops_64_full"),
  _64_BIT_COMPRESSED("oops_64_compressed");

  public final String oopsName;

  OopsMode(@NotNull String oopsName) {
    this.oopsName = oopsName;
  }

  @NotNull
  public static OopsMode forName(@NotNull String oopsName) {
    for (OopsMode oopsMode : OopsMode.values()) {
      if (oopsMode.oopsName.equals(oopsName)) {
        return oopsMode;
      }
    }
    throw new UnexpectedValueException(oopsName);
  }
}
