/*
 * Runs a license check through one of three channels and reports the outcome to native code
 * through licenseResult. checkAndroidMarketLicense builds a LicenseChecker with a
 * ServerManagedPolicy and starts checkAccess. checkSamsungLicense starts a Zirconia check.
 * checkBnNLicense broadcasts an authorization request and waits for the reply in a registered
 * receiver. Results arrive later through callbacks rather than as return values, and the first two
 * channels share one callback class. Every path needs Game.getActivity to return a live Unity
 * activity.
 */
package com.jalrorel.licensing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.jalrorel.pelretec.Game;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

public class Licenser {
	/**
	 * Kept in a static field so the checker started by checkAndroidMarketLicense stays referenced
	 * after that method returns; each call replaces it.
	 */
	private static LicenseChecker mChecker;
	/**
	 * Static for the same reason as mChecker: the Zirconia instance must outlive
	 * checkSamsungLicense while its check runs.
	 */
	private static Zirconia zirconia;
	// Placeholder salt for the license data obfuscator
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	
	/**
	 * Serves as the callback for both the Google checker and Zirconia, turning each outcome into
	 * the integer passed to licenseResult.
	 */
	private static class MyLicenseCheckerCallback implements LicenseCheckerCallback, LicenseCheckListener 
	{	
		public MyLicenseCheckerCallback () { }
		
		@Override
		public void allow(int reason)
		{
	    	Log.v("MyLicenseCheckerCallback", "allow");
	    	// Drops the result when the activity is already finishing, so native code is not told
	    	// about a closing game; the Zirconia callbacks below make no such check.
	    	if (Game.getActivity().isFinishing()) return;
	    	Log.v("MyLicenseCheckerCallback.allow", "licenseResult -->");
	    	Licenser.licenseResult(0);
	    	Log.v("MyLicenseCheckerCallback.allow", "licenseResult <--");
	    }
		
		@Override
		public void dontAllow(int reason) 
		{
	    	Log.v("MyLicenseCheckerCallback", "dontAllow");
	    	if (Game.getActivity().isFinishing()) return;
	    	Log.v("MyLicenseCheckerCallback.dontAllow", "licenseResult -->");
	    	Licenser.licenseResult(1);
	    	Log.v("MyLicenseCheckerCallback.dontAllow", "licenseResult <--");
		}

		@Override
		public void applicationError(int errorCode) 
		{	
	    	Log.v("MyLicenseCheckerCallback", "applicationError");
	    	if (Game.getActivity().isFinishing()) return;
	    	Log.v("MyLicenseCheckerCallback.applicationError", "licenseResult --> errorCode = " + errorCode);
        	// Error codes 1..6 map to results 2..7, anything else to 8
        	int r = 8;
        	// For example errorCode 3 gives r = 4, while 0 or 7 keep the default 8, so native code
        	// can tell each known error apart from unknown ones.
        	if (errorCode == 1) r = 2;
        	else if (errorCode == 2) r = 3;
        	else if (errorCode == 3) r = 4;
        	else if (errorCode == 4) r = 5;
        	else if (errorCode == 5) r = 6;
        	else if (errorCode == 6) r = 7;
	    	Licenser.licenseResult(r);
	    	Log.v("MyLicenseCheckerCallback.applicationError", "licenseResult <-- " + r);
		}
		
		/**
		 * Zirconia success is reported with the same code 0 as the Google allow path, so native
		 * code need not know which channel answered.
		 */
		@Override
		public void licenseCheckedAsValid()
		{
	    	Log.v("MyLicenseCheckerCallback.licenseCheckedAsValid", "licenseResult -->");
	    	Licenser.licenseResult(0);
	    	Log.v("MyLicenseCheckerCallback.licenseCheckedAsValid", "licenseResult <--");
		}
		
		@Override
		public void licenseCheckedAsInvalid()
		{
	    	Log.v("MyLicenseCheckerCallback.licenseCheckedAsInvalid", "licenseResult -->");
	    	Licenser.licenseResult(1);
	    	Log.v("MyLicenseCheckerCallback.licenseCheckedAsInvalid", "licenseResult <--");
		}
	}	

