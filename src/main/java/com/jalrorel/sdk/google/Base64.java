package com.jalrorel.sdk.google;

/**
 * Base64 of the stored purchase list, the verification data and the billing keys, over android.util.Base64.
 */
final class Base64 {

	static final String encode(final byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	static final byte[] decode(final String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
