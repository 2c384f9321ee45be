package com.sellelia.iab.lib.user;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Products implements Serializable{

	ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
	private static final long serialVersionUID = 1L;
	private long _timestamp;
	
	public void add(HashMap<String, String> item) {
		this.items.add(item);
	}
	
	public ArrayList<HashMap<String, String>> getAll() {
		// Shallow copy: the list is new, but the item maps are shared.
		return (ArrayList<HashMap<String, String>>) items.clone();
	}

	/**
	 * find position of specified product ID 
	 * @param product_id product id
	 * @return product pos or -1 if product is not exist 
	 */
	public int findProduct(String product_id) {
		if (items != null){
			for (int i=0;i<items.size();i++){
				// First match wins; an item without "productId" throws NullPointerException here.
				if (items.get(i).get("productId").equals(product_id)){
					return i;
				}
				}				
			return -1;			
			}
		return -1;
	}

	public String getProductId(int pos) {
		return items.get(pos).get("productId");
	}

	public HashMap<String, String> getProduct(int pos) {
		return items.get(pos);
	}

	/**
	 * Check expired time 
	 * @return true if the list has expired
	 */
	public boolean isExpired(){
		 // _timestamp is absolute epoch milliseconds; it stays 0 until setExpired, so a new list
		 // counts as expired.
		 long t = _timestamp - System.currentTimeMillis(); 
		 Log.v("!EXPIRE AFTER!", String.valueOf(t));
		 return (t < 0) ? true : false;
	}

	/**
	 * Sets the time in milliseconds when the list expires
	 * @param ts expiration timestamp
	 */
	public void setExpired(long ts) {
		this._timestamp = ts;		
	}

	/**
	 * Takes a list position, not a product id.
	 */
	public String getProductPrice(int _purchaseId) {
		return items.get(_purchaseId).get("price");
	}

}
