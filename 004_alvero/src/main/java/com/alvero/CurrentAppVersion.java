/*
 * Parses the three-number version string once, at class initialization, and hands that same
 * AppVersion instance to every caller of get.
 */
package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.util.AppVersion;

public final class CurrentAppVersion {
  @NotNull
  private static final AppVersion ourCurrentAppVersion =
      AppVersion.parse(ProductProperties.APP_VERSION_AS_3_NUMBERS);

  /**
   * @return app version of the current build
   */
  @NotNull
  public static AppVersion get() {
    return ourCurrentAppVersion;
  }
}
