package com.zaltator.entities;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer), which you can get
 * by calling {@link #getResponse()}. You can also inquire whether a result
 * is a success or a failure by calling {@link #isSuccess()} and
 * {@link #isFailure()}.
 */
public class IabResult {
    int mResponse;
    public IabResult(int response, String message) {
        mResponse = response;
    }
    public int getResponse() { return mResponse; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
}
