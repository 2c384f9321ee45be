// Stand-in for the Google Play licence library (LVL)'s ServerManagedPolicy; the stand-in LicenseChecker refuses anyway.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
