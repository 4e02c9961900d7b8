/*
 * Builds and sends one HTTP request over HttpURLConnection and keeps the outcome (status, length,
 * content type, headers and body text) in fields for later reads. A caller sets headers, timeouts,
 * redirects and the URL source, picks a method object with useGet, usePost, setJsonBody or
 * setProtobufBody, then calls execute. execute delegates to the chosen RequestMethod's send. send
 * clears earlier results, opens the connection, writes any body, stores the response metadata and
 * hands the open connection to the ResponseHandler before disconnecting. The default handler turns
 * textual responses into the stored body string, so after each execution the getters reflect only
 * that latest call.
 */
package com.alvero.http;

import com.alvero.files.FileUtils;
import com.alvero.files.StringUtils;
import com.alvero.logging.Logger;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HttpRequest {

  /**
   * Receives the connection after status, length, content type and headers are already stored, so
   * an implementation can read them through the outer getters. It runs inside send's try, so the
   * connection is disconnected whether it returns or throws.
   */
  public interface ResponseHandler {
    void invoke(@NotNull HttpURLConnection connection) throws IOException;
  }

  public interface RequestBody {
    @NotNull
    MediaType getContentType();

    @NotNull
    byte[] getBytes();
  }

  /**
   * Inner (non-static) so that send reads the outer request's client, headers, timeouts and
   * handler at send time. Subclasses choose only the verb, whether the query goes into the URL,
   * and the body.
   */
  private abstract class RequestMethod {
    @NotNull public final String httpMethod;
    public final boolean withQueryInUrl;

    public RequestMethod(@NotNull String httpMethod, boolean withQueryInUrl) {
      this.httpMethod = httpMethod;
      this.withQueryInUrl = withQueryInUrl;
    }

    @Nullable
    protected abstract RequestBody createBody();

    public final void send() throws IOException {
      // Clears the results of any earlier execution first, so a failed connection or handler
      // leaves -1 and empty values in the getters rather than stale data.
      reset();

      // withQueryInUrl is passed to the client's formatter. The form POST passes false because its
      // body carries the encoded query instead.
      String url = client.newFormatter().format(withQueryInUrl).toString();
      final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(followRedirects);
      connection.setRequestMethod(httpMethod);
      // For HttpURLConnection, a timeout of 0 (the default here) means waiting without limit.
      connection.setConnectTimeout(myConnectTimeoutMs);
      connection.setReadTimeout(myReadTimeoutMs);

      // Only HTTPS connections get a custom socket factory, and only when trust-all is enabled.
      // Otherwise the platform's default certificate validation applies.
      if (connection instanceof HttpsURLConnection) {
        if (isTrustAllSslCertificates()) {
          ((HttpsURLConnection)connection).setSSLSocketFactory(createTrustAllSocketFactory());
        }
      }

      for (Map.Entry<String, String> entry : headers.entrySet()) {
        final String value = entry.getValue();
        // Null or empty values are skipped, which matches setHeader, since it drops such headers.
        if (!StringUtils.isNullOrEmpty(value)) {
          connection.setRequestProperty(entry.getKey(), value);
        }
      }

      RequestBody body = createBody();
      // GET yields no body, so nothing is written and doOutput stays off.
      if (body != null) {
        connection.setDoOutput(true);

        connection.setRequestProperty("Content-Type", body.getContentType().toHeaderValue());

        final byte[] bytes = body.getBytes();
        // The length is a byte count, not a character count. For example, three characters that
        // include one two-byte UTF-8 character send Content-Length 4.
        connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));

        // try-with-resources closes the stream once the bytes are written, before getResponseCode
        // below reads the reply.
        try (OutputStream outputStream = connection.getOutputStream()) {
          outputStream.write(bytes);
          outputStream.flush();
        }
      }

      try {
        // Metadata is stored before the handler runs because the default handler reads
        // getContentType and getCharset.
        setResponseCode(connection.getResponseCode());
        setContentLength(connection.getContentLength());
        setContentType(StringUtils.nullToEmpty(connection.getContentType()));
        responseHeaders = connection.getHeaderFields();

        responseHandler.invoke(connection);
      } finally {
        // Runs whether the handler succeeds or throws, so the connection is released in both
        // cases.
        connection.disconnect();
      }
    }

    @NotNull
    private SSLSocketFactory createTrustAllSocketFactory() {
      // Every check method has an empty body, so no client or server chain is rejected, and no
      // accepted issuers are reported.
      TrustManager[] trustAllCerts = new TrustManager[]{ new X509ExtendedTrustManager() {

        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkClientTrusted(X509Certificate[] xcs, String s, Socket socket) {
        }

        public void checkServerTrusted(X509Certificate[] xcs, String s, Socket socket) {
        }

        public void checkClientTrusted(X509Certificate[] xcs, String s, SSLEngine sslEngine) {
        }

        public void checkServerTrusted(X509Certificate[] xcs, String s, SSLEngine sslEngine) {
        }
      } };

      try {
        // The context gets null key managers (the defaults), the accept-all trust manager and a
        // new SecureRandom.
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, new SecureRandom());
        return sc.getSocketFactory();
      } catch (GeneralSecurityException ex) {
      }
      // Reached only when the TLS context cannot be obtained or initialised. The checked
      // GeneralSecurityException then surfaces as an unchecked RuntimeException.
      throw new RuntimeException();
    }
  }

  private final class GetMethod extends RequestMethod {
    public GetMethod() {
      // Query parameters go into the URL and no body is sent.
      super("GET", true);
    }

    @Override
    protected RequestBody createBody() {
      return null;
    }
  }

  private final class PostMethod extends RequestMethod {
    public PostMethod() {
      super("POST", false);
    }

    @Override
    @NotNull
    protected RequestBody createBody() {
      // The body is built at send time, so getBytes reads the client's encoded query as it stands
      // then, including changes made after usePost.
      return new RequestBody() {
        @Override
        @NotNull
        public MediaType getContentType() {
          return MediaType.APPLICATION_X_WWW_FORM_URLENCODED;
        }

        @Override
        @NotNull
        public byte[] getBytes() {
          return client.encodedQuery().getBytes(StringUtils.US_ASCII_CHARSET);
        }
      };
    }
  }

  private final class BytesPostMethod extends RequestMethod {
    @NotNull private final MediaType mediaType;
    @NotNull private final byte[] bodyBytes;

    public BytesPostMethod(@NotNull MediaType mediaType, @NotNull byte[] bodyBytes) {
      // Unlike the form POST, query parameters stay in the URL because the body carries the
      // caller's bytes.
      super("POST", true);
      this.mediaType = mediaType;
      // The array is stored as given, so changes the caller makes to it before execute alter what
      // is sent.
      this.bodyBytes = bodyBytes;
    }

    @Override
    @NotNull
    protected RequestBody createBody() {
      return new RequestBody() {
        @Override
        @NotNull
        public MediaType getContentType() {
          return mediaType;
        }

        @Override
        @NotNull
        public byte[] getBytes() {
          return bodyBytes;
        }
      };
    }
  }

  /**
   * Read once in the constructor. Boolean.getBoolean returns true only when the system property's
   * value equals "true", ignoring case.
   */
  @NotNull
  public static final String TRUST_ALL_SSL_PROPERTY = "yk.trustAllSslCertificates";

  /**
   * Supplies the request URL and, for the form POST, the body. setClient can swap it between
   * executions.
   */
  @NotNull private HttpUrl client;
  /**
   * Keys keep the spelling they were first stored with, and findHeaderName maps later names onto
   * them case-insensitively.
   */
  @NotNull private final HashMap<String, String> headers = new HashMap<String, String>();

  private boolean followRedirects = true;

  /**
   * Null until useGet, usePost, setJsonBody or setProtobufBody is called; the last such call wins.
   */
  @Nullable private RequestMethod method;

  /**
   * -1 and empty values mean no result has been received. reset restores them before each send.
   */
  private int responseCode = -1;
  private int contentLength = -1;
  @NotNull private String contentType = "";
  @NotNull private Map<String, List<String>> responseHeaders = Collections.emptyMap();
  @NotNull private String responseBody = "";

  @NotNull private ResponseHandler responseHandler;
  private boolean myTrustAllSslCertificates = false;
  private int myConnectTimeoutMs = 0;
  private int myReadTimeoutMs = 0;

  public HttpRequest(@NotNull final HttpUrl client) {
    this.client = client;
    reset();

    // Reads the body only when the response content type contains the JSON, XML, HTML or
    // plain-text MIME type. For other types, such as protobuf, the body stays empty.
    responseHandler = new ResponseHandler() {
      public void invoke(@NotNull final HttpURLConnection connection) throws IOException {
        String ct = getContentType();
        if (ct.contains(MediaType.APPLICATION_JSON.mimeType) ||
            ct.contains(MediaType.APPLICATION_XML.mimeType) ||
            ct.contains(MediaType.TEXT_HTML.mimeType) ||
            ct.contains(MediaType.TEXT_PLAIN.mimeType)) {

          InputStream inputStream;
          try {
            inputStream = connection.getInputStream();
          }
          catch (IOException e) {
            // HttpURLConnection throws from getInputStream for error statuses, so the error stream
            // is read instead, letting an error page such as a 404 still become the body.
            inputStream = connection.getErrorStream();
          }
          // A null stream leaves the body empty.
          if (inputStream == null) return;

          String charset = getCharset();
          // Without a charset parameter, UTF-8 is used. For example, "application/json" decodes as
          // UTF-8.
          String charsetName = charset != null ? charset : StringUtils.UTF8_CHARSET.name();
          Charset cs;
          try {
            cs = Charset.forName(charsetName);
          }
          catch (Throwable e) {
            // An unknown or malformed charset name is logged, and decoding continues with UTF-8
            // instead of failing the request.
            Logger.error("Invalid charset='" + charsetName + "'; contentType='" + getContentType() + "'", e);
            cs = StandardCharsets.UTF_8;
          }

          try {
            final StringBuilder sb = new StringBuilder(4096);
            FileUtils.readInto(new InputStreamReader(inputStream, cs), sb);
            setResponseBody(sb.toString());
          }
          finally {
            // The stream is closed even if reading fails, and the read error still propagates out
            // of send.
            inputStream.close();
          }
        }
      }
    };

    // Uses the JVM's http.agent property. When it is unset, setHeader gets null and no User-Agent
    // header is stored.
    setUserAgent(System.getProperty("http.agent"));

    // Use with caution: when enabled, server SSL certificates are not validated.
    setTrustAllSslCertificates(Boolean.getBoolean(TRUST_ALL_SSL_PROPERTY));
  }

  /**
   * Called by send on every execution. It clears only response fields, not headers, method or
   * settings.
   */
  private void reset() {
    setResponseCode(-1);
    setContentLength(-1);
    setContentType("");
    clearResponseHeaders();
    setResponseBody("");
  }

  @NotNull
  public HttpUrl getClient() {
    return client;
  }

  public void setClient(@NotNull HttpUrl client) {
    this.client = client;
  }

  @Nullable
  public String getUserAgent() {
    return getHeader("User-Agent");
  }

  public void setUserAgent(@Nullable String userAgent) {
    setHeader("User-Agent", userAgent);
  }

  @NotNull
  private String findHeaderName(@NotNull String wantedName) {
    // Linear scan that returns the stored spelling, so get, put and remove hit the same entry. For
    // example, with "User-Agent" stored, "user-agent" resolves to "User-Agent". An unknown name
    // comes back unchanged and becomes a new key.
    for (String headerName : headers.keySet()) {
      if (headerName.equalsIgnoreCase(wantedName)) return headerName;
    }
    return wantedName;
  }

  @Nullable
  public String getHeader(@NotNull String headerName) {
    return headers.get(findHeaderName(headerName));
  }



  /**
   * Set header. If value is null or empty then header will be removed.
   * If header already exists, then old value will be replaced by new value.
   * Header names are case-insensitive
   */
  @NotNull
  public HttpRequest setHeader(@NotNull String name, @Nullable String value) {
    final String headerName = findHeaderName(name);
    if (StringUtils.isNullOrEmpty(value)) {
      headers.remove(headerName);
    } else {
      headers.put(headerName, value);
    }
    return this;
  }

  @NotNull
  public HttpRequest setBearerToken(@Nullable String token) {
    // A null token removes the header, and "abc" becomes "Bearer abc". The lowercase name still
    // replaces an existing "Authorization" entry through findHeaderName.
    return setHeader("authorization", token != null ? "Bearer " + token : null);
  }

  @NotNull
  public Map<? extends String, ? extends String> getHeaders() {
    // Returns the live map itself, not a copy.
    return headers;
  }

  /**
   * Returns map of response header name to list of header's values
   */
  @NotNull
  public Map<String, List<String>> getResponseHeaders() {
    return responseHeaders;
  }

  private void clearResponseHeaders() {
    responseHeaders = Collections.emptyMap();
  }

  /**
   * @return If call to access to the response code field fails, then -1 is returned.
   */
  public int getResponseCode() {
    return responseCode;
  }

  private void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getContentLength() {
    return contentLength;
  }

  private void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  @NotNull
  public String getContentType() {
    return contentType;
  }

  private void setContentType(@NotNull String contentType) {
    this.contentType = contentType;
  }

  @Nullable
  public String getCharset() {
    String ct = getContentType();
    String charset = "charset=";
    // Returns everything after the first "charset=", so "text/html; charset=ISO-8859-1" yields
    // "ISO-8859-1". With no match it yields null.
    int start = ct.indexOf(charset);
    return start != -1 ? ct.substring(start + charset.length()) : null;
  }

  @NotNull
  public String getResponseBody() {
    return responseBody;
  }

  private void setResponseBody(@NotNull String responseBody) {
    this.responseBody = responseBody;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  @NotNull
  public ResponseHandler getResponseHandler() {
    return responseHandler;
  }

  /**
   * Replacing the default handler also replaces its body reading, so getResponseBody stays empty
   * unless the new handler fills it.
   */
  public void setResponseHandler(@NotNull ResponseHandler responseHandler) {
    this.responseHandler = responseHandler;
  }

  public boolean isTrustAllSslCertificates() {
    return myTrustAllSslCertificates;
  }

  @NotNull
  public HttpRequest setTrustAllSslCertificates(boolean trustAllSslCertificates) {
    myTrustAllSslCertificates = trustAllSslCertificates;
    return this;
  }

  public int getConnectTimeoutMs() {
    return myConnectTimeoutMs;
  }

  public HttpRequest setConnectTimeoutMs(int connectTimeoutMs) {
    myConnectTimeoutMs = connectTimeoutMs;
    return this;
  }

  public int getReadTimeoutMs() {
    return myReadTimeoutMs;
  }

  public HttpRequest setReadTimeoutMs(int readTimeoutMs) {
    myReadTimeoutMs = readTimeoutMs;
    return this;
  }

  public HttpRequest setTimeouts(int timeoutMs) {
    // Sets both timeouts to the same value, where 0 means no limit.
    return setConnectTimeoutMs(timeoutMs).setReadTimeoutMs(timeoutMs);
  }

  @Nullable
  public RequestMethod getMethod() {
    return method;
  }

  private void setMethod(@Nullable RequestMethod method) {
    this.method = method;
  }

  public HttpRequest useGet() {
    setMethod(new GetMethod());
    return this;
  }

  public HttpRequest usePost() {
    setMethod(new PostMethod());
    return this;
  }

  public HttpRequest setJsonBody(@NotNull String json) {
    // The JSON text is encoded as UTF-8 when this is called, and the request becomes a POST
    // carrying those bytes.
    setMethod(new BytesPostMethod(MediaType.APPLICATION_JSON, json.getBytes(StringUtils.UTF8_CHARSET)));
    return this;
  }

  public HttpRequest setProtobufBody(@NotNull  byte[] bytes) {
    setMethod(new BytesPostMethod(MediaType.APPLICATION_X_PROTOBUF, bytes));
    return this;
  }

  public int execute() throws IOException {
    // Fails before any network access when no method has been chosen.
    if (method == null) {
      throw new IllegalStateException("Request method is not set");
    }
    method.send();

    // The same code stays available through getResponseCode until the next execute.
    return getResponseCode();
  }

}
