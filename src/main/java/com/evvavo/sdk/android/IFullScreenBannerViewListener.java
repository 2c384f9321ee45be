/*
 * Adds one callback to the banner ones, for when a fullscreen banner is closed.
 */
package com.evvavo.sdk.android;

public interface IFullScreenBannerViewListener extends IBannerViewListener {
    void onBannerClose();
}
