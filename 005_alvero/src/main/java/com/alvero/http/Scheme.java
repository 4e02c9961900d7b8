/*
 * Lists the supported schemes with their text name and default port; fromSchemeName matches names
 * exactly, case-sensitively, and returns null when none match. RELATIVE uses "//" as its name and
 * 0 as its port.
 */
package com.alvero.http;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

public enum Scheme
{
    HTTP("http", 80),
    HTTPS("https", 443),
    RELATIVE("//", 0),

    WSS("wss", 443);

    public final @NotNull
    String name;
    public final int defaultPort;

    Scheme(@NotNull String name, int defaultPort) {
        this.name = name;
        this.defaultPort = defaultPort;
    }

    @Nullable
    public static Scheme fromSchemeName(@NotNull String name) {
        for (Scheme scheme : values()) {
            if (scheme.name.equals(name)) {
                return scheme;
            }
        }

        return null;
    }
}
