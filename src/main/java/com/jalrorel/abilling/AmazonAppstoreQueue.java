/*
 * Queues in-app purchase outcomes and pending request ids, keeps both in a private app file, and
 * hands queued outcomes to a callback for the current user. init(uid) sets the user and reads the
 * file. addRequest and lookupRequest keep a one-shot map from request id to sku. addProduct stamps
 * each outcome with the user set by init, skips exact duplicates and saves. setCallback at once
 * runs invokeCallback, which delivers that user's outcomes, drops them from the queue and saves
 * again.
 */
package com.jalrorel.abilling;

import android.content.Context;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class AmazonAppstoreQueue {
	/**
	 * Request id to sku, held until lookupRequest takes it out; addRequest does not save it, so it
	 * reaches the file only on the next save from addProduct or invokeCallback.
	 */
	private Hashtable<String, String> requests;
	/**
	 * Purchase outcomes waiting for delivery, for every user that has made purchases on this
	 * device.
	 */
	private Vector<Product> products;
	private String userId;
	private Callback callback;
	
	/**
	 * Name of the file in the app's private storage that save writes and load reads.
	 */
	private static final String RMS_NAME = "lonpntl";
	
	public interface Callback
	{
		void onGotProductsDetails(final ProductInfo[] itemsInfo);
		void onPurchaseResponse(String sku, int responseCode, int amazonIapResponse);
	}
	
	public AmazonAppstoreQueue()
	{
		requests = new Hashtable<String, String>();
		products = new Vector<AmazonAppstoreQueue.Product>();
	}
	
	/**
	 * One queued purchase outcome; save and load must write and read its fields in the same order.
	 */
	private class Product
	{
		public String id; // product sku
		public String userId; // current user
		public int state; // responseCode
		public int res; // purchase result
		
		public Product()
		{
			id = null;
			userId = null;
			state = 0;
			res = 0;
		}
		
		public Product(String sku, String uid, int responseCode, int purchaseResult)
		{
			id = sku;
			state = responseCode;
			res = purchaseResult;
			userId = uid;
		}
		
		public void save(DataOutputStream out) throws IOException
		{
			Log.d("AmazonAppstoreQueue", "Product.save(): " + id + ", " + state + ", " + res);
			
			// Record layout: UTF id, UTF user id, int state, int result.
			out.writeUTF(id);
			out.writeUTF(userId);
			out.writeInt(state);
			out.writeInt(res);			
		}
		public void load(DataInputStream in) throws IOException
		{
			id = in.readUTF();
			userId = in.readUTF();
			state = in.readInt();
			res = in.readInt();

			Log.d("AmazonAppstoreQueue", "Product.load(): " + id + ", " + state + ", " + res);
		}
		
		/**
		 * All four fields must match, so the same sku and user with state 0 and with state 1 count
		 * as two separate entries.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean res = false;
			if (obj instanceof Product) {
				Product product = (Product)obj;
				if (id.equals(product.id) && state == product.state && this.res == product.res && userId.equals(product.userId)) {
					res = true;					
				}
			}
			return res;
		}
	}
	
	/**
	 * The user id must be set before addProduct, because each new entry copies it.
	 */
	public void init(String uid)
	{
		this.userId = uid;
		load();
	}
	
	public void addRequest(String requestId, String itemSku)
	{
		Log.d("AmazonAppstoreQueue", "addRequest(): " + requestId + ", " + itemSku);
		synchronized (requests) {
			requests.put(requestId, itemSku);
		}
	}
	
	public String lookupRequest(String requestId)
	{
		synchronized (requests) {
			String sku = requests.get(requestId);
			Log.d("AmazonAppstoreQueue", "lookupRequest(): " + requestId + ", " + sku);
			// Removing on a hit makes the lookup one-shot: a second call with the same id returns
			// null.
			if (sku != null) {
				requests.remove(requestId);
			}
			return sku;
		}
	}
	
	public void addProduct(String sku, int responseCode, int purchaseResult)
	{
		Log.d("AmazonAppstoreQueue", "addProduct(): " + sku + ", " + userId + ", " + responseCode + ", " + purchaseResult);
		Product product = new Product(sku, userId, responseCode, purchaseResult);
		
		// Check and add under one lock, so two threads adding the same outcome cannot both insert
		// it.
		synchronized (products) {
			if (!products.contains(product)) {
				products.addElement(product);
				save();
			} else {
				Log.d("AmazonAppstoreQueue", "dublicate: " + sku + ", " + userId + ", " + responseCode + ", " + purchaseResult);
			}
		}
	}
	
	public void setCallback(Callback callback)
	{
		Log.d("AmazonAppstoreQueue", "setCallback()");
		this.callback = callback;
		
		// Outcomes queued before any callback existed are delivered as soon as one is set.
		invokeCallback();
	}
	
	/**
	 * Product details are not queued; with no callback set they are dropped.
	 */
	public void invokeProtuctsInfoCallback(final ProductInfo[] itemsInfo)
	{
		Log.d("AmazonAppstoreQueue", "invokeProtuctsInfoCallback()");
		if (callback != null) {
			callback.onGotProductsDetails(itemsInfo);
		}
	}
	
	public void invokeCallback()
	{
		Log.d("AmazonAppstoreQueue", "invokeCallback()");
		if (callback == null) {
			Log.d("AmazonAppstoreQueue", "invokeCallback(): callback is NULL!");
			return;
		}
		
		// Delivered entries are gathered and removed after the loop, because removing from the
		// Vector inside the for-each would throw ConcurrentModificationException.
		Vector<Product> invoked = new Vector<AmazonAppstoreQueue.Product>();
		synchronized (products) {
			for (Product product: products) {
				// Entries for other users stay queued and are written back by the save below.
				if (product.userId.equals(userId)) {
					Log.d("AmazonAppstoreQueue", "invokeCallback(): invoke = " + product.id + "," + product.state + ", " + product.res);
					// The callback runs while the products lock is held, so addProduct from
					// another thread waits until delivery ends.
					callback.onPurchaseResponse(product.id, product.state, product.res);
					invoked.add(product);
				}
		        
	        }
			
			products.removeAll(invoked);
	        save();
		}
	}

	public void save()
	{
		FileOutputStream out = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream bos = null;
		
		Log.d("AmazonAppstoreQueue", "save(): products.size() = " + products.size() + ", requests.size() = " + requests.size());
		
		try {
			// The whole record is built in memory first, so the file is opened only after
			// serialization succeeds.
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			// save products
			synchronized (products) {
				// File layout: product count, then each product, then request count, then key and
				// value pairs as UTF strings.
				dos.writeInt(products.size());
				for (Product product: products) {
					product.save(dos);	
				}
				
			}
			
			// save requests
			synchronized (requests) {
				dos.writeInt(requests.size());
				for (String keyRequest: requests.keySet()) {
					dos.writeUTF(keyRequest);
					dos.writeUTF(requests.get(keyRequest));
				}				
			}
			
			// write to file
			byte[] buf = bos.toByteArray();
			// MODE_PRIVATE replaces the file's earlier contents with this buffer.
			out = HCApplication.getInstance().openFileOutput(RMS_NAME, Context.MODE_PRIVATE);
			out.write(buf);
		}
		catch (Exception e) 
		{
			// Failures are only printed; the caller is not told and the in-memory lists are
			// unchanged.
			e.printStackTrace(); 
		} 
		finally 
		{
			try { if (dos != null) dos.close(); } catch (Exception ignore) { }
			try { if (bos != null) bos.close(); } catch (Exception ignore) { }
			try { if (out != null) out.close(); } catch (Exception ignore) { }
		}
	}

	/**
	 * Read entries are added to what is already in memory; the lists are not cleared first.
	 */
	public void load()
	{
		FileInputStream in = null;
		DataInputStream dis = null;
		
		try 
		{
			in = HCApplication.getInstance().openFileInput(RMS_NAME);
			
			// read DataInputStream
			dis = new DataInputStream(in);
			
			// get products
			int size = dis.readInt();

			Log.d("AmazonAppstoreQueue", "load(): products.size() = " + size);
			
			// Reads in the same order save writes: product records, then request pairs.
			synchronized (products) {
				for (int i = 0; i < size; ++i) {
					Product product = new Product();
					product.load(dis);
					products.add(product);
				}				
			}
			
			// get requests
			size = dis.readInt();

			Log.d("AmazonAppstoreQueue", "load(): requests.size() = " + size);
			synchronized (requests) {
				for (int i = 0; i < size; ++i) {
					String key, value;
					key = dis.readUTF();
					value = dis.readUTF();
					
					Log.d("AmazonAppstoreQueue", "load(): key = " + key + ", value = " + value);
					
					requests.put(key, value);
				}				
			}

		}
		catch (Exception e) 
		{
			// On first run openFileInput throws because the file does not exist yet; on a cut-off
			// file, entries read before the failure stay in memory.
			Log.d("AmazonAppstoreQueue", "NO RECORDS");
		} 
		finally 
		{
			try { if (dis != null) dis.close(); } catch (Exception ignore) { }
			try { if (in != null) in.close(); } catch (Exception ignore) { }
		}
	}

	/**
	 * Plain holder of product details, passed through invokeProtuctsInfoCallback.
	 */
	public static class ProductInfo {
		public String sku = null;
		public String price = null;
		public String name = null;
		public String description = null;
	}
}
