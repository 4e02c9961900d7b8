/*
 * Models a URL as separate mutable parts: scheme, host, port, path, fragment and a query map where
 * each name can hold several values. It can render them back to text. Host and path setters keep
 * the host without enclosing brackets and keep any '?' out of the path, so the query exists only
 * in queryMap; parse likewise refuses a query or a space. Text output goes through the inner
 * UrlFormat, which toString uses with every part included, while toUri builds a java.net.URI from
 * the same fields and encodedQuery. equals and hashCode cover all six fields, including the query
 * map.
 */
package com.alvero.http;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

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

import static com.alvero.checks.Assertions.requireFalse;
import static com.alvero.checks.Assertions.requireTrue;
import static com.alvero.checks.Assertions.requireNonNull;
import static com.alvero.files.StringUtils.UTF8_CHARSET;
import static com.alvero.files.StringUtils.emptyToNull;
import static com.alvero.files.StringUtils.isNullOrEmpty;
import static com.alvero.files.StringUtils.removePrefix;
import static com.alvero.files.StringUtils.removeSuffix;

public final class HttpUrl
{
    public HttpUrl()
    {
        // Gives a relative URL with an empty host; the delegated constructor sets port -1 and an
        // empty path.
        this(Scheme.RELATIVE, "");
    }


    public HttpUrl(@NotNull String relativePath) {
        scheme = Scheme.RELATIVE;
        setHost("");
        // -1 means no explicit port; getEffectivePort then falls back to the scheme's default,
        // which is 0 for RELATIVE.
        port = -1;
        setPath(relativePath);
    }

    public HttpUrl(@NotNull Scheme scheme, @NotNull String host)
    {
        this.scheme = scheme;
        setHost(host);
        port = -1;
        setPath("");
    }


    public HttpUrl(@NotNull Scheme scheme, @NotNull String host, int port)
    {
        this.scheme = scheme;
        setHost(host);
        this.port = port;
        setPath("");
    }


    /**
     * Copies fields directly instead of going through the setters, because the source already
     * holds values that passed them.
     */
    public HttpUrl(@NotNull HttpUrl that)
    {
        scheme = that.scheme;
        host = that.host;
        port = that.port;
        path = that.path;
        fragment = that.fragment;
        // Only the map entries are copied, so the value lists are shared with that; the setters
        // here replace a key's list rather than changing it in place.
        queryMap.putAll(that.queryMap);
    }


    public HttpUrl(@NotNull Scheme scheme, @NotNull String host, @NotNull String path)
    {
        this.scheme = scheme;
        setHost(host);
        port = -1;
        setPath(path);
    }


    public HttpUrl(@NotNull Scheme scheme, @NotNull String host, int port, @NotNull String path)
    {
        this.scheme = scheme;
        setHost(host);
        this.port = port;
        setPath(path);
    }

    @NotNull
    public UrlFormat newFormatter()
    {
        return new UrlFormat();
    }

    @NotNull
    public Scheme getScheme()
    {
        return scheme;
    }


    public HttpUrl setScheme(@NotNull Scheme scheme)
    {
        this.scheme = scheme;

        return this;
    }


    @NotNull
    public String getHost()
    {
        return host;
    }


    /**
     * UrlFormat adds the brackets back for any host containing ':', so "[::1]" is stored as "::1"
     * and rendered again as "[::1]".
     */
    public HttpUrl setHost(@NotNull String host)
    {
        // remove enclosing []
        this.host = removePrefix(removeSuffix(host, "]"), "[");

        return this;
    }


    /**
     * @return explicit value specified, or -1
     * even if protocol has default port
     */
    public int getPort()
    {
        return port;
    }


    /**
     * @return explicit value specified, or the scheme's default port if not specified
     */
    public int getEffectivePort()
    {
        // Example: HTTPS with port -1 gives 443, RELATIVE with -1 gives 0, and an explicit 8080 is
        // returned as is.
        return port >= 0 ? port : scheme.defaultPort;
    }


    public HttpUrl setPort(int port)
    {
        this.port = port;

        return this;
    }


    @NotNull
    public String getPath()
    {
        return path;
    }

    public HttpUrl setPath(@NotNull String path)
    {
        // Keeping '?' out of the path means toString and toUri never emit two query parts; an
        // empty path is allowed.
        if (path.contains("?")) {
            throw new IllegalArgumentException("Path cannot contains ?; " + path);
        }

        this.path = path;

        return this;
    }

    @NotNull
    public String getFragment() {
        return this.fragment;
    }


    public HttpUrl setFragment(@NotNull String fragment) {
        // UrlFormat writes its own '#' before the fragment, so a '#' inside it is refused.
        requireFalse(fragment.contains("#"));
        this.fragment = fragment;
        return this;
    }

