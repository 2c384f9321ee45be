package com.evvavo.sdk.android.datasource;

import com.evvavo.sdk.android.datasource.responce.BaseResponse;

/**
 * Answer of a server call, given on the main thread.
 */
public interface ICallbackResponse {
    /**
     * Runs on the main thread, so it may touch views and must not block.
     */
    void onResponse(BaseResponse response);
}
