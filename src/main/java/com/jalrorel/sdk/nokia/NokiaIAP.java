/*
 * Wraps a bound in-app billing service, reached through INokiaIAPService, as one shared instance.
 * init stores the product table, activity and listener, reloads the saved list of owned
 * non-consumables and binds the service; onServiceConnected then checks billing support on a
 * worker thread, sets bReady, reports onInited and starts requestPurchases. purchase launches a
 * buy flow whose result comes back through onActivityResult, which sends successes to consumption
 * or to the owned list and failures to onError. requestPurchases compares the service's owned
 * items with the stored non-consumables, reporting purchases and refunds, and consumes
 * consumables. The owned list is shared across threads and guarded by synchronizing on the Vector
 * itself.
 */
package com.jalrorel.sdk.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Wrapper for Nokia In-App-Purchases.
 */
public class NokiaIAP implements ServiceConnection {

    /**
     * Item type passed to every service call: isBillingSupported, getPurchases, getBuyIntent.
     */
    final static String ITEM_TYPE_INAPP = "inapp";
    static final String EXTRA_SKU = "nprdct";
    static final String EXTRA_CONSUMABLE = "nprdct";    /* same as EXTRA_SKU */

    /**
     * Used both as the preferences file name and as the key inside it, so savePurchasedProducts
     * and loadPurchasedProducts must keep reading and writing the same value.
     */
    private static final String RMS_NAME = new String(new byte[]{57, 78, 75, 65, '_', 82, 85, 'y', 55, 82, 's', 56, '0', 57, 57});

    private static final String TAG = "N_B";

    /**
     * Passed to startIntentSenderForResult; onActivityResult ignores results that carry any other
     * request code.
     */
    private static final int INTENT_REQUEST_CODE = 1331;

    /**
     * Codes returned by the service, not Activity result codes; RESULT_OK is the success value
     * checked after each service call, and the others select messages in Error.getMessageByCode.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final int RESULT_NO_SIM = 9;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NokiaIAP inst = null;

    private Activity activity = null;
    private StateListener stateListener = null;
    private INokiaIAPService mService = null;
    /**
     * Product ids of non-consumables known to be owned; loaded from and saved to preferences, and
     * changed from worker threads, so every read-modify-save is done while synchronized on this
     * Vector.
     */
    private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>();
    /**
     * Read by isConsumable; its keys are also the id list sent to getPurchases.
     */
    private Hashtable<String, Boolean> products = null /* product id -> is consumable */;
    /**
     * bBinded becomes true when bindService succeeds and false in deinit; bReady becomes true only
     * after isBillingSupported returns RESULT_OK, and until then purchase, requestPurchases and
     * onActivityResult do nothing useful.
     */
    private boolean bBinded = false;
    private boolean bReady = false;
    private boolean debug = false;

    /**
     * Private so that instances come only from getInstance.
     */
    private NokiaIAP() {
    }

    public interface StateListener {
        /**
         *
         * @param inited tells whether init has been successful
         */
        void onInited(boolean inited);

        /**
         * Called if there has been unsuccessful purchase attempt
         *
         * @param product
         * @param error purchase error
         */
        void onError(String product, Error error);

        /**
         * Called if product has been purchased
         *
         * @param product
         */
        void onPurchase(String product);

        /**
         * Called if product has been refunded
         *
         * @param product product
         */
        void onRefund(String product);
    }

    /**
     * Makes sure we have only one instance of a class.
     * @return get instance
     */
    public static synchronized NokiaIAP getInstance() {
        // The method is synchronized, so two first calls from different threads still produce one
        // instance.
        if (inst == null) {
            inst = new NokiaIAP();
        }
        return inst;
    }

