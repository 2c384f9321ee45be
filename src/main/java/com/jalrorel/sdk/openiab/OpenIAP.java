/*
 * Wraps OpenIabHelper into a process-wide singleton that runs in-app purchases against one named
 * store and reports everything through a StateListener. init validates Options, maps SKUs, loads
 * the stored list of owned non-consumable SKUs and starts the helper setup. The callbacks then
 * drive the flow: onIabSetupFinished marks the object ready and queries inventory, and
 * onQueryInventoryFinished reports product details and syncs ownership. purchase and
 * onActivityResult go through onIabPurchaseFinished, which consumes consumables or records
 * non-consumables. Most processing runs on short-lived worker threads, while helper queries and
 * dialog changes are posted to the UI thread.
 */
package com.jalrorel.sdk.openiab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;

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

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

/**
 * Implements all three helper callbacks itself, so the helper always calls back into this single
 * instance; the shared fields below are read and written from the UI thread and from worker
 * threads.
 */
public final class OpenIAP implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {

    /**
     * Prefix of the SharedPreferences file name and key; getRMSName appends storeId to it.
     */
    private static final String RMS_NAME = new String(new byte[] { '0', 'O', 'P', 'N', 'I', 'A', 'B', '_', 'F', 'F', '0', 'x', 'A', 'F', '2', '0', '1', '4', });
    private static final byte[] TRUE = new byte[] { 't', 'r', 'u', 'e' };
    /**
     * Prepended to every log line and to the messages of exceptions thrown by init.
     */
    private static final String DEBUG_TAG = new String(new byte[] { 'O', '_', 'I', 'B' });

    private static final boolean VERIFY_PURCHASE_ONLINE = false;
    private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[] { 'h', 't', 't', 'p', ':', '/', '/', 'b', 'i', 'l', 'l', 'i', 'n', 'g', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'u', 's', 'e', 'r', 's', '/', 'a', 'p', 'i' };
    private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = new byte[] {'v', '=', '2', '&', 'a', 'c', 't', 'i', 'o', 'n', '=', 's', 't', 'o', 'r', 'e', '_', 'v', 'e', 'r', 'i', 'f', 'y', '&', 'd', 'a', 't', 'a', '=', '[', 'd', ']', '&', 's', 'i', 'g', 'n', '=', '[', 's', ']', '&', 't', 'i', 'm', 'e', '=', '[', 't', ']', '&', 'g', 'a', 'm', 'e', '_', 'i', 'd', '=', '[', 'g', 'i', 'd', ']', '&', 's', 't', 'o', 'r', 'e', '_', 'i', 'd', '=', '[', 's', 'i', 'd', ']', '&', 't', 'a', 'g', '=', '[', 't', 'a', 'g', ']' };
    private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = -2;

    private static final int GPIAP_ERROR_DEFAULT = 111;
    private static final int GPIAP_ERROR_ONLINE_VERIFY_FAILED = 101;

    /**
     * Passed to launchPurchaseFlow and matched in onActivityResult; results with any other request
     * code are ignored.
     */
    private static final int INTENT_REQUEST_CODE = 130513;

    /**
     * volatile so the instance published by the synchronized getInstance is seen by threads that
     * read it directly.
     */
    private static volatile OpenIAP inst = null;

    private String storeId = null;
    Activity activity = null;
    private StateListener stateListener = null;

    /**
     * Owned non-consumable SKUs, persisted through save/loadPurchasedProducts; the Vector is also
     * the lock that every reader and writer of the list holds.
     */
    private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>();
    /**
     * Same table object as Options.consumableFlags; its keys are the SKUs queried for details, and
     * a SKU missing from it counts as non-consumable.
     */
    private Hashtable<String, Boolean> consumableFlags = null;

    /**
     * Set only in onIabSetupFinished; purchase, restorePurchases and getHelper refuse to work
     * while it is false.
     */
    private boolean bReady = false;
    private OpenIabHelper mHelper = null;
    private boolean debug = false;
    /**
     * Lets the first processed inventory report SKU details and skips them afterwards; deinit
     * resets it so the next init reports them again.
     */
    private boolean skuDetailsProcessed = false;

    /**
     * Non-null while a purchase flow is running; purchase rejects new purchases with IN_PROGRESS
     * until onIabPurchaseFinished or a launch exception clears it.
     */
    private String activeSku = null;

