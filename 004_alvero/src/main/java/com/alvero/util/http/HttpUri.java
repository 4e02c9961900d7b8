/*
 * Models an HTTP-style URI as a mutable value: protocol, host, optional port, path, anchor and a
 * map from parameter name to a list of values. Instances come from the constructors or from
 * parse/parseOrThrow, are changed through chainable setters, and are rendered by toString (through
 * the inner Stringifier) or by getAsUri. Both rendering paths build the query through
 * getUrlEncodedQuery. equals and hashCode cover every field including the parameters, so changing
 * an instance after it is placed in a hash-based collection breaks lookups.
 */
package com.alvero.util.http;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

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

/**
 * HTTP URI with possible query parameters
 *
 * Implements equals and hashCode, so can be used in sets, maps, etc.
 */
public final class HttpUri {

    /**
     * The scheme is written out by Stringifier and getAsUri, and its defaultPort supplies
     * getEffectivePort and hides a matching explicit port when printing.
     */
    @NotNull
    private Protocol myProtocol;
    /**
     * Stored without brackets
     */
    @NotNull
    private String myHost;
    /**
     * Explicitly specified port, or negative if not specified
     */
    private int myPort;
    /**
     * Opened for modification, but modify at own risk. Normally not designed to be modified when
     * URL is used (e.g. when it put into Set)
     */
    @NotNull
    private String myPath = "";
    /**
     * Fragment without the leading "#"; empty means no fragment, and then Stringifier writes
     * nothing for it.
     */
    @NotNull
    private String myAnchor = "";
    /**
     * Query parameters
     */
    @NotNull
    private final HashMap<String, List<String>> myParams;

    /**
     * Relative URI with empty host, empty path, no port and no parameters.
     */
    public HttpUri() {
        this(Protocol.RELATIVE, "");
    }

    public HttpUri(@NotNull String path) {
        this(Protocol.RELATIVE, "", -1, path);
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host) {
        this(protocol, host, -1, "");
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host, int port) {
        this(protocol, host, port, "");
    }

    /**
     * Copies every field without going through setHost/setPath, as the source already holds a
     * stripped host and a checked path; putAll copies the map entries, but the value lists
     * themselves are shared with the source.
     */
    public HttpUri(@NotNull HttpUri uri) {
        myParams = new HashMap<String, List<String>>(2);

        myProtocol = uri.myProtocol;
        myHost = uri.myHost;
        myPort = uri.myPort;
        myPath = uri.myPath;
        myAnchor = uri.myAnchor;
        myParams.putAll(uri.myParams);
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host, @NotNull String path) {
        this(protocol, host, -1, path);
    }

    /**
     * Every other non-copy constructor ends here: the host is stripped of brackets by setHost, a
     * negative port means none, and setPath throws IllegalArgumentException on a "?".
     */
    public HttpUri(@NotNull Protocol protocol, @NotNull String host, int port, @NotNull String path) {
        myParams = new HashMap<String, List<String>>(2);

        myProtocol = protocol;
        setHost(host);
        myPort = port;

        setPath(path);//validates
    }

    @NotNull
    public Stringifier newStringifier() {
        return new Stringifier();
    }

    @NotNull
    public Protocol getProtocol() {
        return myProtocol;
    }

    public HttpUri setProtocol(@NotNull Protocol protocol) {
        myProtocol = protocol;
        return this;
    }

    @NotNull
    public String getHost() {
        return myHost;
    }

    /**
     * The trailing "]" is cut first, then the leading "[", so a bracketed IPv6 literal is kept
     * bare as the field requires; Stringifier adds the brackets back when the host contains ":".
     */
    public HttpUri setHost(@NotNull String host) {
        host = Strings.cutPostfix(host, "]");
        host = Strings.cutPrefix(host, "[");
        myHost = host;
        return this;
    }

    public int getPort() {
        return myPort;
    }

    /**
     * Only negative values count as unset, so myPort -1 yields the protocol's defaultPort while an
     * explicit 0 is returned as 0.
     */
    public int getEffectivePort() {
        return myPort >= 0 ? myPort : myProtocol.defaultPort;
    }

    @SuppressWarnings("UnusedReturnValue")
    public HttpUri setPort(int port) {
        myPort = port;
        return this;
    }

    @NotNull
    public String getPath() {
        return myPath;
    }

    @SuppressWarnings("UnusedReturnValue")
    public HttpUri setPath(@NotNull String path) {
        // The query lives only in myParams; a "?" inside the path would make the rendered text
        // ambiguous once Stringifier appends "?query".
        if (path.contains("?")) {
            throw new IllegalArgumentException("Path cannot contains ?; " + path);
        }
        myPath = path;
        return this;
    }

    /** @return without "#", or empty string */
    @NotNull
    public String getAnchor() {
        return myAnchor;
    }

