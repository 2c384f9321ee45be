/*
 * Static bridge between Unity scripts and the CaramelAds SDK. Init stores a Unity game object and
 * method name, then queues listener registration and SDK initialization on the UI thread. Every
 * SDK event is sent back as a string ("sdkReady", "adLoaded" and so on) through UnitySendMessage
 * to that object and method. inited becomes true only in sdkReady, and Cache and Show refuse to
 * act before then.
 */
package com.pelretec.extend;

import android.util.Log;

import com.caramelads.sdk.CaramelAdListener;
import com.caramelads.sdk.CaramelAds;
import com.caramelads.sdk.ConsentDialog;
import com.caramelads.sdk.ConsentDialogListener;
import com.unity3d.player.UnityPlayer;

public class Caramel {

	private static final String LOG_TAG="Caramel";

	/**
	 * Target of every UnitySendMessage; these stay null until Init sets them.
	 */
	static String CB_GameObjectName=null;
	static String CB_MethodName1=null;
	/**
	 * Only sdkReady sets this, and nothing resets it.
	 */
	static boolean inited=false;
	
	public static void Init(String GameObjectName,String MethodName1)
	{
		Log.d(LOG_TAG, "Init Caramel");
		
		CB_GameObjectName = GameObjectName;
		CB_MethodName1 = MethodName1;
		// Both runnables go to the same UI thread in posting order, so the listener is installed
		// before initialize runs.
		SetListener();		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
	        @Override
	        public void run() {	        	
	        	CaramelAds.initialize(UnityPlayer.currentActivity);
	        }
	    });       
	}

	private static void SetListenerWrap()
	{        
        CaramelAds.setAdListener(new CaramelAdListener() {

            @Override
            public void sdkFailed() {
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "sdkFailed");
            }

            @Override
            public void sdkReady() {
                Log.d(LOG_TAG, "Caramel consentDialog");
            	// Shows the consent form only when the SDK deems it needed. "sdkReady" is sent
            	// right after show returns, not after the user answers; the consent callbacks are
            	// empty.
            	new ConsentDialog.Builder().withListener(new ConsentDialogListener() {
                    @Override
                    public void onConsentFormOpened() {
                    	
                    }
                    @Override
                    public void onError(String msg) {
                    	
                    }
                }).withContext(UnityPlayer.currentActivity)
                        .ifNeeded()
                        .build()
                        .show(); 
                
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "sdkReady");
                inited=true;
            }

            @Override
            public void adLoaded() {
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "adLoaded");
            }

            @Override
            public void adFailed() {
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "adFailed");
            }

            @Override
            public void adOpened() {
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "adOpened");
            }

            @Override
            public void adClosed() {
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "adClosed");
            }

            @Override
            public void adClicked() {
                UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, "adClicked");
            }

  
        });
	}
	
	private static void SetListener()
	{	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
	        @Override
	        public void run() {
	        	SetListenerWrap();
	        }
	    });
	}
	
	public static void Cache()
	{
		Log.d(LOG_TAG, "Cache Caramel");
		// Skips caching until sdkReady has set inited.
		if(inited==false)
		{
			Log.e(LOG_TAG, "Caramel was not inited");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
	        @Override
	        public void run() {	        	
	        	CaramelAds.cache(UnityPlayer.currentActivity);
	        }
	    });  
	}
	
	public static void Show()
	{
		Log.d(LOG_TAG, "Show Caramel");
		// Showing before sdkReady only logs an error.
		if(inited==false){
			Log.e(LOG_TAG, "Caramel was not inited");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
	        @Override
	        public void run() {	        	
	        	CaramelAds.show();	
	        }
	    });
	}
	
	public static boolean IsInited(){
		return inited;
	}
}
