/*
 * Joins path segments with exactly one slash between neighbours, then adds a leading or trailing
 * slash on request. Segments collect in one builder that build reads without clearing, so build
 * can be called again after more segments are added.
 */
package com.alvero.http;

import com.alvero.checks.NotNull;

public final class PathBuilder
{
    private PathBuilder() {}

    @NotNull
    public static PathBuilder create()
    {
        return new PathBuilder();
    }

    @NotNull
    public PathBuilder setLeadingSlash(boolean value)
    {
        leadingSlash = value;

        return this;
    }

    @NotNull
    public PathBuilder setTrailingSlash(boolean value)
    {
        trailingSlash = value;

        return this;
    }

    @NotNull
    public PathBuilder addSegment(@NotNull String segment)
    {
        // Empty segments are skipped entirely and add no separator.
        if (segment.isEmpty()) {
            return this;
        }

        int help = segments.length();

        if (help == 0) {
            // The first segment goes in unchanged, keeping any leading slash it has.
            segments.append(segment);
            return this;
        }

        // Only one slash is handled on each side: "a" plus "/b" gives "a/b", but "a" plus "//b"
        // gives "a//b".
        if (segments.charAt(help - 1) != '/') {
            segments.append('/');
        }

        if (segment.charAt(0) != '/') {
            segments.append(segment);
        }
        else {
            segments.append(segment.substring(1));
        }

        return this;
    }

    @NotNull
    public String build()
    {
        StringBuilder buf = new StringBuilder(segments.length() + 2);

        boolean hasLeading = segments.length() > 0 && segments.charAt(0) == '/';

        if (leadingSlash && !hasLeading) {
            buf.append('/');
        }

        buf.append(segments);

        // Checked after the leading slash: with no segments and both flags set, the result is "/",
        // not "//".
        boolean hasTrailing = buf.length() > 0 && buf.charAt(buf.length() - 1) == '/';

        if (trailingSlash && !hasTrailing) {
            buf.append('/');
        }

        return buf.toString();
    }

    private final @NotNull StringBuilder segments = new StringBuilder();

    private boolean leadingSlash;
    private boolean trailingSlash;
}
