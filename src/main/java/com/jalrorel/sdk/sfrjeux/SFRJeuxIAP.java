/*
 * Wraps the PXInapp payment library in one process-wide instance that reports store events to a
 * StateListener. init checks the options and loads the saved list of owned non-consumable ids from
 * SharedPreferences. It then creates the PXInapp session on the UI thread and registers this
 * object as the payment callback. Once that succeeds, a worker thread reports product details and
 * replays the payment status of every key in consumableFlags. purchase starts one payment at a
 * time, tracked by activeSku, and onPayment routes the result to purchase handling or to an error
 * dialog. The dialog's button is what calls onError.
 */
package com.jalrorel.sdk.sfrjeux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The single instance is also the PaymentCallback handed to PXInapp.setPaymentCallback, so its
 * onPayment receives payment results. Its mutable fields are shared by the calling thread, the UI
 * thread and the worker threads started below.
 */
public final class SFRJeuxIAP implements PXInapp.PaymentCallback {
	
	/**
	 * Pairs a numeric status with a display message; instances are only built inside this class.
	 */
	public static final class Error {
		private int code = 0;
		private String message = null;
		
		private Error(int code, String message) {
			this.code = code;
			this.message = message;
		}

		private Error(int code) {
			// The message comes from getErrorString, which prefers PXInapp's own text and
			// otherwise falls back to a fixed name or "Error <code>".
			this(code, getErrorString(code));
		}

		public int getCode() {
			return code;
		}
		public String getMessage() {
			return message;
		}
		public boolean isUserCanceled() {
			return false;
		}
	}
	//=============================================================
    public static interface StateListener {
        /**
         * Called from a worker thread. prds is an empty array when consumableFlags is null or
         * empty, and null if building the array threw.
         */
        public void onGotSkuDetails(SFRJeuxIAP.ProductInfo[] prds);
        /**
         * Called on the UI thread. onPurchase and onRefund come from worker threads, and onError
         * comes from the dialog click on the UI thread.
         */
        public void onInited(boolean success);
        public void onPurchase(String prdSku);
        public void onError(String prdSku, SFRJeuxIAP.Error err);
        public void onRefund(String prdSku);
    }
    //=============================================================
    public static class ProductInfo {
        /**
         * queryProductsDetails fills sku with the consumableFlags key, fills price and description
         * from PXInapp, and leaves name null.
         */
        public String sku = null;
        public String price = null;
        public String name = null;
        public String description = null;
        
        public ProductInfo() {
        }

        public ProductInfo(String sku, String price, String name, String description) {
            this.sku = sku;
            this.price = price;
            this.name = name;
            this.description = description;
        }
        
        @Override
        public String toString() {
        	return "{PI: '" + sku + "', '" + price + "','" + name + "','" + description + "'}";
        }
    }
    //=============================================================
    public static class Options {
        public String key = null;
        /**
         * Keys are product ids written as decimal strings, and true marks a product as consumable.
         * Only these keys are queried at startup. isConsumable treats a missing key as
         * non-consumable.
         */
        public Hashtable<String, Boolean> consumableFlags = null;
        public StateListener stateListener = null;
        /**
         * Passed as the last argument of PXInapp.create.
         */
        public boolean test = false;
    }
    //=============================================================
    public enum PurchaseResponseCode {
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR,
        IN_PROGRESS,
        ;
        
        public final boolean isSuccess() {
            return (this == OK);
        }
    }
    //=============================================================
    private static final String RMS_NAME = new String(new byte[]{115, 110, 56, 112, 83, 70, 82, 74, 95, 70, 70, 50, 48, 49, 52, 49, 49});
    /**
     * Prefix for log lines and for the messages of exceptions thrown by init.
     */
    private static final String DEBUG_TAG = new String(new byte[]{83, 74, 95, 73});

    /**
     * Created lazily in the synchronized getInstance; volatile makes the published reference
     * visible to other threads.
     */
    private static volatile SFRJeuxIAP inst = null;
    
    private Activity activity = null;
    private StateListener stateListener = null;
    /**
     * Ids of owned non-consumables. Every read and write locks on this object, and
     * savePurchasedProducts persists it.
     */
    private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>();
    private Hashtable<String, Boolean> consumableFlags = null;
    /**
     * bInited is set synchronously by init and cleared by deinit. bReady is set only after
     * setPaymentCallback returns 1. Worker threads need both before doing any work.
     */
    private boolean bInited = false;
    private boolean bReady = false;
    private boolean debug = false;
    /**
     * Id of the payment awaiting onPayment. While it is non-null, purchase answers IN_PROGRESS.
     */
    private String activeSku = null;
    
