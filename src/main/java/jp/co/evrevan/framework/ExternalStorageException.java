/*
 * IOException subtype that only passes its message to IOException's constructor.
 */
package jp.co.evrevan.framework;

public class ExternalStorageException extends java.io.IOException {
	private static final long serialVersionUID = -1820886504379075988L;

	public ExternalStorageException(String msg) {
		super(msg);
	}
}
