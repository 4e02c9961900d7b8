/*
 * Builds and sends one HTTP request through HttpURLConnection, keeping both the request settings
 * (endpoint, headers, redirects, timeouts) and the latest response (code, length, type, headers,
 * body) in the same object. The caller picks a method with useGet, usePostForm, setJsonBody or
 * setProtobufBody, then calls execute, which hands off to that RequestMethod's send. send clears
 * the old response state, opens and configures the connection, writes any body, records the status
 * and headers, and then passes the live connection to the response handler before disconnecting.
 * The default handler, installed by the constructor, reads text-like responses into responseBody,
 * so each execute replaces the results of the one before.
 */
package com.alvero.http;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.i.logging.Logger;
import com.alvero.util.FileUtils;
import com.alvero.files.StringUtils;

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

public final class HttpRequest {
	/**
	 * Read once in the constructor through Boolean.getBoolean, so only the value "true" (in any
	 * letter case) turns it on; setTrustAllSsl can still change it afterwards.
	 */
	public static final @NotNull String TRUST_ALL_SSL_PROPERTY = "yk.trustAllSslCertificates";

	/**
	 * Runs inside send's try block after the response code, length, type and headers are stored,
	 * so the connection is disconnected even when the handler throws.
	 */
	public interface ResponseHandler {
		void invoke(@NotNull HttpURLConnection connection) throws IOException;
	}

	/**
	 * getBytes is called once per send, and the length of the returned array becomes the
	 * Content-Length header.
	 */
	public interface RequestBody {
		@NotNull
		MediaType getMediaType();

		@NotNull
		byte[] getBytes();
	}

	/**
	 * Non-static, so endpoint, headers, timeouts and the handler are read from the enclosing
	 * request when send runs, not when the method object is created; withQueryInUrl decides
	 * whether the endpoint's query goes into the URL.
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
			// Clears the previous results first, so that if anything below throws, the getters
			// show -1 and empty values rather than stale data.
			reset();

			// For a form POST withQueryInUrl is false, so the URL drops the query and
			// FormPostMethod sends it as the body instead.
			String url = endpoint.newFormatter().setIncludeQuery(withQueryInUrl).toString();
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(followRedirects);
			connection.setRequestMethod(httpMethod);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (connection instanceof HttpsURLConnection && isTrustAllSsl()) {
				((HttpsURLConnection)connection).setSSLSocketFactory(createSslSocketFactory());
			}
			// setHeader already keeps null and empty values out of the map, so this check is a
			// second guard for what reaches the connection.
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				String value = entry.getValue();
				if (!StringUtils.isNullOrEmpty(value)) {
					connection.setRequestProperty(entry.getKey(), value);
				}
			}

			RequestBody body = createBody();
			if (body != null) {
				connection.setDoOutput(true);
				// Set after the custom headers, so it replaces any Content-Type given through
				// setHeader.
				connection.setRequestProperty("Content-Type", body.getMediaType().getContentType());
				byte[] bytes = body.getBytes();
				// Counted in bytes, not characters: a JSON string "é" is one char but two UTF-8
				// bytes, giving Content-Length 2.
				connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
				// try-with-resources closes the body stream before getResponseCode reads the
				// reply.
				try (OutputStream outputStream = connection.getOutputStream()) {
					outputStream.write(bytes);
					outputStream.flush();
				}
			}

			try {
				setResponseCode(connection.getResponseCode());
				// getContentLength gives -1 when the server sends no length, and a missing content
				// type is stored as "" so later contains checks never see null.
				setContentLength(connection.getContentLength());
				setContentType(StringUtils.nullToEmpty(connection.getContentType()));
				responseHeaders = connection.getHeaderFields();
				responseHandler.invoke(connection);
			} finally {
				connection.disconnect();
			}
		}

		@NotNull
		private SSLSocketFactory createSslSocketFactory() {
			TrustManager[] trustAllCerts = {
				new X509ExtendedTrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) {
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
					}
				}
			};
			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustAllCerts, new SecureRandom());
				return sslContext.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * GET keeps the query in the URL and sends no body.
	 */
	private final class GetMethod extends RequestMethod {
		public GetMethod() {
			super("GET", true);
		}

