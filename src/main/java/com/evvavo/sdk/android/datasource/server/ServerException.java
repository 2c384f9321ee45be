/*
 * Checked exception that carries a message and, in its second constructor, the underlying cause.
 */
package com.evvavo.sdk.android.datasource.server;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