    @Nullable
    private String firstQueryValue(@Nullable String name)
    {
        List<String> values = queryMap.get(name);
        // Holds because the setters never store an empty list: a null or empty value removes the
        // key instead.
        requireTrue(values == null || !values.isEmpty());
        return values == null ? null : values.get(0);
    }


    @Nullable
    public String queryValue(@Nullable String name) {
        return firstQueryValue(name);
    }


    @NotNull
    public HttpUrl setQueryParameter(@NotNull String key, @Nullable String value)
    {
        // Setting a null or empty value is how a parameter is deleted; a non-empty value replaces
        // all earlier values for the key with exactly one.
        if (isNullOrEmpty(value)) {
            queryMap.remove(key);
        }
        else {
            queryMap.put(key, Collections.singletonList(value));
        }

        return this;
    }


    @Nullable
    public List<? extends String> queryValues(@Nullable String key)
    {
        // Returns the stored list itself, or null when the key is absent.
        return queryMap.get(key);
    }


    public HttpUrl setQueryValues(@NotNull String key, @Nullable List<? extends String> values)
    {
        if (values == null || values.isEmpty()) {
            queryMap.remove(key);
        }
        else {
            // Copying keeps later changes to the caller's list out of this URL.
            queryMap.put(key, new ArrayList<>(values));
        }

        return this;
    }


    public HttpUrl setQueryLong(@NotNull String key, long value) {
        // Example: setQueryLong("page", 0) stores "0", which is not empty, so the key is kept.
        setQueryParameter(key, Long.toString(value));
        return this;
    }


