/*
 * Carries the HTTP status code and the response body as undecoded text, leaving any JSON parsing
 * to the caller.
 */
package com.zaltator.messages;

public class GenericZaltatorApiResponse extends ZaltatorApiResponse {
    private int mStatusCode;
    private String mResult;

    public GenericZaltatorApiResponse(int statusCode, String result) {
        mStatusCode = statusCode;
        mResult = result;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getResult() {
        return mResult;
    }
}
