/*
 * Base for server replies: holds the status string, error details and session fields. Each status
 * check compares against one constant, so a null or unrecognised status makes all three checks
 * false.
 */
package com.evvavo.sdk.android.datasource.responce;

public abstract class BaseResponse {
    public static final String RESPONSE_STATUS_OK = "OK";
    public static final String RESPONSE_STATUS_OK_EMPTY = "OK_EMPTY";
    public static final String RESPONSE_STATUS_ERROR = "ERROR";

    public int errorCode;
    public String message;
    public String responseStatus;
    public String sessionToken;
    public int sessionTTL;

    public boolean isOk() {
        return RESPONSE_STATUS_OK.equals(responseStatus);
    }

    public boolean isEmpty() {
        return RESPONSE_STATUS_OK_EMPTY.equals(responseStatus);
    }

    public boolean isError() {
        return RESPONSE_STATUS_ERROR.equals(responseStatus);
    }
}
