// Stand-in for OpenIAB's OpenIabHelper (org.onepf.oms), as com.jalrorel.sdk.openiab.OpenIAP calls it. No app store is
// on this device: setup fails unless a test's own call names the store that OpenIAB connects (testConnectedStore).
// That store sells what a test puts in testProducts and answers unpaid: a purchase is paid only if a test's own call
// has put its SKU in testPaidSkus (one purchase each). Its purchase screen is started for a result and not rebuilt:
// the host (a test) hands the screen's result to the activity, which passes it to handleActivityResult. Paid purchases
// stay in owned, and come back in the inventory, until consumed. The options change nothing here. Callbacks run on the
// main thread.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {
	/** The app store that setup connects; none unless a test sets it. */
	public static volatile String testConnectedStore = null;
	/** The store's products. Only a test adds one. */
	public static final Map<String, SkuDetails> testProducts = Collections.synchronizedMap(new HashMap<String, SkuDetails>());
	/** SKUs whose next purchase is paid. Only a test adds one. */
	public static final List<String> testPaidSkus = Collections.synchronizedList(new ArrayList<String>());

	/** What the user owns: the paid purchases, until consumed. A test may empty it. */
	public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());

	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile String connectedStore = null;
	private volatile IabHelper.OnIabPurchaseFinishedListener purchaseListener = null;
	private int purchaseRequestCode;
	private String purchaseSku;
	private String purchasePayload;

	public OpenIabHelper(Context context, Options options) {
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		main.post(new Runnable() {
			public void run() {
				connectedStore = testConnectedStore;
				listener.onIabSetupFinished(null == connectedStore ? new IabResult(3, "No app store connected") : new IabResult(0, "Setup successful"));
			}
		});
	}

	public String getConnectedAppstoreName() {
		return connectedStore;
	}

	public void dispose() {
		connectedStore = null;
		purchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final IabHelper.QueryInventoryFinishedListener listener) {
		main.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory(new ArrayList<Purchase>(owned), new HashMap<String, SkuDetails>(testProducts));
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed"), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		purchaseSku = sku;
		purchasePayload = payload;
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult(new Intent("org.onepf.oms.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/**
	 * This stub ignores the data intent and pays from testPaidSkus alone, whereas OpenIAB reads
	 * the purchase and its signature from the data the store returns.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper.OnIabPurchaseFinishedListener listener = purchaseListener;
		if (null == listener || requestCode != purchaseRequestCode) {
			return false;
		}
		purchaseListener = null;
		if (Activity.RESULT_OK == resultCode && testPaidSkus.remove(purchaseSku)) {
			Purchase purchase = new Purchase(purchaseSku, purchasePayload);
			owned.add(purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Purchase succeeded"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(1, "User cancelled"), null);
		}
		return true;
	}

	/**
	 * This stub matches by identity, as Purchase has no equals, whereas OpenIAB consumes by the
	 * purchase's token.
	 */
	public void consume(Purchase purchase) throws IabException {
		if (!owned.remove(purchase)) {
			throw new IabException(new IabResult(8, "Item not owned"));
		}
	}

	public static class Options {
		public static class Builder {
			public Builder addPreferredStoreName(String... storeNames) {
				return this;
			}

			public Builder addStoreKey(String storeName, String publicKey) {
				return this;
			}

			public Builder setCheckInventory(boolean checkInventory) {
				return this;
			}

			public Builder setVerifyMode(int verifyMode) {
				return this;
			}

			public Options build() {
				return new Options();
			}
		}
	}
}
