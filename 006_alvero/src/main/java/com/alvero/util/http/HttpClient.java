/*
 * Holds one mutable HTTP request setup (URI, headers, redirect flag, timeouts, trust flag)
 * together with the result of the last call. A do* method picks a request strategy, then invoke
 * runs it. The strategy clears the previous response, builds the URL from the URI, opens an
 * HttpURLConnection and sends headers and any body. It then records status, length, type and
 * headers and passes the live connection to the InvocationHandler before disconnecting. The
 * default handler reads text-like bodies into the content string.
 */
package com.alvero.util.http;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.FileUtil;
import com.alvero.util.Strings;
import com.alvero.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A simple HTTP client.
 */
public final class HttpClient {

  /**
   * System property name read once in the constructor with Boolean.getBoolean, so it takes effect
   * only when set to "true" (any case) before the client is created.
   */
  @NotNull
  public static final String TRUST_ALL_SSL_CERTIFICATES = "yk.trustAllSslCertificates";

  @NotNull
  private HttpUri myUri;

  /**
   * Keys keep the spelling of their first insertion; getHeaderKey folds case so later calls reuse
   * that key instead of adding a second entry.
   */
  @NotNull
  private final HashMap<String, String> myRequestHeaders;
  private boolean myFollowRedirects;

  /**
   * Null until a do* method runs; invoke refuses to run without it.
   */
  @Nullable
  private Method myMethod;

  /**
   * Stays -1 until a response arrives and is set back to -1 at the start of each call, so a call
   * that fails early leaves no stale status.
   */
  private int myStatusCode;
  /**
   * Also -1 when the server sends no length, as HttpURLConnection.getContentLength reports.
   */
  private int myContentLength;

  @NotNull
  private String myContentType;

  @NotNull
  private Map<String, List<String>> myResponseHeaders;

  /**
   * Filled only by the default handler, and only for the text media types it checks; otherwise it
   * stays empty.
   */
  @NotNull
  private String myContent;

  @NotNull
  private InvocationHandler myHandler;

  private boolean myTrustAllSslCertificates;

  /**
   * Zero means no timeout for HttpURLConnection, so by default connecting and reading may block
   * indefinitely.
   */
  private int myConnectTimeoutMs;
  private int myReadTimeoutMs;

  /**
   * Runs inside the try whose finally disconnects the connection, so an implementation must finish
   * reading before it returns.
   */
  public interface InvocationHandler {

    /**
     * Invoked by the client after the HTTP response headers have been received.
     * Implementation may decide to load response body.
     */
    void invoke(@NotNull HttpURLConnection conn /* connected already */)
      throws IOException;
  }

  public HttpClient(@NotNull HttpUri uri) {
    myRequestHeaders = new HashMap<>();
    myFollowRedirects = true;
    myStatusCode = -1;
    myContentLength = -1;
    myContentType = "";
    myResponseHeaders = Collections.emptyMap();
    myContent = "";
    myTrustAllSslCertificates = false;
    myConnectTimeoutMs = 0;
    myReadTimeoutMs = 0;

    myUri = uri;
    reset();

    // Default handler: reads the body only when the content type contains the JSON, XML, HTML or
    // plain-text type; other types, such as protobuf, leave content empty.
    myHandler = conn -> {
      String contentType = getContentType();
      if (contentType.contains(MediaType.APPLICATION_JSON.type)
        || contentType.contains(MediaType.APPLICATION_XML.type)
        || contentType.contains(MediaType.TEXT_HTML.type)
        || contentType.contains(MediaType.TEXT_PLAIN.type))
      {
        InputStream in;
        // HttpURLConnection.getInputStream throws IOException for error statuses such as 404, so
        // the error body is read instead; if getErrorStream returns null, nothing is stored.
        try {
          in = conn.getInputStream();
        } catch (IOException e) {
          in = conn.getErrorStream();
        }
        if (in == null) return;

        String _charsetName = getContentCharset();
        // With no charset in the Content-Type, UTF-8 is assumed.
        _charsetName = _charsetName != null ? _charsetName : Strings.UTF_8.name();

        Charset charset;
        // Charset.forName throws for illegal or unsupported names; such a name is logged and
        // replaced by UTF-8 so the body is still read.
        try {
          charset = Charset.forName(_charsetName);
        } catch (Throwable exc) {
          Logger.error("Invalid charset='" + _charsetName + "'; contentType='" + getContentType() + "'", exc);
          charset = StandardCharsets.UTF_8;
        }

        try {
          StringBuilder _content = new StringBuilder(4096);
          FileUtil.read(new InputStreamReader(in, charset), _content);
          setContent(_content.toString());
        } finally {
          in.close();
        }
      }
    };

    // A null http.agent property removes User-Agent instead of storing null, because
    // setRequestHeader drops null or empty values.
    setUserAgent(System.getProperty("http.agent"));

    boolean trustAllSslCertificates = Boolean.getBoolean(TRUST_ALL_SSL_CERTIFICATES);
    setTrustAllSslCertificates(trustAllSslCertificates);
  }

