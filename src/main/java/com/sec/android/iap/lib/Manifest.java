/*
 * Holds one permission name as a string constant, nested in a permission class.
 */
package com.sec.android.iap.lib;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.jalrorel.game.zombiederby.permission.C2D_MESSAGE";
	}
}
