package com.jalrorel.sdk.offerwallui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The main class
 */
public class HCOfferwallUI {

	//############################################################
	//Constants
	//############################################################
	
	static final String DEBUG_TAG = "HCOfferwallUI"; // NOI18N
	static final String OFFERS_KEY = "offerlist"; // NOI18N
	
	//############################################################
	//Static fields
	//############################################################
	
	private static final Object SYNC = new Object();
	
	private static OnCloseListener sCloseListener = null;
	private static OnClickListener sClickListener = null;
	/**
	 * Set only after startActivity succeeds and cleared in onActivityDestroy. At most one wall is
	 * shown at a time.
	 */
	private static boolean sShown = false;
	
	//############################################################
	//Public Types
	//############################################################
	
	public interface OnCloseListener {
		void onClose();
	}
	
	public interface OnClickListener {
		void onClick(Offer offer);
	}
	
	//############################################################
	//Public Methods
	//############################################################
	
	/**
	 * Show Offers
	 *
	 * @param context - application context
	 * @param offers - offers list
	 * @return true if showed successfully
	 */
	public static boolean show(Context context, List<Offer> offers) {
		return HCOfferwallUI.show(context, offers, null, null);
	}
	
	/**
	 * Show Offers
	 *  
	 * @param context - application context
	 * @param offers - offers list
	 * @param onCloseListener - on close listener
	 * @param onClickListener - on click listener
	 * @return true if showed successfully
	 */
	public static boolean show(Context context, List<Offer> offers, final OnCloseListener onCloseListener, final OnClickListener onClickListener) {
		// While a wall is shown, further calls return false and keep the old listeners. The
		// listeners are assigned before the null checks, so a call that fails on null input still
		// replaces them.
		boolean isShown = false;

		synchronized(SYNC) {
			Log.v(DEBUG_TAG, "show"); // NOI18N
			
			if (!sShown) {
				sCloseListener = onCloseListener;	
				sClickListener = onClickListener;
				
				if (context == null) {
					Log.e(DEBUG_TAG, "show error: null context"); // NOI18N
					return false;
				}
				
				if (offers == null) {
					Log.e(DEBUG_TAG, "show error: null offers"); // NOI18N
					return false;
				}
	
				//		
				// Start offerwall activity
				//
				
				try {
					// Copied into an ArrayList because putExtra needs a Serializable, and a
					// generic List does not guarantee one.
					ArrayList<Offer> arrayList = new ArrayList<Offer>(offers);
					
					Intent intent = new Intent(context, HCOfferwallA.class);
					intent.putExtra(OFFERS_KEY, arrayList);
					// Starting an activity from a non-Activity context requires
					// FLAG_ACTIVITY_NEW_TASK.
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					
					context.startActivity(intent);
					isShown = true;
					sShown = true;
				}
				catch (Exception exc) {
					Log.e(DEBUG_TAG, "show error: activity start", exc); // NOI18N
				}		
			}
		}
		
		return isShown;
	}
	
	/**
	 * Show Offers
	 * 
	 * @param context
	 * @param jsonOfferArray - offers list as json string
	 * @return true if showed successfully
	 */
	public static boolean show(Context context, String jsonOfferArray) {
		return HCOfferwallUI.show(context, jsonOfferArray, null, null);
	}
	
	/**
	 * Show Offers
	 * 
	 * @param context
	 * @param jsonOfferArray - offers array as json string
	 * @param onCloseListener - on close listener
	 * @param onClickListener - on click listener
	 * @return true if showed successfully
	 */
	public static boolean show(Context context, String jsonOfferArray, final OnCloseListener onCloseListener, final OnClickListener onClickListener) {
		List<Offer> offers = null;
		
		// On a parse failure offers stays null, so the list overload logs "null offers" and
		// returns false.
		try {
			offers = Offer.createArrayFromJsonString(jsonOfferArray);
		}
		catch (JSONException exc) {
			Log.e(DEBUG_TAG, "show error: create array from json string", exc);
		}
				
		return HCOfferwallUI.show(context, offers, onCloseListener, onClickListener);
	}
	
	/**
	 * @return true if UI is shown 
	 */
	public static boolean isShown() {
		// Read without taking SYNC.
		return sShown;
	}
	
	//############################################################
	//Package Methods
	//############################################################
	
	/**
	 * Notify that activity destroyed.
	 */
	static void onActivityDestroy() {
		// The close listener fires at most once per shown wall, and its exceptions are caught so
		// the state is still reset. The click listener is not cleared here; the next show replaces
		// it.
		synchronized(SYNC) {
			Log.v(DEBUG_TAG, "close"); // NOI18N
			
			if (sShown && sCloseListener != null) {
				try {				
					sCloseListener.onClose();
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
			}
			
			sCloseListener = null;
			sShown = false;
		}
	}
	
	/**
	 * Notify that offer clicked.
	 */
	static void onOfferClick(Offer offer) {
		// Clicks are forwarded only while the wall is marked as shown.
		synchronized(SYNC) {
			Log.v(DEBUG_TAG, "click"); // NOI18N
			
			if (sShown && sClickListener != null) {
				try {				
					sClickListener.onClick(offer);
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}
	
}
