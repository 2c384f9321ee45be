/*
 * Connects the Amazon in-app purchasing SDK to an AmazonAppstoreQueue. Each SDK callback hands its
 * response to an AsyncTask that turns it into queued products, product info or callback calls.
 * init() registers the observer and starts a thread that waits for the user id, which is requested
 * once onSdkAvailable fires. That thread then loads the saved update state, asks for purchase
 * updates from the stored offset and asks for item data on the given SKUs. Purchase-update
 * progress per user is kept as PersistUpdate records and written to a private app file by save().
 */
package com.jalrorel.abilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AmazonAppstoreObserver extends BasePurchasingObserver {
	
	/**
	 * Dialog ids for showDialog; each id selects a branch that reads its own set of values from
	 * the pp arguments.
	 */
	public final static int DIALOG_AMAZON_MESSAGE = 0;
	public final static int DIALOG_AMAZON_PURCHASE = 1;
	public final static int DIALOG_AMAZON_WAITING = 2;
	
	/**
	 * Held by purchase() and OnPurchaseResponseTask, so a response waits until its request token
	 * has been added to the queue before looking it up.
	 */
	private final Object SYNCH_REQUEST = new Object();
	
	/**
	 * Set by init() and cleared by deinit(); only reported through isInit().
	 */
	private volatile boolean init = false;
	private volatile boolean bInitUserID = false;
	/**
	 * Polled by the init thread; onGetUserIdResponse clears it whether or not a user id was
	 * obtained.
	 */
	private volatile boolean bGetUserID = false;
	/**
	 * Set only by onSdkAvailable; until then purchase() logs an error and sends no request.
	 */
	private volatile boolean bSupported = false;
	
	
	/**
	 * Stays empty until onGetUserIdResponse records an id; used as the key into updates and
	 * compared with the user id of every response.
	 */
	private String userId = "";
	/**
	 * Latest PersistUpdate per user id, written by the purchase-updates task and read by the init
	 * thread and isProcessedResponse.
	 */
	private Hashtable<String, PersistUpdate> updates = new Hashtable<String, PersistUpdate>();
	private Dialog progressDialog = null;
	
	private AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
	
	public void setCallback(AmazonAppstoreQueue.Callback cb) {
		queue.setCallback(cb);
	}
	
	public AmazonAppstoreObserver(Context context) {
		super(context);
	}

	public void init(String[] _SKUs) {
		Log.d("AmazonAppstoreObserver", "init(): ...");
		// Registering starts the chain onSdkAvailable, then initiateGetUserIdRequest, then
		// onGetUserIdResponse, which ends the wait loop below.
		PurchasingManager.registerObserver(this);
		bInitUserID = true;
		bGetUserID = true;
		init = true;
		final String[] SKUs = _SKUs;
		// Runs on its own thread because it blocks, polling every 100 ms until the user id
		// response arrives.
		new Thread() {
			public void run() {
				Log.d("AmazonAppstoreObserver", "init(): wait get userId...");
				// Wait until onGetUserIdResponse() has delivered the user id
				while (bGetUserID) {
					SystemClock.sleep(100);
				}
				
				// With no user id, only a message dialog is shown and no updates or item data are
				// requested.
				if (userId == null || userId.length() == 0) {
					bInitUserID = false;
					showDialog(DIALOG_AMAZON_MESSAGE, "Couldn't get user ID. Ingame purchases will be disabled!");
					Thread.yield();
				} else {
					bInitUserID = false;
					
					// The queue is initialised with the user id before any response task can add
					// products for this user.
					queue.init(userId);
					
					load();
					PersistUpdate update = updates.get(userId);
					// Resumes from the offset saved for this user; with no saved record, or one
					// without an offset, paging starts at Offset.BEGINNING.
					Offset offset = null;
					if (update != null && update.offset != null) {
						offset = update.offset;
					} else {
						offset = Offset.BEGINNING;
					}
					Log.d("AmazonAppstoreObserver", "init(): initiatePurchaseUpdatesRequest(): "+offset.toString());
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);
					// Null and empty SKUs are skipped, so {"a", "", null} becomes {"a"}; if
					// nothing is left, no item data request is sent.
					if (SKUs != null && SKUs.length > 0) {
						Set<String> skus = new HashSet<String>();
						for (int i = 0; i < SKUs.length; i++) {
							if (SKUs[i] != null && SKUs[i].length() > 0) {
								skus.add(SKUs[i]);
							}
						}
						if (skus.size() > 0) {
							PurchasingManager.initiateItemDataRequest(skus);
						}
					}
				}
				
			}
			
		}.start();
		
	}
	
	public boolean isInit() {
		return init;
	}
	
	/**
	 * Saves the queue and the update records; init() does not need to be called again before
	 * saving.
	 */
	public void deinit() {
		init = false;
		queue.save();
		save();
	}
	
	public void purchase(String sku) {
		synchronized (SYNCH_REQUEST) {

			if (bSupported) {
				// The request token returned here is the key OnPurchaseResponseTask later uses to
				// find the sku.
				String requestToken = PurchasingManager.initiatePurchaseRequest(sku);
				queue.addRequest(requestToken, sku);
			} else {
				Log.e("AmazonAppstoreObserver", "purchase("+sku+") ERROR: billing is NOT supported! ");
			}
		}
	}
	
	@Override
	public void onItemDataResponse(final ItemDataResponse resp) {
		Log.d("AmazonAppstoreObserver", "onItemDataResponse("+resp+")");
		new OnItemDataResponseTask().execute(resp);
	}
	
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse resp) {
		// The id is recorded only when getResult returns 3; otherwise userId keeps its current
		// value, and an empty id makes the init thread show the error dialog.
		if (AmazonAppstoreBilling.getResult(resp.getUserIdRequestStatus()) == 3) {
			userId = resp.getUserId();
		}
		
		bGetUserID = false;
		
		Log.d("AmazonAppstoreObserver", "onGetUserIdResponse(): userId " + userId);
	}

	@Override
	public void onSdkAvailable(boolean isSandbox) {
		Log.d("AmazonAppstoreObserver", "onSdkAvailable(): " + isSandbox);
		bSupported = true;
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void onPurchaseResponse(final PurchaseResponse resp) {
		new OnPurchaseResponseTask().execute(resp);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse resp) {
		new OnPurchaseUpdatesResponseTask().execute(resp);
	}
	
	/**
	 * True when the stored record for the current user has the same user id, receipt tokens and
	 * revoked SKUs as this response; the offset is not compared.
	 */
	private boolean isProcessedResponse(PurchaseUpdatesResponse resp) {		
		PersistUpdate oldu = updates.get(userId);
		PersistUpdate newu = new PersistUpdate(null, resp);
		
		if (oldu != null && oldu.equals(newu)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Turns one purchase response into a queued product with result code res, then fires the queue
	 * callback.
	 */
	private class OnPurchaseResponseTask extends AsyncTask<PurchaseResponse, Void, Void> {
		@Override
		protected Void doInBackground(PurchaseResponse... params) {
			synchronized (SYNCH_REQUEST) {
				PurchaseResponse resp = params[0];
				int res = AmazonAppstoreBilling.getResult(resp.getPurchaseRequestStatus());
				
				Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: res = " + res);
				// A response is dropped only when the result is 3 and its user differs from the
				// current one; any other result is queued whatever the user.
				if (res == 3 && !userId.equals(resp.getUserId())) {
					Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: drop response because " + userId + " != " + resp.getUserId());
				} else {
					String sku = queue.lookupRequest(resp.getRequestId());
					queue.addProduct(sku, 0, res);
					queue.invokeCallback();
				}
				return null;
			}
		}
	}
	
	/**
	 * Handles one page of purchase updates: it queues the receipts, stores progress, and either
	 * asks for the next page or finishes.
	 */
	private class OnPurchaseUpdatesResponseTask extends AsyncTask<PurchaseUpdatesResponse, Void, Void> {
		@Override
		protected Void doInBackground(PurchaseUpdatesResponse... params) {
			
			boolean notify = false;
			PurchaseUpdatesResponse resp = params[0];
			int res = AmazonAppstoreBilling.getResult(resp.getPurchaseUpdatesRequestStatus());
			
			Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: " + res);
			Set<Receipt> r = resp.getReceipts();
			// Receipts are queued only for the current user, only when the page differs from the
			// last stored record, and only when the receipt set exists.
			if (userId.equals(resp.getUserId()) && !isProcessedResponse(resp) && r != null) {
				Iterator<Receipt> it = r.iterator();
				while(it.hasNext()) {
					Receipt receipt = it.next();
					// Each receipt becomes a product carrying the page's result code, so all
					// receipts on one page share the same result.
					queue.addProduct(receipt.getSku(), 0, res);
				}
				notify = true;
			}
			Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: isMore(): " + resp.isMore());
			
			Offset offset = resp.getOffset();
			// When more pages follow, the new offset is saved before the next page is requested.
			// This task does not invoke the callback in that case.
			if (resp.isMore()) {
				updates.put(userId, new PersistUpdate(offset, resp));
				save();
				Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: initiatePurchaseUpdatesRequest(): " + offset.toString() + ", "+resp.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			} else {
				// On the last page the previously stored offset is kept rather than the
				// response's, so a record saved with BEGINNING stays at BEGINNING.
				PersistUpdate update = updates.get(userId);
				if (update != null) {
					offset = update.offset;
				} else {
					offset = Offset.BEGINNING;
				}
				
				updates.put(userId, new PersistUpdate(offset, resp));
				save();
				if (notify) {
					queue.invokeCallback();
				}
			}
			return null;
		}
	}
	
	/**
	 * Layout: an int count, then for each entry a UTF key followed by that PersistUpdate's onSave
	 * fields. The data is built in memory before the file is opened, and any exception is
	 * swallowed.
	 */
	public void save() {
		FileOutputStream fout = null;
		ByteArrayOutputStream bout = null;
		DataOutputStream out = null;
		try {
			bout = new ByteArrayOutputStream();
			out = new DataOutputStream(bout);
			Log.d("AmazonAppstoreObserver", "save(): updates.size() = " + updates.size());
			out.writeInt(updates.size());
			for (String key: updates.keySet()) {
				out.writeUTF(key);
				updates.get(key).onSave(out);
			}
			byte[] data = bout.toByteArray();
			// MODE_PRIVATE replaces the file's previous contents on every save.
			fout = HCApplication.getInstance().openFileOutput("j681nfnl", Context.MODE_PRIVATE);
			fout.write(data);
		} catch (Exception ex) {
		} finally {
			try { out.close();  } catch (Exception ex) {}
			try { bout.close(); } catch (Exception ex) {}
			try { fout.close(); } catch (Exception ex) {}
		}
	}
	
	
	/**
	 * Reads the layout written by save() and puts each entry into updates, replacing matching
	 * keys. If reading fails part way, the entries already read stay in place.
	 */
	public void load() {
		FileInputStream fin = null;
		DataInputStream in = null;
		try {
			fin = HCApplication.getInstance().openFileInput("j681nfnl");
			in = new DataInputStream(fin);
			int n = in.readInt();
			Log.d("AmazonAppstoreObserver", "load(): n = " + n);
			for (int i = 0; i < n; i++) {
				String key = in.readUTF();
				PersistUpdate update = new PersistUpdate();
				update.onLoad(in);
				updates.put(key, update);
			}
		} catch (Exception ex) {
			Log.d("AmazonAppstoreObserver", "RECORDS");
		} finally {
			try { in.close();  } catch (Exception ex) {}
			try { fin.close(); } catch (Exception ex) {}
		}
		
	}
	
	/**
	 * Converts item data into ProductInfo records and always passes the result to the queue's
	 * products-info callback.
	 */
	private class OnItemDataResponseTask extends AsyncTask<ItemDataResponse, Void, Void> {
		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			AmazonAppstoreQueue.ProductInfo[] infos = null;
			
			try {
				Vector<AmazonAppstoreQueue.ProductInfo> _infos = new Vector<AmazonAppstoreQueue.ProductInfo>();
				final ItemDataResponse response = params[0];
				switch(response.getItemDataRequestStatus()) {
					// Unavailable SKUs are only logged; the case then falls through so the
					// available items are still converted.
					case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
						// Show the list of unavailable SKUs in LogCat
						for (final String sku : response.getUnavailableSkus()) {
							Log.v("AmazonAppstoreObserver", "Unavailable SKU: '" + sku + "'");
						}
						// fall through: the available items are still processed
					case SUCCESSFUL:
						final Map<String, Item> items = response.getItemData();
						Iterator<String> it = items.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							Log.v("AmazonAppstoreObserver", "Available SKU: '" + key + "'");
							
							// The try is per item, so one item that throws does not drop the
							// others.
							try {
								Item item = items.get(key);
								
								AmazonAppstoreQueue.ProductInfo pi = new AmazonAppstoreQueue.ProductInfo();
								pi.sku = item.getSku();
								pi.price = item.getPrice();
								pi.name = item.getTitle();
								pi.description = item.getDescription();
								_infos.addElement(pi);
								Log.v("AmazonAppstoreObserver", String.format("Got Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
							} catch(Exception ex) {
								Log.d("AmazonAppstoreObserver", "OnItemDataResponseTask ERROR 0:");
								ex.printStackTrace();
							}

						}
						break;
					case FAILED:
					default:
						break;
				}
				// infos stays null when no item was converted, including on FAILED, and the
				// callback receives that null.
				if (_infos.size() > 0) {
					infos = new AmazonAppstoreQueue.ProductInfo[_infos.size()];
					for (int i = 0; i < _infos.size(); i++) {
						infos[i] = _infos.elementAt(i);
					}
				}
			} catch(Exception ex) {
				Log.d("AmazonAppstoreObserver", "OnItemDataResponseTask ERROR 1:");
				ex.printStackTrace();
			}

			try {
				if (queue != null) {
					queue.invokeProtuctsInfoCallback(infos);
				}
			} catch(Exception ex) {
				Log.d("AmazonAppstoreObserver", "OnItemDataResponseTask ERROR 2:");
				ex.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Returns null if the URL is malformed, the stream can't be opened or the bitmap can't be
	 * decoded.
	 */
	private Bitmap loadImageFromUrl(String url) {
        Bitmap img = null;
        try {
	        URL m = new URL(url);
	        InputStream is = m.openStream();
	        img = BitmapFactory.decodeStream(is);
        } catch (Exception ex) {}
        return img;
    }
	
	/**
	 * Static handshake flag: showDialog sets it, the UI-thread runnable clears it, and the caller
	 * spins until then.
	 */
	private static boolean waitDialogInit = false;
	
	/**
	 * Builds and shows a dialog on the UI thread and returns it. For PURCHASE, pp holds a Bitmap,
	 * a title, a description, a price and the Buy and Cancel listeners. An unknown id or an
	 * exception while building gives null.
	 */
	private Dialog showDialog(final int id, final Object... pp) {
		final Dialog[] dialog = new Dialog[1];
		waitDialogInit = true;
		HCApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Dialog d = null;
					switch (id) {
						case DIALOG_AMAZON_MESSAGE: {
							d = new AlertDialog.Builder(HCApplication.getInstance())
									.setTitle("Amazon Appstore")
									.setMessage((String)pp[0])
									.setPositiveButton("OK", null)
									.setOnKeyListener(new DialogInterface.OnKeyListener() {
										// Returning true consumes every key, including back, so
										// the message dialog closes only through its OK button.
										@Override
										public boolean onKey(DialogInterface arg0, int key, KeyEvent arg2) {
											return true;
										}
									})
									.create();
							break;
						}
						case DIALOG_AMAZON_WAITING: {
							d = ProgressDialog.show(HCApplication.getInstance(), "Amazon Appstore", "Waiting...", true);
							break;
						}
						case DIALOG_AMAZON_PURCHASE: {
							AlertDialog.Builder builder = new AlertDialog.Builder(HCApplication.getInstance());
					        
					        builder.setTitle("Amazon Appstore");
							LinearLayout big_layout = new LinearLayout(HCApplication.getInstance());
							big_layout.setOrientation(LinearLayout.VERTICAL);
							LinearLayout small_layout = new LinearLayout(HCApplication.getInstance());
							small_layout.setOrientation(LinearLayout.HORIZONTAL);
							ImageView imageView = new ImageView(HCApplication.getInstance());
							imageView.setImageBitmap((Bitmap)pp[0]);
							small_layout.addView(imageView);
							TextView textView = new TextView(HCApplication.getInstance());
							textView.setText((String)pp[1]);
							small_layout.addView(textView);
							big_layout.addView(small_layout);
							
								textView = new TextView(HCApplication.getInstance());
								textView.setText("\n" + (String)pp[2] + "\n");
								big_layout.addView(textView);
								textView = new TextView(HCApplication.getInstance());
								textView.setText("Price: " + (String)pp[3]);
								big_layout.addView(textView);
					        builder.setView(big_layout);
					        builder.setPositiveButton("Buy", (DialogInterface.OnClickListener)pp[4]);
					        builder.setNegativeButton("Cancel", (DialogInterface.OnClickListener)pp[5]);
							
							// Same key-consuming listener as the message dialog, so only Buy or
							// Cancel closes the purchase dialog.
							builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface arg0, int key, KeyEvent arg2) {
									return true;
								}
							});
							
							d = builder.create();
							break;
						}
					}
					if (d != null) {
						d.show();
						dialog[0] = d;
					}
				} finally {
					// Cleared in finally so the waiting caller is released even when building the
					// dialog throws.
					waitDialogInit = false;
				}
			}
		});
		Thread.yield();
		// Block the caller until the UI thread has created the dialog
		while (waitDialogInit) {
			Const.sleep(15);
		}
		return dialog[0];
	}
	
	/**
	 * Posts the dismiss to the UI thread without waiting for it to run; a null dialog is ignored.
	 */
	private final void hideDialog(final Dialog d) {
		if (d != null) {
			HCApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						d.dismiss();
					} catch (Exception ex) {}
				}
			});
			Thread.yield();
		}
	}
	
	/**
	 * Snapshot of one purchase-updates page: the resume offset plus the page's receipt tokens,
	 * revoked SKUs and user id, used to detect repeated pages and to resume paging.
	 */
	public class PersistUpdate {
	    public Offset offset;
	    private String userId;
	    private String[] receiptTokens;
	    private String[] revokedTokens;
	    
	    public PersistUpdate() {} 
	   
	    public PersistUpdate(Offset o, PurchaseUpdatesResponse r) {
	        offset = o;
	        if (r != null) {
	            Set<Receipt> receipts = r.getReceipts();
                Receipt[] amazonReceipts = receipts.toArray(new Receipt[receipts.size()]);
                
                receiptTokens = new String[amazonReceipts.length];
                for (int i = 0; i < receiptTokens.length; i++) {
                	// Each token joins sku, purchase token and item type into one string, so two
                	// receipts match only if all three match.
                	receiptTokens[i] = amazonReceipts[i].getSku() + amazonReceipts[i].getPurchaseToken() + amazonReceipts[i].getItemType();
                }

    	        Set<String> revokedSkus = r.getRevokedSkus();
                revokedTokens = revokedSkus.toArray(new String[revokedSkus.size()]);
                userId = r.getUserId();
	        }

	    }
	    
	    /**
	     * Ignores offset, and the array comparison depends on order, so the same receipts in a
	     * different order are not equal.
	     */
	    @Override
	    public boolean equals(Object o) {
	        PersistUpdate n = (PersistUpdate) o;
	        return (userId.equals(n.userId) &&
	                Arrays.equals(receiptTokens, n.receiptTokens) &&
	                Arrays.equals(revokedTokens, n.revokedTokens));
	    }
	    
	    /**
	     * Field order must match onLoad exactly: offset string, user id, receipt tokens, revoked
	     * tokens.
	     */
	    public void onSave(DataOutputStream out) throws Exception {
			Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onSave(): " + userId);
	    	out.writeUTF(offset.toString());
	    	out.writeUTF(userId);
	    	saveArrayString(out, receiptTokens);
	    	saveArrayString(out, revokedTokens);
    	}
    	
    	public void onLoad(DataInputStream in) throws Exception {
			Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onLoad()");
	    	// Depends on Offset.fromString reading back the text that Offset.toString wrote in
	    	// onSave.
	    	offset = Offset.fromString(in.readUTF());
	    	userId = in.readUTF();
	    	receiptTokens = loadArrayString(in);
	    	revokedTokens = loadArrayString(in);
    	}
	    
	}
	
	/**
	 * Writes the array length first so loadArrayString knows how many UTF strings to read.
	 */
	void saveArrayString(DataOutputStream out, String[] a) throws Exception {
		int n = a.length; 
		out.writeInt(n);
		Log.d("AmazonAppstoreObserver", "saveArrayString(): length = " + n);
		for (int i = 0; i < n; i++) {
			Log.d("AmazonAppstoreObserver", "saveArrayString(): item = " + a[i]);
			out.writeUTF(a[i]); 
		}
	}
	
	/**
	 * Reads the count written by saveArrayString and then exactly that many strings; a count of 0
	 * gives an empty array.
	 */
	String[] loadArrayString(DataInputStream in) throws Exception {
		int n = in.readInt();
		String[] a = new String[n];
		Log.d("AmazonAppstoreObserver", "loadArrayString(): length = " + a.length);
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readUTF(); 
			Log.d("AmazonAppstoreObserver", "loadArrayString(): item = " + a[i]);
		}
		return a;
	}
}
