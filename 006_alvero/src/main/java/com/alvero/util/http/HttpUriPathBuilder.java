/*
 * Joins path segments so that exactly one slash separates each pair at the join point, and at
 * build time optionally makes sure the result starts or ends with a slash. Segments are collected
 * through append, and then build reads the buffer together with the two flags. Slashes already
 * present in the buffer are kept, and build never removes any.
 */
package com.alvero.util.http;

import com.alvero.asserts.NotNull;

public final class HttpUriPathBuilder {

    private boolean myWithLeadingSlash;

    private boolean myWithTrailingSlash;

    @NotNull
    private final StringBuilder myPath = new StringBuilder();

    private HttpUriPathBuilder() {
    }

    @NotNull
    public static HttpUriPathBuilder newBuilder() {
        return new HttpUriPathBuilder();
    }

    @NotNull
    public HttpUriPathBuilder withLeadingSlash(boolean flag) {
        this.myWithLeadingSlash = flag;
        return this;
    }

    @NotNull
    public HttpUriPathBuilder withTrailingSlash(boolean flag) {
        this.myWithTrailingSlash = flag;
        return this;
    }

    @NotNull
    public HttpUriPathBuilder append(@NotNull String path) {
        // An empty segment is ignored. Otherwise the first segment is stored unchanged, including
        // any leading slash.
        if (path.isEmpty()) {
            return this;
        }
        int len = myPath.length();
        if (len == 0) {
            myPath.append(path);
            return this;
        }
        // Adds a slash only when the buffer does not already end with one, and removes only one
        // leading slash from the new segment. For example, "a/" plus "/b" gives a/b, and "a" plus
        // "b" gives a/b.
        if (myPath.charAt(len - 1) != '/') {
            myPath.append('/');
        }
        if (path.charAt(0) != '/') {
            myPath.append(path);
        } else {
            myPath.append(path.substring(1));
        }
        return this;
    }

    @NotNull
    public String build() {
        // With both flags set, an empty builder gives "/", because the trailing check looks at the
        // text after the leading slash was added. Path a/b gives /a/b/.
        StringBuilder b = new StringBuilder(myPath.length() + 2);
        boolean hasLeadingSlash = myPath.length() > 0 && myPath.charAt(0) == '/';
        if (myWithLeadingSlash && !hasLeadingSlash) {
            b.append('/');
        }
        b.append(myPath);
        boolean hasTrailingSlash = b.length() > 0 && b.charAt(b.length() - 1) == '/';
        if (myWithTrailingSlash && !hasTrailingSlash) {
            b.append('/');
        }
        return b.toString();
    }

}
