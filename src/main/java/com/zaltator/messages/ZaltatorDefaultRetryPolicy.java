/*
 * Fallback retry policy with a 5000 ms timeout, up to 3 retries and a 1.5 backoff multiplier.
 * Volley adds the timeout times 1.5 after each failure, so the four attempts get 5000, 12500,
 * 31250 and 78125 ms.
 */
package com.zaltator.messages;

import com.android.volley.DefaultRetryPolicy;

public class ZaltatorDefaultRetryPolicy extends DefaultRetryPolicy {
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final float DEFAULT_BACKOFF_MULT = 1.5f;

    public ZaltatorDefaultRetryPolicy() {
        super(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
