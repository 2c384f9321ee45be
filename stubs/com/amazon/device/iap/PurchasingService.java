// Stand-in for Amazon IAP v2's PurchasingService. There is no Amazon Appstore here: the user is a local one, and each
// request is answered to the registered listener on the main thread. It answers unpaid: a purchase fails (INVALID_SKU
// for a SKU not in testProducts) unless a test's own call has put a receipt for the SKU in testReceipts that is not
// fulfilled yet; an entitlement that the user owns (a fulfilled, uncancelled receipt) answers ALREADY_PURCHASED with
// that receipt. The purchase updates hand back all of testReceipts.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
	public static final boolean IS_SANDBOX_MODE = false;

	/** The catalogue by SKU. Only a test fills it. */
	public static final Map<String, Product> testProducts = Collections.synchronizedMap(new HashMap<String, Product>());
	/** The receipts of the user's paid purchases. Only a test adds one. */
	public static final List<Receipt> testReceipts = Collections.synchronizedList(new ArrayList<Receipt>());
	/** The receipt ids that the app reported fulfilled. */
	public static final List<String> fulfilled = Collections.synchronizedList(new ArrayList<String>());

	private static final UserData USER = new UserData("local-user", "local");
	private static PurchasingListener listener;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static String getUserData() {
		final String id = UUID.randomUUID().toString();
		answer(new Runnable() {
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
			}
		});
		return id;
	}

	public static String getProductData(Set<String> skus) {
		final Map<String, Product> products = new HashMap<String, Product>();
		for (String sku : skus) {
			if (testProducts.containsKey(sku)) {
				products.put(sku, testProducts.get(sku));
			}
		}
		answer(new Runnable() {
			public void run() {
				listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String getPurchaseUpdates(boolean reset) {
		final String id = UUID.randomUUID().toString();
		final List<Receipt> receipts;
		synchronized (testReceipts) {
			receipts = new ArrayList<Receipt>(testReceipts);
		}
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts, false));
			}
		});
		return id;
	}

	public static String purchase(String sku) {
		final String id = UUID.randomUUID().toString();
		Receipt paid = null;
		Receipt owned = null;
		synchronized (testReceipts) {
			for (Receipt r : testReceipts) {
				if (r.getSku().equals(sku) && !fulfilled.contains(r.getReceiptId())) {
					paid = r;
				} else if (r.getSku().equals(sku) && r.getProductType() == ProductType.ENTITLED && !r.isCanceled()) {
					owned = r;
				}
			}
		}
		final Receipt receipt = paid != null ? paid : owned;
		final PurchaseResponse.RequestStatus status = !testProducts.containsKey(sku) ? PurchaseResponse.RequestStatus.INVALID_SKU
				: paid != null ? PurchaseResponse.RequestStatus.SUCCESSFUL
				: owned != null ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED : PurchaseResponse.RequestStatus.FAILED;
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(id, status, USER, receipt));
			}
		});
		return id;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		if (result == FulfillmentResult.FULFILLED) {
			fulfilled.add(receiptId);
		}
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
