/*
 * Callbacks of a video banner: load and load failure, open and close, and the video's start and
 * completion.
 */
package com.evvavo.sdk.android;

import com.evvavo.sdk.android.datasource.responce.BaseResponse;

public interface IVideoBannerListener {
    void onBannerLoaded();

    void onBannerLoadError(BaseResponse response);

    void onBannerClose();

    void onBannerOpen();

    void onVideoCompleted();

    void onVideoStarted();
}
