package com.jalrorel.sdk.google;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a message, which you can get
 * by calling {@link #getResponse()} and {@link #getMessage()}. You can also inquire whether a result
 * is a success or a failure by calling {@link #isSuccess()} and
 * {@link #isFailure()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + mResponse + " (" + mMessage + ")"; }
}
