/*
 * Drives Google Play billing through the store's bound service. startSetup binds it and, once
 * connected, reports whether in-app items are supported; the service field is usable only after
 * that. queryInventoryAsync reads owned purchases on a new thread, keeps those whose signature
 * verifies and, if asked, adds their SKU details. launchPurchaseFlow stores the request code and
 * listener that handleActivityResult matches later, so the host activity must forward its results.
 * dispose unbinds the service and drops any pending listener.
 */
package com.jalrorel.sdk.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (version 3) for GooglePlayIAP: binds the store's billing service, checks that it
 * sells in-app items, queries the purchases and SKU details, launches the purchase flow and reads its result, consumes.
 * A purchase whose signature does not verify with the application's public key is refused.
 */
public class IabHelper {

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * The service's own code for billing unavailable; the negative codes below belong to this
	 * helper and never collide with the service's non-negative responses.
	 */
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR_REMOTE = -1001;		// the service failed or answered nonsense
	private static final int ERROR_VERIFICATION = -1003;	// the purchase's signature does not verify
	private static final int USER_CANCELLED = -1005;

	private final Context context;
	private final String publicKey64;
	private boolean debug = false;

	private ServiceConnection connection = null;
	/**
	 * Written by the connection callbacks and by dispose and also read from the query worker
	 * thread; volatile keeps those reads current.
	 */
	private volatile IInAppBillingService service = null;

