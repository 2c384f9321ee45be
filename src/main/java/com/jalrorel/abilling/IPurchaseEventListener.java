package com.jalrorel.abilling;

import java.util.Hashtable;

/**
 * The game's side of a purchase manager (implemented by the game's scripts).
 * type is one of Const.ABILLING_TYPE_*, state one of Const.ABILLING_PURCHASE_STATE_*.
 */
public interface IPurchaseEventListener {
	public void handlePurchaseEvent(int type, String productId, int quantity, int state, String purchaseId, Hashtable<String, String> extras);

	/** Records ended by __RECDLM2014__, their fields joined by __FDLM2014__. */
	public void handleSkuDetails(int type, String details);
}