  private void reset() {
    setStatusCode(-1);
    setContentLength(-1);
    setContentType("");
    resetResponseHeaders();
    setContent("");
  }

  // Properties

  @NotNull
  public HttpUri getUri() {
    return myUri;
  }

  public void setUri(@NotNull HttpUri uri) {
    myUri = uri;
  }

  @Nullable
  public String getUserAgent() {
    return getRequestHeader("User-Agent");
  }

  public void setUserAgent(@Nullable String userAgent) {
    setRequestHeader("User-Agent", userAgent);
  }

  @NotNull
  private String getHeaderKey(@NotNull String key) {
    // Linear case-insensitive scan; with "User-Agent" stored, a lookup of "user-agent" returns
    // "User-Agent", and an unknown name is returned unchanged.
    for (String k : myRequestHeaders.keySet()) {
      if (k.equalsIgnoreCase(key)) {
        return k;
      }
    }
    return key;
  }

  @Nullable
  public String getRequestHeader(@NotNull String name) {
    return myRequestHeaders.get(getHeaderKey(name));
  }

  @NotNull
  public HttpClient setRequestHeader(@NotNull String headerName, @Nullable String headerValue) {
    String _name = getHeaderKey(headerName);
    // A null or empty value deletes the header, so this setter never stores an empty value.
    if (Strings.isNullOrEmpty(headerValue)) {
      myRequestHeaders.remove(_name);
    } else {
      myRequestHeaders.put(_name, headerValue);
    }
    return this;
  }

  @NotNull
  public HttpClient setBearer(@Nullable String bearer) {
    // Null clears the header, and a value "abc" becomes "Bearer abc"; the lower-case name still
    // replaces an existing "Authorization" entry through getHeaderKey.
    return setRequestHeader("authorization", bearer != null ? "Bearer " + bearer : null);
  }

  @NotNull
  public Map<? extends String, ? extends String> getRequestHeaders() {
    // Returns the live map itself, so it reflects later header changes.
    return myRequestHeaders;
  }

  @NotNull
  public Map<String, List<String>> getResponseHeaders() {
    // Empty until a response arrives and reset at the start of each call; after that it is the
    // connection's header map, where the null key holds the status line.
    return myResponseHeaders;
  }

  private void resetResponseHeaders() {
    myResponseHeaders = Collections.emptyMap();
  }

  public int getStatusCode() {
    return myStatusCode;
  }

  private void setStatusCode(int statusCode) {
    myStatusCode = statusCode;
  }

  public int getContentLength() {
    return myContentLength;
  }

  private void setContentLength(int contentLength) {
    myContentLength = contentLength;
  }

  @NotNull
  public String getContentType() {
    return myContentType;
  }

  private void setContentType(@NotNull String contentType) {
    myContentType = contentType;
  }

  @Nullable
  public String getContentCharset() {
    // Takes everything after "charset=" up to the end of the type: "text/html; charset=ISO-8859-1"
    // gives "ISO-8859-1", and a type without that marker gives null.
    String contentType = getContentType();
    String charsetPrefix = "charset=";
    //noinspection CharsetObjectCanBeUsed
    int idx = contentType.indexOf(charsetPrefix);
    return idx != -1 ? contentType.substring(idx + charsetPrefix.length()) : null;
  }

