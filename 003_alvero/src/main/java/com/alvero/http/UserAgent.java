/*
 * Assembles a User-Agent value from an optional product, version and comment set through chained
 * setters. build skips null or empty parts and replaces separator characters in product and
 * version with "-". It wraps the comment in parentheses without altering its contents.
 */
package com.alvero.http;

import com.alvero.files.FlagReader;
import com.alvero.files.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds <code>User-Agent</code> header value.
 */
public final class UserAgent {

    /**
     * Characters replaced in product and version tokens.
     */
    @NotNull
    private static final char[] SEPARATORS = new char[] {
        '(', ')', '<', '>', '@', ',', ';', ':', '\\', '"', '/', '[', ']',
        '?', '=', '{', '}', ' ', '\t', '\n', '\r'
    };

    @Nullable
    private String product;

    @Nullable
    private String version;

    @Nullable
    private String comment;

    @NotNull
    public UserAgent setProduct(@Nullable String product) {
        this.product = product;
        return this;
    }

    @NotNull
    public UserAgent setVersion(@Nullable String version) {
        this.version = version;
        return this;
    }

    /**
     * Sets the comment to the operating system description.
     */
    @NotNull
    public UserAgent setSystemComment() {
        // Joins the operating system name, version and architecture from FlagReader with single
        // spaces; build adds the parentheses.
        this.comment = FlagReader.OS_NAME + " " + FlagReader.OS_VERSION
                + " " + FlagReader.OS_ARCH;
        return this;
    }

    @NotNull
    private static String escapeToken(@NotNull String text) {
        String escaped = text;
        // Each listed character becomes "-", e.g. "My App/2" gives "My-App-2", so a token cannot
        // break the product/version layout.
        for (final char separator : SEPARATORS) {
            escaped = escaped.replace(separator, '-');
        }
        return escaped;
    }

    @NotNull
    public String build() {
        final StringBuilder result = new StringBuilder();

        if (!StringUtils.isNullOrEmpty(product)) {
            result.append(escapeToken(product));
        }

        // The version is escaped the same way and joined with "/" through
        // StringUtils.appendWithSeparator; the comment below is joined with " ".
        if (!StringUtils.isNullOrEmpty(version)) {
            StringUtils.appendWithSeparator(result, escapeToken(version), "/");
        }

        if (!StringUtils.isNullOrEmpty(comment)) {
            StringUtils.appendWithSeparator(result, "(" + comment + ")", " ");
        }

        return result.toString();
    }
}
