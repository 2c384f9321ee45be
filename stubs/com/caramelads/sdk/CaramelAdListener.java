// Stand-in for the Caramel ads SDK's CaramelAdListener: the SDK's events, none with arguments.
package com.caramelads.sdk;

public interface CaramelAdListener {
	void sdkFailed();

	void sdkReady();

	void adLoaded();

	void adFailed();

	void adOpened();

	void adClosed();

	void adClicked();
}
