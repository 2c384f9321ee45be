// Stand-in for the Google Play licence library (LVL)'s AESObfuscator; the stand-in LicenseChecker stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores its arguments; LVL's derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