    /**
     * @param products    all handled product ids, each mapped to whether
     *                    it is consumable
     * @param context     context
     * @param stateListener  bill listener
     * @param debug enable or disable debug log
     * @return init result
     */
    public synchronized boolean init(final Hashtable<String, Boolean> products, final Activity context, final StateListener stateListener, boolean debug) {
        if (products == null) {
            throw new NullPointerException(TAG + " null prdcts");
        }
        if (context == null) {
            throw new NullPointerException(TAG + " null cntxt");
        }
        if (stateListener == null) {
            throw new NullPointerException(TAG + " null lst");
        }

        this.products = products;
        this.activity = context;
        this.stateListener = stateListener;
        this.debug = debug;

        // An earlier binding is released before binding again, so repeated init calls do not stack
        // connections.
        if (bBinded) {
            try {
                deinit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(debug) {
            System.out.println(TAG + " NokiaIAP init() PRODUCTS:");
            final Enumeration<String> keysEnum = products.keys();
            while (keysEnum.hasMoreElements()) {
                final String keyName = keysEnum.nextElement();
                final Boolean value = products.get(keyName);
                System.out.println(TAG + " ... '" + keyName + "' => " + value.booleanValue());
            }
        }

        // The stored owned list is loaded before binding, so the reconciliation started after
        // connection compares against saved state rather than an empty list.
        loadPurchasedProducts();

        try {
            Intent serviceIntent = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
            serviceIntent.setPackage("com.nokia.payment.iapenabler");
            // True only means the bind request was accepted; the service itself arrives later in
            // onServiceConnected, and billing readiness is reported through onInited, not through
            // this return value.
            bBinded = activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bBinded;
    }

    /**
     * Release bill resources
     */
    public synchronized void deinit() {
        if (isDebug()) {
            System.out.println(TAG + " deinit() bBinded=" + bBinded);
        }
        // The flag is cleared before unbinding, so processConsumablePurchase and onActivityResult
        // stop acting as soon as deinit starts.
        if (bBinded) {
            bBinded = false;
            activity.unbindService(this);
            Thread.yield();
        }
    }

    /**
     * Starts purchasing a product. The outcome is reported through
     * {@link com.jalrorel.sdk.nokia.NokiaIAP.StateListener#onPurchase(String)}
     * or {@link com.jalrorel.sdk.nokia.NokiaIAP.StateListener#onError(String, Error)}.
     * <p/>
     *
     * @param pid product
     * @return product purchase attempt result
     */
    public synchronized PurchaseResponseCode purchase(String pid) {
        if (isDebug()) {
            System.out.println(TAG + " purchase(" + pid + ")");
        }

        PurchaseResponseCode response = PurchaseResponseCode.GENERAL_ERROR; /* redundant */
        // Checks run in order: not ready gives NOT_INITED, an empty or null id gives
        // PRODUCT_NOT_SUPPORTED, and anything else gives OK, which only means the flow was
        // started; the id is not checked against products, and the outcome arrives later through
        // the listener.
        if (!this.bReady) {
            response = PurchaseResponseCode.NOT_INITED;
        } else if (pid == null || pid.length() == 0) {
            response = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        } else {
            startPurchase(pid);
            response = PurchaseResponseCode.OK;
        }
        return response;
    }

    /**
     * Request a list of purchased item ids for further processing.
     * The list of purchased products is compared with list of
     * already purchased products and each of them is processed if it is consumable,
     * or not
     */
    public void requestPurchases() {
        // Returns quietly before the service is ready; onServiceConnected calls this again once
        // billing support is confirmed.
        if (!bReady) {
            return;
        }

        // Service calls run on a separate thread, so all listener callbacks made from here arrive
        // on that worker thread rather than the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (debug) {
                        System.out.println(TAG + " requestPurchases()...");
                    }

                    /* query purchases for all known product IDs */
                    ArrayList<String> itemIDs = new ArrayList<String>(products.keySet());
                    if (debug) {
                        System.out.println(TAG + " ...requestPurchases() productIdArray=" + itemIDs);
                    }
                    Bundle propertyBundle = new Bundle();
                    propertyBundle.putStringArrayList("ITEM_ID_LIST", itemIDs);
                    // The version argument 3 is the same one used in every other service call in
                    // this class.
                    Bundle onwedItemBundle = mService.getPurchases(3, activity.getPackageName(), ITEM_TYPE_INAPP, propertyBundle, null);

                    // A missing RESPONSE_CODE defaults to -1, which falls through to the error
                    // branch below.
                    int responseCode = onwedItemBundle.getInt("RESPONSE_CODE", -1);
                    if (debug) {
                        System.out.println(TAG + " ...requestPurchases() responseCode=" + responseCode);
                    }
                    if (responseCode == RESULT_OK) {
                        // owned_items is only logged; all decisions below use the purchase data
                        // list parsed into Purchase objects.
                        ArrayList<String> owned_items = onwedItemBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> responseList = onwedItemBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                        if (debug) {
                            System.out.println(TAG + " ...requestPurchases() ownedProducts=" + owned_items);
                            System.out.println(TAG + " ...requestPurchases() responseList=" + responseList);
                        }

                        // When the data list is null or empty, nothing below runs, so the stored
                        // non-consumables are left as they are and no callbacks are made.
                        if (responseList != null && responseList.size() > 0) {
                            if (debug) {
                                System.out.println(TAG + " ...requestPurchases() responseList.size()=" + responseList.size());
                            }

                            /* split into non-consumable skus and consumable purchases */
                            String sku;
                            Vector<String> newPurchasedNonConsumable = new Vector<String>();
                            Vector<Purchase> newPurchasedConsumable = new Vector<Purchase>();
                            // Each entry is parsed on its own; a null, empty or unparsable entry
                            // is logged and skipped without stopping the others.
                            for (String curJson : responseList) {
                                try {
                                    if (curJson != null && curJson.length() > 0) {
                                        Purchase curPurchase = new Purchase(curJson);
                                        if (debug) {
                                            System.out.println(TAG + " .....requestPurchases() got purchase: '" + curPurchase + "'");
                                        }

                                        sku = curPurchase.getProductId();
                                        if (sku != null && sku.length() > 0) {
                                            if (debug) {
                                                System.out.println(TAG + " .......requestPurchases() got sku: '" + sku + "' (" + isConsumable(sku) + ")");
                                            }
                                            // Ids missing from products count as non-consumable
                                            // because isConsumable returns false for them.
                                            if (isConsumable(sku)) {
                                                newPurchasedConsumable.add(curPurchase);
                                            } else {
                                                newPurchasedNonConsumable.add(sku);
                                            }
                                        } else {
                                            System.out.println("..." + TAG + " rP() bogus sku:" + sku);
                                        }
                                    } else {
                                        System.out.println("..." + TAG + " rP() bogus json:" + curJson);
                                    }
                                } catch (Exception jse) {
                                    System.out.println(TAG + " rP() json exc (" + curJson + "): " + jse);
                                }
                            }

                            /* compare with stored non-consumables: report new purchases and refunds */
                            synchronized (alreadyPurchasedNonConsumable) {
                                boolean bWasChange = false /* flag to save resulting purchase list if needed */;
                                try {
                                    /* non-consumable purchases */
                                    for (String curSku : newPurchasedNonConsumable) {
                                        if (!alreadyPurchasedNonConsumable.contains(curSku)) {
                                            alreadyPurchasedNonConsumable.add(curSku);
                                            bWasChange = true;
                                            stateListener.onPurchase(curSku);
                                        }
                                    }
                                    // Removal goes through the iterator so the Vector can shrink
                                    // while it is being walked.
                                    for (Iterator<String> iter = alreadyPurchasedNonConsumable.iterator(); iter.hasNext(); ) {
                                        String curSku = iter.next();
                                        if (!newPurchasedNonConsumable.contains(curSku)) {
                                            iter.remove();
                                            bWasChange = true;
                                            stateListener.onRefund(curSku);
                                        }
                                    }
                                } catch (Exception ncve) {
                                    if (debug) {
                                        System.out.println("..." + TAG + " rP() NC exc: " + ncve);
                                    }
                                    ncve.printStackTrace();
                                } finally {
                                    // Runs in finally, so changes made before a listener throws
                                    // are still saved.
                                    if (bWasChange) {
                                        savePurchasedProducts();
                                    }
                                }
                            }

                            /* consume purchases */
                            for (Purchase curPurch : newPurchasedConsumable) {
                                processConsumablePurchase(curPurch, false);
                            }
                        }
                    } else {
                        System.out.println(TAG + " rNCP err " + responseCode);
                    }
                } catch (Exception e) {
                    System.out.println(TAG + "rP() exc: " + e);
                    e.printStackTrace();
                }
            }
        }.start();
        Thread.yield();
    }

    public final boolean isDebug() {
        return debug;
    }

    /**
     * Notify bill lib of result returned to the activity (preferably in onActivityResult())
     * @param requestCode request code
     * @param resultCode  result code
     * @param data intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only Activity.RESULT_OK results reach onPurchseResult, so a flow that the activity
        // reports as cancelled produces no listener call here.
        if (!bReady || !bBinded) {
            return;
        }

        if (requestCode == INTENT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Throwable is caught so that nothing from purchase handling escapes into the
                    // caller's own onActivityResult.
                    onPurchseResult(data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Return Nokia IAP service handle
     */
    final INokiaIAPService getNService() {
        return mService;
    }

    /**
     * Reads the service response code and purchase data from the result intent, then either
     * processes the purchase, re-syncs owned items, or reports an error.
     */
    final void onPurchseResult(Intent data) {
        Purchase curPurch = null;
        try {
            if (debug) {
                System.out.println(TAG + " onPurchseResult(" + data + ")");
            }

            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            System.out.println(TAG + " oPR rc=" + responseCode);

            String productId = null;
            try {
                // A parse failure leaves curPurch and productId null; the branches below handle
                // both cases.
                curPurch = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                productId = curPurch.getProductId();
            } catch (Exception jsone) {
                jsone.printStackTrace();
            }

            if (responseCode == RESULT_OK) {
                if (curPurch == null) {
                    // Codes 101 and 102 have no case in getMessageByCode, so the resulting Error
                    // has a null message.
                    handleError(null, 101);
                } else if (productId == null || productId.length() == 0) {
                    handleError(null, 102);
                } else {
                    processPurchase(curPurch);
                }
            } else if (responseCode == RESULT_ITEM_ALREADY_OWNED) {
                // The stored list is emptied and saved before re-querying, so the reconciliation
                // then reports onPurchase for every non-consumable the service still lists.
                clearPurchasedProducts();
                requestPurchases();
            } else {
                // Every other code, including RESULT_USER_CANCELED, goes to onError with the
                // parsed id, which may be null.
                handleError(productId, responseCode);
            }
        } catch (Exception e) {
            System.out.println(TAG + " exc1");
            e.printStackTrace();
        }
    }

    /* ServiceConnection */

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
        System.out.println(TAG + " oSC");
        // The service check runs on a worker thread instead of the thread that delivered the
        // connection callback.
        new Thread() {
            @Override
            public void run() {
                boolean resultOk = false;
                try {
                    mService = INokiaIAPService.Stub.asInterface(service);
                    int response = -1;
                    try {
                        // A RemoteException leaves response at -1, so bReady stays false.
                        response = mService.isBillingSupported(3, activity.getPackageName(), ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if(response == RESULT_OK ) {
                        bReady = true;
                        resultOk = true;
                    } else {
                        System.out.println(TAG + " err " + response);
                    }
                } catch (Throwable t) {
                    System.out.println(TAG + " err exc:");
                    t.printStackTrace();
                }
                // onInited is called whether the check succeeded or not, with the outcome as its
                // argument.
                if (stateListener != null) {
                    stateListener.onInited(resultOk);
                }
                if (resultOk) {
                    // First sync of owned items, done only once billing is confirmed.
                    requestPurchases();
                }
            }
        }.start();
        SystemClock.sleep(10);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /**
     * Fetches the buy intent off the calling thread and launches it with INTENT_REQUEST_CODE; the
     * result reaches this class only if the activity forwards its onActivityResult here. Any
     * exception, such as a bundle without BUY_INTENT, is only printed.
     */
    private final void startPurchase(final String sku) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (isDebug()) {
                        System.out.println(TAG + " ... gBI(3, " + activity.getPackageName() + ", " + sku + ", " + ITEM_TYPE_INAPP + ", '')");
                    }
                    Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                    if (isDebug()) {
                        System.out.println(TAG + " ... gBI() buyIntentBundle=" + buyIntentBundle);
                    }
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), INTENT_REQUEST_CODE, new Intent(), 0, 0, 0);
                    Thread.yield();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        Thread.yield();
    }

    /**
     * Wraps the code in an Error and reports it; an exception from the listener is caught so the
     * calling flow carries on.
     */
    private final void handleError(final String sku, final int responseCode) {
        try {
            final Error error = new Error(responseCode);
            stateListener.onError(sku, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread and picks the handler from the product table; consumables pass
     * bNotifyOnError true, so a failed consume after a user purchase is reported.
     */
    private final void processPurchase(final Purchase purchase) {
        new Thread() {
            @Override
            public void run() {
                if (debug) {
                    System.out.println(TAG + " processPurchase purchase=" + purchase);
                }

                try {
                    if (isConsumable(purchase.getProductId())) {
                        processConsumablePurchase(purchase, true);
                    } else {
                        processNonConsumablePurchase(purchase);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
        Thread.yield();
    }

    /**
     * Format: an int count, then each id as modified UTF-8 with a two-byte length, all
     * Base64-encoded into one string. Example: {"a"} gives 4 bytes of count plus 2 bytes of length
     * plus 1 byte, 7 bytes before encoding.
     */
    private final void savePurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(alreadyPurchasedNonConsumable.size());
                for (int i = 0; i < alreadyPurchasedNonConsumable.size(); i++) {
                    dos.writeUTF(alreadyPurchasedNonConsumable.elementAt(i));
                }

                final String encodedData = new String(Base64.encode(baos.toByteArray()));
                SharedPreferences prefs = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(RMS_NAME, encodedData);
                // commit writes the preferences synchronously before returning.
                ed.commit();
            } catch (Exception e) {
                if(debug) {
                    System.out.println(TAG + " ssp err");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads back exactly the format written by savePurchasedProducts. The list is cleared first,
     * so a missing value leaves it empty; a read error is swallowed and keeps whatever ids were
     * read before it.
     */
    private final void loadPurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            try {
                alreadyPurchasedNonConsumable.clear();
                SharedPreferences prefs = this.activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
                String data = prefs.getString(RMS_NAME, null);
                if (data != null) {
                    final byte[] decodedData = Base64.decode(data);
                    if (decodedData != null && decodedData.length > 0) {
                        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decodedData));
                        final int size = dis.readInt();
                        for (int i = 0; i < size; i++) {
                            final String key = dis.readUTF();
                            alreadyPurchasedNonConsumable.addElement(key);
                        }
                    }
                }
            } catch (Exception e) {
                if(debug) {
                    System.out.println(TAG + " lpp err");
                }
            }
        }
    }

    /**
     * Empties the owned list and saves the empty state at once, so a restart does not bring the
     * old ids back.
     */
    private final void clearPurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            if (isDebug()) {
                System.out.println(TAG + " clearPurchasedProducts()");
            }
            alreadyPurchasedNonConsumable.clear();
            savePurchasedProducts();
        }
    }

    /**
     * The id is saved in finally, so it is stored even if onPurchase throws.
     */
    private final void processNonConsumablePurchase(final Purchase purchase) {
        synchronized (alreadyPurchasedNonConsumable) {
            /* remember as owned */
            try {
                String purchasedId = purchase.getProductId();
                alreadyPurchasedNonConsumable.add(purchasedId);
                stateListener.onPurchase(purchasedId);
            } catch (Exception e) {
                System.out.println(TAG + " pNCP() exc=" + e);
                e.printStackTrace();
            } finally {
                savePurchasedProducts();
            }
        }
    }

    /**
     * Consumes the purchase by product id and token. A non-OK result becomes an Error with that
     * code, and an exception becomes Error(102). Success always calls onPurchase; an error reaches
     * onError only when bNotifyOnError is true.
     */
    private final void processConsumablePurchase(final Purchase purchase, boolean bNotifyOnError) {
        // Does nothing once deinit has cleared the binding flag.
        if (!bBinded) {
            return;
        }

        if (debug) {
            System.out.println(TAG + " processConsumablePurchase(" + purchase + ", " + bNotifyOnError + ")");
        }

        Error error = null;
        try {
            final int purchaseConsumeRes = mService.consumePurchase(3, activity.getPackageName(), purchase.getProductId(), purchase.getToken());
            if (debug) {
                System.out.println(TAG + " ...processConsumablePurchase() consumePurchase res=" + purchaseConsumeRes);
            }
            if (purchaseConsumeRes != RESULT_OK) {
                error = new Error(purchaseConsumeRes);
            }
        } catch (Exception e) {
            if (debug) {
                System.out.println(TAG + " ...processConsumablePurchase e: " + e);
            }
            e.printStackTrace();
            error = new Error(102);
        }
        if (debug) {
            System.out.println(TAG + " ...processConsumablePurchase() error=" + error);
        }
        try {
            if (error != null) {
                if (!bNotifyOnError) {
                    return;
                }
                stateListener.onError(purchase.getProductId(), error);
            } else {
                stateListener.onPurchase(purchase.getProductId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For an id not in products, get returns null and unboxing it throws NullPointerException,
     * which is caught, so the result is false; the same holds when products is null.
     */
    private boolean isConsumable(String sku) {
        boolean bConsume = false;
        try {
            bConsume = products.get(sku);
        } catch (Exception ex) {
        }
        return bConsume;
    }

    /**
     * Error carries a service code and a message; when no message is given, it is taken from
     * getMessageByCode.
     */
    public static final class Error {
        private int code;
        private String message;

        /**
         * @param code    code
         * @param message message
         */
        private Error(int code, String message) {
            this.code = code;
            if (message != null) {
                this.message = message;
            } else {
                // Codes with no case below, such as 0, 1, 101, 102 or -1, leave the message null.
                this.message = getMessageByCode(code);
            }
        }

        private Error(int code) {
            this(code, null);
        }

        /**
         * @return code
         */
        public int getCode() {
            return code;
        }

        /**
         * @return message
         */
        public String getMessage() {
            return message;
        }

        /**
         * @return if user canceled an operation
         */
        public boolean isUserCanceled() {
            // Compares against the service code 1, not against an Activity result code.
            return code == RESULT_USER_CANCELED;
        }

        /**
         * @return code and message as text
         */
        @Override
        public String toString() {
            return "Error (" + getCode() + " / " + getMessage() + ")";
        }

        private String getMessageByCode(int code) {
            switch (code) {
                case RESULT_BILLING_UNAVAILABLE:
                    return "This billing API version is not supported for the type requested or billing is otherwise impossible (for example, there is no SIM card inserted).";
                case RESULT_ITEM_UNAVAILABLE:
                    return "Requested ProductID is not available for purchase.";
                case RESULT_DEVELOPER_ERROR:
                    return "Invalid arguments provided to the API.";
                case RESULT_ERROR:
                    return "Fatal error during the API action.";
                case RESULT_ITEM_ALREADY_OWNED:
                    return "Failure to purchase since item is already owned.";
                case RESULT_ITEM_NOT_OWNED:
                    return "Failure to consume since item is not owned.";
                case RESULT_NO_SIM:
                    return "Billing is not available, because there is no SIM card inserted.";
            }
            return null;
        }
    }

    /**
     * Synchronous answer from purchase(); the real purchase outcome always arrives later through
     * StateListener.
     */
    public static enum PurchaseResponseCode {
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR
    }

}
