/*
 * List screen that shows the offers passed in its intent under HCOfferwallUI.OFFERS_KEY, or
 * finishes at once if they are missing or bad. Each offer is wrapped with a shared bitmap cache
 * and shown through OfferAdapter. Row clicks are reported to HCOfferwallUI and then passed on to
 * the row's view. Destruction is reported as closing the wall unless the activity is only being
 * recreated.
 */
package com.jalrorel.sdk.offerwallui;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Offerwall activity class.
 */
public class HCOfferwallA extends ListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);   
    	
    	//
    	// Set this context title
    	//
    	
    	setTitle("JalroRel Offerwall"); // NOI18N
    	
    	//    	
    	// Get offers
    	//
    	
    	Serializable ser = getIntent().getSerializableExtra(HCOfferwallUI.OFFERS_KEY);
    	try {
	    	// Only the container type is checked; the elements are cast without checks.
	    	if (ser != null && ser instanceof List) {
	    		@SuppressWarnings("unchecked") 
	    		List<Offer> offers = (List<Offer>)ser;	    
	    		initOfferAdapter(offers);		    		
	    	}
	    	else {	    		
	    		Log.e(HCOfferwallUI.DEBUG_TAG, "activity error: bogus offers (" + ser); // NOI18N
		    	// Without a usable offer list there is nothing to show, so the screen closes.
		    	finish();    		
	    	}
    	}
    	catch (Exception exc) {    		
    		Log.e(HCOfferwallUI.DEBUG_TAG, "activity error: get offers", exc); // NOI18N
	    	finish();
    	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//
		// Invoke close, unless the wall is only recreated (e.g. on rotation)
		//
		
		if (!isChangingConfigurations()) {
			// Skipping on a configuration change keeps the shown flag and listeners, so the close
			// listener fires once, when the wall really closes.
			HCOfferwallUI.onActivityDestroy();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (v == null || !(v instanceof OfferView)) {
			return;
		}
		
		// The listener is told about the click before the view handles it.
		OfferView offerView = (OfferView) v;
		
		//
		// Invoke click
		//
		
		HCOfferwallUI.onOfferClick(offerView.getOffer());
		
		//
		// Forward the click to the offer view
		//
		
		offerView.onClick();
	}
	
	//############################################################
	// Private Methods
	//############################################################
	
	/**
	 * Init offers list adapter.
	 * 
	 * @param offers - offers list.
	 */
	private void initOfferAdapter(List<Offer> offers) {		
		List<OfferWithImage> offersWithImage = new ArrayList<OfferWithImage>();
		// A single cache instance is shared by every row.
		OfferBitmapCache obc = new OfferBitmapCache(this);
		
		if (offers != null) {
			for (Offer offer : offers) {
				offersWithImage.add(new OfferWithImage(offer, obc));			
			}
		}
		
		ListAdapter listAdapter = new OfferAdapter(this, offersWithImage);
		setListAdapter(listAdapter);
	}
}