		@Nullable
		@Override
		protected RequestBody createBody() {
			return null;
		}
	}

	/**
	 * Form POST moves the endpoint's encoded query out of the URL and into a body encoded as
	 * US-ASCII.
	 */
	private final class FormPostMethod extends RequestMethod {
		public FormPostMethod() {
			super("POST", false);
		}

		@Override
		@NotNull
		protected RequestBody createBody() {
			return new RequestBody() {
				@Override
				@NotNull
				public MediaType getMediaType() {
					return MediaType.APPLICATION_X_WWW_FORM_URLENCODED;
				}

				@Override
				@NotNull
				public byte[] getBytes() {
					return endpoint.encodedQuery().getBytes(StringUtils.US_ASCII_CHARSET);
				}
			};
		}
	}

	/**
	 * Keeps the query in the URL and posts a fixed payload; the array is stored as given, so later
	 * changes to the caller's array show up in what is sent.
	 */
	private final class BodyPostMethod extends RequestMethod {
		@NotNull private final MediaType mediaType;
		@NotNull private final byte[] payload;

		public BodyPostMethod(@NotNull MediaType mediaType, @NotNull byte[] payload) {
			super("POST", true);
			this.mediaType = mediaType;
			this.payload = payload;
		}

		@Override
		@NotNull
		protected RequestBody createBody() {
			return new RequestBody() {
				@Override
				@NotNull
				public MediaType getMediaType() {
					return mediaType;
				}

				@Override
				@NotNull
				public byte[] getBytes() {
					return payload;
				}
			};
		}
	}

	@NotNull private HttpUrl endpoint;
	@NotNull private final HashMap<String, String> headers = new HashMap<>();
	private boolean followRedirects = true;
	/**
	 * Stays null until useGet, usePostForm or one of the set*Body methods runs; execute throws
	 * IllegalStateException while it is null.
	 */
	@Nullable private RequestMethod requestMethod;
	/**
	 * -1, "" and the empty map mean no response yet; reset puts these values back before every
	 * send.
	 */
	private int responseCode = -1;
	private int contentLength = -1;
	@NotNull private String contentType = "";
	@NotNull private Map<String, List<String>> responseHeaders = Collections.emptyMap();
	@NotNull private String responseBody = "";
	@NotNull private ResponseHandler responseHandler;
	private boolean trustAllSsl = false;
	/**
	 * Zero means no timeout for HttpURLConnection, so by default a connect or read can wait
	 * forever.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;

	public HttpRequest(@NotNull HttpUrl endpoint) {
		this.endpoint = endpoint;
		// reset runs before the handler is set, so every response field has its empty value from
		// the start.
		reset();

		responseHandler = (HttpURLConnection connection) -> {
			String contentType = getContentType();
			// Uses contains, so a value such as "application/json; charset=utf-8" still matches;
			// any other type leaves responseBody at the "" set by reset.
			if (contentType.contains(MediaType.APPLICATION_JSON.mimeType)
				|| contentType.contains(MediaType.APPLICATION_XML.mimeType)
				|| contentType.contains(MediaType.TEXT_HTML.mimeType)
				|| contentType.contains(MediaType.TEXT_PLAIN.mimeType))
			{
				InputStream stream;
				try {
					stream = connection.getInputStream();
				} catch (IOException ignored) {
					// getInputStream throws for error statuses, so error pages are read from the
					// error stream instead; that stream can be null, which is why it is checked
					// below.
					stream = connection.getErrorStream();
				}
				if (stream != null) {
					String charsetName = getCharset();
					// With no charset parameter the body is decoded as UTF-8.
					if (charsetName == null) {
						charsetName = StringUtils.UTF8_CHARSET.name();
					}
					Charset charset;
					try {
						charset = Charset.forName(charsetName);
					} catch (Throwable t) {
						Logger.logError("Invalid charset='" + charsetName + "'; contentType='" + getContentType() + "'", t);
						charset = StandardCharsets.UTF_8;
					}
					try {
						StringBuilder content = new StringBuilder(4096);
						FileUtils.readAllInto(new InputStreamReader(stream, charset), content);
						setResponseBody(content.toString());
					} finally {
						// Closes the stream even when reading fails partway.
						stream.close();
					}
				}
			}
		};

		// http.agent is usually unset, and then the null value makes setHeader leave User-Agent
		// out.
		setUserAgent(System.getProperty("http.agent"));
		setTrustAllSsl(Boolean.getBoolean(TRUST_ALL_SSL_PROPERTY));
	}

	/**
	 * Only the response fields are cleared; endpoint, headers and other settings are kept between
	 * executes.
	 */
	private void reset() {
		setResponseCode(-1);
		setContentLength(-1);
		setContentType("");
		resetResponseHeaders();
		setResponseBody("");
	}

