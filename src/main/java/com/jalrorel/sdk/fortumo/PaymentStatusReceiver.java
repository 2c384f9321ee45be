package com.jalrorel.sdk.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Fortumo's payment status broadcasts, which only holders of the payment broadcast
 * permission get (see the manifest), and hands each one to FortumoBase.
 */
public class PaymentStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FortumoBase.onReceiveEvent(context, intent);
	}
}