    /** @param anchor without "#", or empty string */
    @SuppressWarnings("UnusedReturnValue")
    public HttpUri setAnchor(@NotNull String anchor) {
        // Stringifier writes exactly one "#" before the anchor, so the stored value must not carry
        // its own.
        Asserts.requireFalse(anchor.contains("#"));
        myAnchor = anchor;
        return this;
    }

    /**
     * Get first parameter value, or {@code null}
     *
     * If there are empty list of values for this name, throw exception
     *
     * @param name non-empty name
     */
    @Nullable
    private String getFirstParameter(@Nullable String name) {
        // Both setters remove a name instead of storing an empty list, so the assertion checks
        // that rule; with several values only the first is returned.
        List<String> values = myParams.get(name);
        Asserts.requireTrue(values == null || !values.isEmpty());
        return values != null ? values.get(0) : null;
    }

    @Nullable
    public String getParameter(@Nullable String name) {
        return getFirstParameter(name);
    }

    /** Replaces all values for parameter if present. If value is null or empty, then parameter is removed */
    public HttpUri setParameter(@NotNull String paramName, @Nullable String paramValue) {
        // An empty string is treated like null, so a name with an empty value such as "a=" cannot
        // be stored; singletonList is immutable, so callers of getParameterValues cannot change
        // it.
        if (Strings.isNullOrEmpty(paramValue)) {
            //if null or empty, then parameter does not exist, or there is no value
            myParams.remove(paramName);
        } else {
            myParams.put(paramName, Collections.singletonList(paramValue));
        }
        return this;
    }

    @Nullable
    public List<? extends String> getParameterValues(@Nullable String name) {
        return myParams.get(name);
    }

    /**
     * The list is copied, so the caller's later changes to it do not reach this URI; null or empty
     * elements are kept but skipped by getUrlEncodedQuery.
     */
    public HttpUri setParameterValues(@NotNull String paramName, @Nullable List<? extends String> values) {
        if (values == null || values.isEmpty()) {
            //if null or empty, then parameter does not exist, or there is no value
            myParams.remove(paramName);
        } else {
            myParams.put(paramName, new ArrayList<String>(values));
        }
        return this;
    }

    /**
     * Long.toString never returns an empty string, so this overload always stores a value.
     */
    public HttpUri setParameter(@NotNull String paramName, long paramValue) {
        setParameter(paramName, Long.toString(paramValue));
        return this;
    }


    /**
     * Each entry goes through setParameter, so a null or empty value removes that name rather than
     * setting it.
     */
    public void setParameters(@NotNull Map<String, String> key2Value) {
        for (Map.Entry<String, String> e : key2Value.entrySet()) {
            setParameter(e.getKey(), e.getValue());
        }
    }

    /** Unmodifiable */
    @NotNull
    public Collection<String> getParameterNames() {
        // A live read-only view of the map's keys, so later setter calls show up in it.
        return Collections.unmodifiableCollection(myParams.keySet());
    }

