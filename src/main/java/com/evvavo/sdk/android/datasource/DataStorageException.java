/*
 * Checked exception DataStorage throws, wrapping a ServerException as its cause and reusing its
 * message.
 */
package com.evvavo.sdk.android.datasource;

public class DataStorageException extends Exception {
    public DataStorageException(Throwable cause) {
        super(cause);
    }

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