    /**
     * Only read and cleared on the UI thread inside hideProgressDialog.
     */
    ProgressDialog progressDialog  = null;


    ////////////////////////////

    private OpenIAP() {
    }

    /**
     * get singleton (inits on first time call)
     */
    public static synchronized OpenIAP getInstance() {
        // Created lazily on the first call; the synchronized method keeps two threads from
        // creating two instances.
        if (inst == null) {
            inst = new OpenIAP();
        }
        return inst;
    }

    /**
     * init with options
     */
    public synchronized void init(final Activity cntxt, final Options opt, boolean debug) {
        // init may run only once per helper; deinit sets mHelper back to null, which allows a new
        // init.
        if (mHelper != null) {
            throw new java.lang.IllegalStateException(DEBUG_TAG + " inited");
        }
        if (opt == null) {
            throw new java.lang.IllegalStateException(DEBUG_TAG + " null options");
        }
        if (cntxt == null) {
            throw new java.lang.NullPointerException(DEBUG_TAG + " null cntxt");
        }
        // A blank storeId is rejected because it names the preferred store, the key owner, the SKU
        // mapping and the preferences entry.
        if (opt.storeId == null || opt.storeId.trim().length() == 0) {
            throw new java.lang.NullPointerException(DEBUG_TAG + " null storeId");
        }
        if (opt.b64k == null) {
            throw new java.lang.NullPointerException(DEBUG_TAG + " null 64");
        }
        if (opt.stateListener == null) {
            throw new java.lang.NullPointerException(DEBUG_TAG + " null lst");
        }

        // activity and storeId must be set before loadPurchasedProducts, which reads preferences
        // through the activity and names them from storeId.
        activity = cntxt;
        this.debug = debug;

        // setup fields and check prereq
        storeId = opt.storeId;
        consumableFlags = opt.consumableFlags;
        stateListener = opt.stateListener;

        // setup the states
        Logger.setLoggable(this.debug);

        // SKUs are mapped before the helper is built so the helper resolves them for this store
        // from its first request on.
        setSkuMapping(consumableFlags);

        loadPurchasedProducts();

        final OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder();
        builder.addPreferredStoreName(storeId);
        // The base64 key from Options is registered only for storeId, the single store this class
        // works with.
        builder.addStoreKey(storeId, opt.b64k);
        builder.setCheckInventory(false);
        builder.setVerifyMode(0);

        mHelper = new OpenIabHelper(activity, builder.build());
        // Asynchronous; the outcome arrives later in onIabSetupFinished, and until then bReady
        // stays false.
        mHelper.startSetup(this);
    }

    /**
     * destroy everything
     */
    public synchronized void deinit() {
        // Disposing and clearing mHelper makes every later callback and worker thread that checks
        // mHelper return early.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        skuDetailsProcessed = false;
    }

    /**
     * Start purchase flow
     */
    public synchronized PurchaseResponseCode purchase(String id, String payload) {
        // Returns only whether the flow was started; the real outcome comes later through
        // onPurchase or onError. For example, a second call before the first flow ends returns
        // IN_PROGRESS.
        PurchaseResponseCode res = PurchaseResponseCode.GENERAL_ERROR;
        do {
            if (!bReady || mHelper == null) {
                res = PurchaseResponseCode.NOT_INITED;
                break;
            }

            if (id == null || id.length() == 0) {
                res = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
                break;
            }

            // only one purchase at a time
            if (activeSku != null) {
                res = PurchaseResponseCode.IN_PROGRESS;
                break;
            }

            // Runs on a worker thread, so OK here means the launch was scheduled and not that it
            // succeeded.
            startPurchase(id, payload);
            res = PurchaseResponseCode.OK;

        } while (false);

        return res;
    }

    /**
     * Empties the stored non-consumable list and then queries inventory, so processInventoryProc
     * sees no known SKUs and reports onPurchase again for every owned non-consumable. Owned
     * consumables are consumed and reported as well.
     */
    public void restorePurchases() {
        if (!bReady) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                if (mHelper == null) {
                    return;
                }

                // Done on the worker thread because clearing also rewrites the preferences entry.
                clearPurchasedProducts();

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mHelper == null) {
                            return;
                        }