    /**
     * Names follow HashMap iteration order, not insertion order. Values are encoded with
     * URLEncoder, e.g. name "q" with values ["a b", ""] gives "q=a+b"; "&" is added only once the
     * builder is non-empty, so skipped values leave no stray separator.
     */
    @NotNull
    public String getUrlEncodedQuery() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : myParams.entrySet()) {
            String key = Asserts.requireNotEmpty(entry.getKey());
            List<String> values = Asserts.requireNotEmpty(entry.getValue());

            for (String val : values) {
                if (Strings.isNullOrEmpty(val)) {
                    continue;
                }
                if (b.length() > 0) {
                    b.append("&");
                }
                b.append(encodeUrl(key)).append("=").append(encodeUrl(val));
            }
        }
        return b.toString();
    }

    /**
     * Unlike Stringifier, this writes the port even when it equals the default and adds no
     * brackets, e.g. host "::1" with port 8080 gives "::1:8080".
     */
    @NotNull
    public String getHostAndPort() {
        StringBuilder result = new StringBuilder();
        result.append(getHost());
        int port = getPort();
        if (port >= 0) {
            result.append(":").append(port);
        }
        return result.toString();
    }

    @Override
    public String toString() {
        // Optimize this if necessary
        return newStringifier().toString();
    }

    /**
     * The multi-argument URI constructor needs an absolute path when a host is given, hence the
     * added "/". It would also quote the "%" signs of the already encoded query, so the query is
     * appended as text and the result reparsed. A URISyntaxException is rethrown unchecked.
     */
    public java.net.URI getAsUri() {
        try {
            String path = getPath();
            if (!myHost.isEmpty() && !path.isEmpty() && path.charAt(0) != '/') {
                path = "/" + path;
            }
            String query = Strings.emptyToNull(getUrlEncodedQuery());
            java.net.URI base = new java.net.URI(myProtocol.scheme, null, myHost, myPort, path, null, null);
            return query == null ? base : new java.net.URI(base.toString() + "?" + query);
        } catch (URISyntaxException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Parse HTTP URI or null if URI is invalid
     */
    @Nullable
    public static com.alvero.util.http.HttpUri parse(@NotNull String uriStr) {
        // Any IllegalArgumentException from parseOrThrow, including a bad protocol, becomes null.
        try {
            return parseOrThrow(uriStr);
        } catch (IllegalArgumentException exc) {
            return null;
        }
    }

    /**
     * Throws if cannot parse
     *
     * Query parts are not allowed
     */
    @NotNull
    public static com.alvero.util.http.HttpUri parseOrThrow(@NotNull String uriStr) throws IllegalArgumentException {
        // The result keeps only protocol, host, port and path, so a query would be lost silently;
        // it and spaces are rejected before URL parsing.
        if (uriStr.contains("?")) {
            throw new IllegalArgumentException("URI cannot contain query; " + uriStr);
        }
        if (uriStr.contains(" ")) {
            throw new IllegalArgumentException("URI cannot contain spaces; " + uriStr);
        }

        URL url;
        try {
            url = new URL(uriStr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(
                    "Cannot parse URI; uri=" + uriStr + "; error=" + e.getMessage());
        }

        // Schemes that URL accepts but Protocol.parse does not know, and so returns null for, are
        // rejected here.
        Protocol protocol = Protocol.parse(url.getProtocol());
        if (protocol == null) {
            throw new IllegalArgumentException("Cannot parse protocol; " + uriStr);
        }

        // url.getPort is -1 when no port is written, which matches the unset convention;
        // url.getPath excludes the "#" part, so no anchor is kept.
        return new com.alvero.util.http.HttpUri(protocol, url.getHost(), url.getPort(), url.getPath());
    }

    @NotNull
    private static String encodeUrl(@NotNull String url) {
        try {
            // UTF-8 is a charset every Java platform must support, so the wrapped exception is not
            // expected in practice.
            return URLEncoder.encode(url, Strings.UTF_8.name());
        } catch (UnsupportedEncodingException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Inner class that reads the enclosing URI's fields when toString runs, so changes made after
     * newStringifier still show up; every part is included by default.
     */
    public class Stringifier {

        private boolean myWithProtocol = true;
        private boolean myWithHost = true;
        private boolean myWithPath = true;
        private boolean myWithQuery = true;
        private boolean myWithAnchor = true;

        private Stringifier() {
        }

        @NotNull
        public Stringifier withProtocol(boolean with) {
            myWithProtocol = with;
            return this;
        }

        @NotNull
        public Stringifier withPath(boolean with) {
            myWithPath = with;
            return this;
        }

        @NotNull
        public Stringifier withQuery(boolean with) {
            myWithQuery = with;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();

            // Protocol and port are written only together with a non-empty host, so a host-less
            // URI renders as path, query and anchor alone.
            boolean hasHostPart = myWithHost && !myHost.isEmpty();
            if (hasHostPart) {
                if (myWithProtocol) {
                    // A RELATIVE protocol gives scheme-relative output starting with "//".
                    if (myProtocol != Protocol.RELATIVE) {
                        result.append(getProtocol().scheme).append(":");
                    }
                    result.append("//");
                }
                String host = getHost();
                // A colon can only come from an IPv6 literal, which needs brackets so its colons
                // are not read as a port separator.
                if (host.contains(":")) {
                    result.append('[').append(host).append(']');
                } else {
                    result.append(host);
                }

                int port = getPort();
                // A port equal to the protocol's default is left out, so parsing text that states
                // the default port and printing it again drops the port.
                if (port >= 0 && port != myProtocol.defaultPort) {
                    result.append(":").append(port);
                }
            }
            boolean hasPathPart = myWithPath && !myPath.isEmpty();
            if (hasPathPart) {
                // Without this slash, host "h" with path "a/b" would render as "ha/b".
                if (hasHostPart && myPath.charAt(0) != '/') {
                    result.append('/');
                }
                result.append(myPath);
            }
            if (myWithQuery) {
                String query = getUrlEncodedQuery();
                if (!query.isEmpty()) {
                    result.append("?").append(query);
                }
            }
            if (myWithAnchor && !myAnchor.isEmpty()) {
                result.append('#').append(myAnchor);
            }
            return result.toString();
        }

    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also makes null return false; the class is final, so the comparison stays
        // symmetric.
        if (!(obj instanceof com.alvero.util.http.HttpUri)) {
            return false;
        }
        com.alvero.util.http.HttpUri uri = (com.alvero.util.http.HttpUri) obj;
        return myProtocol.equals(uri.myProtocol)
                && myHost.equals(uri.myHost)
                && myPort == uri.myPort
                && myPath.equals(uri.myPath)
                && myAnchor.equals(uri.myAnchor)
                && myParams.equals(uri.myParams);
    }

    @Override
    public int hashCode() {
        // A sum of the same fields equals compares, so equal URIs hash alike; any setter call
        // changes the result.
        return myProtocol.hashCode() + myHost.hashCode() + myPort + myPath.hashCode() + myAnchor.hashCode() + myParams
                .hashCode();
    }

}
