/*
 * Fetches a GlideUrl over HttpURLConnection with its headers and an optional method and body,
 * following redirects by hand up to a fixed depth. loadData returns an HttpUrlFetcher holding the
 * response stream and content length on a 2xx. On any failure it returns an empty one with a null
 * stream, so callers test the stream instead of catching. The open connection and stream stay in
 * fields that cleanup closes, so a caller should call cleanup once the stream has been read.
 * Connections come from a factory that wraps them for Firebase Performance and New Relic
 * monitoring.
 */
package com.sollezo.utils;

import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class CustomHttpUrlFetcher {

	/**
	 * loadData starts the count at 1, and a request proceeds only while the count is below this.
	 * So at most three redirects are followed, and a fourth ends in the too-many branch.
	 */
	private static final int MAXIMUM_REDIRECTS = 5;
	private final GlideUrl glideUrl;
	private final int timeout;
	private final HttpUrlConnectionFactory connectionFactory;
	private InputStream inputStream;
	private HttpURLConnection connection;
	private String requestBody;
	private String requestMethod;

	public CustomHttpUrlFetcher(GlideUrl url) {
		this.glideUrl = url;
		// Milliseconds, used for both the connect and read timeouts.
		this.timeout = 30000;
		connectionFactory = new DefaultHttpUrlConnectionFactory();
	}

	interface HttpUrlConnectionFactory {
		HttpURLConnection build(URL url) throws IOException;
	}

	/**
	 * Must be set before loadData; the body is written in the platform default charset and is sent
	 * again on each redirect.
	 */
	public void setOutputStream(String body) {
		this.requestBody = body;
	}

	public void setRequestMethod(String method) {
		this.requestMethod = method;
	}

	public HttpUrlFetcher loadData() {
		HttpUrlFetcher result;
		try {
			// Any exception, including the IOException that getInputStream throws on an HTTP error
			// status, becomes an empty result.
			result = fetchWithRedirects(this.glideUrl.toURL(), 1, null, this.glideUrl.getHeaders(), false);
		} catch (Exception e) {
			e.printStackTrace();
			result = new HttpUrlFetcher();
		}

		return result;
	}

	private HttpUrlFetcher fetchWithRedirects(URL url, int redirects, URL lastUrl, Map<String, String> headers, boolean isClearCookies) throws IOException {
		HttpUrlFetcher response;
		if (redirects < MAXIMUM_REDIRECTS) {
			// Comparing the URLs using .equals performs additional network I/O and is generally broken.
			try {
				if (lastUrl != null && url.toURI().equals(lastUrl.toURI())) {
					Log.e("HttpException", "In re-direct loop");
					return new HttpUrlFetcher();
				}
			} catch (URISyntaxException e) {
				// Do nothing, this is best effort.
			}

			connection = this.connectionFactory.build(url);
			if (requestMethod != null) {
				connection.setRequestMethod(requestMethod);
			}

			// The original headers go only on the first request; redirected calls pass true and
			// are sent without them.
			if (!isClearCookies) {
				for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
					connection.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
				}
			}

			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// The body is written before connect(). If no method is set, HttpURLConnection
			// switches GET to POST when the output stream is opened. A failed write ends the
			// request with an empty result.
			if (requestBody != null) {
				connection.setDoOutput(true);
				try {
					OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
					wr.write(requestBody);
					wr.flush();
					wr.close();
				} catch (Exception e) {
					e.printStackTrace();
					cleanup();
					return new HttpUrlFetcher();
				}
			}

			// Redirects are handled below, so the code can drop headers, detect loops and enforce
			// the hop count.
			connection.setInstanceFollowRedirects(false);
			connection.connect();
			// Because the stream is read before the status, HttpURLConnection throws for 4xx and
			// 5xx responses and loadData catches it; the later error branches log and clean up
			// only when no exception was thrown.
			inputStream = connection.getInputStream();
			final int statusCode = connection.getResponseCode();
			if (isSuccessfulResponse(statusCode)) {
				response = new HttpUrlFetcher(openInputStream(connection), connection.getContentLength());
			} else if (isRedirectResponse(statusCode)) {
				String redirectUrlString = connection.getHeaderField("Location");
				if (TextUtils.isEmpty(redirectUrlString)) {
					Log.e("HttpException", "Received empty or null redirect url");
					response = new HttpUrlFetcher();
				} else {
					URL redirectUrl = new URL(url, redirectUrlString);
					// The current connection is closed before recursing, because the next call
					// overwrites the connection field.
					cleanup();
					response = fetchWithRedirects(redirectUrl, redirects + 1, url, headers, true);
				}
			} else if (statusCode == -1) {
				Log.e("HttpException", "INVALID_STATUS_CODE" + statusCode);
				cleanup();
				response = new HttpUrlFetcher();
			} else {
				Log.e("HttpException", connection.getResponseMessage() + statusCode);
				cleanup();
				response = new HttpUrlFetcher();
			}
		} else {
			Log.e("HttpException", "Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
			response = new HttpUrlFetcher();
		}
		return response;
	}

	private static boolean isSuccessfulResponse(int statusCode) {
		// Integer division buckets codes by hundreds: 204 / 100 = 2.
		return statusCode / 100 == 2;
	}

	private static boolean isRedirectResponse(int statusCode) {
		return statusCode / 100 == 3;
	}

	private InputStream openInputStream(HttpURLConnection urlConnection) throws IOException {
		// Kept in the field so that cleanup closes the same stream handed to the caller.
		inputStream = urlConnection.getInputStream();
		return inputStream;
	}

	/**
	 * Result holder. The no-argument form means failure, with a null stream and a length of 0; a
	 * length of -1 means the server sent none.
	 */
	public static class HttpUrlFetcher {
		InputStream inputStream;
		int contentLength;

		HttpUrlFetcher() {}

		HttpUrlFetcher(InputStream inputStream, int contentLength) {
			this.inputStream = inputStream;
			this.contentLength = contentLength;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public int getContentLength() {
			return contentLength;
		}
	}

	@Instrumented
	public static class DefaultHttpUrlConnectionFactory implements HttpUrlConnectionFactory {
		DefaultHttpUrlConnectionFactory() {}

		@Override
		public HttpURLConnection build(URL url) throws IOException {
			return (HttpURLConnection) FirebasePerfUrlConnection.instrument(
				URLConnectionInstrumentation.openConnection(url.openConnection()));
		}
	}

	/**
	 * Errors on close are ignored; the connection field is cleared, but inputStream keeps its
	 * reference.
	 */
	public void cleanup() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// Ignored
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
		connection = null;
	}
}
