// Stand-in for the in-app billing service interface (version 3) of Google Play and of Cafe Bazaar, which both stores
// serve to the app over a bound service, as com.jalrorel.sdk.google.IabHelper and com.jalrorel.sdk.bazaar.IabHelper
// call it. In the shape of an AIDL interface, for a service in this process: Stub.asInterface hands back the local
// object (a null or foreign binder gives null), there is no proxy for another process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle holds "ITEM_ID_LIST"; the answer "RESPONSE_CODE" and "DETAILS_LIST" (JSON). */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** The answer holds "RESPONSE_CODE" and, on 0, "BUY_INTENT": the PendingIntent of the store's purchase screen. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_DATA_LIST" (JSON) and "INAPP_DATA_SIGNATURE_LIST". */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = null == binder ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
