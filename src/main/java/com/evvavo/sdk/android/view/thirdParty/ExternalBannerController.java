package com.evvavo.sdk.android.view.thirdParty;

/**
 * A standard banner of a third-party network. Subclasses have a public constructor
 * (BaseBannerView, ExternalBannerInfo): ExternalBannerFactory creates them by name.
 */
public abstract class ExternalBannerController {

    public abstract void loadBanner(ExternalAdListener adListener);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();
}
