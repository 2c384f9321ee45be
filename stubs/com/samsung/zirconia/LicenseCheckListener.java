// Stand-in for Samsung Zirconia's LicenseCheckListener: the app's side of a Samsung licence check.
package com.samsung.zirconia;

public interface LicenseCheckListener {
	void licenseCheckedAsValid();

	void licenseCheckedAsInvalid();
}