	public static void checkAndroidMarketLicense (String publicKey) {
		Activity activity = Game.getActivity();
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 

		// Construct the LicenseChecker with a policy.
        mChecker = new LicenseChecker(
        	activity, new ServerManagedPolicy(
					activity,
					new AESObfuscator(SALT, activity.getPackageName(), deviceId)), 
        	publicKey);
        // A fresh callback is made for each check; checkAccess returns at once and the answer
        // comes later through this object.
        LicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	public static void checkSamsungLicense () {
    	Log.v("Licenser.checkSamsungLicense", "-->");

    	// Each call makes a new Zirconia instance, and its listener is set before checkLicense so
    	// no result can be missed.
    	zirconia = new Zirconia(Game.getActivity());
    	zirconia.setLicenseCheckListener(new MyLicenseCheckerCallback());
		zirconia.checkLicense(false, false);
    	Log.v("Licenser.checkSamsungLicense", "<--");
	}

	public static void checkBnNLicense (String eanCode) {
    	Log.v("Licenser.checkBnNLicense", "-->");
    	// Once start has registered a receiver, further calls send no new request.
    	BnN_DRM.start(eanCode);
    	Log.v("Licenser.checkBnNLicense", "<--");
	}
	
	// 0 = licensed, 1 = not licensed, other values = error results
    public native static void licenseResult(int result);

    
	/**
	 * Receives the authorization response broadcast; start registers an instance before sending
	 * the request, so the reply is routed here.
	 */
	private static final class BnN_DRM extends BroadcastReceiver
	{
		private static final String APP_AUTHORIZATION_CHECK_REQUEST = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST";
		private static final String APP_EAN = "com.bn.nook.intent.extra.APP_EAN";
		private static final String APP_PACKAGE = "com.bn.nook.intent.extra.APP_PACKAGE";
		private static final String APP_CLASS = "com.bn.nook.intent.extra.APP_CLASS";

		/**
		 * Prefix only, ending in a dot; start appends the main activity's simple name to form the
		 * response action this app listens for.
		 */
		private static final String APP_AUTHORIZATION_CHECK_RESPONSE = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE.";
		private static final String APP_AUTHORIZATION = "com.bn.nook.intent.extra.APP_AUTHORIZATION";
		private static final String APP_AUTHORIZATION_FAILURE_REASON = "com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON";
		
		/**
		 * Non-null once a request has been sent and a receiver registered.
		 */
		private static IntentFilter intentFilter;
		
		/**
		 * Uses the runtime class of the current Unity activity, so the package and class sent in
		 * the request describe that activity.
		 */
		private static Class< ? extends Activity> getMainClass() {
			return Game.getActivity().getClass();
		}

		public static final void start( String eanCode )
		{
			// Only the first call does any work; while intentFilter is set, later calls register
			// nothing and send nothing.
			if (intentFilter == null )
			{
				Log.v("BnN_DRM", "start -->");

				Activity activity = Game.getActivity();
				
				// If the current activity is UnityPlayerActivity, the action becomes the response
				// prefix followed by UnityPlayerActivity.
				String IntentFilterArg = APP_AUTHORIZATION_CHECK_RESPONSE + getMainClass().getSimpleName();
				Log.v("BnN_DRM", "IntentFilterArg = " + IntentFilterArg );
				intentFilter = new IntentFilter( IntentFilterArg );
				
				// The receiver is registered before the request goes out so that a quick reply is
				// not lost.
				activity.registerReceiver( new BnN_DRM(), intentFilter );

				// create broadcast intent

				Intent intent = new Intent( APP_AUTHORIZATION_CHECK_REQUEST );
				Log.v("BnN_DRM", "IntentArg = " + APP_AUTHORIZATION_CHECK_REQUEST );
				
				intent.putExtra( APP_EAN, eanCode );
				// getPackage gives the Java package of the activity class, which can differ from
				// the application package name.
				intent.putExtra( APP_PACKAGE, getMainClass().getPackage().getName() );
				intent.putExtra( APP_CLASS, getMainClass().getSimpleName() );
				
				activity.sendBroadcast( intent );
				Log.v("BnN_DRM", "start <--");
			}
		}
		
		public static final void destroy()
		{
			if (intentFilter != null)
			{
				intentFilter = null;
			}
		}
		
		public void onReceive (Context context, Intent intent)
		{
			Log.v("BnN_DRM", "onReceive -->");
			// A missing authorization extra defaults to 0 and so counts as a failure; any non-zero
			// value counts as licensed.
			int appAuthorization = intent.getIntExtra( APP_AUTHORIZATION, 0 );
			int appAuthorizationFailureReason = intent.getIntExtra( APP_AUTHORIZATION_FAILURE_REASON, 0 );
			if (appAuthorization != 0) {
    			Log.v("BnN_DRM.onReceive" , "SUCCESS: licenseResult -->");
    			Licenser.licenseResult(0);
    			Log.v("BnN_DRM.onReceive" , "SUCCESS: licenseResult <--");
			} else {
    			Log.v("BnN_DRM.onReceive" , "FAILED: licenseResult -->");
    			Licenser.licenseResult(1);
    			Log.v("BnN_DRM.onReceive" , "FAILED: licenseResult <--");
			}
			Log.v("BnN_DRM", "onReceive <--");
		}
	}
}
