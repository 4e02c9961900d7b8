/*
 * Models an HTTP, HTTPS, WSS or scheme-relative URL as mutable parts: scheme, host, port,
 * unencoded path, fragment, and a map from query names to value lists. It turns those parts into
 * text or a java.net.URI. Setters return this so calls can chain. The query lives only in the map,
 * because setPath and parse both reject any "?". The inner Formatter reads the enclosing
 * instance's fields when its toString runs, so it sees changes made after it was created. Query
 * text is produced on demand by encodedQuery, which both Formatter and toUri call.
 */
package com.alvero.http;

import com.alvero.files.Assertions;
import com.alvero.files.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HTTP/HTTPS URL.
 */
public final class HttpUrl {

    /**
     * Builds the string form of the URL with selectable parts.
     */
    public class Formatter {

        /**
         * Every flag starts true, so a fresh Formatter prints every part; only slashes, path and
         * query have setters here.
         */
        private boolean includeSlashes = true;

        private boolean includeHost = true;

        private boolean includePath = true;

        private boolean includeQuery = true;

        private boolean includeFragment = true;

        private Formatter() {}

        @NotNull
        public Formatter setIncludeSlashes(boolean includeSlashes) {
            this.includeSlashes = includeSlashes;
            return this;
        }

        @NotNull
        public Formatter setIncludePath(boolean includePath) {
            this.includePath = includePath;
            return this;
        }

        @NotNull
        public Formatter setIncludeQuery(boolean includeQuery) {
            this.includeQuery = includeQuery;
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder url = new StringBuilder();
            // The whole authority block, scheme included, is skipped when the host is empty, so a
            // hostless URL prints only its path, query and fragment.
            final boolean printHost = includeHost && !host.isEmpty();
            if (printHost) {
                if (includeSlashes) {
                    // RELATIVE gets no protocol prefix, which gives the scheme-relative form
                    // "//host/path".
                    if (scheme != Scheme.RELATIVE) {
                        url.append(getScheme().protocol).append(":");
                    }
                    url.append("//");
                }

                final String host = getHost();
                // A colon in the stored host marks an IPv6 literal, which setHost keeps without
                // brackets; they are put back here so the port separator stays unambiguous.
                if (host.contains(":")) {
                    url.append('[').append(host).append(']');
                } else {
                    url.append(host);
                }

                final int port = getPort();
                // An unset port (-1) and the scheme's default port are both left out; for RELATIVE
                // the default is 0, so port 0 is never printed.
                if (port >= 0 && port != scheme.defaultPort) {
                    url.append(":").append(port);
                }
            }

            if (includePath && !path.isEmpty()) {
                // Joins host and a path like "x" with one slash; without a host the path is
                // printed exactly as stored.
                if (printHost && path.charAt(0) != '/') {
                    url.append('/');
                }
                url.append(path);
            }

            if (includeQuery) {
                final String query = encodedQuery();
                if (!query.isEmpty()) {
                    url.append("?").append(query);
                }
            }

            if (includeFragment && !fragment.isEmpty()) {
                url.append('#').append(fragment);
            }

            return url.toString();
        }
    }

    /**
     * Schema. Relative means the URL is formatted without a protocol.
     */
    @NotNull
    private Scheme scheme;

    @NotNull
    private String host = "";

    /**
     * Negative if not set.
     */
    private int port;

    @NotNull
    private String path = "";

    /**
     * Fragment without leading #, empty string if none.
     */
    @NotNull
    private String fragment = "";

    /**
     * Query parameter name to values.
     */
    @NotNull
    private final HashMap<String, List<String>> queryParams;

    /**
     * Creates scheme RELATIVE URL.
     */
    public HttpUrl() {
        this(Scheme.RELATIVE, "");
    }

    /**
     * Creates scheme RELATIVE URL.
     * 
     * @see #parse(String)
     */
    public HttpUrl(@NotNull String relativeUrl) {
        // Host and path go through setHost and setPath so bracket stripping and the "?" check
        // apply here too; a relative URL carrying a query string therefore throws
        // IllegalArgumentException.
        queryParams = new HashMap<String, List<String>>(2);
        scheme = Scheme.RELATIVE;
        setHost("");
        port = -1;
        setPath(relativeUrl);
    }

    public HttpUrl(@NotNull Scheme scheme, @NotNull String host) {
        queryParams = new HashMap<String, List<String>>(2);
        this.scheme = scheme;
        setHost(host);
        port = -1;
        setPath("");
    }

    public HttpUrl(@NotNull Scheme scheme, @NotNull String host, int port) {
        queryParams = new HashMap<String, List<String>>(2);
        this.scheme = scheme;
        setHost(host);
        this.port = port;
        setPath("");
    }

