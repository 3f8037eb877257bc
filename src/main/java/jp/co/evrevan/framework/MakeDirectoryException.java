/*
 * An IOException subtype that carries only a message, so callers can catch it apart from other I/O
 * errors.
 */
package jp.co.evrevan.framework;

import java.io.IOException;

public class MakeDirectoryException extends IOException {
    public MakeDirectoryException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 8151827501553018650L;

}
