/*
 * Adapter that shows each OfferWithImage as an OfferView, creating a view only when the list has
 * none to recycle.
 */
package com.jalrorel.sdk.offerwallui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Offer adapter class.
 */
class OfferAdapter extends ArrayAdapter<OfferWithImage> {
	
	public OfferAdapter(Context context, List<OfferWithImage> offers) {
		// The -1 resource id is never inflated, because getView builds OfferView rows itself.
		super(context, -1, offers);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getOfferView(position, convertView, parent);
	}
	
	//#######################################################################
	//Private Methods
	//#######################################################################
	
	private View getOfferView(int position, View convertView, ViewGroup parent) {
		
		// Get view object handle
		
		View view = convertView;
		
		// The cast below relies on recycled views coming from this adapter, which only ever
		// creates OfferViews.
		if (view == null) {
			view = new OfferView(getContext());
		}
		
		// Set values for new view
		
		OfferView offerView = (OfferView) view;
		OfferWithImage offer = this.getItem(position);		
		// Rebinding on every call makes a recycled view show this row's offer and not the one it
		// last held.
		offerView.setOffer(offer);
		
		// Ret offer view
		
		return view;
	}	
}
