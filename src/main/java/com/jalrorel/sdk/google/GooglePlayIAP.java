/*
 * Wraps a Google Play in-app billing helper (IabHelper) in a process-wide singleton that sets up
 * billing, launches purchases, restores and reconciles owned items, and reports outcomes to a
 * StateListener. init stores configuration, loads the saved list of owned non-consumable SKUs from
 * SharedPreferences and starts helper setup. onIabSetupFinished then queries inventory, and
 * onQueryInventoryFinished passes it to a background thread that reports SKU details and
 * reconciles purchases. purchase starts a background flow whose result comes back through
 * onActivityResult and then onIabPurchaseFinished. Successful purchases and newly seen owned items
 * pass a blocking HTTP check in verifyPurchaseOnline before consumables are consumed or
 * non-consumables are recorded and saved.
 */
package com.jalrorel.sdk.google;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class GooglePlayIAP implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {

	/**
	 * Request code passed to launchPurchaseFlow, so the helper can match the result that the host
	 * activity forwards through onActivityResult.
	 */
	private static final int INTENT_REQUEST_CODE = 12121;
	/**
	 * Error code set when the server check of a successful purchase fails;
	 * Error.isOnlineVerifyFailed tests for it.
	 */
	private static final int GPIAP_ERROR_ONLINE_VERIFY_FAILED = 101;
	/**
	 * Error code used when an Error is built from a null IabResult.
	 */
	private static final int GPIAP_ERROR_DEFAULT = 111;
	private static final boolean	VERIFY_PURCHASE_ONLINE = true;	// if server-side verification enabled
	
	
	/**
	 * Store id used in the signed strings and the query string; string concatenation renders it as
	 * the decimal digit 2.
	 */
	private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 0x02; // google play store id
	
	
		
	
	/**
	 * Used both as the SharedPreferences file name and as the key of the single entry that holds
	 * the saved SKU list.
	 */
	private static final String RMS_NAME = new String(new byte[]{0x30, 0x47, 0x50, 0x50, 0x5F, 0x37, 0x34, 0x79, 0x37, 0x52, 0x73, 0x38, 0x30, 0x30, 0x31, 0x30});

    /**
     * Appended, as a string, to the source of the response value that the verification server is
     * expected to return.
     */
    private static final byte[] TRUE = new byte[] {116, 114, 117, 101};

	/**
	 * Query-string template appended to the verification URL; verifyPurchaseOnline replaces each
	 * placeholder it names ([d], [s], [t], [gid], [sid], [tag]) with a URL-encoded value.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS
			= new byte[] {
												118, 
												61, 
												50, 
												38, 
												97, 99, 116, 105, 111, 110, 
												61, 
												115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102, 121, 
												38, 
												100, 97, 116, 97, 
												61, 
												91, 100, 93, 
												38, 
												115, 105, 103, 110, 
												61, 
												91, 115, 93, 
												38, 
												116, 105, 109, 101,
												61, 
												91, 116, 93, 
												38, 
												103, 97, 109, 101, 95, 105, 100, 
												61, 
												91, 103, 105, 100, 93, 
												38, 
												115, 116, 111, 114, 101, 95, 105, 100, 
												61, 
												91, 115, 105, 100, 93, 
												38, 
												116, 97, 103, 
												61, 
												91, 116, 97, 103, 93
												};

	/**
	 * Fallback verification URL, used only when vrfyUrl is null or empty.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[] {104, 116, 116, 112, 58, 47, 47, 121, 99, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 117, 115, 101, 114, 115, 47, 97, 112, 105};

		
	/**
	 * Lazily created in getInstance; volatile so a reference written under the class lock is
	 * visible to other threads.
	 */
	private static volatile GooglePlayIAP instance = null;

	// ------- instance -------

	private Activity					activity = null;
	private StateListener				stateListener = null;

	/**
	 * SKUs of owned non-consumable items, saved to and loaded from SharedPreferences; the vector
	 * also serves as the lock for every read-modify-save of this list.
	 */
	private final Vector<String>		alreadyPurchasedNonConsumable = new Vector<String>();
	/**
	 * Maps each SKU to whether it is consumable; its keys are also the full SKU list sent with
	 * inventory queries and used for product details. May be null, in which case every SKU counts
	 * as non-consumable.
	 */
	private Hashtable<String, Boolean>	consumableFlags = null;
	
	/**
	 * Set only by onIabSetupFinished; purchase, restorePurchases, requestProductsInfo and
	 * getHelper do nothing useful while it is false.
	 */
	private boolean 			bReady = false;
	private IabHelper			mHelper = null;
	private boolean				debug = false;
	private String				gameId = null;
	private String				vrfyUrl = null;		// optional
	/**
	 * Makes product details reach the listener once per inventory cycle; requestProductsInfo and
	 * deinit reset it so the next inventory result reports details again.
	 */
	private boolean				skuDetailsProcessed = false;
	
	/**
	 * SKU of the purchase in flight; non-null makes purchase return IN_PROGRESS, and
	 * onIabPurchaseFinished clears it and uses it as a fallback SKU for error reports.
	 */
	private String				activeSku		= null;
	/**
	 * Read and written only inside Runnables posted to the UI thread, so show and hide never race
	 * on it.
	 */
	private ProgressDialog		progressDialog	= null;

	private GooglePlayIAP() {
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls still share one instance.
	 */
	public static synchronized GooglePlayIAP getInstance() {
		if (null == instance) {
			instance = new GooglePlayIAP();
		}
		return instance;
	}

	/**
	 * Calling init again throws until deinit has cleared mHelper. verifyUrl may be null; the other
	 * arguments are required. activity must be assigned before loadPurchasedProducts, which reads
	 * SharedPreferences through it.
	 */
	public synchronized void init(Hashtable<String, Boolean> consumableIds, Activity context, String publickey64, StateListener listener, boolean debugMode, String gid, String verifyUrl) {
		if (null != mHelper) {
			throw new IllegalStateException("G_P inited");
		}
		if (null == context) {
			throw new NullPointerException("G_P null cntxt");
		}
		if (null == publickey64) {
			throw new NullPointerException("G_P null 64");
		}
		if (null == listener) {
			throw new NullPointerException("G_P null lst");
		}
		if (null == gid) {
			throw new NullPointerException("G_P null gid");
		}
		
		consumableFlags = consumableIds;
		activity = context;
		stateListener = listener;
		debug = debugMode;
		gameId = gid;
		vrfyUrl = verifyUrl;		
		
		// The saved list is loaded before setup starts, so the first inventory result can be
		// compared against it to detect restores and refunds.
		loadPurchasedProducts();
		
        mHelper = new IabHelper(activity, publickey64);
        mHelper.enableDebugLogging(debug);
        mHelper.startSetup(this);
	}
	
	/**
	 * Disposes the helper so that callbacks still pending see a null mHelper and return early;
	 * bReady is left as it was.
	 */
	public synchronized void deinit() {
		if (null != mHelper) {
			mHelper.dispose();
			mHelper = null;
		}
		skuDetailsProcessed = false;
	}

	/**
	 * Reports only whether a purchase flow was started; OK means the background flow is running,
	 * and the outcome reaches the listener later. For example, a call with an empty SKU after
	 * setup gives PRODUCT_NOT_SUPPORTED, and a second call while activeSku is set gives
	 * IN_PROGRESS.
	 */
	public synchronized PurchaseResponseCode purchase(String sku, String tag) {
		PurchaseResponseCode resp = PurchaseResponseCode.GENERAL_ERROR;
		if (bReady && null != mHelper) {
			if (null != sku && 0 != sku.length()) {
				if (null != activeSku) {
					resp = PurchaseResponseCode.IN_PROGRESS;
				} else {
					startPurchase(sku, tag);
					resp = PurchaseResponseCode.OK;
				}
			} else {
				resp = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
			}
		} else {
			resp = PurchaseResponseCode.NOT_INITED;
		}
		return resp;
	}

	/**
	 * Clears the saved non-consumable list first, so the next inventory result treats every owned
	 * non-consumable as new: each is verified online and reported through onRestore. The query
	 * itself is posted to the UI thread and skips SKU details (first argument false).
	 */
	public void restorePurchases() {
		if (bReady) {
		    Thread thread = new Thread() {
		    	public void run() {
		    		// если помощник освобождён
		    		if (null == mHelper) {
		    			return;
		    		}
		    		// очистить информацию о покупках пользователя
		    		clearPurchasedProducts();
	    			// запросим обновление информации о покупках
		    		activity.runOnUiThread(new Runnable() {
	    				public void run() {
	    		    		// если помощник освобождён
	    		    		if (null == mHelper) {
	    		    			return;
	    		    		}
		    				try {
		    					mHelper.queryInventoryAsync(false, null, null, GooglePlayIAP.this);
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
	    				}
	    			});
		    	}
		    };
		    thread.start();			
		}
	}
	
	/**
	 * Forwards the activity result to the helper only after setup has succeeded; logs the full
	 * arguments in debug mode and a short tag otherwise, and swallows any Throwable.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug) {
			System.out.println("G_P onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		} else {
			System.out.println("G_P oAR");
		}
		try {
			IabHelper helper = getHelper();
			if (null == helper) {
				return;
			}
			helper.handleActivityResult(requestCode, resultCode, data);
		} catch (Throwable e) {
			System.out.println("G_P oAR exc=" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * A failed setup leaves bReady false and reports onInited(false). On success the listener
	 * hears onInited(true) before the inventory query starts, so it may call purchase at once.
	 */
	public void onIabSetupFinished(IabResult result) {
		// если помощник освобождён
		if (null == mHelper) {
			return;
		}

		if (debug) {
			System.out.println("G_P oISF:" + result);
		}
		if (!result.isSuccess()) {
			bReady = false;
			if (null != stateListener) {
				stateListener.onInited(false);
			}
			return;
		}
		bReady = true;
		if (null != stateListener) {
			stateListener.onInited(true);
		}
		try {
			List<String> skus = null;
			
			// Every non-empty key is queried, consumable or not; with no map the SKU list stays
			// null.
			if (null != consumableFlags && 0 < consumableFlags.size()) { 
				skus = new ArrayList<String>();
				Enumeration<String> e = consumableFlags.keys();
				while (e.hasMoreElements()) {
					String sku = e.nextElement();
					if (null == sku || 0 >= sku.length()) {
						continue;
					}
					if (debug) {
						System.out.println("G_P oISF:  mS.a(" + sku + ")");
					}
					skus.add(sku);
				}
			}
			
			mHelper.queryInventoryAsync(true, skus, null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * activeSku is captured and cleared first, so a new purchase can start while this result is
	 * still being verified on the background thread.
	 */
	public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {		
		final String _activeSku = activeSku;
		activeSku = null;

		// если помощник освобождён
		if (null == mHelper) {
    		hideProgressDialog();
			return;
		}		
		// Runs on a new thread because verifyPurchaseOnline makes a blocking HTTP request. Only a
		// verified success returns early; a verification failure, any other failure or an
		// exception falls through to hide the dialog and report through handleError.
		Thread thread = new Thread() {
			public void run() {
				IabResult loResult = result;
				try {
					// если помощник освобождён
					if (null == mHelper) {
			    		hideProgressDialog();
						return;
					}
					if (debug) {
						System.out.println("G_P oIPF: " + loResult + "/" + purchase + ", _activeSku=" + _activeSku);
					}
					if (loResult.isSuccess()) {
						// дополнительная серверная проверка покупки
						boolean verified = verifyPurchaseOnline(purchase);
						if (verified) {
							// обрабатываем покупку, всё верно
				    		hideProgressDialog();
							processPurchase(purchase);
							return;
						} else {
							// покупка не верифицирована
							// показать ошибку
							loResult = new IabResult(GPIAP_ERROR_ONLINE_VERIFY_FAILED, null);
						}
					} else if (result.getResponse() == 7) {
						// товар ранее был куплен (item already owned)
						restorePurchases();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// обработка ошибок
	    		hideProgressDialog();
				// If verification failed, loResult was replaced with
				// GPIAP_ERROR_ONLINE_VERIFY_FAILED, so the listener can tell it apart from billing
				// failures.
				handleError(loResult, purchase, _activeSku);
			}
		};
	    thread.start();
	}
	
	/**
	 * Ignores results after deinit and any null result or inventory; failed queries are only
	 * logged in debug mode, so the listener is not told about them.
	 */
	public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
		// если помощник освобождён
		if (null == mHelper) {
			return;
		}
		if (debug) {
			System.out.println("G_P oQIF: " + result + "/" + inventory);
		}
		if (null == result || null == inventory) {
			return;
		}
		if (result.isSuccess()) {
			processInventory(inventory);
		} else {
			if (debug) {
				System.out.println("G_P oQIF res-" + result);
			}
		}
	}

	// -----------------------------------------------------------------------------
	// ------------  PRIVATE SERVICES
	// -----------------------------------------------------------------------------
	
 	private final IabHelper getHelper() {
		// Returns the helper only once setup succeeded, so callers treat not-ready and disposed
		// alike as null.
		return bReady ? mHelper : null;
	}	
	
	/**
	 * Runs on a new thread so that the 500 ms pause after posting the progress dialog does not
	 * block the caller. activeSku is set just before launchPurchaseFlow; if launching throws, it
	 * is cleared and the dialog hidden, so purchase can be called again.
	 */
	private final void startPurchase(final String fsku, final String tag) {
	    Thread thread = new Thread() {
	    	public void run() {
	    		try {
	    			if (debug) {
	    				System.out.println("G_P sP-" + fsku + "/" + tag);
	    			}
	    			IabHelper helper = getHelper();
	    			if (null == helper) {
	    				return;
	    			}

	    			showProgressDialog();
	    			  		    			
					// небольшая пауза после показа диалога
					SystemClock.sleep(500);
	    			
	    			activeSku = fsku;
	    			helper.launchPurchaseFlow(activity, fsku, INTENT_REQUEST_CODE, GooglePlayIAP.this, tag);
	    		} catch (Exception e) {
	    			activeSku = null;
	     			System.out.println("G_P sP exc=" + e);
	    			e.printStackTrace();
		    		hideProgressDialog();
	    		}
	    	}
	    };
	    thread.start();	    
	    Thread.yield();
	}
	
	/**
	 * Inventory work runs on a new thread because both product details and reconciliation may call
	 * verifyPurchaseOnline or consume, which block.
	 */
	private final void processInventory(final Inventory iInventory) {
	    Thread thread = new Thread() {
	    	public void run() {
	    		if (!skuDetailsProcessed) {
	    			skuDetailsProcessed = true; // сначала пометим флаг, чтобы вызов не размножился в N потоков одновременно
	    			processSkuDetailsProc(iInventory);
	    		}	    		
	    		processInventoryProc(iInventory);
	    	}
	    };
	    thread.start();	    
	    Thread.yield();		
	}

	/**
	 * Builds a ProductInfo for each non-empty SKU key that has details in the inventory; SKUs
	 * without details are skipped. If the outer block throws, the listener receives null instead
	 * of an array.
	 */
	private final void processSkuDetailsProc(final Inventory iInventory) {
		if (debug) {
			System.out.println("G_P pSD:" + iInventory);
		}
		// получить информацию о товарах
		ProductInfo[] products = null;
		try {
			Vector<ProductInfo> productsInfo = new Vector<ProductInfo>();
			// сформировать массив с информацией о покупках
			if (null != consumableFlags && 0 < consumableFlags.size()) {
				Enumeration<String> e = consumableFlags.keys();
				while (e.hasMoreElements()) {
					String sku = e.nextElement();
					if (null == sku || 0 >= sku.length()) {
						continue;
					}
					try {
						SkuDetails sd = iInventory.getSkuDetails(sku);
						System.out.println("G_P pSD sd='" + sd + "'");
						if (null != sd) {
						    ProductInfo pi = new ProductInfo();
						    pi.sku = sku;
						    pi.price = sd.getPrice();
						    pi.name = sd.getTitle();
						    pi.description = sd.getDescription();
						    // Passes the micros value through priceAmountMicrosToString, which
						    // keeps only whole currency units.
						    pi.priceAmount = priceAmountMicrosToString(sd.getPriceAmountMicros());
						    pi.priceCurrencyCode = sd.getPriceCurrencyCode();
						    
						    productsInfo.add(pi);
						    if (debug) {
						    	System.out.println(" G_P pSD *** dtls:'" + pi + "'");
						    }
						}
					} catch (Throwable e2) {
						System.out.println(" G_P pSD error 1");
						e2.printStackTrace();
					}
				}    	
			}
			products = new ProductInfo[productsInfo.size()];
			for (int i = 0, size = productsInfo.size(); i < size; i++) {
				products[i] = productsInfo.elementAt(i);
			}
		} catch (Throwable e2) {
			System.out.println(" G_P pSD error 2");
			e2.printStackTrace();
		}
		stateListener.onGotSkuDetails(products);
    }
	
    /**
     * Collects the non-empty SKU keys now, then re-queries inventory with product details on the
     * UI thread. Resetting skuDetailsProcessed makes the next inventory result report details
     * again. Does nothing before setup succeeds.
     */
    public void requestProductsInfo() {
		final List<String> moreSkus = new ArrayList<String>();
		if (null != consumableFlags && 0 < consumableFlags.size()) { 
			Enumeration<String> e = consumableFlags.keys();
			while (e.hasMoreElements()) {
				String sku = e.nextElement();
				if (null == sku || 0 >= sku.length()) {
					continue;
				}
				if (debug) {
					System.out.println("G_P oISF:  mS.a(" + sku + ")");
				}
				moreSkus.add(sku);
			}
		}
		if (bReady) {
			skuDetailsProcessed = false;
		    Thread thread = new Thread() {
		    	public void run() {
		    		// если помощник освобождён
		    		if (null == mHelper) {
		    			return;
		    		}
	    			// запросим обновление информации о покупках
		    		activity.runOnUiThread(new Runnable() {
	    				public void run() {
	    		    		// если помощник освобождён
	    		    		if (null == mHelper) {
	    		    			return;
	    		    		}
		    				try {
		    					if (null != consumableFlags && 0 < consumableFlags.size()) {
		    						// Есть consumable товары, грузим сразу всё
		    						mHelper.queryInventoryAsync(true, moreSkus, null, GooglePlayIAP.this);
		    					} else {
		    						mHelper.queryInventoryAsync(true, null, null, GooglePlayIAP.this);
		    					}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
	    				}
	    			});
		    	}
		    };
		    thread.start();			
		}
    }
	
	/**
	 * Reconciles owned items against the saved list. Unknown non-consumables are verified and
	 * reported as restores; saved SKUs missing from the inventory are removed and reported as
	 * refunds; consumables are verified and consumed silently. The list is saved in finally
	 * whenever any entry changed, even if a later step threw.
	 */
	private final void processInventoryProc(final Inventory iInventory) {
		if (debug) {
			System.out.println("G_P pIP:" + iInventory);
		}
		
		// Получить список покупок
		try {
		    // получение списка покупок
			List<Purchase> purchases = iInventory.getAllPurchases();
			final Vector<Purchase> nonConsumablePurchases = new Vector<Purchase>();
			final Vector<Purchase> consumablePurchases = new Vector<Purchase>();
			// Формирование consumable list
			separatePurchases(purchases, consumablePurchases, nonConsumablePurchases);
			
			//
			// Нужно обработать те покупки, о которых мы не знаем
			//
			// Тут проверяем не все товары на массиве alreadyPurchasedNonConsumable, а только те, которые пришли к нам извне
			//
			boolean needSave = false;
			// The whole reconciliation holds the list lock, so processNonConsumablePurchase or a
			// save cannot interleave; this includes the network calls made to verify.
			synchronized (alreadyPurchasedNonConsumable) {
				try {
					for (Purchase p : nonConsumablePurchases) {
						String sku = p.getSku();
						String tag = p.getDeveloperPayload();
						if (!alreadyPurchasedNonConsumable.contains(sku)) {
							// случай, когда пришло что-то через restore, при этом на alreadyPurchasedNonConsumable такого товара нет

							// надо рестоить товар, раз он внезапно появился, а нам надо бы удостовериться
							boolean verified = verifyPurchaseOnline(p);
							if (verified) {
								alreadyPurchasedNonConsumable.add(sku);
								needSave = true;
								stateListener.onRestore(sku, tag);
							}
						}
					}
					// The explicit iterator allows it.remove() during traversal, which a for-each
					// loop would reject with ConcurrentModificationException.
					for (Iterator<String> it = alreadyPurchasedNonConsumable.iterator(); it.hasNext();) {
						// случай, когда хранится информация о покупке, но при рестоуре её не дали (например, рефанд)
						String sku = it.next();
						boolean toBeDeleted = true;
						for (Purchase p : nonConsumablePurchases) {
							if (sku.equals(p.getSku())) {
								toBeDeleted = false;
								break;
							}
						}
						if (toBeDeleted) {
							if (debug) {
								System.out.println("...G_P pIP rfnd: " + sku);
							}
							it.remove();
							needSave = true;
							stateListener.onRefund(sku);
						}
					}					
				} catch (Exception e) {
					if (debug) {
						System.out.println("...G_P pIP NC exc: " + e);
					}
					e.printStackTrace();
				} finally {
					if (needSave) {
						savePurchasedProducts();
					}
				}
			}
			
			for (Purchase p : consumablePurchases) {				
				// Request to server for verify consumable purchase
				boolean verified = verifyPurchaseOnline(p);
				if (verified) {
					// reportErrors is false, so a failed consume during reconciliation is not sent
					// to the listener; the item stays unconsumed and will show up in a later
					// inventory.
					processConsumablePurchase(p, false);
				}
			}	    
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Splits purchases by isConsumable, dropping entries with a null or empty SKU; does nothing if
	 * any argument is null.
	 */
	private final void separatePurchases(List<Purchase> purchases, final Vector<Purchase> consumablePurchases, final Vector<Purchase> nonConsumablePurchases) {
		if (null == purchases || null == consumablePurchases || null == nonConsumablePurchases) {
			return;
		}
		for (Purchase p : purchases) {
			String sku = p.getSku();
			if (null == sku || 0 >= sku.length()) {
				System.out.println("G_P sP bogus sku:" + sku);
				continue;
			}
			boolean isConsumable = isConsumable(sku);			
			if (isConsumable) {
				consumablePurchases.add(p);
			} else {
				nonConsumablePurchases.add(p);
			}
		}
	}
	
	/**
	 * синхронно; должен вызываться в отдельном потоке
	 */
	private final boolean verifyPurchaseOnline(Purchase purchase) {
		try {
			if (debug) {
				System.out.println("G_P vPO: " + purchase);
			}
			if (null != purchase) {
				// небольшая задержка
				SystemClock.sleep(50);
				
				final String SEPARATOR = ",";
				final String sku = purchase.getSku();
				final String token = purchase.getToken();
				final String time = "" + purchase.getPurchaseTime();
				final String tag = purchase.getDeveloperPayload();
			
				// формируем dParamSrc (параметр data)
				String dParamSrc = activity.getPackageName() + SEPARATOR + sku + SEPARATOR + token;
				if (debug) {
					System.out.println("G_P vPO dParamSrc='" + dParamSrc + "'");
				}
				String dParamStr = Base64.encode(dParamSrc.getBytes());
				
				// формируем параметр sign и sParamSrc
				String sParamSrc = Utils.MD5(dParamStr) + time + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID;
				if (debug) {
					System.out.println("G_P vPO sParamSrc='" + sParamSrc + "'");
				}
				String sParamStr	= Utils.MD5(sParamSrc);
				
				// формируем ожидаемый в ответ pParamSrc
				final String pParamSrc = dParamStr + time + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + new String(TRUE);
				if (debug) {
					System.out.println("G_P vPO pRespSrc='" + pParamSrc + "'");
				}
				final String pParamStr = Utils.MD5(pParamSrc);					
				
				// собираем строку запроса
				String url = (null == vrfyUrl || 0 >= vrfyUrl.length()) ? (new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT)) : vrfyUrl;
				// Adds a separator only when needed: a URL without "?" gets "?", one that already
				// has a query gets "&", and one ending in "?" or "&" is left as is.
				if (!(url.endsWith("?") || url.endsWith("&"))) {
					if (url.contains("?")) {
						url += "&";
					} else {
						url += "?";
					}
				}
				String urlAppend = new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);
						url = (url + urlAppend)
						.replace("[d]",	urlEncode(dParamStr))
						.replace("[s]",	urlEncode(sParamStr))
						.replace("[t]",	urlEncode(time))
						.replace("[gid]", urlEncode(gameId))
						.replace("[sid]", urlEncode(VERIFY_PURCHASE_ONLINE_STORE_ID + ""))
						.replace("[tag]", urlEncode(null == tag? "" : tag));
				if (debug) {
					System.out.println("G_P vPO URL='" + url + "'");
				}
				
				// выполняем запрос и сравниваем ответ с ожидаемым
				byte[] respData = Utils.httpRequest(url);
				if (debug) {
					System.out.println("G_P vPO respData='" + respData + "' length=" + (null == respData? -1 : respData.length));
				}
				if (null != respData && respData.length > 0) {
					String resp = new String(respData);
					if (debug) {
						System.out.println("G_P vPO resp='" + pParamStr + " <|> " + resp + "'");
					}
					// Exact string comparison: any extra whitespace or a newline in the response
					// makes verification fail.
					boolean r = pParamStr.equals(resp);
					System.out.println("G_P vPO r-" + (r ? 1 : 0));
					return r;
				}
			}
		} catch (Exception e) {
			System.out.println("G_P vPO exc=" + e);
			e.printStackTrace();
		}			
		return false;
	}
	
	/**
	 * Does nothing if the helper is not ready or was disposed, and ignores purchases with an empty
	 * SKU.
	 */
	private final void processPurchase(final Purchase purchase) {
		if (debug) {
			System.out.println("G_P pP: " + purchase);
		}
		try {
			// если помощник освобождён или не готов
			if (null == getHelper()) {
				return;
			}
		    // обработка покупки
			String sku = purchase.getSku();
			if (null != sku && 0 < sku.length()) {
				boolean isConsumable = isConsumable(sku);
				
				if (isConsumable) {
					processConsumablePurchase(purchase, true);
				} else {
					processNonConsumablePurchase(purchase);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Adds the SKU without a duplicate check, then reports onPurchase and saves in finally, so the
     * list is written even if the listener throws.
     */
    private final void processNonConsumablePurchase(final Purchase purchase) {
		synchronized (alreadyPurchasedNonConsumable) {
			try {
				String sku = purchase.getSku();		
				String tag = purchase.getDeveloperPayload();
				alreadyPurchasedNonConsumable.add(sku);
				stateListener.onPurchase(sku, tag);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				savePurchasedProducts();
			}
		}
    }
    
    /**
     * onPurchase is reported only after consume succeeds. A failure builds an Error from the
     * helper's result or a fixed code and is reported only when reportErrors is true.
     */
    private final void processConsumablePurchase(final Purchase purchase, boolean reportErrors) {
    	// если помощник освобождён
    	if (null == mHelper) {
    		return;
    	}    	
	    String sku = purchase.getSku();
	    String tag = purchase.getDeveloperPayload();
	    Error error = null;
    	// попытка завершить покупку
		try {
			mHelper.consume(purchase);
		} catch (IabException e) {
			if (debug) {
				System.out.println("...G_P ppp cons err1: " + e);
			}
			e.printStackTrace();
			IabResult result = e.getResult();
			// 101 equals GPIAP_ERROR_ONLINE_VERIFY_FAILED, so isOnlineVerifyFailed also returns
			// true for this error.
			error = (null == result) ? new Error(101, null) : new Error(result);
		} catch (Exception e) {
			System.out.println("...G_P ppp cons err2: " + e);
			e.printStackTrace();
			error = new Error(102, null);
		}
	    if (null != error) {
		    if (reportErrors) {
		    	stateListener.onError(sku, error);
		    }
		} else {
		    stateListener.onPurchase(sku, tag);
		}
    }    
    
    /**
     * A null map, a missing key or a null value throws inside the try and is swallowed, so any SKU
     * without an explicit true is treated as non-consumable.
     */
    private boolean isConsumable(String sku) {
		boolean isConsumable = false;
		try {
			isConsumable = consumableFlags.get(sku).booleanValue();
		} catch (Exception e) {			
		}
		return isConsumable;
    }
	
	/**
	 * Reports only a null or failed result. The SKU comes from the purchase when it has one,
	 * otherwise from the captured activeSku; a null result becomes GPIAP_ERROR_DEFAULT.
	 */
	private final void handleError(IabResult result, Purchase purchase, String activeSku) {
		// обработка ошибок
		try {
			if (null == result || result.isFailure()) {
				String skuTmp = (null == purchase) ? null : purchase.getSku();
				String sku = (null != skuTmp) ? skuTmp : activeSku;
				Error err = new Error(result);
				stateListener.onError(sku, err);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Stored format: a count written with writeInt, then each SKU written with writeUTF, with the
	 * bytes Base64-encoded into one string entry. commit writes synchronously, on whatever thread
	 * calls this.
	 */
	private final void savePurchasedProducts() {
		// save
		synchronized (alreadyPurchasedNonConsumable) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(alreadyPurchasedNonConsumable.size());
				for (int i = 0; i < alreadyPurchasedNonConsumable.size(); i++) {
					dos.writeUTF(alreadyPurchasedNonConsumable.elementAt(i));
				}
				String encoded = new String(Base64.encode(bos.toByteArray()));
				SharedPreferences prefs = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(RMS_NAME, encoded);
				editor.commit();
			} catch (Exception e) {
				if (debug) {
					System.out.println("G_P ssp err");
				}
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the format written by savePurchasedProducts. The list is cleared first, so a missing
	 * entry leaves it empty; an error while decoding leaves whatever SKUs were read before it.
	 */
	private final void loadPurchasedProducts() {
		// load
		synchronized (alreadyPurchasedNonConsumable) {
			try {
				alreadyPurchasedNonConsumable.clear();
				SharedPreferences prefs = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
				String encoded = prefs.getString(RMS_NAME, null);

				if (null != encoded) {
					byte decodedBytes[] = Base64.decode(encoded);
					if (null != decodedBytes && 0 < decodedBytes.length) {
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decodedBytes));
						int cnt = dis.readInt();
						for (int i = 0; i < cnt; i++) {
							String sku = dis.readUTF();
							alreadyPurchasedNonConsumable.addElement(sku);
						}
					}
				}				
			} catch (Exception e) {
				if (debug) {
					System.out.println("G_P lpp err");
				}
			}
		}
	}

	/**
	 * Holds the list lock across clear and save, so no other thread sees the cleared list before
	 * it is written.
	 */
	private final void clearPurchasedProducts() {
		synchronized (alreadyPurchasedNonConsumable) {
			alreadyPurchasedNonConsumable.clear();
			savePurchasedProducts();
		}
	}

	/**
	 * Encodes as UTF-8 form data and then turns "+" into "%20", so "a b" becomes "a%20b". Null is
	 * returned unchanged.
	 */
	private static final String urlEncode(String data) {
		if (null != data) {
			try {
				String encoded = URLEncoder.encode(data, "UTF-8");
				data = encoded.replace("+", "%20");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/*
	 *  ------------- INTERFACES AND CLASSES ---------------------------------
	*/
	
	/*
	 *                StateListener
	 */
	public static interface StateListener {
		/**
		 * Called once per setup attempt, from the helper's setup callback.
		 */
		public void onInited(boolean success);
		/**
		 * sku may be null when neither the purchase nor activeSku supplied one.
		 */
		public void onError(String sku, Error error);
		public void onPurchase(String sku, String tag);
		/**
		 * Called for a saved SKU that an inventory result no longer lists; the SKU has already
		 * been removed from the saved list.
		 */
		public void onRefund(String sku);
		/**
		 * Called only after online verification of an owned non-consumable that was not in the
		 * saved list.
		 */
		public void onRestore(String sku, String tag);
		/**
		 * Called on a background thread with an empty array when no details were found, or with
		 * null after an unexpected failure.
		 */
		public void onGotSkuDetails(ProductInfo[] products);		
	}
	
	/*
	 *                 Error
	 */
	public static final class Error {
		/**
		 * Holds either an IabResult response code or one of this class's fixed codes.
		 */
		private int code = 0;
		private String message = null;
		
		private Error(int code, String message) {
			this.code = code;
			this.message = message;
		}
		
		private Error(IabResult r) {
			code = (null == r) ? GPIAP_ERROR_DEFAULT : r.getResponse();
			message = (null == r) ? null : r.getMessage();
		}
		
		public int getCode() {
			return code;
		} 
		
		public String getMessage() {
			return message;
		}
		
		/**
		 * Matches the two response codes that this code treats as a user cancellation.
		 */
		public boolean isUserCanceled() {
			return (code == 1
					|| code == -1005);
		}
		
		public boolean isOnlineVerifyFailed() {
			return code == GPIAP_ERROR_ONLINE_VERIFY_FAILED;
		}
	}
	
	/*
	 *                PurchaseResponseCode
	 */
	public enum PurchaseResponseCode {		
		OK,
		PRODUCT_NOT_SUPPORTED,
		NOT_INITED,
		GENERAL_ERROR,
		IN_PROGRESS;
		
		public final boolean isSuccess() {
			return this == OK;
		}
	}	
	
	/*
	 *                ProductInfo
	 */
	public static class ProductInfo {
		/** 
		 * SKU of the product 
		 */
		public String sku = null;
		/** 
		 * formatted price of the item
		 */
		public String price = null;
		/** 
		 * localized name of the product 
		 */
		public String name = null;
		/** 
		 * localized description of the product 
		 */
		public String description = null;
		/** 
		 * price in whole currency units
		 */
		public String priceAmount = null;
		/** 
		 * ISO 4217 currency code for price 
		 */
		public String priceCurrencyCode = null;
		
		public ProductInfo() {			
		}	
		
		public ProductInfo(String sku, String price, String name, String description, String priceAmount, String priceCurrencyCode) {
			this.sku = sku;
			this.price = price;
			this.name = name;
			this.description = description;
			this.priceAmount = priceAmount;
			this.priceCurrencyCode = priceCurrencyCode;
		}
		
		public String toString() {
		    return ("{PI: '" + sku + "', '" + price + "','" + name + "','" + description + "','" + priceAmount + "','" + priceCurrencyCode + "'}");
	    } 
	}
 	
	/**
	 * Integer division drops the fraction: 1990000 micros gives "1", and 990000 gives "0".
	 */
	private static final String priceAmountMicrosToString(long pam) {
		String ret = null;
		try {
			final long SCALE = 1000000L;	// 1 000 000 micro-units equal one unit of the currency
			String amount = (pam / SCALE) + "";
			System.out.println("Google Play priceAmountMicrosToString: " + amount);
			ret = amount;
		} catch (Exception e) {
			System.out.println("G_P priceAMTFPS exc!");
			e.printStackTrace();
		}		
		return ret;
	}

 	
 	/*
 	 *     PROGRESS DIALOG
 	 */
    private final void showProgressDialog() {
		// Posted to the UI thread because the dialog must be created there; the null check keeps
		// repeated calls from stacking dialogs. The dialog is indeterminate and cannot be
		// cancelled by the user.
		activity.runOnUiThread(new Runnable() { 
			public void run() {
				if (null == progressDialog) {
					progressDialog = ProgressDialog.show(activity, null, "Google Play", true, false);
				}
			}
		});		
		Thread.yield();
    }
    
    private final void hideProgressDialog() {
		// Safe to call when no dialog is shown; clearing the field lets the next
		// showProgressDialog create a fresh one.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (null != progressDialog) {
					progressDialog.dismiss();
					progressDialog = null;
				}					
			}
		});
		Thread.yield();		
    }


}
