/*
 * Callbacks a third-party banner controller makes, each passing itself: received, failed, clicked.
 */
package com.evvavo.sdk.android.view.thirdParty;

public interface ExternalAdListener {
    void onReceiveAd(ExternalBannerController bannerController);

    void onFailedToReceiveAd(ExternalBannerController bannerController);

    void onClick(ExternalBannerController bannerController);
}