    /**
     * Copy constructor.
     */
    public HttpUrl(@NotNull HttpUrl src) {
        // putAll copies the entries into this URL's own map, so adding or removing names on the
        // copy leaves src's map unchanged.
        queryParams = new HashMap<String, List<String>>(2);
        scheme = src.scheme;
        host = src.host;
        port = src.port;
        path = src.path;
        fragment = src.fragment;
        queryParams.putAll(src.queryParams);
    }

    public HttpUrl(
        @NotNull Scheme scheme,
        @NotNull String host,
        @NotNull String path
    ) {
        queryParams = new HashMap<String, List<String>>(2);
        this.scheme = scheme;
        setHost(host);
        port = -1;
        setPath(path);
    }

    public HttpUrl(
        @NotNull Scheme scheme,
        @NotNull String host,
        int port,
        @NotNull String path
    ) {
        queryParams = new HashMap<String, List<String>>(2);
        this.scheme = scheme;
        setHost(host);
        this.port = port;
        setPath(path);
    }

    @NotNull
    public Formatter newFormatter() {
        return new Formatter();
    }

    /**
     * Schema. By default it's {@link Scheme#RELATIVE}.
     */
    @NotNull
    public Scheme getScheme() {
        return scheme;
    }

    public HttpUrl setScheme(@NotNull Scheme scheme) {
        this.scheme = scheme;
        return this;
    }

    /**
     * For IPv6 - without brackets.
     */
    @NotNull
    public String getHost() {
        return host;
    }

    public HttpUrl setHost(@NotNull String host) {
        // Removes a trailing "]" and a leading "[" so "[::1]" is stored as "::1"; Formatter
        // restores the brackets when printing.
        this.host = StringUtils.removePrefix(StringUtils.removeSuffix(host, "]"), "[");
        return this;
    }

    public int getPort() {
        return port;
    }

    /**
     * Explicit port if set, default port of the schema otherwise.
     */
    public int effectivePort() {
        // Example: port -1 with HTTPS yields 443, with RELATIVE yields 0; an explicit 8080 is
        // returned as is.
        return port >= 0 ? port : scheme.defaultPort;
    }

    public HttpUrl setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * URL path not encoded.
     */
    @NotNull
    public String getPath() {
        return path;
    }

    public HttpUrl setPath(@NotNull String path) {
        // Query text must go through the query parameter methods, so a "?" in the path is refused
        // instead of being split.
        if (path.contains("?")) {
            throw new IllegalArgumentException("Path cannot contains ?; " + path);
        }
        this.path = path;
        return this;
    }

    /**
     * URL fragment not url-encoded, not containing leading #
     */
    @NotNull
    public String getFragment() {
        return fragment;
    }

    public HttpUrl setFragment(@NotNull String fragment) {
        if (fragment.contains("#")) {
            Assertions.fail();
        }
        this.fragment = fragment;
        return this;
    }

    @Nullable
    private String firstQueryValue(@Nullable final String name) {
        List<String> values = queryParams.get(name);
        // Stored lists are non-empty by construction, since both setters remove the name instead
        // of storing an empty list; so get(0) below always has an element. A null name is allowed
        // because HashMap accepts null keys.
        if (values != null && values.size() <= 0) {
            Assertions.fail();
        }
        return values != null ? values.get(0) : null;
    }

    /**
     * First query parameter value if exists, null otherwise.
     */
    @Nullable
    public String getQueryParameter(@Nullable final String name) {
        return firstQueryValue(name);
    }