  @NotNull
  public String getContent() {
    return myContent;
  }

  private void setContent(@NotNull String content) {
    myContent = content;
  }

  public boolean isFollowRedirects() {
    return myFollowRedirects;
  }

  public void setFollowRedirects(boolean followRedirects) {
    myFollowRedirects = followRedirects;
  }

  @NotNull
  public InvocationHandler getHandler() {
    return myHandler;
  }

  /**
   * Set new invocation handler.
   */
  public void setHandler(@NotNull InvocationHandler handler) {
    // Replacing the handler drops the default body reading, so content stays empty, since only
    // code in this class can set it.
    myHandler = handler;
  }

  /**
   * Avoid SSL handshake errors like:
   * - "PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:
   *     unable to find valid certification path to requested target"
   */
  public boolean isTrustAllSslCertificates() {
    return myTrustAllSslCertificates;
  }

  public @NotNull HttpClient setTrustAllSslCertificates(boolean trust) {
    myTrustAllSslCertificates = trust;
    return this;
  }

  public int getConnectTimeoutMs() {
    return myConnectTimeoutMs;
  }

  public HttpClient setConnectTimeoutMs(int ms) {
    myConnectTimeoutMs = ms;
    return this;
  }

  public int getReadTimeoutMs() {
    return myReadTimeoutMs;
  }

  public HttpClient setReadTimeoutMs(int ms) {
    myReadTimeoutMs = ms;
    return this;
  }

  public HttpClient setTimeoutsMs(int ms) {
    // Sets both timeouts to the same value; 5000 gives 5 s to connect and 5 s between reads.
    return setConnectTimeoutMs(ms).setReadTimeoutMs(ms);
  }

  // Request methods

  @Nullable
  public Method getMethod() {
    return myMethod;
  }

  private void setMethod(@Nullable Method method) {
    myMethod = method;
  }

  public HttpClient doGet() {
    // Only chooses the method; nothing is sent until invoke.
    setMethod(new Get());
    return this;
  }

  public HttpClient doPost() {
    setMethod(new Post());
    return this;
  }

  public HttpClient doJson(@NotNull String json) {
    // The JSON text is encoded as UTF-8 here; the URI query stays in the URL because PostBytes
    // keeps it there.
    setMethod(new PostBytes(MediaType.APPLICATION_JSON, json.getBytes(Strings.UTF_8)));
    return this;
  }

  public HttpClient doProtobuf(@NotNull byte[] payload) {
    setMethod(new PostBytes(MediaType.APPLICATION_X_PROTOBUF, payload));
    return this;
  }

  /**
   * The strategy is kept, so calling again repeats the request; the return value is the new status
   * code.
   */
  public int invoke() throws IOException {
    if (myMethod == null) {
      throw new IllegalStateException("Request method is not set");
    }
    myMethod.invoke();
    return getStatusCode();
  }

  /**
   * Inner class, so each call reads the client's current URI, headers, timeouts and flags at
   * invoke time rather than when the do* method was called.
   */
  private abstract class Method {

    @NotNull
    public final String myMethod;

    /**
     * True puts the URI query into the URL; Post sets it false because it sends the query as its
     * form body.
     */
    public final boolean myWithUrlEncodedQuery;

    public Method(@NotNull String method, boolean withUrlEncodedQuery) {
      myMethod = method;
      myWithUrlEncodedQuery = withUrlEncodedQuery;
    }

    @Nullable
    protected abstract Body getBody();

