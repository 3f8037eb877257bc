/*
 * Checked exception for key storage failures; the cause-taking constructor appends the cause's
 * message after a colon.
 */
package jp.co.evrevan.framework;

public class KeyStorageException extends Exception {

    public KeyStorageException(String message) {
        super(message);
    }

    public KeyStorageException(String message, Exception cause) {
        super(message + ":" + cause.getMessage(), cause);
    }

    private static final long serialVersionUID = 8100548917283040158L;
}