    private SFRJeuxIAP() {
        // no-op
    }
    
    public static synchronized SFRJeuxIAP getInstance() {
        if (inst == null) {
            inst = new SFRJeuxIAP();
        }
        return inst;
    }
    
    /**
     * A call while activity is set throws IllegalStateException; after deinit, init may run again.
     * The method returns before PXInapp exists, and readiness is reported later through onInited.
     */
    public synchronized void init(final Activity cntxt, final Options opts, final boolean _debug) {
        if (activity != null) {
            throw new IllegalStateException(DEBUG_TAG + " inited");
        }
        
        if (opts == null) {
            throw new NullPointerException(DEBUG_TAG + " null options");
        }
        if (cntxt == null) {
            throw new NullPointerException(DEBUG_TAG + " null cntxt");
        }
        // A key made only of whitespace is rejected like a null key.
        if (opts.key == null || opts.key.trim().length() == 0) {
            throw new NullPointerException(DEBUG_TAG + " null key");
        }
        if (opts.stateListener == null) {
            throw new NullPointerException(DEBUG_TAG + " null lst");
        }
        
        activity = cntxt;
        debug = _debug;
        consumableFlags = opts.consumableFlags;
        stateListener = opts.stateListener;
        bInited = true;
        // Loaded before the UI runnable is posted, so the status replay started after readiness
        // compares against the saved list.
        loadPurchasedProducts();

        cntxt.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (_debug) {
                    System.out.println(DEBUG_TAG + " init.runOnUiThread... k='***', t=" + opts.test);
                }   
                PXInapp.create(cntxt, opts.key, 0, opts.test);
                final int pscr = PXInapp.setPaymentCallback(SFRJeuxIAP.this);
                // Only 1 counts as success. Any other value reports onInited(false) and leaves
                // bReady false, so purchase then returns NOT_INITED and the lifecycle methods do
                // nothing.
                if (pscr == 1) {
                    bReady = true;
                    if (stateListener != null) {
                        stateListener.onInited(true);
                    }
                    // The details and status queries run off the UI thread. Details are reported
                    // first, then status processing begins.
                    new Thread() {
                        @Override public void run() {
                            if (!isReadyToWork()) {
                                return;
                            }
                            queryProductsDetails();
                            queryProductsStatus();
                        }
                    }.start();
                } else {
                    System.out.println(DEBUG_TAG + "  init.runOnUiThread ERROR: " + pscr);
                    if (stateListener != null) {
                        stateListener.onInited(false);
                    }
                }
            }
        });
        Thread.yield();
    }
    
    /**
     * Only bInited and activity are reset. bReady and the PXInapp session are left as they are, so
     * isReadyToWork turns false and init may be called again.
     */
    public synchronized void deinit() {
        bInited = false;
        activity = null;
    }
    
    /**
     * prdSku must be a decimal product id. For example "12" becomes initiatePayment(12), while
     * "abc" parses to the default -1 and yields PRODUCT_NOT_SUPPORTED.
     */
    public synchronized PurchaseResponseCode purchase(final String prdSku, final String extraInfo) {
        if (debug) {
            System.out.println(DEBUG_TAG + " p(" + prdSku + ", " + extraInfo + ")...");
        }
        PurchaseResponseCode res = PurchaseResponseCode.GENERAL_ERROR;
        // The do/while(false) lets each failed check break out to the shared logging and return.
        do {
            if (!isReadyToWork()) {
                res = PurchaseResponseCode.NOT_INITED;
                break;
            }
            
            if (prdSku == null || prdSku.length() == 0) {
                res = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
                break;
            }
            
            if (activeSku != null) {
                res = PurchaseResponseCode.IN_PROGRESS;
                break;
            }

            final int psku = str2int(prdSku, -1);
            if (psku != -1) {
                try {
                    // Set before the call so onPayment can use it. It holds the parsed number, so
                    // "007" is stored as "7".
                    activeSku = "" + psku;
                    final int pscr = PXInapp.initiatePayment(psku);
                    // Any non-negative result counts as a started payment.
                    if (pscr >= 0) {
                        res = PurchaseResponseCode.OK;
                    } else {
                        activeSku = null;
                        System.out.println(DEBUG_TAG + "  p(" + prdSku + ", " + extraInfo + ") ERROR: " + pscr);
                        // For -116 the stored purchases are re-synced and the result stays
                        // GENERAL_ERROR. -1 maps to IN_PROGRESS, and other negative values give
                        // GENERAL_ERROR.
                        if (pscr == -116) {
                            restorePurchases();
                        } else if (pscr == -1) {
                            res = PurchaseResponseCode.IN_PROGRESS;
                        }
                    }
                } catch (Exception e) {
                    // Cleared so a thrown exception does not leave later purchases blocked; the
                    // result stays GENERAL_ERROR.
                    activeSku = null;
                    System.out.println(DEBUG_TAG + " p(" + prdSku + ", " + extraInfo + ") exc=" + e);
                    e.printStackTrace();
                }
            } else {
                res = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
            }
        } while (false);
        
        if (debug) {
            System.out.println(DEBUG_TAG + "  p() result:" + res);
        }
        return res;
    }
    
    /**
     * Runs on a new thread. The saved non-consumable list is emptied and saved before querying, so
     * processInventoryProc sees every paid non-consumable as new and calls onPurchase for it
     * again. Because the list starts empty, no refunds can be reported. Paid consumables are
     * cleared and reported as well.
     */
    public void restorePurchases() {
        new Thread() {
            @Override public void run() {
                if (!isReadyToWork()) {
                    return;
                }
                clearPurchasedProducts();
                queryProductsStatus();
            }
        }.start();
    }
    
    public void onPause() {
        // Lifecycle calls reach PXInapp only after bReady, that is after setPaymentCallback
        // returned 1.
        if (bReady) {
            PXInapp.pause();
        }
    }
    
    public void onResume() {
        if (bReady) {
            PXInapp.resume();
        }
    }
    
    public void onDestroy() {
        if (bReady) {
            PXInapp.destroy();
        }
    }
    
    // implementation of PaymentCallback
    public void onPayment(final PXInappProduct pxInappProduct, final int status) {
        // The pending id is read and cleared at once, so a new purchase can start. The captured
        // value serves as the product id when the callback carries none.
        final String cstr = activeSku;
        activeSku = null;
        // Processing moves to a new thread because it calls PXInapp and the listener.
        new Thread() {
            @Override public void run() {
                if (!isReadyToWork()) {
                    return;
                }
                do {
                    try {
                        if (debug) {
                            System.out.println(DEBUG_TAG + " onPayment(" + pxInappProduct + ", " + status + ")");
                        } else {
                            System.out.println(DEBUG_TAG + " oP-" + ((pxInappProduct == null) ? 0 : 1) + '/' + status);
                        }
                        // A null product or a negative status goes to handleError, and so does an
                        // exception thrown while processing.
                        if (pxInappProduct == null || status < 0) {
                            break;
                        }
                        processPurchase(pxInappProduct);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (false);
                
                // Uses the callback's product id when it is non-negative, otherwise the captured
                // activeSku, which may be null.
                String pCode = cstr;
                if (pxInappProduct != null && pxInappProduct.id >= 0) {
                    pCode = "" + pxInappProduct.id;
                }
                // handleError acts only when status is below zero, so a null product with a
                // non-negative status ends with just the log line.
                handleError(pxInappProduct, status, pCode);
            }
        }.start();
    }
    
    //------------------------------------------------------------------------------------------------------------------
    private final boolean isReadyToWork() {
        return bReady && bInited;
    }
    //------------------------------------------------------------------------------------------------------------------
    private void queryProductsStatus() {
        // Builds the list of ids whose checkPayment status is non-negative. Empty and non-numeric
        // keys are skipped. If consumableFlags is null or empty, bprds stays null and
        // processInventory is not called, so no refunds are reported either.
        try {
            /*
             * Check the payment of each product of consumableFlags and pass the bought ones to processInventory
             */
            List<String> bprds = null;
            do {
                if (consumableFlags == null || consumableFlags.size() <= 0) {
                    break;
                }
                bprds = new ArrayList<String>();
                Enumeration<String> sku = consumableFlags.keys();
                while (sku.hasMoreElements()) {
                    String prd = sku.nextElement();
                    if (prd == null || prd.length() <= 0) {
                        continue;
                    }
                    if (debug) {
                        System.out.println(DEBUG_TAG + " qPS:  mS.a(" + prd + ")");
                    }
                    
                    final int sid = str2int(prd, -1);
                    if (sid < 0) {
                        System.out.println("... " + DEBUG_TAG + " qPS err: bogus sku '" + prd + "'");
                        continue;
                    }
                    int status = PXInapp.checkPayment(sid);
                    
                    if (status >= 0) {
                        // Stored as the parsed number in decimal form.
                        bprds.add(sid + "");
                    } else {
                        if (debug) {
                            System.out.println("... " + DEBUG_TAG + " qPS ('" + prd + "') FALSE : " + status + " / " + getErrorString(status));
                        }
                    }
                }
            } while (false);
            if (bprds != null) {
                processInventory(bprds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private void queryProductsDetails() {
        // prds stays null if an exception occurs before the array is built, and the listener is
        // still called with it.
        ProductInfo[] prds = null;
        try {
            Vector<ProductInfo> v = new Vector<ProductInfo>();
            /*
             * Collect the details of each product of consumableFlags and pass them to the listener
             */
            do {
                if (consumableFlags == null || consumableFlags.size() <= 0) {
                    break;
                }
                Enumeration<String> sku = consumableFlags.keys();
                while (sku.hasMoreElements()) {
                    String prd = sku.nextElement();
                    if (prd == null || prd.length() <= 0) {
                        continue;
                    }
                    if (debug) {
                        System.out.println(DEBUG_TAG + " qPD:  mS.a(" + prd + ")");
                    }

                    final int sid = str2int(prd, -1);
                    if (sid < 0) {
                        System.out.println("... " + DEBUG_TAG + " qPD err: bogus sku '" + prd + "'");
                        continue;
                    }
                    final PXInappProduct p = PXInapp.getInappProduct(sid);
                    if (p == null) {
                        System.out.println("... " + DEBUG_TAG + " qPD ('" + prd + "') err: can't find inapp product - " + sid);
                        continue;
                    }
                    ProductInfo dtls = new ProductInfo();
                    dtls.sku = prd;
                    dtls.price = p.priceString;
                    dtls.name = null;
                    dtls.description = p.descriptionString;
                    
                    v.add(dtls);
                    
                    if (debug) {
                        System.out.println(DEBUG_TAG + " pSD *** dtls:'" + dtls + "'");
                    }
                }
            } while (false);
            
            // The order follows Hashtable enumeration, which does not keep insertion order.
            prds = new ProductInfo[v.size()];
            for (int i = 0; i < prds.length; i += 1) {
                prds[i] = v.elementAt(i);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stateListener != null) {
            stateListener.onGotSkuDetails(prds);
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private String getRMSName() {
        return RMS_NAME;
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void processInventory(final List<String> boughtP) {
        // Reconciliation runs on yet another thread, so the querying thread returns at once.
        new Thread() {
            @Override public void run() {
                processInventoryProc(boughtP);
            }
        }.start();
        Thread.yield(); 
    }
    
    /**
     * boughtP is the full set of ids currently paid for. Example: saved non-consumables [3,5] and
     * bought [5,8] give onPurchase("8") and onRefund("3"), and [5,8] is saved. Consumables go
     * through processConsumablePurchase with isNewPurchase false, so their failures show no
     * dialog.
     */
    private final void processInventoryProc(final List<String> boughtP) {
        if (debug) {
            System.out.println(DEBUG_TAG + " pIP:" + boughtP);
        }
        try {
            boolean wereChanges = false;
            final Vector<String> noncons = new Vector<String>();
            final Vector<String> cons = new Vector<String>();
            separatePurchases(boughtP, cons, noncons);
            synchronized(alreadyPurchasedNonConsumable) {
                try {
                    // add new entries
					for (final String p : noncons) {
                        if (!alreadyPurchasedNonConsumable.contains(p)) {
                            alreadyPurchasedNonConsumable.add(p);
                            wereChanges = true;
                            stateListener.onPurchase(p);
                        }
                    }
                    // remove not purchased - to get refunds processed
                    for (final Iterator<String> ie = alreadyPurchasedNonConsumable.iterator(); ie.hasNext(); ) {
                        final String p = ie.next();
                        if (!noncons.contains(p)) {
                            if (debug) {
                                System.out.println("..." + DEBUG_TAG + " pIP rfnd: " + p);
                            }
                            ie.remove();
                            wereChanges = true;
                            stateListener.onRefund(p);
                        }
                    }
                } catch (Exception nce) {
                    System.out.println("..." + DEBUG_TAG + " pIP NC exc: " + nce);
                    nce.printStackTrace();
                } finally {
                    // Saving sits in finally, so the stored list matches memory even when a
                    // listener call threw partway.
                    if (wereChanges) {
                        savePurchasedProducts();
                        wereChanges = false;
                    }
                }
            }
                
            for (final String p : cons) {
                processConsumablePurchase(p, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void separatePurchases(final List<String> boughtP, final Vector<String> cons, final Vector<String> noncons) {
        // Null arguments do nothing; an empty sku is logged and dropped.
        if (boughtP == null || cons == null || noncons == null) {
            return;
        }
		for (final String sku : boughtP) {
            if (sku == null || sku.length() <= 0) {
                System.out.println(DEBUG_TAG + " sP bogus sku:" + sku);
                continue;
            }
            if (isConsumable(sku)) {
                cons.add(sku);
            } else {
                noncons.add(sku);
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void processPurchase(final PXInappProduct pxInappProduct) {
        if (debug) {
            System.out.println(DEBUG_TAG + " pP: " + pxInappProduct);
        }

        try {
            if (!isReadyToWork()) {
                return;
            }
            // The product id becomes a decimal string and is routed by isConsumable.
            final String pcode = "" + pxInappProduct.id;
            if (isConsumable(pcode)) {
                processConsumablePurchase(pcode, true);
            } else {
                processNonConsumablePurchase(pcode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void processNonConsumablePurchase(String pcode) {
        // Recorded and saved right away, without waiting for an inventory query. The save in
        // finally still runs if the listener throws.
        synchronized(alreadyPurchasedNonConsumable) {
            try {
                alreadyPurchasedNonConsumable.add(pcode);
                stateListener.onPurchase(pcode);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                savePurchasedProducts();
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void processConsumablePurchase(final String platformProductName, boolean isNewPurchase) {
        if (debug) {
            System.out.println(DEBUG_TAG + " processConsumablePurchase(" + platformProductName + ", " + isNewPurchase + ")");
        }

        // onPurchase is reported only when PXInapp.clearPayment returns a non-negative status. A
        // non-numeric name is passed to it as -1.
        if (!isReadyToWork()) {
            return;
        }

        Error err = null;
        try {
            final int status = PXInapp.clearPayment(str2int(platformProductName, -1));
            if (status < 0) {
                System.out.println("... " + DEBUG_TAG + " ppp cons err1: " + status);
                err = new Error(status);
            }
        } catch (Exception e) {
            System.out.println("... " + DEBUG_TAG + " ppp cons err2: " + e);
            e.printStackTrace();
            // Built with a null message, so the dialog shows "unknown error".
            err = new Error(102, null);
        }
        if (err != null) {
            // Failures reach the user and onError only for new purchases; during an inventory
            // replay they are only logged.
            if (isNewPurchase) {
                showErrorMessageAndCallListener(platformProductName, err, stateListener);
            }
        } else {
            stateListener.onPurchase(platformProductName);
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private boolean isConsumable(final String platformProductName) {
        // A missing key, a null map or a null value all throw here and give false, so anything not
        // flagged true is handled as non-consumable.
        boolean res = false;
        try {
            res = consumableFlags.get(platformProductName).booleanValue();
        } catch (Exception e) {
            // will return false
        }
        return res;
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void handleError(final PXInappProduct pxInappProduct, final int status, final String platformProductNameSrc) {
        if (debug) {
            System.out.println(DEBUG_TAG + " handleError(" + pxInappProduct + ", " + status + ", " + platformProductNameSrc + ")");
        } else {
            System.out.println(DEBUG_TAG + " hE-" + ((pxInappProduct == null) ? 0 : 1) + '/' + status);
        }
        // A status of zero or more is only logged. The product name comes from the callback
        // product, else from the fallback argument.
        if (status < 0) {
            try {
                String platformProductName = (pxInappProduct == null) ? null : ("" + pxInappProduct.id);
                if (platformProductName == null) {
                    platformProductName = platformProductNameSrc;
                }
                showErrorMessageAndCallListener(platformProductName, new Error(status), stateListener);
            } catch (Exception e) {
                System.out.println(DEBUG_TAG + " hE-exception");
                e.printStackTrace();
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void showErrorMessageAndCallListener(final String platformProductName, final Error err, final StateListener _stateListener) {
        if (debug) {
            System.out.println(DEBUG_TAG + " showErrorMessageAndCallListener(" + platformProductName + ", " + err + ", " + _stateListener + ")");
        } else {
            System.out.println(DEBUG_TAG + " sEMACL-(" + platformProductName + ", " + err + ", " + _stateListener + ")");
        }
        // An empty or missing message becomes "unknown error", and the button label falls back to
        // "OK" when PXInapp supplies no text.
        String m = (err == null) ? null : err.getMessage();
        if (m == null || m.length() < 1) {
            m = "unknown error";
        }
        String ok = PXInapp.getUIText(43);
        if (ok == null || ok.length() < 1) {
            ok = "OK";
        }
        final String message = m;
        final String OK = ok;
        
        // The dialog cannot be cancelled, so its button is the only way to close it. The listener
        // is told of the error only when the user taps it.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (debug) {
                    System.out.println(DEBUG_TAG + " sEMACL-MB-runOUT m='" + message + "', OK='" + OK + "'");
                }   
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(OK, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (_stateListener != null) {
                            System.out.println(" " + DEBUG_TAG + " emb onClick");
                            _stateListener.onError(platformProductName, err);
                        }
                    }
                }).setCancelable(false).show();
            }
        });
        Thread.yield();
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void savePurchasedProducts() {
        // Writes an int count, then each id with writeUTF, and stores the Base64 text under
        // RMS_NAME. For example ["5"] gives 7 bytes: count 1 in four bytes, a two-byte length of
        // 1, and the byte for '5'. loadPurchasedProducts reads the same layout.
        synchronized(alreadyPurchasedNonConsumable) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(alreadyPurchasedNonConsumable.size());
                for (int i = 0; i < alreadyPurchasedNonConsumable.size(); i += 1) {
                    dos.writeUTF(alreadyPurchasedNonConsumable.elementAt(i));
                }
                String base64 = new String(Base64.encode(baos.toByteArray()));
                SharedPreferences.Editor editor = activity.getSharedPreferences(getRMSName(), Context.MODE_PRIVATE).edit();
                editor.putString(getRMSName(), base64);
                // commit writes synchronously, so the saved list is stored before the lock is
                // released.
                editor.commit();
            } catch (Exception e) {
                if (debug) {
                    System.out.println(DEBUG_TAG + " ssp err");
                }
                e.printStackTrace();
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void loadPurchasedProducts() {
        synchronized(alreadyPurchasedNonConsumable) {
            try {
                // Cleared first. A missing preference leaves the list empty, and a read error
                // keeps whatever entries were read before it; the error itself is swallowed.
                alreadyPurchasedNonConsumable.clear();
                SharedPreferences prefs = activity.getSharedPreferences(getRMSName(), Context.MODE_PRIVATE);
                String base64 = prefs.getString(getRMSName(), null);
                if (base64 != null) {
                    byte[] buf = Base64.decode(base64);
                    if (buf != null && buf.length > 0) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                        int count = dis.readInt();
                        for (int i = 0; i < count; i += 1) {
                            alreadyPurchasedNonConsumable.addElement(dis.readUTF());
                        }
                    }
                }
            } catch (Exception e) {
                if (debug) {
                    System.out.println(DEBUG_TAG + " lpp err");
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private final void clearPurchasedProducts() {
        // Clearing and saving happen under the same lock that reconciliation uses, so no inventory
        // pass can interleave.
        synchronized(alreadyPurchasedNonConsumable) {
            alreadyPurchasedNonConsumable.clear();
            savePurchasedProducts();
        }
    }
    /**
     * PXInapp's text is preferred. Otherwise -1 to -6 get fixed names, and any other status such
     * as -42 becomes "Error -42".
     */
    private static final String getErrorString(int status) {
        String ret = PXInapp.getUIPaymentErrorText(status);
        if (ret == null || ret.length() == 0) {
            ret = "Error " + status;
            switch (status) {
                case -1:
                    ret = "PAYMENT_IN_PROGRESS";
                    break;
                case -2:
                    ret = "PAYMENT_NOT_CREATED";
                    break;
                case -3:
                    ret = "PAYMENT_ERROR";
                    break;
                case -4:
                    ret = "PAYMENT_TIMEOUT";
                    break;
                case -5:
                    ret = "PAYMENT_INSUFFICIENT_CREDIT";
                    break;
                case -6:
                    ret = "PAYMENT_OFFER_NOT_AVAILABLE";
                    break;
                default:
                    break;
            }
        }
        return ret;
    }
    
    /**
     * Returns def when s is null or not an int, for example "12" gives 12 and "x" gives def. With
     * def set to -1, the input "-1" cannot be told apart from invalid input.
     */
    private static final int str2int(final String s, final int def) {
        int ret = def;
        try {
			ret = Integer.parseInt(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
    }
}