    /**
     * A null or empty value removes the name; otherwise any earlier values are replaced by a
     * single immutable one-element list.
     */
    public HttpUrl setQueryParameter(@NotNull String name, @Nullable String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            queryParams.remove(name);
        } else {
            queryParams.put(name, Collections.singletonList(value));
        }
        return this;
    }

    /**
     * Returns values, null if none.
     */
    @Nullable
    public List<? extends String> getQueryParameterValues(@Nullable String name) {
        return queryParams.get(name);
    }

    /**
     * The list is copied, so later edits to the caller's list do not reach this URL; null or empty
     * removes the name. Empty strings inside the list are kept here but skipped by encodedQuery.
     */
    public HttpUrl setQueryValues(@NotNull String name, @Nullable List<? extends String> values) {
        if (values == null || values.isEmpty()) {
            queryParams.remove(name);
        } else {
            queryParams.put(name, new ArrayList<String>(values));
        }
        return this;
    }

    public HttpUrl setQueryLong(@NotNull String name, long value) {
        setQueryParameter(name, Long.toString(value));
        return this;
    }

    /**
     * @param params
     *            Key is parameter name, value parameter value.
     */
    public void setQueryParameters(@NotNull Map<String, String> params) {
        // Each entry goes through setQueryParameter, so a null or empty value removes that name
        // instead of storing it.
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            setQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    @NotNull
    public Collection<String> queryParameterNames() {
        // Read-only view of the live key set: it reflects later parameter changes, but callers
        // cannot remove names through it.
        return Collections.unmodifiableCollection(queryParams.keySet());
    }

    /**
     * URL query (with all parameters and values url-encoded). E.g. from1=to1&amp;from2=to2 Doesn't contain leading
     * question mark.
     */
    @NotNull
    public String encodedQuery() {
        // Pairs are joined with "&", and a name with several values repeats: tag=[a, b c] gives
        // "tag=a&tag=b+c". Parameter order follows HashMap iteration, not insertion order.
        final StringBuilder query = new StringBuilder();
        for (final Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
            final String name = entry.getKey();
            if (name == null) {
                Assertions.fail();
            }
            if (name.isEmpty()) {
                Assertions.fail();
            }

            final List<String> values = entry.getValue();
            if (values == null) {
                Assertions.fail();
            }
            if (values.size() <= 0) {
                Assertions.fail();
            }

            // Null or empty values produce no pair, and "&" is added only before a pair that is
            // actually written, so no stray separator appears.
            for (@Nullable final String value : values) {
                if (StringUtils.isNullOrEmpty(value)) {
                    continue;
                }

                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(urlEncode(name)).append("=").append(urlEncode(value));
            }
        }
        return query.toString();
    }

    /**
     * Unlike Formatter, this keeps the host without brackets and prints any set port, default or
     * not; host "h" with port 80 gives "h:80", and port -1 gives "h".
     */
    @NotNull
    public String authority() {
        final StringBuilder result = new StringBuilder();
        result.append(getHost());

        final int port = getPort();
        if (port >= 0) {
            result.append(":").append(port);
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return newFormatter().toString();
    }

    /**
     * @throws RuntimeException
     *             if the URI cannot be built
     */
    public URI toUri() {
        try {
            String path = getPath();
            // Same slash rule as Formatter; URI's multi-argument constructor refuses a host with a
            // path that does not begin with "/".
            if (!host.isEmpty() && !path.isEmpty() && path.charAt(0) != '/') {
                path = "/" + path;
            }
            // The already encoded query is appended to the string form and reparsed, because the
            // multi-argument constructor would quote its percent signs a second time; the fragment
            // is not included.
            final URI base = new URI(
                    scheme.protocol, null, host, port, path, null, null
            );
            final String query = encodedQuery();
            return query.isEmpty() ? base : new URI(base.toString() + "?" + query);
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is wrapped so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses non-relative URL, null if it cannot be parsed.
     * 
     * @see #parse(String)
     */
    @Nullable
    public static HttpUrl parseOrNull(@NotNull String url) {
        // Only IllegalArgumentException becomes null; parse raises that type for every rejection
        // it makes itself.
        try {
            return parse(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses only absolute URL.
     * 
     * @see #HttpUrl(String)
     * @throws IllegalArgumentException
     *             if input is unparseable or relative.
     */
    @NotNull
    public static HttpUrl parse(@NotNull String url) {
        // These checks run on the raw text before parsing, so a URL with a query or a space must
        // be split up and set through the setters instead.
        if (url.contains("?")) {
            throw new IllegalArgumentException("URI cannot contain query; " + url);
        }
        if (url.contains(" ")) {
            throw new IllegalArgumentException("URI cannot contain spaces; " + url);
        }

        final URL parsed;
        try {
            // java.net.URL does the syntax parsing; its MalformedURLException is turned into
            // IllegalArgumentException so parseOrNull can catch one type.
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(
                    "Cannot parse URI; uri=" + url + "; error=" + e.getMessage()
            );
        }
        // Only protocols matching a Scheme constant are accepted; anything else is rejected.
        final Scheme scheme = Scheme.fromProtocol(parsed.getProtocol());
        if (scheme == null) {
            throw new IllegalArgumentException("Cannot parse protocol; " + url);
        }
        // URL.getPort gives -1 when no port is written, which matches the unset convention here;
        // any fragment in the input is not copied.
        return new HttpUrl(scheme, parsed.getHost(), parsed.getPort(), parsed.getPath());
    }

    @NotNull
    private static String urlEncode(@NotNull String value) {
        try {
            return URLEncoder.encode(value, StringUtils.DEFAULT_CHARSET.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(final Object rhs) {
        if (!(rhs instanceof HttpUrl)) {
            return false;
        }
        final HttpUrl o = (HttpUrl) rhs;
        // Compares every field, including the query map, whose lists compare element by element
        // and in order.
        return scheme.equals(o.scheme)
                && host.equals(o.host)
                && port == o.port
                && path.equals(o.path)
                && fragment.equals(o.fragment)
                && queryParams.equals(o.queryParams);
    }

    @Override
    public int hashCode() {
        // Plain sum of the same fields equals compares, so equal URLs always hash alike.
        return scheme.hashCode()
                + host.hashCode()
                + port
                + path.hashCode()
                + fragment.hashCode()
                + queryParams.hashCode();
    }
}
