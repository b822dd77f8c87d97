/*
 * Posts one request string to a configured URL and returns the response body, with both encoded in
 * encoding or in the platform charset. Each call opens its own HttpURLConnection, uses the same
 * timeout for connecting and for reading, and disconnects in finally whether the call succeeded or
 * threw. Any I/O failure and any non-2xx status come out as CommException, which is what lets
 * HttpResource move on to its next service.
 */
package com.obmerex.comm.http;

import com.obmerex.comm.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * 一个HTTP服务端点：把请求报文 POST 到 url，返回应答报文体。
 */
public class HttpCommService {
	private String url = null;

	/**
	 * Charset of the request and response bodies; null means the platform default.
	 */
	private String encoding = null;

	private HttpResource httpResource = null;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHttpResource(HttpResource httpResource) {
		this.httpResource = httpResource;
	}

	public String sendAndWait(String request, int timeOut) throws CommException {
		String charset = encoding == null ? Charset.defaultCharset().name() : encoding;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// timeOut is in milliseconds, and 0 means no limit for HttpURLConnection.
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=" + charset);
			OutputStream os = conn.getOutputStream();
			os.write(request.getBytes(charset));
			os.close();
			int status = conn.getResponseCode();
			// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 /
			// 100 is 4 and throws.
			if (status / 100 != 2) {
				throw new CommException(url + " of HttpResource [" + httpResource.getName() + "] answered HTTP "
						+ status + "!");
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			is.close();
			return new String(body.toByteArray(), charset);
		} catch (IOException e) {
			throw new CommException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
