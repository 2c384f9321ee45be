// Stand-in for Unity Ads 1.x's IUnityAdsListener: the events of the campaign fetch and of a shown ad.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();

	void onShow();

	void onVideoStarted();

	void onVideoCompleted(String itemKey, boolean skipped);

	void onFetchCompleted();

	void onFetchFailed();
}
