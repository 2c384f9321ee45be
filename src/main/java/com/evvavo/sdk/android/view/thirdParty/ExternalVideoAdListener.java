/*
 * Events of a third-party video ad: load outcome, show, start, click, finish and close.
 */
package com.evvavo.sdk.android.view.thirdParty;

public interface ExternalVideoAdListener {
    void onReceiveAd();

    void onFailedToReceiveAd();

    void onVideoStarted();

    void onClose();

    void onShow();

    void onClick();

    void onVideoFinished();
}
