package com.alvero;

import com.alvero.preconditions.NotNull;
import com.alvero.i.Version;

/**
 * Parses the version once at class load, so a malformed VERSION_STRING fails here.
 */
public final class AgentVersion {
    @NotNull
    private static final Version VERSION = Version.parse(AgentStrings.VERSION_STRING);

    @NotNull
    public static Version getVersion() {
        // Always returns the same shared instance.
        return VERSION;
    }
}
