// Stand-in for Fortumo's mobile payments SDK (package mp): MpUtils, as com.jalrorel.sdk.fortumo.FortumoBase calls it;
// PaymentActivity makes the payments. There is no Fortumo server here: the fetched prices are what a test puts in
// testPrices, and a payment is billed only for a product name that a test's own call has put in testPaid (a
// consumable's entry pays one payment; a non-consumable's stays, as the server remembers what was bought), otherwise it
// fails. The payment status goes out as a broadcast (action ACTION_PAYMENT_STATUS) to the holders of the permission
// given to enablePaymentBroadcast, with the extras service_id, product_name and billing_status (2 billed, 3 failed).
package mp;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MpUtils {
	public static final String ACTION_PAYMENT_STATUS = "mp.PAYMENT_STATUS";
	static final int BILLED = 2;
	static final int FAILED = 3;

	/** Prices by service id. Only a test fills it. */
	public static final Map<String, String> testPrices = Collections.synchronizedMap(new HashMap<String, String>());
	/** Product names that are paid. Only a test adds one. */
	public static final Set<String> testPaid = Collections.synchronizedSet(new HashSet<String>());

	static volatile String broadcastPermission = null;

	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}

	/** @return the service's prices, null when none could be fetched */
	public static List getFetchedPriceData(Context context, String serviceId, String serviceSecret) {
		String price = testPrices.get(serviceId);
		return price == null ? null : Collections.singletonList(price);
	}

	public static int getNonConsumablePaymentStatus(Context context, String serviceId, String serviceSecret, String productName) {
		return testPaid.contains(productName) ? BILLED : FAILED;
	}
}
