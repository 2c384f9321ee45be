/*
 * Drives the account picker Cordova plugin through a minimal CordovaInterface. That interface
 * records each chooser intent and runs pool work on the calling thread. A getAccount call starts
 * the chooser with request code 2000 and first answers with a kept NO_RESULT. onActivityResult
 * then sends the chosen name, or an error code, on that same callback. A request allowing only
 * "com.example" gets error 901 without a chooser, and an unknown action returns false.
 */
package com.zaltator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;
import com.google.common.util.concurrent.MoreExecutors;
import com.zaltator.plugins.ZaltatorAccountPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountPickerTest {

	@Test
	public void pageGetsTheChosenAccountOrAnError() throws Exception {
		final List<Intent> started = new ArrayList<Intent>();
		ZaltatorAccountPicker picker = new ZaltatorAccountPicker();
		picker.cordova = new CordovaInterface() {
			// The direct executor makes submitted work finish inside execute, so results can be
			// read right away.
			public ExecutorService getThreadPool() { return MoreExecutors.newDirectExecutorService(); }
			public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
				assertEquals(2000, requestCode);
				started.add(intent);
			}
		};
		CallbackContext page = new CallbackContext();
		assertTrue(picker.execute("getAccount", new JSONArray("[{\"always_prompt_for_account\":true}]"), page));
		assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, started.get(0).getAction());
		assertArrayEquals(new String[] { "com.google" }, started.get(0).getStringArrayExtra("allowableAccountTypes"));
		assertEquals(PluginResult.Status.NO_RESULT, page.results.get(0).status);
		assertTrue(page.results.get(0).keepCallback);

		// The picked name comes back as the account_name field of a JSON object.
		picker.onActivityResult(2000, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@example.com"));
		PluginResult chosen = page.results.get(page.results.size() - 1);
		assertEquals(PluginResult.Status.OK, chosen.status);
		assertEquals("driver@example.com", ((JSONObject) chosen.message).getString("account_name"));
		// Canceling ends in code 910, even with no data intent.
		picker.onActivityResult(2000, Activity.RESULT_CANCELED, null);
		assertEquals(910, page.results.get(page.results.size() - 1).message);

		CallbackContext badPage = new CallbackContext();
		picker.execute("getAccount", new JSONArray("[{\"allowable_account_types\":[\"com.example\"]}]"), badPage);
		// Still one intent: the second call never reached the chooser.
		assertEquals(1, started.size());
		assertEquals(PluginResult.Status.ERROR, badPage.results.get(0).status);
		assertEquals(901, badPage.results.get(0).message);
		assertFalse(picker.execute("logout", new JSONArray(), badPage));
	}
}
