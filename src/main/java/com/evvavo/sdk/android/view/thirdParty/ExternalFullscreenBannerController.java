package com.evvavo.sdk.android.view.thirdParty;

/**
 * A fullscreen banner of a third-party network. Subclasses have a public constructor
 * (Activity, ExternalBannerInfo): ExternalBannerFactory creates them by name.
 */
public abstract class ExternalFullscreenBannerController {

    public abstract void showBanner();

    public abstract void loadBanner(ExternalFullscreenAdListener adListener);
}
