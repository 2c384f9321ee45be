/*
 * Empty final class; the private constructor blocks instances.
 */
package com.jalrorel.sdk.android.pxinapp;

public final class Stub {
	private Stub() { /* empty */ }
}