	@NotNull
	public HttpUrl getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(@NotNull HttpUrl endpoint) {
		this.endpoint = endpoint;
	}

	@Nullable
	public String getUserAgent() {
		return getHeader("User-Agent");
	}

	public void setUserAgent(@Nullable String userAgent) {
		setHeader("User-Agent", userAgent);
	}

	@NotNull
	private String findHeaderKey(@NotNull String key) {
		for (String s : headers.keySet()) {
			if (s.equalsIgnoreCase(key)) {
				return s;
			}
		}
		return key;
	}

	@Nullable
	public String getHeader(@NotNull String key) {
		return headers.get(findHeaderKey(key));
	}

	@NotNull
	public HttpRequest setHeader(@NotNull String key, @Nullable String value) {
		key = findHeaderKey(key);
		if (StringUtils.isNullOrEmpty(value)) {
			headers.remove(key);
		} else {
			headers.put(key, value);
		}
		return this;
	}

	@NotNull public HttpRequest setBearerToken(@Nullable String token) {
		// A null token removes the header, but an empty token is still stored, because "Bearer "
		// is not empty.
		return setHeader("authorization", token != null ? "Bearer " + token : null);
	}

	/**
	 * Returns the live map, not a copy; the wildcard types stop callers from putting non-null
	 * values, but removal through it still changes this request.
	 */
	@NotNull public Map<? extends String, ? extends String> getHeaders() {
		return headers;
	}

	@NotNull
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	private void resetResponseHeaders() {
		responseHeaders = Collections.emptyMap();
	}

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
		String contentType = getContentType();
		String charsetName = "charset=";
		int index = contentType.indexOf(charsetName);
		return (index != -1) ? contentType.substring(index + charsetName.length()) : null;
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

	@NotNull public ResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public void setResponseHandler(@NotNull ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	public boolean isTrustAllSsl() {
		return trustAllSsl;
	}

	@NotNull
	public HttpRequest setTrustAllSsl(boolean trustAllSsl) {
		this.trustAllSsl = trustAllSsl;
		return this;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public HttpRequest setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public HttpRequest setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * Sets the connect and read timeouts to the same value, in milliseconds.
	 */
	public HttpRequest setTimeouts(int timeout) {
		return setConnectTimeout(timeout).setReadTimeout(timeout);
	}

	@Nullable
	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	private void setRequestMethod(@Nullable RequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * Each of these method setters replaces the previous choice, so the last call wins.
	 */
	public HttpRequest useGet() {
		setRequestMethod(new GetMethod());
		return this;
	}

	public HttpRequest usePostForm() {
		setRequestMethod(new FormPostMethod());
		return this;
	}

	public HttpRequest setJsonBody(@NotNull String json) {
		// The JSON is encoded to UTF-8 here, at set time, not when the request is sent.
		setRequestMethod(new BodyPostMethod(MediaType.APPLICATION_JSON, json.getBytes(StringUtils.UTF8_CHARSET)));
		return this;
	}

	public HttpRequest setProtobufBody(@NotNull byte[] payload) {
		setRequestMethod(new BodyPostMethod(MediaType.APPLICATION_X_PROTOBUF, payload));
		return this;
	}

	/**
	 * Returns the HTTP status; an IOException from connecting or writing propagates, and the
	 * response fields may still hold the -1 and empty values set by reset.
	 */
	public int execute() throws IOException {
		if (requestMethod != null) {
			requestMethod.send();
		} else {
			throw new IllegalStateException("Request method is not set");
		}
		return getResponseCode();
	}
}
