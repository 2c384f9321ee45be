// Stand-in for the AppScotch SDK's AppScotchEventListener: the events of the available ad and of its play.
package com.appscotch;

public interface AppScotchEventListener {
	void onView(boolean completed);

	void onAdStart();

	void onAdEnd();

	void onAdUnavailable();

	void onAdAvailable();
}
