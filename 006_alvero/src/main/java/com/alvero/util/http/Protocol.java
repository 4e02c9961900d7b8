/*
 * Lists the supported URI schemes, each with the port that HttpUri treats as the default and
 * leaves out of its text form.
 */
package com.alvero.util.http;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public enum Protocol {

    HTTP("http", 80),

    HTTPS("https", 443),

    /**
     * The protocol is unspecified - relative link
     */
    RELATIVE("//", 0),

    WSS("wss", 443);

    @NotNull
    public final String scheme;

    public final int defaultPort;

    Protocol(@NotNull String scheme, int defaultPort) {
        this.scheme = scheme;
        this.defaultPort = defaultPort;
    }

    @Nullable
    public static Protocol parse(@NotNull String scheme) {
        // Looks the scheme up by exact, case-sensitive match, so "HTTP" gives null.
        for (Protocol p : values()) {
            if (p.scheme.equals(scheme)) {
                return p;
            }
        }
        return null;
    }

}
