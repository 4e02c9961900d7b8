/*
 * Parses the three-number version string from ProductProperties once, at class load, and every
 * get() call returns that same AppVersion.
 */
package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.util.AppVersion;

public final class CurrentAppVersion {

    private static final @NotNull AppVersion ourCurrentAppVersion = AppVersion.parse(ProductProperties.APP_VERSION_AS_3_NUMBERS);

    public static @NotNull AppVersion get() {
        return ourCurrentAppVersion;
    }

}
