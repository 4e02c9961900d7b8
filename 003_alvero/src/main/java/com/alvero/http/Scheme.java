package com.alvero.http;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Scheme {
    /**
     * RELATIVE has default port 0 and its protocol "//" is the marker that the formatter checks.
     * Because it is "//", fromProtocol can never return it for a parsed URL protocol.
     */
    HTTP("http", 80), HTTPS("https", 443), RELATIVE("//", 0), WSS("wss", 443);

    /**
     * Protocol name, e.g. http.
     * 
     * @see HttpUrl#getScheme()
     */
    @NotNull
    public final String protocol;

    public final int defaultPort;

    private Scheme(@NotNull String protocol, int port) {
        this.protocol = protocol;
        this.defaultPort = port;
    }

    /**
     * @param protocol
     *            Protocol name, e.g. http.
     * @return matching scheme, null if none
     * @see HttpUrl#getScheme()
     */
    @Nullable
    public static Scheme fromProtocol(@NotNull String protocol) {
        for (final Scheme value : Scheme.values()) {
            if (value.protocol.equals(protocol)) {
                return value;
            }
        }
        return null;
    }
}
