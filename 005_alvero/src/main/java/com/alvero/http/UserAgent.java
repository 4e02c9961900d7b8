/*
 * Collects product, version and comment through chained setters, and build assembles whichever of
 * them are non-empty. The comment is filled from the operating-system name, architecture and
 * version rather than from a caller's value. Product and version pass through sanitizeToken, while
 * the comment is only wrapped in parentheses.
 */
package com.alvero.http;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import static com.alvero.files.StringUtils.appendWithSeparator;
import static com.alvero.files.StringUtils.isNullOrEmpty;
import static com.alvero.util.Properties.os_arch;
import static com.alvero.util.Properties.os_name;
import static com.alvero.util.Properties.os_version;

/**
 * Builds a User-Agent value of the form "product/version (comment)".
 */
public final class UserAgent
{
    /**
     * Characters that may not appear inside an HTTP header token; replacing them keeps product and
     * version each a single token.
     */
    private static final @NotNull char[] SEPARATORS =
        {
            '(', ')', '<', '>', '@',
            ',', ';', ':', '\\', '"',
            '/', '[', ']', '?', '=',
            '{', '}', ' ', '\t', '\n',
            '\r'
        };

    public UserAgent() {}


    @NotNull
    public UserAgent setProduct(@Nullable String product)
    {
        this.product = product;

        return this;
    }


    @NotNull
    public UserAgent setVersion(@Nullable String version)
    {
        this.version = version;

        return this;
    }


    @NotNull
    public UserAgent setComment()
    {
        // Not sanitized; build adds the parentheses around it.
        comment = os_name + " " + os_arch + " " + os_version;

        return this;
    }


    // replaces every separator character with '-'
    @NotNull
    static private String sanitizeToken(@NotNull String s)
    {
        // Example: "My App/1" becomes "My-App-1".
        String r = s;

        for (char ch : SEPARATORS) {
            r = r.replace(ch, '-');
        }

        return r;
    }


    @NotNull
    public String build()
    {
        StringBuilder buf = new StringBuilder();

        // Empty or null parts are left out, so a builder with nothing set returns "".
        if (!isNullOrEmpty(product)) {
            buf.append(sanitizeToken(product));
        }

        if (!isNullOrEmpty(version)) {
            appendWithSeparator(buf, sanitizeToken(version), "/");
        }

        if (!isNullOrEmpty(comment)) {
            appendWithSeparator(buf, "(" + comment + ")", " ");
        }

        return buf.toString();
    }

    private @Nullable String product;
    private @Nullable String version;
    private @Nullable String comment;
}
