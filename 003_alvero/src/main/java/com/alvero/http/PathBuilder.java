/*
 * Joins path segments into one string with exactly one slash at each join, then optionally forces
 * a leading or trailing slash when build is called. State accumulates in one buffer that build
 * only reads, so build can be called repeatedly or after further appends.
 */
package com.alvero.http;

import org.jetbrains.annotations.NotNull;

/**
 * Builds URL paths from segments.
 */
public final class PathBuilder {

    private final StringBuilder segments;
    private boolean leadingSlash;
    private boolean trailingSlash;

    /**
     * By default {@link #build()} adds no leading or trailing slashes. It can be overridden by
     * {@link #setLeadingSlash(boolean)} or {@link #setTrailingSlash(boolean)}
     * 
     * @see #create()
     */
    private PathBuilder() {
        segments = new StringBuilder();
    }

    @NotNull
    public static PathBuilder create() {
        return new PathBuilder();
    }

    @NotNull
    public PathBuilder setLeadingSlash(boolean leadingSlash) {
        this.leadingSlash = leadingSlash;
        return this;
    }

    @NotNull
    public PathBuilder setTrailingSlash(boolean trailingSlash) {
        this.trailingSlash = trailingSlash;
        return this;
    }

    @NotNull
    public PathBuilder appendSegment(@NotNull String segment) {
        // Empty segments are ignored, so they never produce "//".
        if (segment.isEmpty()) {
            return this;
        }

        final int length = segments.length();
        if (length == 0) {
            segments.append(segment);
            return this;
        }

        // Example: appending "a", "/b", "c/" then "d" gives "a/b", then "a/b/c/", then "a/b/c/d".
        // A slash is added only if the buffer lacks one, and one leading slash of the segment is
        // dropped. The first segment is stored unchanged, leading slash included.
        if (segments.charAt(length - 1) != '/') {
            segments.append('/');
        }

        if (segment.charAt(0) != '/') {
            segments.append(segment);
        } else {
            segments.append(segment.substring(1));
        }
        return this;
    }

    @NotNull
    public String build() {
        final StringBuilder path = new StringBuilder(segments.length() + 2);

        // The flags only add missing slashes; with no segments and both flags set the result is
        // "/", not "//".
        final boolean hasLeadingSlash = segments.length() > 0 && segments.charAt(0) == '/';
        if (leadingSlash && !hasLeadingSlash) {
            path.append('/');
        }

        path.append(segments);

        final boolean hasTrailingSlash = path.length() > 0 && path.charAt(path.length() - 1) == '/';
        if (trailingSlash && !hasTrailingSlash) {
            path.append('/');
        }

        return path.toString();
    }
}
