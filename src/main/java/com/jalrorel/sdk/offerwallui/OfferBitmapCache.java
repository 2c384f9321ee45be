/*
 * Bitmap cache built on PrefsCache under PREFS_NAME, with items kept for ITEM_LIFETIME_MINS. Each
 * bitmap is stored as Base64 text of its PNG bytes and decoded back into a bitmap when read.
 */
package com.jalrorel.sdk.offerwallui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.jalrorel.sdk.offerwallui.utils.PrefsCache;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap cache class.
 */
class OfferBitmapCache extends PrefsCache<Bitmap> {

	private static final String PREFS_NAME = "hcofrwllimgcch"; // NOI18N
	/**
	 * A day has 1440 minutes, so 7 * 1440 = 10080 minutes.
	 */
	private static final long ITEM_LIFETIME_MINS = 7 * 1440; // 7 days
	
	//############################################################
	//Constructors
	//############################################################
	
	/**
	 * Constructor
	 * @param context - application context
	 */
	public OfferBitmapCache(Context context) {
		super(context, PREFS_NAME, ITEM_LIFETIME_MINS);
		setDebugTag(HCOfferwallUI.DEBUG_TAG);
	}
	
	//############################################################
	//PrefsCache overrides
	//############################################################
	
	@Override
	protected String encodeItem(Bitmap item) {
		String retVal = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value of 100.
			item.compress(Bitmap.CompressFormat.PNG, 100, baos);
			retVal = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
		catch (Exception exc) {
			Log.e(HCOfferwallUI.DEBUG_TAG, "ImageCache error: encode bitmap", exc); // NOI18N
		}
		// Null when compression or encoding throws.
		return retVal;		
	}

	@Override
	protected Bitmap decodeItem(String encoded) {
		Bitmap retVal = null;
		try {
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);	    			
			// Null on both failure paths: Base64.decode throws on bad input, and decodeByteArray
			// returns null for bytes it cannot decode.
			retVal = BitmapFactory.decodeByteArray(data, 0, data.length);	    		
		}
		catch (Exception exc) {
			Log.e(HCOfferwallUI.DEBUG_TAG, "ImageCache.error: encode bitmap", exc); // NOI18N
		}
		return retVal;
	}
}
