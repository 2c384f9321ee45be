package com.jalrorel.abilling;

import java.util.Hashtable;

/**
 * One store's billing as the game's scripts drive it. The results come to the
 * IPurchaseEventListener handed to start.
 */
public interface IPurchaseManager {
	/** Connects the store; additionalParams mostly holds TAG--BEGINvalueTAG--END sections. false if it cannot start. */
	public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams);

	public boolean isStarted();

	/** true if the store took the request; its result comes later through handlePurchaseEvent. */
	public boolean addPurchase(String productId, int quantity, Hashtable<String, String> params);

	public void requestProductsInfo();

	public void finishTransaction(Object transaction);

	public void stop();
}
