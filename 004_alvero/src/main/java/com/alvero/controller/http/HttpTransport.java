/*
 * Builds HTTPS calls to a JSON API and returns the parsed responses. The nested Builder collects
 * the host, port, API version, optional reverse-proxy path, certificate flag and timeouts, checks
 * that host and API version are set, and creates an immutable transport. doRequest joins
 * getHttpApiPath with an action path and sends the request object as JSON through the shared GSON
 * instance. Any status other than OK becomes a ControllerException. GSON keeps only fields marked
 * with Gson's Expose annotation, and the nested adapter writes ProbeActivityMode as a lowercase
 * string.
 */
package com.alvero.controller.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.controller.ControllerException;
import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.http.HttpClient;
import com.alvero.util.http.HttpStatus;
import com.alvero.util.http.HttpUri;
import com.alvero.util.http.Protocol;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Allows to access HTTP API.
 */
public final class HttpTransport {

  /**
   * Built once at class load and public, so request bodies here and any outside code using it
   * agree on field selection and on the ProbeActivityMode format.
   */
  @NotNull
  public static final Gson GSON = createGson();

  /**
   * Returns a builder allowing to create a new {@link HttpTransport} object.
   */
  @NotNull
  public static Builder newBuilder() {
    return new Builder();
  }

  @NotNull
  public InetSocketAddress getAddress() {
    return myAddress;
  }

  @NotNull
  private final InetSocketAddress myAddress;
  @NotNull
  private final String myApiVersion;
  @NotNull
  private final String myReverseProxyPath;
  private final boolean myTrustAllSslCertificates;
  private final int myConnectTimeoutMs;
  private final int myReadTimeoutMs;

  private HttpTransport(@NotNull InetSocketAddress address, @NotNull String apiVersion,
                        @NotNull String reverseProxyPath, boolean trustAllSslCertificates,
                        int connectTimeoutMs, int readTimeoutMs) {
    this.myAddress = address;
    this.myApiVersion = apiVersion;
    this.myReverseProxyPath = reverseProxyPath;
    this.myTrustAllSslCertificates = trustAllSslCertificates;
    this.myConnectTimeoutMs = connectTimeoutMs;
    this.myReadTimeoutMs = readTimeoutMs;
  }

  @NotNull
  private static Gson createGson() {
    // HTML escaping is off, so characters such as < and & are written as they are; fields without
    // Expose are skipped in both serialization and parsing.
    return new GsonBuilder()
        .disableHtmlEscaping()
        .excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapter(ProbeActivityMode.class, new ProbeActivityModeTypeAdapter())
        .create();
  }

  /**
   * Normalizes slashes around the proxy path: with API version "2", an empty path gives
   * "/yjp/api/2", and both "proxy" and "/proxy/" give "/proxy/yjp/api/2".
   */
  @NotNull
  public String getHttpApiPath() {
    var result = new StringBuilder();
    // An empty proxy path fails this check, so the buffer always holds at least one character and
    // the charAt below never sees an empty buffer.
    if (!myReverseProxyPath.startsWith("/")) {
      result.append('/');
    }
    result.append(myReverseProxyPath);
    if (result.charAt(result.length() - 1) != '/') {
      result.append('/');
    }
    result.append("yjp/api/").append(myApiVersion);
    return result.toString();
  }


  /**
   * Each call creates a fresh client from the stored address, certificate flag and timeouts, so
   * the transport itself keeps no connection state between requests.
   */
  @NotNull
  public JsonElement doRequest(@NotNull String actionPath, @Nullable Object requestObject) throws IOException {
    var uri = new HttpUri()
        .setProtocol(Protocol.HTTPS)
        .setHost(myAddress.getHostString())
        .setPort(myAddress.getPort())
        .setPath(getHttpApiPath() + "/" + actionPath);

    // The body is "{}" when there is no request object, so every call sends a JSON object.
    var httpClient = new HttpClient(uri)
        .setTrustAllSslCertificates(myTrustAllSslCertificates)
        .setConnectTimeoutMs(myConnectTimeoutMs)
        .setReadTimeoutMs(myReadTimeoutMs)
        .doJson(requestObject != null ? GSON.toJson(requestObject) : "{}");
    var statusCode = httpClient.invoke();
    var content = httpClient.getContent().trim();
    // The message carries the status, the full URI and the trimmed response body, so a failing
    // call can be traced from the exception alone.
    if (statusCode != HttpStatus.OK.myCode) {
      throw new ControllerException("status=" + statusCode + "; uri=" + uri + "; response=" + content);
    }
    // A successful but blank body is replaced with "{}", so callers get an empty JSON object
    // instead of parsing an empty string.
    if (content.isEmpty()) {
      content = "{}";
    }

    return JsonParser.parseString(content);
  }

