/*
 * Sends one HTTP request through HttpURLConnection and either returns the whole response body or
 * streams it to a listener. fetchRequest first turns params into a multipart body, a form-encoded
 * body or a query string, depending on the method and on whether a body was passed. It then sets
 * Content-Type for any non-GET method. Both timeouts come from the shared static defaultConfig, so
 * changing it affects every later request. A status of 400 or more calls onFailed and throws; URL
 * and I/O errors are rethrown as FWHttpException, and a connection, once opened, is disconnected
 * on every exit path.
 */
package jp.co.evrevan.framework.net;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.ByteBuilder;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.util.FrameworkUtility;

public class FWHttpConnection {
	/**
	 * Appears both in the Content-Type header and between multipart parts, so using this one
	 * constant keeps the two matched.
	 */
	public static final String BOUNDARY = "--------------framework";

	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	/**
	 * Not an HTTP verb: fetchRequest sends it as POST with a multipart body and boundary header.
	 */
	public static final String METHOD_POST_MULTI = "POST-MULTI";
	public static final String METHOD_DELETE = "DELETE";


	/**
	 * Shared by all calls in the process; fetchRequest reads only its timeout.
	 */
	private static final FWHttpConfig defaultConfig = new FWHttpConfig();

	public static final FWHttpConfig getDefaultConfig() {
		return defaultConfig;
	}

	/**
	 * Stands in when no listener is given, so the request code can call every callback without
	 * null checks.
	 */
	static class FWHttpRequestListenerNull implements IFWHttpRequestListener {

		@Override
		public void onReceiveResponce(FWHttpResponse res) {}

		@Override
		public void onRecieveData(byte[] data) {}

		@Override
		public void onFinishLoading() {}

		@Override
		public void onFailed(FWHttpResponse res) {}
	}

	/**
	 * Without a listener the full body is read into memory and returned.
	 */
	public static byte[] fetchRequest(
			String url,
			Map<String, Object> params,
			String method,
			Map<String, String> headers,
			byte[] body,
			FWHttpResponse res) throws FWHttpException {
		return fetchRequest(url, params, method, headers, body, res, null);
	}

	/**
	 * A non-null headers map is changed in place, as Content-Type is put into it for non-GET
	 * methods. If res is null, a new response object is filled but the caller never receives it.
	 */
	public static byte[] fetchRequest(
			String url,
			Map<String, Object> params,
			String method,
			Map<String, String> headers,
			byte[] body,
			FWHttpResponse res,
			final IFWHttpRequestListener listener) throws FWHttpException {

		boolean multi = false;
		if (METHOD_POST_MULTI.equals(method)) {
			method = METHOD_POST;
			multi = true;
		}

		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		// Kept separately because f_listener is never null; this flag alone decides between
		// streaming and returning the body.
		boolean callback_flg = (listener != null);
		final IFWHttpRequestListener f_listener
			= (listener == null) ? new FWHttpRequestListenerNull() : listener;


		if (params != null) {
			if (multi) {
				final ByteBuilder postData = new ByteBuilder(body);

				// Each part is followed by this separator, so one String param "a"="x" gives:
				// separator, a line break, a Content-Disposition line for name "a", a text/plain
				// line, a blank line, x, separator, and "--" closes the body after the last part.
				byte[] end = ("\r\n--"+BOUNDARY).getBytes();
				postData.append(end);

				// Each value must be a String, sent as text/plain, or a byte[], sent with its
				// Content-Length; any other type throws before a connection is opened.
				for (Map.Entry<String, Object> e : params.entrySet()) {
					Object p = e.getValue();
					byte[] param;
					String start = "";
					String header = "";
					if (p instanceof String) {
						param = ((String)p).getBytes();
						start = "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n";
						header = "Content-Type: text/plain\r\n";
					} else if (p instanceof byte[]) {
						param = (byte[]) p;
						start = "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n";
						header = "Content-Length: " + param.length + "\r\n";
					} else {
						throw new FWHttpException("Incompatible param " + e.getKey() + " (please String/byte[] class object)");
					}

					postData.append("\r\n" + start);
					postData.append(header);
					postData.append("\r\n");
					postData.append(param);
					postData.append(end);
				}
				postData.append("--\r\n");
				body = postData.getBytes();
			} else {
				// Builds key=value& pairs with a trailing "&". For {a=1} this gives "a=1&". Values
				// are URL-encoded (UTF-8), so "a b&c" is sent as "a%20b%26c".
				String param = "";
				// Keys are added as given, without encoding.
				for (Map.Entry<String, Object> e : params.entrySet()) {
					param += e.getKey() + "=" + Uri.encode(String.valueOf(e.getValue())) + "&";
				}

				if (body == null && !method.equals(METHOD_GET)) {
					body = param.getBytes();
				} else {
					if (url.indexOf('?') != -1) {
						url += "&"+param;
					} else {
						url += "?"+param;
					}
				}
			}
		}

		// Set for every non-GET method, even with no params, and it replaces any Content-Type the
		// caller put in headers.
		if (!method.equals(METHOD_GET)) {
			if (multi) {
				headers.put("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
			} else {
				headers.put("Content-Type", "application/x-www-form-urlencoded");
			}
		}

		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
			conn.setRequestMethod(method);
			// Output is enabled only for a body, as Android turns a GET with output into a POST.
			conn.setDoOutput(body != null && body.length > 0);
			// Redirects are not followed, so a 3xx status counts as success below and its body is
			// read.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(defaultConfig.timeout);
			conn.setReadTimeout(defaultConfig.timeout);

			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}

			// The body is written after connect and its stream closed before the status is read
			// below.
			conn.connect();
			if (body != null && body.length > 0) {
				BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
				bos.write(body);
				bos.close();
			}

			if (res == null) {
				res = new FWHttpResponse();
			}
			res.setConnectionResponce(conn);
			// The listener sees the response before the status check, so it is also told about
			// error responses.
			f_listener.onReceiveResponce(res);

			if (conn.getResponseCode() >= 400) {
				f_listener.onFailed(res);
				// FWHttpException is not an IOException, so this passes the catches below
				// unchanged, keeping the status code and message read from the connection.
				throw new FWHttpException(conn, "return code error: " + conn.getResponseCode());
			}

			InputStream is = conn.getInputStream();
			if (callback_flg) {
				// Data is handed to the listener as it arrives; nothing is returned
				FrameworkUtility.readData(is, new FrameworkUtility.IReadDataListener() {
					@Override
					public void onReadData(byte[] data, int size) {
						f_listener.onRecieveData(data);
					}
				});
				f_listener.onFinishLoading();
				// In listener mode the caller gets an empty array; the data went to onRecieveData.
				return new byte[0];
			} else {
				return FrameworkUtility.readData(is);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FWHttpException("mailformed error: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new FWHttpException("io error: " + e.getMessage());
		} finally {
			DLog.debug("finally");
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
