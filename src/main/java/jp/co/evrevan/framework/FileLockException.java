/*
 * IOException subtype with no message, so getMessage returns null.
 */
package jp.co.evrevan.framework;

public class FileLockException extends java.io.IOException {
	private static final long serialVersionUID = 2957601022984847506L;

    public FileLockException() {
    
    }
}