  /**
   * Nothing is validated until build. Port and both timeouts stay 0 unless set, and the
   * certificate flag defaults to false.
   */
  public static final class Builder {
    @Nullable
    private String myHost;
    private int myPort;
    @Nullable
    private String myApiVersion;
    @Nullable
    private String myReverseProxyPath;
    private boolean myTrustAllSslCertificates = false;
    private int myConnectTimeoutMs;
    private int myReadTimeoutMs;

    private Builder() {
    }

    @NotNull
    public Builder host(@Nullable String host) {
      myHost = host;
      return this;
    }

    @NotNull
    public Builder port(int port) {
      myPort = port;
      return this;
    }

    @NotNull
    public Builder apiVersion(@NotNull String apiVersion) {
      myApiVersion = apiVersion;
      return this;
    }

    @NotNull
    public Builder reverseProxyPath(@Nullable String reverseProxyPath) {
      myReverseProxyPath = reverseProxyPath;
      return this;
    }

    @NotNull
    public Builder trustAllSslCertificates(boolean trustAllSslCertificates) {
      myTrustAllSslCertificates = trustAllSslCertificates;
      return this;
    }

    @NotNull
    public Builder connectTimeout(int milliseconds) {
      myConnectTimeoutMs = milliseconds;
      return this;
    }

    @NotNull
    public Builder readTimeout(int milliseconds) {
      myReadTimeoutMs = milliseconds;
      return this;
    }

    @NotNull
    public HttpTransport build() {
      Asserts.requireNotNull(myHost, "Host is not specified");
      Asserts.requireNotNull(myApiVersion, "API version is not specified");
      // createUnresolved does no DNS lookup, so build never touches the network, but it rejects a
      // port outside 0 to 65535. A missing proxy path becomes empty, which getHttpApiPath turns
      // into a single slash.
      return new HttpTransport(
          InetSocketAddress.createUnresolved(myHost, myPort),
          myApiVersion,
          myReverseProxyPath != null ? myReverseProxyPath : "",
          myTrustAllSslCertificates,
          myConnectTimeoutMs,
          myReadTimeoutMs
      );
    }
  }

  /**
   * Maps OFF, ON and AUTO to "off", "on" and "auto" and back. A mode or string missing from either
   * chain fails with RuntimeException rather than being written or read silently.
   */
  private static final class ProbeActivityModeTypeAdapter extends TypeAdapter<ProbeActivityMode> {
    @Override
    public void write(@NotNull JsonWriter writer, @NotNull ProbeActivityMode value) throws IOException {
      String returnValue;
      if (value == ProbeActivityMode.OFF) {
        returnValue = "off";
      } else if (value == ProbeActivityMode.ON) {
        returnValue = "on";
      } else if (value == ProbeActivityMode.AUTO) {
        returnValue = "auto";
      } else {
        throw new RuntimeException("Unknown mode=" + value);
      }
      Streams.write(new JsonPrimitive(returnValue), writer);
    }

    @Override
    public ProbeActivityMode read(@NotNull JsonReader reader) throws IOException {
      // Streams.parse reads exactly one JSON value, and getAsString accepts the string primitive
      // that write produces.
      String value = Streams.parse(reader).getAsString();
      ProbeActivityMode returnValue;
      if ("off".equals(value)) {
        returnValue = ProbeActivityMode.OFF;
      } else if ("on".equals(value)) {
        returnValue = ProbeActivityMode.ON;
      } else if ("auto".equals(value)) {
        returnValue = ProbeActivityMode.AUTO;
      } else {
        throw new RuntimeException("Unknown mode=" + value);
      }
      return returnValue;
    }
  }

}
