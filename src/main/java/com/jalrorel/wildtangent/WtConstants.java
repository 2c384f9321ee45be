/*
 * Holds the intent actions, extra keys, message codes and bundle keys for talking to the in-game
 * purchase service; most string keys are built by prefixing PACKAGE.
 */
package com.jalrorel.wildtangent;

public class WtConstants {
	public static final int INTERFACE_VERSION = 1; // Current version of the API

	// Intent actions
	public static final String PACKAGE = "com.wildtangent.igp.";
	/**
	 * Resolves to "com.wildtangent.igp.InGamePurchaseService.BIND".
	 */
	public static final String BIND_INTENT = PACKAGE + "InGamePurchaseService.BIND";
	public static final String RECONNECT_INTENT = PACKAGE + "REBIND";


	// Intent message keys
	public static final String NONCE_PARAM = PACKAGE + "nonce";
	public static final String USER_ID_PARAM = PACKAGE + "uid";
	public static final String ITEM_NAME_PARAM = PACKAGE + "i";
	public static final String INTERFACE_VERSION_PARAM = PACKAGE + "version";
	public static final String GAME_NAME_PARAM = PACKAGE + "gn";
	public static final String PARTNER_NAME_PARAM = PACKAGE + "pn";
	public static final String SITE_NAME_PARAM = PACKAGE + "sn";
	public static final String ERROR_TEXT = PACKAGE + "error_text";

	// Message codes
	public static final int WHAT_START_PURCHASE = 1;
	/**
	 * Codes 1 to 3 cover purchase steps and 4 to 7 cover service replies; each value is distinct.
	 */
	public static final int WHAT_CONFIRM_PURCHASE = 2;
	public static final int WHAT_CANCEL_PURCHASE = 3;

	public static final int WHAT_ITEM_REDEEMED = 4;
	public static final int WHAT_RECONNECT_TO_SERVICE = 5;
	public static final int WHAT_ITEM_REDEMPTION_FAILURE = 6;
	public static final int WHAT_INVALID_REQUEST = 7;

	// Bundle keys
	public static final String REDEMPTION_JSON = PACKAGE + "item_data";
	/**
	 * Equals SIGNATURE_PARAM, since both resolve to "com.wildtangent.igp.signature".
	 */
	public static final String REDEMPTION_SIGNATURE = PACKAGE + "signature";
	/**
	 * The leading dot makes this "com.wildtangent.igp..transaction_id", with two dots.
	 */
	public static final String TRANSACTION_ID = PACKAGE + ".transaction_id";

	// Signature key on the intent
	public static final String SIGNATURE_PARAM = PACKAGE + "signature";
}
