package com.pelretec.sellelia;

import android.util.Log;

import com.sellelia.iab.lib.IABManager;
import com.unity3d.player.UnityPlayer;

public class iab {

	private static final String LOG_TAG="SelleliaIAB";

	static String CB_GameObjectName=null;
	static String CB_MethodName1=null;
	static IABManager manager=null;
	static String id=null;
	static boolean inited=false;
	
	public static void Init(final String InitUrl,String GameObjectName,String MethodName1)
	{
		Log.d(LOG_TAG, "Init Sellelia");
		
		CB_GameObjectName = GameObjectName;
		CB_MethodName1 = MethodName1;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
	        @Override
	        public void run() {
	        	// the listener is set before the first callback, which the looper delivers later
	        	manager = new IABManager(UnityPlayer.currentActivity, InitUrl);
	        	manager.setOnRequestCompletedListener(new RequestCompleted());
	        }
	    });
	}
	
	public static void Purchase(final String ProductId)
	{
		Log.d(LOG_TAG, "Purchase " + ProductId);
		id = ProductId;
		// from now on callbacks are a purchase's, not the automatic init and price list ones
		inited = true;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
	        @Override
	        public void run() {
	        	manager.requestPurchaseItem(ProductId);
	        }
	    });
	}
	
	public static boolean WasInited(){
		return inited;
	}
	
	// result: 0 success, 5 failure; the script gets "<id>:<result>"
	public static void PurchaseCB(String ProductId, int Result)
	{
		Log.d(LOG_TAG, "PurchaseCB " + ProductId + " " + Result);
		UnityPlayer.UnitySendMessage(CB_GameObjectName, CB_MethodName1, ProductId + ":" + Result);
	}
}
