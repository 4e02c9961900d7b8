/*
 * Parses VERSION_STRING once during class initialization, and getVersion returns that same
 * AppVersion instance to every caller.
 */
package com.alvero;

import com.alvero.preconditions.NotNull;
import com.alvero.util.AppVersion;

public final class AgentVersion {
    @NotNull
    private static final AppVersion VERSION = AppVersion.parse(AgentStrings.VERSION_STRING);

    @NotNull
    public static AppVersion getVersion() {
        return VERSION;
    }
}
