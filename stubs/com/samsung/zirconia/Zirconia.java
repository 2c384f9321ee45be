// Stand-in for Samsung Zirconia, the Samsung Apps licence check. There is no licence server here: every check answers
// "invalid".
package com.samsung.zirconia;

import android.app.Activity;

public class Zirconia {
	private LicenseCheckListener listener;

	public Zirconia(Activity activity) {
	}

	public void setLicenseCheckListener(LicenseCheckListener listener) {
		this.listener = listener;
	}

	public void checkLicense(boolean option1, boolean option2) {
		listener.licenseCheckedAsInvalid();
	}
}