    public void setQueryParameters(@NotNull Map<String, String> parameters)
    {
        // Each entry goes through setQueryParameter, so a null or empty value removes an existing
        // key rather than being skipped.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            setQueryParameter(entry.getKey(), entry.getValue());
        }
    }


    @NotNull
    public Collection<String> queryParameterNames()
    {
        // A read-only view of the live key set, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(queryMap.keySet());
    }

    /**
     * Produces one form-encoded key=value pair per stored value, joined with '&'; {"t": ["a b",
     * "c"]} gives "t=a+b&t=c". Keys come out in HashMap order, not in the order they were set.
     */
    @NotNull
    public String encodedQuery() {

        StringBuilder buf = new StringBuilder();

        for (Map.Entry<String, List<String>> entry : queryMap.entrySet()) {
            String key = requireNonNull(entry.getKey());

            for (String value : requireNonNull(entry.getValue())) {
                // setQueryValues can still store empty strings inside a list; they are dropped
                // here.
                if (isNullOrEmpty(value)) {
                    continue;
                }

                // The '&' goes before every pair except the first one actually written.
                if (buf.length() > 0) {
                    buf.append("&");
                }

                buf.append(urlEncode(key))
                    .append("=")
                    .append(urlEncode(value));
            }
        }

        return buf.toString();
    }

    /**
     * Unlike UrlFormat, this neither re-adds brackets around an IPv6 host nor drops a port equal
     * to the scheme default: host "a" on HTTP with port 80 gives "a:80" here but "a" in toString.
     */
    @NotNull
    public String authority()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getHost());

        int port = getPort();

        if (port >= 0) {
            buf.append(":").append(port);
        }

        return buf.toString();
    }

    @Override
    public String toString()
    {
        // A new formatter starts with every flag true, so all parts are included.
        return newFormatter().toString();
    }

    /**
     * Port -1 makes URI omit the port. An empty query adds no bare '?'. The
     * fragment is not carried over.
     */
    public URI toUri()
    {
        // port may be -1

        try {
            String path = getPath();
            // URI's multi-argument constructor rejects a path not starting with '/' when a host is
            // given, so host "h" with path "a" is sent as "/a".
            if (!host.isEmpty() && !path.isEmpty() && path.charAt(0) != '/') {
                path = "/" + path;
            }
            // The query is appended afterwards as already-encoded text; passing it here would let
            // the constructor quote '%' again, turning "%2F" into "%252F".
            URI uri = new URI(scheme.name, null, host, port, path, null, null);
            String query = emptyToNull(encodedQuery());
            return query == null ? uri : new URI(uri.toString() + "?" + query);
        }
        catch (URISyntaxException ex) {
            // The checked URISyntaxException is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Nullable
    public static HttpUrl parseOrNull(@NotNull String uri)
    {
        try {
            // Only IllegalArgumentException becomes null; any other exception still propagates.
            return parse(uri);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }


    @NotNull
    public static HttpUrl parse(@NotNull String uri)
    {
        // Only protocol, host, port and path are taken from the parsed URL, so a fragment or user
        // info in the input is not kept.
        if (uri.contains("?")) {
            throw new IllegalArgumentException("URI cannot contain query; " + uri);
        }

        if (uri.contains(" ")) {
            throw new IllegalArgumentException("URI cannot contain spaces; " + uri);
        }

        URL url;

        try {
            url = new URL(uri);
        }
        catch (MalformedURLException ex) {
            // Rethrown as IllegalArgumentException so parseOrNull can turn it into null.
            throw new IllegalArgumentException("Cannot parse URI; uri=" + uri + "; error=" + ex.getMessage());
        }

        // Matching is exact, so a protocol that URL accepts but Scheme does not list ends up as an
        // IllegalArgumentException.
        Scheme scheme = Scheme.fromSchemeName(url.getProtocol());

        if (scheme == null) {
            throw new IllegalArgumentException("Cannot parse protocol; " + uri);
        }

        return new HttpUrl(scheme, url.getHost(), url.getPort(), url.getPath());
    }


    @NotNull
    private static String urlEncode(@NotNull String s)
    {
        try {
            // Form encoding: a space becomes '+' and other reserved characters become %XX escapes.
            return URLEncoder.encode(s, UTF8_CHARSET.name());
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex); // unlikely
        }
    }


    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof HttpUrl)) {
            return false;
        }

        HttpUrl that = (HttpUrl)other;

        // Port is compared as stored, so -1 and an explicit default such as 80 make two URLs
        // unequal even though both render the same.
        return
            scheme.equals(that.scheme) &&
            host.equals(that.host) &&
            port == that.port &&
            path.equals(that.path) &&
            fragment.equals(that.fragment) &&
            queryMap.equals(that.queryMap);
    }


    @Override
    public int hashCode()
    {
        // Sums the hashes of the same fields equals compares, so equal URLs get equal hashes.
        return
            scheme.hashCode() +
            host.hashCode() +
            port +
            path.hashCode() +
            fragment.hashCode() +
            queryMap.hashCode();
    }


    /**
     * A non-static inner class that reads the enclosing URL's fields when toString runs, so
     * changes made after newFormatter are reflected. Every flag starts true.
     */
    public class UrlFormat
    {
        private boolean includeScheme = true;
        private boolean includeAuthority = true;
        private boolean includePath = true;
        private boolean includeQuery = true;
        private boolean includeFragment = true;


        private UrlFormat() {}


        @NotNull
        public UrlFormat setIncludeScheme(boolean includeScheme)
        {
            this.includeScheme = includeScheme;

            return this;
        }


        @NotNull
        public UrlFormat setIncludePath(boolean includePath)
        {
            this.includePath = includePath;

            return this;
        }


        @NotNull
        public UrlFormat setIncludeQuery(boolean includeQuery)
        {
            this.includeQuery = includeQuery;

            return this;
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            // Scheme, host and port are written only for a non-empty host; a relative URL with no
            // host renders just path, query and fragment.
            boolean authorityPartDefined = includeAuthority && !host.isEmpty();

            if (authorityPartDefined) {
                if (includeScheme) {
                    // relative scheme is just '//'
                    if (scheme != Scheme.RELATIVE) {
                        buf.append(getScheme().name).append(":");
                    }

                    buf.append("//");
                }


                String host = getHost();

                if (host.contains(":")) {
                    // IPv6 literal
                    buf.append('[').append(host).append(']');
                }
                else {
                    buf.append(host);
                }

                int port = getPort();

                // The port is left out when it is -1 or equals the scheme default: HTTP with 8080
                // gives "host:8080", with 80 gives "host".
                if (port >= 0 && port != scheme.defaultPort) {
                    buf.append(":").append(port);
                }
            }

            if (includePath && !path.isEmpty()) {
                // Example: host "h" with path "a/b" gives "h/a/b"; without a host, the path is
                // written unchanged.
                if (authorityPartDefined && path.charAt(0) != '/') {
                    buf.append('/');
                }

                buf.append(path);
            }

            if (includeQuery) {
                String query = encodedQuery();

                // An empty query adds no bare '?'.
                if (!query.isEmpty()) {
                    buf
                        .append("?")
                        .append(query);
                }
            }

            if (includeFragment && (!fragment.isEmpty())) {
                buf
                    .append('#')
                    .append(fragment);
            }

            return buf.toString();
        }
    }


    private @NotNull Scheme scheme;
    private @NotNull String host = "";
    private int port;
    private @NotNull String path = "";
    private @NotNull String fragment = "";

    private final @NotNull HashMap<String, List<String>> queryMap = new HashMap<>(2);
}