    public final void invoke() throws IOException {
      // Clearing first keeps an earlier response from surviving a call that fails before a new
      // response is read.
      reset();

      String urlAndQuery = myUri.newStringifier().withQuery(myWithUrlEncodedQuery).toString();
      URL url = new URL(urlAndQuery);

      HttpURLConnection conn = (HttpURLConnection)url.openConnection();

      conn.setUseCaches(false);
      // Applies to this connection only, overriding the JVM-wide HttpURLConnection default.
      conn.setInstanceFollowRedirects(myFollowRedirects);
      conn.setRequestMethod(myMethod);

      conn.setConnectTimeout(myConnectTimeoutMs);
      conn.setReadTimeout(myReadTimeoutMs);

      // The trust flag affects only HTTPS connections; plain HTTP ignores it.
      if (conn instanceof HttpsURLConnection && isTrustAllSslCertificates()) {
        HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
        httpsConn.setSSLSocketFactory(createTrustAllSslCertificatedSocketFactory());
      }

      for (Map.Entry<String, String> e : myRequestHeaders.entrySet()) {
        String value = e.getValue();
        if (!Strings.isNullOrEmpty(value)) {
          conn.setRequestProperty(e.getKey(), value);
        }
      }

      // Request body

      Body body = getBody();
      if (body != null) {
        conn.setDoOutput(true);
        // Set after the custom headers, so these values take precedence over user-supplied ones of
        // the same name.
        conn.setRequestProperty("Content-Type", body.getMediaType().getContentTypeAndEncoding());

        byte[] content = body.getContent();
        // The length is the byte count, not the character count; an empty form body sends
        // Content-Length 0.
        conn.setRequestProperty("Content-Length", Integer.toString(content.length));

        try (OutputStream out = conn.getOutputStream()) {
          out.write(content);
          out.flush();
        }
      }

      // Response

      try {
        // getResponseCode sends any pending request and reads the status; if it throws, the
        // finally still disconnects and the status stays -1.
        setStatusCode(conn.getResponseCode());
        setContentLength(conn.getContentLength());
        setContentType(Strings.notNull(conn.getContentType()));

        myResponseHeaders = conn.getHeaderFields();

        // The handler sees an open connection; disconnect follows only after it returns or throws.
        myHandler.invoke(conn);
      } finally {
        conn.disconnect();
      }
    }

    @NotNull
    private SSLSocketFactory createTrustAllSslCertificatedSocketFactory() {
      TrustManager[] bypassTrustManagers = { new X509ExtendedTrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
      } };

      SSLSocketFactory socketFactory;
      try {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, bypassTrustManagers, new SecureRandom());
        socketFactory = sc.getSocketFactory();
      } catch (GeneralSecurityException exc) {
        throw new RuntimeException();
      }

      return socketFactory;
    }
  }

  /**
   * Supplies a request body: the media type becomes the Content-Type, and the bytes are written as
   * given.
   */
  public interface Body {

    @NotNull
    MediaType getMediaType();

    @NotNull
    byte[] getContent();
  }

  private final class Get extends Method {

    public Get() {
      // GET has no body, so the query goes in the URL.
      super("GET", true);
    }

    @Nullable
    @Override
    protected Body getBody() {
      return null;
    }
  }

  private final class Post extends Method {

    public Post() {
      super("POST", false);
    }

    @NotNull
    @Override
    protected Body getBody() {
      return new Body() {

        @NotNull
        @Override
        public MediaType getMediaType() {
          return MediaType.APPLICATION_X_WWW_FORM_URLENCODED;
        }

        @NotNull
        @Override
        public byte[] getContent() {
          // Built when invoke asks for the body, so it reflects the URI at that moment, not when
          // doPost was called.
          String queryString = myUri.getUrlEncodedQuery();
          return queryString.getBytes(Strings.ASCII);
        }
      };
    }
  }

  private final class PostBytes extends Method {

    @NotNull
    private final MediaType myMediaType;

    @NotNull
    private final byte[] myPayload;

    public PostBytes(@NotNull MediaType mediaType, @NotNull byte[] payload) {
      // The query stays in the URL while the payload fills the body.
      super("POST", true);
      myMediaType = mediaType;
      // The array is held as given, so changes made to it before invoke change what is sent.
      myPayload = payload;
    }

    @NotNull
    @Override
    protected Body getBody() {
      return new Body() {

        @NotNull
        @Override
        public MediaType getMediaType() {
          return myMediaType;
        }

        @NotNull
        @Override
        public byte[] getContent() {
          return myPayload;
        }
      };
    }
  }

}
