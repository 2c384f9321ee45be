// Stand-in for OpenIAB's Logger (org.onepf.oms.util): whether OpenIAB logs; the stand-in logs nothing.
package org.onepf.oms.util;

public class Logger {
	public static void setLoggable(boolean loggable) {
	}
}
