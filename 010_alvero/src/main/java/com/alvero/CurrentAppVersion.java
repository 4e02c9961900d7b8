/*
 * Parses the three-number version constant once, when the class loads, and returns that one parsed
 * value on every call, throwing IllegalStateException if it is null.
 */
package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.util.AppVersion;

public final class CurrentAppVersion {
  @NotNull
  private static final AppVersion ourCurrentAppVersion = AppVersion.parse(ProductProperties.APP_VERSION_AS_3_NUMBERS);
  @NotNull
  public static AppVersion get(){ AppVersion $ = ourCurrentAppVersion; if($ == null) { throw new IllegalStateException("Method must not return null"); } return $; }
}
