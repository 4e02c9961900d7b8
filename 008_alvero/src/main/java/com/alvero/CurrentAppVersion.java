/*
 * Parses the three-number version string once, when the class is initialized, and returns that
 * same AppVersion instance on every call.
 */
package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.util.AppVersion;

public final class CurrentAppVersion {
    @NotNull
    private static final AppVersion ourCurrentAppVersion = AppVersion.parse(ProductProperties.APP_VERSION_AS_3_NUMBERS);

    @NotNull
    public static AppVersion get() {
        return ourCurrentAppVersion;
    }
}
