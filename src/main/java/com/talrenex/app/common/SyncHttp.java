/*
 * Runs blocking HTTP GET and form POST requests and returns the answer's text. Both public methods
 * get a connection from open, which sets the shared timeouts. They then hand it to read, which
 * checks the status, drains the body and always disconnects. Because every call blocks until the
 * answer arrives, callers run it off the UI thread.
 */
package com.talrenex.app.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import com.talrenex.app.AppException;
import com.talrenex.app.bean.Parameter;

/**
 * 同步HTTP请求: the answer's body as a String (UTF-8).
 * Transport failures throw IOException, an answer other than 200 throws AppException.http.
 */
public class SyncHttp {
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GET url, with params ("a=1&b=2") appended as its query; null or "" adds nothing.
	 */
	public static String httpGet(String url, String params) throws IOException, AppException {
		if (params != null && !params.equals("")) {
			// Joins with & when the URL already has a query, so ("x?a=1", "b=2") gives
			// "x?a=1&b=2". params is appended as given, without encoding.
			url += (url.indexOf('?') < 0 ? "?" : "&") + params;
		}
		HttpURLConnection conn = open(url);
		return read(conn);
	}

	/**
	 * POST the parameters as a UTF-8 form.
	 */
	public static String httpPost(String url, List<Parameter> params) throws IOException, AppException {
		StringBuilder form = new StringBuilder();
		for (Parameter p : params) {
			if (form.length() > 0)
				form.append('&');
			// Names and values are percent-encoded and a null value is sent as empty, so name "q"
			// with value "a b" becomes "q=a+b".
			form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The byte length is known up front, so the body streams with that Content-Length instead
		// of being buffered or chunked.
		conn.setFixedLengthStreamingMode(body.length);
		// Writing the body sends the request, and read then waits for the answer.
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		return read(conn);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException, AppException {
		try {
			int code = conn.getResponseCode();
			// Any status other than 200 fails before the body is read, including other 2xx codes
			// such as 204.
			if (code != HttpURLConnection.HTTP_OK)
				throw AppException.http(code);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return buf.toString("UTF-8");
		} finally {
			// Runs on every path, including the AppException, so each connection serves exactly
			// one call.
			conn.disconnect();
		}
	}
}
