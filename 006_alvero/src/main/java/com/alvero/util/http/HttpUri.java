/*
 * Mutable model of an HTTP-style URI made of a protocol, host, port, path, anchor and a query
 * parameter map where each name can hold several values. Setters return this so calls can be
 * chained, and the constructors pass host and path through setHost and setPath so those checks
 * apply from the start. Text output goes through the inner Stringifier, which reads the enclosing
 * object's fields at the moment toString is called and can leave out protocol, path or query.
 * getAsUri builds a java.net.URI instead. parseOrThrow works in the other direction and accepts
 * only input without a query.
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

public final class HttpUri {

    @NotNull
    private Protocol myProtocol;

    @NotNull
    private String myHost;

    /**
     * Any negative value means no port is set. Constructors without a port argument store -1.
     */
    private int /* port */ myPort;

    @NotNull
    private String myPath;

    @NotNull
    private String myAnchor;

    /**
     * setParameter and setParameterValues remove a name instead of storing an empty list, so every
     * stored list has at least one element; getFirstParameter and getUrlEncodedQuery assert this.
     */
    @NotNull
    private final HashMap<String, List<String>> myParams;

    public HttpUri() {
        this(Protocol.RELATIVE, "");
    }

    /**
     * Builds a relative reference with an empty host and port -1. A path containing '?' makes
     * setPath throw IllegalArgumentException.
     */
    public HttpUri(@NotNull String relativePath) {
        myHost = "";
        myPath = "";
        myAnchor = "";
        myParams = new HashMap<>(2);
        this.myProtocol = Protocol.RELATIVE;
        setHost("");
        this.myPort = -1;
        setPath(relativePath);
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host) {
        myHost = "";
        myPath = "";
        myAnchor = "";
        myParams = new HashMap<>(2);
        this.myProtocol = protocol;
        setHost(host);
        this.myPort = -1;
        setPath("");
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host, int port) {
        myHost = "";
        myPath = "";
        myAnchor = "";
        myParams = new HashMap<>(2);
        this.myProtocol = protocol;
        setHost(host);
        this.myPort = port;
        setPath("");
    }

    /**
     * Copies every field. The parameter map is a new map, but its value lists are the same list
     * objects as in uri. Setters replace whole lists, so setting a parameter on one object does
     * not change the other.
     */
    public HttpUri(@NotNull HttpUri uri) {
        myHost = "";
        myPath = "";
        myAnchor = "";
        myParams = new HashMap<>(2);
        myProtocol = uri.myProtocol;
        myHost = uri.myHost;
        myPort = uri.myPort;
        myPath = uri.myPath;
        myAnchor = uri.myAnchor;
        myParams.putAll(uri.myParams);
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host, @NotNull String path) {
        myHost = "";
        myPath = "";
        myAnchor = "";
        myParams = new HashMap<>(2);
        this.myProtocol = protocol;
        setHost(host);
        this.myPort = -1;
        setPath(path);
    }

    public HttpUri(@NotNull Protocol protocol, @NotNull String host, int port, @NotNull String path) {
        myHost = "";
        myPath = "";
        myAnchor = "";
        myParams = new HashMap<>(2);
        this.myProtocol = protocol;
        setHost(host);
        this.myPort = port;
        setPath(path);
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
        this.myProtocol = protocol;
        return this;
    }

    @NotNull
    public String getHost() {
        return myHost;
    }

    public HttpUri setHost(@NotNull String host) {
        // Passes the host through Strings.cutPostfix with "]" and Strings.cutPrefix with "[". The
        // Stringifier adds brackets back for any host containing ':', so an IPv6 literal is
        // written in brackets.
        this.myHost = Strings.cutPrefix(Strings.cutPostfix(host, "]"), "[");
        return this;
    }

    /**
     * @return negative value means no port
     */
    public int getPort() {
        return myPort;
    }

    public int getEffectivePort() {
        // For example, HTTPS with no port gives 443, HTTP with port 8080 gives 8080, and RELATIVE
        // with no port gives 0.
        return myPort >= 0 ? myPort : myProtocol.defaultPort;
    }

    public HttpUri setPort(int port) {
        this.myPort = port;
        return this;
    }

    @NotNull
    public String getPath() {
        return myPath;
    }

    public HttpUri setPath(@NotNull String path) {
        // The query is kept only in the parameter map, so a '?' in the path would turn into a
        // second query marker when stringified.
        if (path.contains("?")) {
            throw new IllegalArgumentException("Path cannot contains ?; " + path);
        }
        this.myPath = path;
        return this;
    }

    @NotNull
    public String getAnchor() {
        return myAnchor;
    }

    public HttpUri setAnchor(@NotNull String anchor) {
        // Store the anchor without '#'; the Stringifier adds the '#'.
        Asserts.requireFalse(anchor.contains("#"));
        this.myAnchor = anchor;
        return this;
    }

    /**
     * Returns first param value
     *
     * @return parameter value, null if not such parameter
     */
    @Nullable
    private String getFirstParameter(@Nullable String name) {
        List<String> values = myParams.get(name);
        // Enforces the rule that a stored value list is never empty, so get(0) cannot fail.
        Asserts.requireTrue(values == null || !values.isEmpty());
        return values != null ? values.get(0) : null;
    }

    /**
     * Alias for {@link #getFirstParameter}
     */
    @Nullable
    public String getParameter(@Nullable String name) {
        return getFirstParameter(name);
    }

    /**
     * Set params. If value parameter is null or empty - param removed.
     */
    @NotNull
    public HttpUri setParameter(@NotNull String name, @Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            myParams.remove(name);
        } else {
            myParams.put(name, Collections.singletonList(value));
        }
        return this;
    }

    /**
     * @return if name is null, null is returned
     */
    @Nullable
    public List<? extends String> getParameterValues(@Nullable String name) {
        // Returns the stored list itself, not a copy. For names set through setParameter this list
        // is immutable.
        return myParams.get(name);
    }

    /**
     * Sets list of values to the name param. If values is null or empty - param is removed.
     */
    public HttpUri setParameterValues(@NotNull String name, @Nullable List<? extends String> values) {
        if (values == null || values.isEmpty()) {
            myParams.remove(name);
        } else {
            // Copies values, so later changes to the caller's list do not reach this URI.
            myParams.put(name, new ArrayList<>(values));
        }
        return this;
    }

    public HttpUri setParameter(@NotNull String name, long value) {
        return setParameter(name, Long.toString(value));
    }

    /**
     * An entry with a null or empty value removes that name, as in setParameter.
     */
    public void setParameters(@NotNull Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            setParameter(e.getKey(), e.getValue());
        }
    }

    @NotNull
    public Collection<String> getParameterNames() {
        // The result is a read-only view of the live key set, so it reflects later parameter
        // changes.
        return Collections.unmodifiableCollection(myParams.keySet());
    }

    @NotNull
    public String getUrlEncodedQuery() {
        StringBuilder b = new StringBuilder();
        // Pair order follows HashMap iteration, not insertion order. Each value of a name becomes
        // its own name=value pair, joined by '&'.
        for (Map.Entry<String, List<String>> entry : myParams.entrySet()) {
            String key = Asserts.requireNotEmpty(entry.getKey());
            List<String> values = (List<String>) Asserts.requireNotEmpty((Collection<String>) entry.getValue());
            for (String val : values) {
                // Empty or null values are skipped, so a name whose values are all empty produces
                // no pair at all.
                if (Strings.isNullOrEmpty(val)) {
                    continue;
                }
                if (b.length() > 0) b.append("&");
                b.append(encodeUrl(key)).append("=").append(encodeUrl(val));
            }
        }
        return b.toString();
    }

    /**
     * Removes path, anchor, etc. from url
     */
    @NotNull
    public String getHostAndPort() {
        StringBuilder result = new StringBuilder();
        result.append(this.getHost());
        final int port = this.getPort();
        if (port >= 0) {
            result.append(":").append(port);
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return newStringifier().toString();
    }

    /**
     * @throws RuntimeException if not a valid URI
     */
    public URI getAsUri() {
        try {
            String path = this.getPath();
            // The multi-argument URI constructor rejects a relative path when an authority is
            // present, so a leading '/' is added. For example, host a.com and path x give /x.
            if (!myHost.isEmpty() && !path.isEmpty() && path.charAt(0) != '/') {
                path = "/" + path;
            }
            final String query = Strings.emptyToNull(this.getUrlEncodedQuery());
            // This constructor quotes illegal characters in the path. The query is already
            // URL-encoded, so it is appended to the string and parsed again rather than passed
            // here, where it would be encoded a second time.
            final URI base = new URI(myProtocol.scheme, null, myHost, myPort, path, null, null);
            return query == null ? base : new URI(base.toString() + "?" + query);
        } catch (URISyntaxException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Nullable
    public static HttpUri parse(@NotNull String uri) {
        try {
            return parseOrThrow(uri);
        } catch (IllegalArgumentException exc) {
            return null;
        }
    }

    /**
     * @throws IllegalArgumentException if such cannot be parsed
     */
    public static @NotNull HttpUri parseOrThrow(@NotNull String value) throws IllegalArgumentException {
        // Input with a query is rejected because only protocol, host, port and path are carried
        // over from the parsed URL.
        if (value.contains("?")) {
            throw new IllegalArgumentException("URI cannot contain query; " + value);
        }
        if (value.contains(" ")) {
            throw new IllegalArgumentException("URI cannot contain spaces; " + value);
        }
        URL url;
        try {
            url = new URL(value);
        } catch (MalformedURLException exc) {
            throw new IllegalArgumentException("Cannot parse URI; uri=" + value + "; error=" + exc.getMessage());
        }
        Protocol protocol = Protocol.parse(url.getProtocol());
        if (protocol == null) {
            throw new IllegalArgumentException("Cannot parse protocol; " + value);
        }
        // URL.getPort returns -1 when the input has no explicit port, which matches this class's
        // no-port value. The fragment of the URL is not copied into the anchor.
        return new HttpUri(protocol, url.getHost(), url.getPort(), url.getPath());
    }

    @NotNull
    private static String encodeUrl(@NotNull String value) {
        try {
            // Uses form encoding, so a space becomes '+' and '&' becomes %26. For example, a name
            // "a b" with value "x&y" gives a+b=x%26y.
            return URLEncoder.encode(value, Strings.UTF_8.name());
        } catch (UnsupportedEncodingException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HttpUri)) {
            return false;
        }
        HttpUri uri = (HttpUri) obj;
        // Parameter map equality ignores the order of names, but the order of values inside each
        // list matters.
        return myProtocol.equals(uri.myProtocol) && myHost.equals(uri.myHost) && myPort == uri.myPort && myPath.equals(uri.myPath)
               && myAnchor.equals(uri.myAnchor) && myParams.equals(uri.myParams);
    }

    @Override
    public int hashCode() {
        // Sums the hash codes of the same fields equals compares, so equal objects get equal
        // hashes.
        return myProtocol.hashCode() + myHost.hashCode() + myPort + myPath.hashCode() + myAnchor.hashCode() + myParams.hashCode();
    }

    /**
     * Configurable text form of the enclosing URI. Every part is included by default, and the with
     * methods switch parts off before toString is called.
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
        public Stringifier withProtocol(boolean flag) {
            this.myWithProtocol = flag;
            return this;
        }

        @NotNull
        public Stringifier withPath(boolean flag) {
            this.myWithPath = flag;
            return this;
        }

        @NotNull
        public Stringifier withQuery(boolean flag) {
            this.myWithQuery = flag;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // The protocol and port are written only together with a non-empty host, so a relative
            // URI prints as its path, query and anchor.
            final boolean hasHostPart = myWithHost && !myHost.isEmpty();
            if (hasHostPart) {
                if (myWithProtocol) {
                    // RELATIVE writes only "//", which gives a scheme-relative reference such as
                    // //example.org/x.
                    if (myProtocol != Protocol.RELATIVE) {
                        result.append(getProtocol().scheme).append(":");
                    }
                    result.append("//");
                }
                String host = getHost();
                // A host containing ':' is taken to be an IPv6 literal and is wrapped in brackets
                // so the port separator stays unambiguous.
                if (host.contains(":")) {
                    result.append('[').append(host).append(']');
                } else {
                    result.append(host);
                }
                int port = HttpUri.this.getPort();
                if (port >= 0 && port != myProtocol.defaultPort) {
                    result.append(":").append(port);
                }
            }
            boolean hasPathPart = myWithPath && !myPath.isEmpty();
            if (hasPathPart) {
                // Adds the separating slash only after a host, so host h with path x prints h/x,
                // and a relative path x stays x.
                if (hasHostPart && myPath.charAt(0) != '/') {
                    result.append('/');
                }
                result.append(myPath);
            }
            if (myWithQuery) {
                // Recomputes the query on every call, so the order of pairs follows HashMap
                // iteration.
                String query = getUrlEncodedQuery();
                if (!query.isEmpty()) result.append("?").append(query);
            }
            if (myWithAnchor && !myAnchor.isEmpty()) {
                result.append('#').append(myAnchor);
            }
            return result.toString();
        }

    } /* Stringifier */

}