	/**
	 * Pending purchase: set only when the buy screen is launched, and cleared when its result is
	 * handled, when launching fails, or by dispose.
	 */
	private volatile OnIabPurchaseFinishedListener purchaseListener = null;
	private int purchaseRequestCode = 0;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
		publicKey64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	/**
	 * Binds the billing service; the listener hears whether in-app billing can be used ("billing unavailable" when
	 * no service answers).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection arriving after dispose cleared the field is ignored, so a disposed
				// helper reports no setup result.
				if (null == connection) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				// Support is checked right here, on the connection callback's thread, and the
				// result goes straight to the listener.
				listener.onIabSetupFinished(checkBillingSupported());
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later calls then hit a null service: queryInventory and launchPurchaseFlow
				// report ERROR_REMOTE, and consume throws it.
				service = null;
			}
		};
		Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		// bindService returns false when nothing matches the intent; the listener then hears
		// BILLING_UNAVAILABLE at once, on the caller's thread.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	private IabResult checkBillingSupported() {
		try {
			if (null == service) {
				return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable");
			}
			int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
			// 0 means supported; any other code passes through, e.g. 3 gives result 3 with "In-app
			// billing not supported".
			return new IabResult(response, 0 == response ? "Setup successful" : "In-app billing not supported");
		} catch (Exception e) {
			return new IabResult(ERROR_REMOTE, "Billing setup failed: " + e);
		}
	}

	public void dispose() {
		if (null != connection) {
			ServiceConnection bound = connection;
			// Cleared before unbinding, so an onServiceConnected that arrives afterwards returns
			// early.
			connection = null;
			context.unbindService(bound);
		}
		service = null;
		purchaseListener = null;
	}

	/**
	 * Queries the owned purchases and, if asked, the SKU details of those and of moreItemSkus, on a worker thread.
	 * The game sells no subscriptions: moreSubsSkus is not queried.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) {
		// A new thread per call; the listener is called on that thread, not on the caller's.
		new Thread() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result = queryInventory(inventory, querySkuDetails, moreItemSkus);
				if (debug) {
					System.out.println("IabHelper qI: " + result);
				}
				listener.onQueryInventoryFinished(result, inventory);
			}
		}.start();
	}

	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) {
		try {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (0 != response) {
				return new IabResult(response, "Error refreshing inventory");
			}
			// Parallel lists: data entry i is paired with signature entry i.
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ArrayList<String> skus = new ArrayList<String>();
			for (int i = 0; i < data.size(); i++) {
				// An entry whose signature fails is dropped without a report, and its SKU is not
				// queried.
				if (verify(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i));
					// Inventory keys purchases by SKU, so a second purchase of the same SKU
					// replaces the first.
					inventory.addPurchase(purchase);
					skus.add(purchase.getSku());
				}
			}
			if (null != moreSkus) {
				// Owned SKUs come first, then the extra ones: owned [a] with moreSkus [b, c]
				// queries [a, b, c]; details are requested only if this list is non-empty.
				skus.addAll(moreSkus);
			}
			if (querySkuDetails && !skus.isEmpty()) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
				response = details.getInt(RESPONSE_CODE);
				// On this error the inventory already holds the verified purchases but no details.
				if (0 != response) {
					return new IabResult(response, "Error querying SKU details");
				}
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(new SkuDetails(json));
				}
			}
			return new IabResult(0, "Inventory refreshed");
		} catch (Exception e) {
			// Any failure, including a null service or malformed JSON, becomes ERROR_REMOTE;
			// whatever was already added stays in the inventory.
			return new IabResult(ERROR_REMOTE, "Error refreshing inventory: " + e);
		}
	}

	/**
	 * Asks the store for the purchase screen of sku and starts it; its result reaches handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		IabResult failure;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = buy.getInt(RESPONSE_CODE);
			if (0 == response) {
				// Stored only after the store accepted, and before starting the screen, so
				// handleActivityResult can match its result to this request.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				PendingIntent screen = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy " + sku);
		} catch (Exception e) {
			// If starting the screen threw after the listener was stored, clearing it keeps
			// handleActivityResult from reporting a second time.
			purchaseListener = null;
			failure = new IabResult(ERROR_REMOTE, "Purchase flow failed: " + e);
		}
		// Every failure path ends in this single report, with a null purchase.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * @return true if the result is the purchase screen's; the purchase listener then hears it
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Not ours when the code differs or no purchase is pending, e.g. a result arriving after
		// dispose or a second result for the same request.
		if (requestCode != purchaseRequestCode || null == listener) {
			return false;
		}
		// Cleared before reporting, so each launched purchase is reported at most once.
		purchaseListener = null;
		// Stays the result when the screen was cancelled or returned no data.
		IabResult result = new IabResult(USER_CANCELLED, "User cancelled");
		Purchase purchase = null;
		if (Activity.RESULT_OK == resultCode && null != data) {
			// A missing response code counts as ERROR_REMOTE, not as success.
			int response = data.getIntExtra(RESPONSE_CODE, ERROR_REMOTE);
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (0 != response) {
				result = new IabResult(response, "Purchase failed");
			} else if (!verify(json, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new IabResult(ERROR_VERIFICATION, "Signature verification failed");
			} else {
				try {
					purchase = new Purchase(json);
					result = new IabResult(0, "Purchase succeeded");
				} catch (Exception e) {
					result = new IabResult(ERROR_REMOTE, "Bad purchase data: " + e);
				}
			}
		}
		if (debug) {
			System.out.println("IabHelper hAR: " + result);
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes a purchase, synchronously: call it off the UI thread.
	 */
	public void consume(Purchase purchase) throws IabException {
		int response;
		try {
			response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
		} catch (Exception e) {
			throw new IabException(ERROR_REMOTE, "Error consuming " + purchase.getSku() + ": " + e);
		}
		// A service or null-service failure became ERROR_REMOTE above; a non-zero answer is thrown
		// here with the service's own code.
		if (0 != response) {
			throw new IabException(response, "Error consuming " + purchase.getSku());
		}
	}

	private boolean verify(String data, String signature) {
		try {
			// A new verifier for each call; the public key is decoded and parsed again every time.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is the Base64 of an X.509 SubjectPublicKeyInfo RSA key.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey64))));
			// The signature covers the exact UTF-8 bytes of the purchase JSON as received.
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature));
		} catch (Exception e) {
			// Any failure, such as a null signature, bad Base64 or a bad key, counts as not
			// verified.
			return false;
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
}
