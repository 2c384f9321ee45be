// Stand-in for the Google Play licence library (LVL)'s LicenseChecker. There is no licence server here: every check
// answers "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(0);
	}
}