                        try {
                            // Posted to the UI thread; false skips SKU details, so
                            // processInventory only syncs purchases, apart from the first
                            // inventory after init.
                            mHelper.queryInventoryAsync(false, null, OpenIAP.this);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The host Activity must forward its results here, or purchase flows never finish and
     * activeSku stays set.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // on result
        if (debug) {
            System.out.println(DEBUG_TAG + " onActivityResult(" + requestCode + ", " + responseCode + ", " + data + ")");
        }
        else {
            System.out.println(DEBUG_TAG + " oAR");
        }

        if (requestCode == INTENT_REQUEST_CODE) {
            try {
                // Returns null until setup has succeeded, so results that arrive before readiness
                // are dropped.
                OpenIabHelper helper = getHelper();
                if (helper == null) {
                    return;
                }
                // The helper then calls onIabPurchaseFinished on this object.
                helper.handleActivityResult(requestCode, responseCode, data);
            }
            catch (Throwable e) {
                System.out.println(DEBUG_TAG + " oAR exc=" + e);
                e.printStackTrace();
            }
        }
    }

    //////////////////////////

    // IabHelper.OnIabSetupFinishedListener
    public void onIabSetupFinished(IabResult result) {
        // A null helper means deinit already ran, so the late setup result is ignored.
        if (mHelper == null) {
            return;
        }

        if (debug) {
            System.out.println(DEBUG_TAG + " oISF:" + result);
        }

        do {
            if (!result.isSuccess()) {
                break;
            }

            final String appstoreName = mHelper.getConnectedAppstoreName();
            // Connecting to any store other than storeId counts as a failed setup and ends in
            // onInited(false).
            if (appstoreName == null || !appstoreName.equals(storeId)) {
                System.out.println(DEBUG_TAG + " oISF: bogus store: ('" + appstoreName + "' <> '" + storeId + "')");
                break;
            }

            // store is Ok. we're ready
            bReady = true;

            if (stateListener != null) {
                stateListener.onInited(true);
            }

            // now try to get skuDetails async
            try {
                // Stays null when consumableFlags is empty, so the query runs without extra SKUs.
                List<String> moreItemSkus = null;
                do {
                    // add additional items to check
                    if (consumableFlags == null || consumableFlags.size() <= 0) {
                        break;
                    }

                    // add some items to check
                    moreItemSkus = new ArrayList<String>();
                    for (Enumeration<String> eee = consumableFlags.keys(); eee.hasMoreElements(); ) {
                        final String s = eee.nextElement();
                        // Empty keys are skipped so they are never sent to the store as SKUs.
                        if (s == null || s.length() <= 0) {
                            continue;
                        }
                        if (debug) {
                            System.out.println(DEBUG_TAG + " oISF:  mS.a(" + s + ")");
                        }
                        moreItemSkus.add(s);
                    }
                } while (false);

                // true asks for SKU details as well; the result goes to onQueryInventoryFinished
                // and then to processInventory.
                mHelper.queryInventoryAsync(true, moreItemSkus, this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
        while (false);

        // else (error)
        bReady = false;

        if (stateListener != null) {
            stateListener.onInited(false);
        }

    }

    // IabHelper.OnIabPurchaseFinishedListener
    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {

        // activeSku is copied and cleared first, so a new purchase can start while this result is
        // still being processed; the copy names the SKU in the error when purchase is null.
        final String _activeSku = activeSku;
        activeSku = null;

        if (mHelper == null) {
            hideProgressDialog();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // res may be replaced below, and the final value is what handleError reports.
                IabResult res = result;

                try {
                    if (mHelper == null) {
                        hideProgressDialog();
                        return;
                    }

                    if (debug) {
                        System.out.println(DEBUG_TAG + " oIPF: " + result + "/" + purchase + ", _activeSku=" + _activeSku);
                    }

                    // A successful purchase returns after processPurchase, so handleError is
                    // reached only on failure or exception.
                    if (res.isSuccess()) {
                        if (verifyPurchaseOnline(purchase)) {
                            hideProgressDialog();
                            // process one or another way
                            processPurchase(purchase);
                            return;
                        }
                        else {
                            // error
                            res = new IabResult(GPIAP_ERROR_ONLINE_VERIFY_FAILED, null);
                        }

                    }
                    else if (res.getResponse() == 7) {
                        // item already owned: restore purchases that are already bought
                        restorePurchases();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                hideProgressDialog();

                // error
                handleError(res, purchase, _activeSku);
            }
        }.start();
    }

    // IabHelper.QueryInventoryFinishedListener
    public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
        if (mHelper == null) {
            return;
        }

        if (debug) {
            System.out.println(DEBUG_TAG + " oQIF: " + result + "/" + inv);
        }

        // A null result or inventory is dropped silently; no listener callback follows.
        if (result == null || inv == null) {
            return;
        }

        if (result.isSuccess()) {
            // process details
            processInventory(inv);
        }
        else {
            if (debug) {
                System.out.println(DEBUG_TAG + " oQIF res-" + result);
            }
        }
    }


    /////////////////////////////


    private final OpenIabHelper getHelper() {
        // The only way the purchase and consume paths obtain the helper, so they all stay idle
        // until setup succeeds.
        return bReady ? mHelper : null;
    }

    private String getRMSName()
    {
        // The store id is appended, so each store keeps its own owned-SKU list in a preferences
        // file of the same name.
        return RMS_NAME + storeId;
    }

    /**
     * Launched on a worker thread, so purchase returns before the store UI appears.
     */
    private final void startPurchase(final String sku, final String payload) {
        // in separate thread
        new Thread() {
            @Override
            public void run() {
                try {
                    if (debug) {
                        System.out.println(DEBUG_TAG + " sP-" + sku + "/" + payload);
                    }
                    final OpenIabHelper helper = getHelper();
                    if (helper == null) {
                        return;
                    }
                    showProgressDialog();
                    // Set before the launch because the helper may call onIabPurchaseFinished,
                    // which clears activeSku, before launchPurchaseFlow returns.
                    activeSku = sku;
                    helper.launchPurchaseFlow(activity, sku, INTENT_REQUEST_CODE, OpenIAP.this, payload);
                }
                catch (Exception e) {
                    // Cleared on a launch failure, or purchase would return IN_PROGRESS from then
                    // on.
                    activeSku = null;
                    System.out.println(DEBUG_TAG + " sP exc=" + e);
                    e.printStackTrace();
                }
            }
        }.start();
        // Only a scheduling hint to let the new thread start; correctness does not depend on it.
        Thread.yield();
    }

    /**
     * Work runs off the calling thread because consuming purchases blocks. Example: the setup
     * query (with details) reports details and then purchases, while a later restore query reports
     * only purchases.
     */
    private final void processInventory(final Inventory inv) {

        // process in a separate thread
        new Thread() {
            @Override
            public void run() {
                if (!skuDetailsProcessed) {
                    skuDetailsProcessed = true;
                    // 1. details
                    processSkuDetailsProc(inv);
                }
                // 2. inventory
                processInventoryProc(inv);
            }
        }.start();
        Thread.yield();
    }

    /**
     * Builds ProductInfo entries only for consumableFlags keys that have details in the inventory.
     * With keys {a, b} and details for a only, the listener gets an array of length 1. If an error
     * escapes the outer try, the listener gets null instead of an array.
     */
    private final void processSkuDetailsProc(Inventory inv) {
        if (debug) {
            System.out.println(DEBUG_TAG + " pSD:" + inv);
        }
        ProductInfo[] details = null;
        // get details
        try {

            Vector<ProductInfo> v = new Vector<ProductInfo>();

            if (consumableFlags != null && consumableFlags.size() > 0) {

                for (Enumeration<String> eee = consumableFlags.keys(); eee.hasMoreElements(); ) {
                    final String sku = eee.nextElement();
                    if (sku == null || sku.length() <= 0) {
                        continue;
                    }
                    try {
                        // A failure for one SKU is logged and that SKU is skipped; the rest are
                        // still processed.
                        final SkuDetails skuEntry = inv.getSkuDetails(sku);
                        if (skuEntry != null) {
                            final ProductInfo e = new ProductInfo();
                            e.sku = sku;
                            e.price = skuEntry.getPrice();
                            e.name = skuEntry.getTitle();
                            e.description = skuEntry.getDescription();
                            v.add(e);
                            if (debug) {
                                System.out.println(DEBUG_TAG + " pSD *** dtls:'" + e + "'");
                            }
                            continue;
                        }
                    }
                    catch (Throwable e) {
                        System.out.println(DEBUG_TAG + " pSD error 1");
                        e.printStackTrace();
                    }
                }

            }

            // An empty table yields an empty array, not null.
            details = new ProductInfo[v.size()];
            for (int i = 0; i < details.length; i++) {
                details[i] = v.elementAt(i);
            }
        }
        catch (Throwable e) {
            System.out.println(DEBUG_TAG + " pSD error 2");
            e.printStackTrace();
        }
        // report details to the listener
        stateListener.onGotSkuDetails(details);
    }

    /**
     * Three stages: report newly owned non-consumables, report stored ones that are no longer
     * owned as refunds, then consume any owned consumables.
     */
    private final void processInventoryProc(Inventory inv) {
        // on product list
        if (debug) {
            System.out.println(DEBUG_TAG + " pIP:" + inv);
        }

        try {
            final List<Purchase> list = inv.getAllPurchases();
            final Vector<Purchase> consumable = new Vector<Purchase>();
            final Vector<Purchase> nonConsumable = new Vector<Purchase>();

            // devide purchases to two lists
            separatePurchases(list, consumable, nonConsumable);

            // check non-consumable products
            synchronized (alreadyPurchasedNonConsumable) {

                boolean bModified = false;

                try {
                    for (Iterator<Purchase> iii = nonConsumable.iterator(); iii.hasNext(); ) {
                        final Purchase pp = iii.next();

                        final String sku = pp.getSku();
                        final String payload = pp.getDeveloperPayload();

                        // SKUs already in the stored list are skipped, so a repeated inventory
                        // query does not repeat onPurchase.
                        if (alreadyPurchasedNonConsumable.contains(sku)) {
                            continue;
                        }

                        if (verifyPurchaseOnline(pp)) {
                            alreadyPurchasedNonConsumable.add(sku);
                            stateListener.onPurchase(sku, payload);
                            bModified = true;
                        }
                    }

                    // check "refunded" products
                    for (Iterator<String> iii = alreadyPurchasedNonConsumable.iterator(); iii.hasNext(); ) {
                        final String sku = iii.next();

                        boolean bFound = false;

                        for (Iterator<Purchase> jjj = nonConsumable.iterator(); jjj.hasNext(); ) {
                            final Purchase pp2 = jjj.next();
                            final String sku2 = pp2.getSku();

                            if (sku.equals(sku2)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (!bFound) {
                            if (debug) {
                                System.out.println("..." + DEBUG_TAG + " pIP rfnd: " + sku);
                            }

                            // Removed through the iterator, because removing from the Vector
                            // directly during iteration would throw
                            // ConcurrentModificationException.
                            iii.remove();
                            bModified = true;

                            stateListener.onRefund(sku);
                        }

                    }
                }
                catch (Exception e) {
                    if (debug) {
                        System.out.println("..." + DEBUG_TAG + " pIP NC exc: " + e);
                    }
                    e.printStackTrace();
                }

                // Written back only when the list changed. If an exception stopped the loops, the
                // changes made before it are still saved.
                if (bModified) {
                    savePurchasedProducts();
                }

            }

            // check consumable items (only additional)
            for (Iterator<Purchase> iii = consumable.iterator(); iii.hasNext(); ) {
                final Purchase pp2 = iii.next();

                if (verifyPurchaseOnline(pp2)) {
                    processConsumablePurchase(pp2, false);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A purchase with a null or empty SKU is logged and dropped; a SKU not found in
     * consumableFlags goes to the non-consumable list because isConsumable returns false.
     */
    private final void separatePurchases(List<Purchase> list, Vector<Purchase> consumable, Vector<Purchase> nonConsumable) {
        // devide purchases to two lists
        if (list == null || consumable == null || nonConsumable == null) {
            return;
        }

        for (Iterator<Purchase> iii = list.iterator(); iii.hasNext(); ) {
            final Purchase pp = iii.next();

            final String sku = pp.getSku();
            if (sku != null && sku.length() > 0) {
                if (isConsumable(sku)) {
                    consumable.add(pp);
                }
                else {
                    nonConsumable.add(pp);
                }
            }
            else {
                System.out.println(DEBUG_TAG + " sP bogus sku:" + sku);
            }
        }
    }

    /**
     * If the helper is not ready, or the SKU is empty, nothing is reported to the listener.
     */
    private final void processPurchase(Purchase pp) {

        if (debug) {
            System.out.println(DEBUG_TAG + " pP: " + pp);
        }

        try {
            do {

                final OpenIabHelper helper = getHelper();
                if (helper == null) {
                    break;
                }
                
                final String sku = pp.getSku();

                if (sku != null && sku.length() > 0) {

                    final boolean bConsumable = isConsumable(sku);

                    if (bConsumable) {
                        // consumable
                        processConsumablePurchase(pp, true);
                    }
                    else {
                        // parse and store
                        processNonConsumablePurchase(pp);
                    }
                }

            }
            while (false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The add, the callback and the save all happen under the list lock. finally stores the list
     * even if the listener throws.
     */
    private final void processNonConsumablePurchase(final Purchase pp) {
        synchronized (alreadyPurchasedNonConsumable) {
            try {
                final String sku = pp.getSku();
                final String payload = pp.getDeveloperPayload();

                alreadyPurchasedNonConsumable.add(sku);
                stateListener.onPurchase(sku, payload);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                savePurchasedProducts();
            }
        }
    }

    /**
     * helper.consume blocks, which is why this is only called from worker threads. onPurchase
     * fires only after a successful consume. On failure the error code comes from the
     * IabException's result, or 101 when it has none, or 102 for any other exception; bReportError
     * false drops the error.
     */
    private final void processConsumablePurchase(final Purchase pp, boolean bReportError) {
        final OpenIabHelper helper = mHelper;
        if (helper == null) {
            return;
        }

        final String sku = pp.getSku();
        final String payload = pp.getDeveloperPayload();
        Error retError = null;

        // consume purchase
        try {
            helper.consume(pp);

            // OK (no error, it was consumed)

            // post purchase OK
        }
        catch (IabException e) {

            if (debug) {
                System.out.println("..." + DEBUG_TAG + " ppp cons err1: " + e);
            }
            e.printStackTrace();

            final IabResult result = e.getResult();
            if (result == null) {
                retError = new Error(GPIAP_ERROR_ONLINE_VERIFY_FAILED, null);
            }
            else {
                retError = new Error(result);
            }

        }
        catch (Exception e) {
            System.out.println("..." + DEBUG_TAG + " ppp cons err2: " + e);
            e.printStackTrace();
            retError = new Error(102, null);
        }

        if (retError != null) {
            if (bReportError) {
                stateListener.onError(sku, retError);
            }
        }
        else {
            stateListener.onPurchase(sku, payload);
        }
    }

    /**
     * A null table, a missing key or a null value throws here and is caught, giving false, so
     * unknown SKUs are treated as non-consumable.
     */
    private boolean isConsumable(String sku) {
        boolean bConsumable = false;
        try {
            bConsumable = (consumableFlags.get(sku)).booleanValue();
        }
        catch (Exception e) {
        }
        return bConsumable;
    }

    /**
     * Only failed or null results are reported. A null result becomes an Error with code 111. The
     * SKU comes from the purchase, or from the active SKU when the purchase or its SKU is null.
     */
    private final void handleError(IabResult result, Purchase purchase, String _activeSku) {
        try {

            if (result == null || result.isFailure()) {

                // error
                String sku = purchase == null ? null : purchase.getSku();
                if (sku == null) {
                    sku = _activeSku;
                }

                // error
                Error retError = new Error(result);
                stateListener.onError(sku, retError);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MAPPING

    private final void setSkuMapping(Hashtable<String, Boolean> map) {
        if (debug) {
            System.out.println(DEBUG_TAG + " sSM(" + map + ")");
        }
        if (map == null) {
            return;
        }

        try {
            SkuManager mS = SkuManager.getInstance();

            for (Enumeration<String> eee = map.keys(); eee.hasMoreElements(); ) {
                final String sku = eee.nextElement();
                mS.mapSku(sku, storeId, sku);
            }
        }
        catch (Exception e) {
            System.out.println(DEBUG_TAG + " ... sSM exc: " + e);
            e.printStackTrace();
        }
    }

    //////////////////////////

    private final void savePurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream daos = new DataOutputStream(baos);

                // count, then skus
                daos.writeInt(alreadyPurchasedNonConsumable.size());
                for (int iii = 0; iii < alreadyPurchasedNonConsumable.size(); ++iii) {
                    daos.writeUTF((String) alreadyPurchasedNonConsumable.elementAt(iii));
                }

                String str = new String(Base64.encode(baos.toByteArray()));

                // store
                SharedPreferences.Editor editor = activity.getSharedPreferences(getRMSName(), 0).edit();
                editor.putString(getRMSName(), str);
                // commit writes synchronously, which is one more reason callers stay off the UI
                // thread where they can.
                editor.commit();
            }
            catch (Exception e) {
                if (debug) {
                    System.out.println(DEBUG_TAG + " ssp err");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Reading mirrors savePurchasedProducts field for field. The list is cleared first, so a
     * missing entry leaves it empty, and a corrupt entry keeps only the SKUs read before the
     * error, which is swallowed.
     */
    private final void loadPurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            try {
                alreadyPurchasedNonConsumable.clear();

                // load
                String str = activity.getSharedPreferences(getRMSName(), 0).getString(getRMSName(), null);

                if (str != null) {
                    final byte[] data = Base64.decode(str);
                    if (data != null && data.length > 0) {
                        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        final DataInputStream dais = new DataInputStream(bais);

                        // count, then skus
                        final int sz = dais.readInt();
                        for (int iii = 0; iii < sz; ++iii) {
                            alreadyPurchasedNonConsumable.addElement(dais.readUTF());
                        }
                    }
                }
            }
            catch (Exception e) {
                if (debug) {
                    System.out.println(DEBUG_TAG + " lpp err");
                }
            }
        }
    }

    /**
     * The empty list is persisted too, so an interrupted restore does not bring back the old
     * entries on the next init.
     */
    private final void clearPurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable) {
            alreadyPurchasedNonConsumable.clear();
            savePurchasedProducts();
        }
    }

    private final void hideProgressDialog() {
        // Posted to the UI thread because dialogs may only be dismissed there; the field is
        // cleared so a second hide does nothing.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    private final void showProgressDialog() {
        // Posted to the UI thread because startPurchase calls this from a worker thread.
        activity.runOnUiThread(new ShowProgressDialog(this));
    }


    private static final String urlEncode(String s) {
        if (s != null) {
            try {
                s = URLEncoder.encode(s, "UTF-8").replace("+", "%20");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    private final boolean verifyPurchaseOnline(final Purchase purchase) {
        return true;
    }

    ///////////////////////////////

    public enum PurchaseResponseCode {
        /**
         * Returned synchronously by purchase; only OK means a purchase flow was started.
         */
        OK, PRODUCT_NOT_SUPPORTED, NOT_INITED, GENERAL_ERROR, IN_PROGRESS;

        public final boolean isSuccess() {
            return this == OK;
        }
    }

    /**
     * Filled from SkuDetails in processSkuDetailsProc; price, name and description are the store's
     * strings as returned.
     */
    public static class ProductInfo {
        public String sku = null;
        public String price = null;
        public String name = null;
        public String description = null;

        public ProductInfo() {
        }

        public ProductInfo(String s, String p, String n, String d) {
            sku = s;
            price = p;
            name = n;
            description = d;
        }

        public String toString() {
            return "{PI: '" + sku + "', '" + price + "','" + name + "','" + description + "'}";
        }
    }

    /**
     * Apart from onInited, which is called on the thread that delivers the setup result, most
     * callbacks run on worker threads, so implementations must post to the UI thread themselves.
     */
    public static interface StateListener {
        // boolean - success init
        void onInited(final boolean success);

        // purchase
        void onPurchase(final String sku, final String payload);

        // refund
        void onRefund(final String sku);

        // error
        void onError(final String sku, final Error error);

        // skus updater
        void onGotSkuDetails(final ProductInfo[] details);
    }

    /**
     * All fields except consumableFlags are required; init throws if storeId is blank or b64k or
     * stateListener is null.
     */
    public static class Options {
        public String storeId = null; // name of the store
        public Hashtable<String, Boolean> consumableFlags = null; // sku id's of products and flags that indicate whether they're consumable. consumable ones are consumed automatically after the purchase
        public String b64k = null; // base64-encoded store key
        public StateListener stateListener = null; // state listener
    }

    /**
     * Built only inside this class, from an IabResult or a fixed code, and handed to
     * StateListener.onError.
     */
    public static final class Error {

        private int code = GPIAP_ERROR_DEFAULT;
        private String message = null;

        private Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        private Error(IabResult result) {
            // A null result gives the default code 111 and a null message.
            this.code = result == null ? GPIAP_ERROR_DEFAULT : result.getResponse();
            this.message = result == null ? null : result.getMessage();
        }

        public int getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }

        public boolean isUserCanceled() {
            // Code 1 is the store's user-cancel response and -1005 is the helper's own
            // user-cancelled code, so both ways of backing out count as a cancel.
            return this.code == 1 || this.code == -1005;
        }

        public boolean isOnlineVerifyFailed() {
            // True only for errors created with code 101, as when a consume failure carries no
            // result.
            return this.code == GPIAP_ERROR_ONLINE_VERIFY_FAILED;
        }

    }


}
