package com.jalrorel.sdk.amazon;

final class Base64 {

	/** Base64 without line breaks, as the verification URL carries it. */
	static final String encode(final byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
