// Stand-in for the Caramel ads SDK's ConsentDialogListener: what the consent form reports.
package com.caramelads.sdk;

public interface ConsentDialogListener {
	void onConsentFormOpened();

	void onError(String msg);
}
