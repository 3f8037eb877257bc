/*
 * Checked HTTP error; built from a message alone its status code stays 0 and HTTP message null,
 * while built from a connection it copies both.
 */
package jp.co.evrevan.framework.net;

import java.io.IOException;
import java.net.HttpURLConnection;

public class FWHttpException extends Exception {

	private static final long serialVersionUID = 9077395896355926540L;

	int status_code;
	String message;

	public FWHttpException(String string) {
		super(string);
	}

	/**
	 * Reading the status can itself fail, hence the IOException.
	 */
	public FWHttpException(HttpURLConnection conn, String string) throws IOException {
		super(string);
		status_code = conn.getResponseCode();
		message = conn.getResponseMessage();
	}

	public int getHttpStatusCode() {
		return status_code;
	}

	public String getHttpMessage() {
		return message;
	}
}
