/*
 * Builds a User-Agent header value in the form product/version (os). Product, version and OS are
 * each optional and are set through chained calls, then asString assembles them. Product and
 * version have every separator character from SEPARATORS replaced with '-' so they stay single
 * tokens. The OS text is only wrapped in parentheses.
 */
package com.alvero.util.http;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Properties;
import com.alvero.util.Strings;

public final class UserAgentBuilder {

    /**
     * Characters that may not appear inside a token; escapeSeparators replaces each of them with
     * '-'.
     */
    @NotNull
    private static final char[] SEPARATORS = {'(', ')', '<', '>', '@', ',', ';', ':', '\\', '"', '/', '[', ']', '?', '=', '{', '}', ' ', '\t', '\n', '\r'};

    @Nullable
    private String myProduct;

    @Nullable
    private String myVersion;

    @Nullable
    private String myOs;

    @NotNull
    public UserAgentBuilder product(@Nullable String product) {
        this.myProduct = product;
        return this;
    }

    @NotNull
    public UserAgentBuilder version(@Nullable String version) {
        this.myVersion = version;
        return this;
    }

    @NotNull
    public UserAgentBuilder os() {
        // Reads the OS name, architecture and version from Properties and joins them with spaces.
        this.myOs = Properties.os_name + " " + Properties.os_arch + " " + Properties.os_version;
        return this;
    }

    @NotNull
    private static String escapeSeparators(@NotNull String str) {
        String result = str;
        for (char separator : SEPARATORS) {
            // Replaces each separator in turn, so a product "My App/2" becomes My-App-2.
            result = result.replace(separator, '-');
        }
        return result;
    }

    @NotNull
    public String asString() {
        StringBuilder b = new StringBuilder();
        if (!Strings.isNullOrEmpty(myProduct)) {
            b.append(escapeSeparators(myProduct));
        }
        if (!Strings.isNullOrEmpty(myVersion)) {
            // The version is attached with "/" through Strings.appendSeparated. For example,
            // product "tool" and version "1.0" give tool and 1.0 joined by "/", since '.' is not a
            // separator.
            Strings.appendSeparated(b, escapeSeparators(myVersion), "/");
        }
        if (!Strings.isNullOrEmpty(myOs)) {
            // The OS text is not escaped, and it is wrapped in parentheses as a comment and
            // attached with a space.
            Strings.appendSeparated(b, "(" + myOs + ")", " ");
        }
        return b.toString();
    }

}
