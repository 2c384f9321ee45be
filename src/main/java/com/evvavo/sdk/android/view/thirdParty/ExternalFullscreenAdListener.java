/*
 * Callbacks from a third-party fullscreen controller, each passing the controller: it received an
 * ad, failed to, was clicked, closed or shown.
 */
package com.evvavo.sdk.android.view.thirdParty;

public interface ExternalFullscreenAdListener {
    void onReceiveAd(ExternalFullscreenBannerController bannerController);

    void onFailedToReceiveAd(ExternalFullscreenBannerController bannerController);

    void onClick(ExternalFullscreenBannerController bannerController);

    void onClose(ExternalFullscreenBannerController bannerController);

    void onShow(ExternalFullscreenBannerController bannerController);
}
