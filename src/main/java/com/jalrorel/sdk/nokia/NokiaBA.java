/*
 * Runs one in-app purchase: on its first start it asks the service held by NokiaIAP for a buy
 * intent for the SKU in the launching intent, launches it, and hands the result back to NokiaIAP
 * before closing. onCreate must fill sku and nokiaService before onStart triggers the worker
 * thread. Any failure on that thread, including a missing service, closes the activity.
 */
package com.jalrorel.sdk.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public class NokiaBA extends Activity implements Runnable {

	/**
	 * Passed to startIntentSenderForResult and returned with the result that is forwarded to
	 * NokiaIAP.
	 */
	private final static int INTENT_REQUEST_CODE = 1331;

	private String sku = null;
	private boolean bStarted = false;
	private INokiaIAPService nokiaService = null;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result is handed over first; the activity closes 200 ms later on a separate thread.
		NokiaIAP.getInstance().onActivityResult(requestCode, resultCode, data);
		Thread t = new Thread() {
			@Override
			public void run() {
                SystemClock.sleep(200);
				finish();
			}
		};
		t.start();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			nokiaService = NokiaIAP.getInstance().getNService();
			if (nokiaService != null) {
				boolean bDebug = NokiaIAP.getInstance().isDebug();
				sku = getIntent().getStringExtra(NokiaIAP.EXTRA_SKU);
				if (bDebug) {
					System.out.println("N_B A oC() s="+sku);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		nokiaService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Keeps a restarted activity, such as after returning from the purchase screen, from
		// issuing a second buy request.
		if (!bStarted) {
			bStarted = true;
			startPurchase();
		}
	}

	@Override
	public void run() {
		try {
			// sku stays null when onCreate found no service, so this also covers a missing
			// nokiaService.
			if (sku == null) {
				throw new IllegalStateException("N_B null sku");
			}

			boolean bDebug = NokiaIAP.getInstance().isDebug();
			if (bDebug) {
				System.out.println("N_B A gBI(3, "+getPackageName()+", "+sku+", inapp, '')");
			}

			// Requests API version 3 for an "inapp" product with an empty payload string.
			Bundle buyIntentBundle = nokiaService.getBuyIntent(3, getPackageName(),
					sku, "inapp", "");
			if (bDebug) {
				System.out.println("N_B ... A gBI() buyIntentBundle="+buyIntentBundle);
			}

			PendingIntent pendIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			// Passes an empty fill-in Intent and zero flag arguments.
			startIntentSenderForResult(pendIntent.getIntentSender(),
					INTENT_REQUEST_CODE, new Intent(),
					0, 0, 0);

		} catch (Exception e) {
			System.out.println("N_B ... A gBI() exc="+e);
			e.printStackTrace();
            SystemClock.sleep(100);
			finish();
		}
	}

	private final void startPurchase() {
		Thread t = new Thread(this);
		t.start();
	}

}
