/*
 * Base for response types: holds HTTP status codes as named constants for subclasses and has no
 * fields or behaviour of its own.
 */
package com.zaltator.messages;

public class ZaltatorApiResponse {
    protected static final int STATUS_CODE_SUCCESS = 200;
    protected static final int STATUS_CODE_BAD_REQUEST = 400;
    protected static final int STATUS_CODE_PRODUCT_ALREADY_OWNED = 403;
    protected static final int STATUS_CODE_NOT_FOUND = 404;
    protected static final int STATUS_CODE_SERVER_ERROR = 500;
    protected static final int STATUS_CODE_INVALID_TOKEN = 401;
}
