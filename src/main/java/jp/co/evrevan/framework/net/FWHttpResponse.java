/*
 * Records the status code, status message and Content-Length read from a connection, plus an
 * exception a caller may attach.
 */
package jp.co.evrevan.framework.net;

import java.io.IOException;
import java.net.HttpURLConnection;

public class FWHttpResponse {
	public int code;
	public String message;
	public long contentsLength;
	public Exception exception;

	public void setConnectionResponce(HttpURLConnection conn) throws IOException {
		code = conn.getResponseCode();
		message = conn.getResponseMessage();
		// getContentLength gives -1 when the length is unknown.
		contentsLength = conn.getContentLength();
	}

	public void setException(Exception e) {
		this.exception = e;
	}
}
