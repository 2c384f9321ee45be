package com.zaltator.components;

import android.content.Context;

/**
 * A job that the ZaltatorService runs on its thread.
 */
public abstract class ZaltatorServiceWorker implements Runnable {

    protected Context mCtx;

    public ZaltatorServiceWorker(Context ctx) {
        mCtx = ctx;
    }

    /**
     * @return true if what the job needs is there
     */
    abstract boolean isAbleToRun();
}
