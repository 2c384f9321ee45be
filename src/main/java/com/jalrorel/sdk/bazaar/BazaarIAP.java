package com.jalrorel.sdk.bazaar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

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
 * In-App Purchases: Bazaar payment system.
 */
public final class BazaarIAP 
        implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {
    /**
     * Either purchase as a response code
     */
    public static enum PurchaseResponseCode {
        /**
         * Only OK means a purchase flow was started; the other codes mean nothing was launched.
         */
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR,
        IN_PROGRESS;
        
        /**
         * Is this OK
         */
        public final boolean isSuccess() {
            return OK == this;
        }
    }
    
    // some consts
    private static final int BZRIAP_ERROR_ONLINE_VERIFY_FAILED = 101;
    private static final int BZRIAP_ERROR_DEFAULT = 111;
    
    /**
     * Passed to launchPurchaseFlow. The host must forward onActivityResult for this request code
     * to reach the purchase callback.
     */
    private static final int INTENT_REQUEST_CODE= 12129;
    
    private static final String RMS_NAME = new String(new byte[] { 'B', 'Z', 'R', '_', 'I',
            'L', 'i', 'k', 'e', 'I', 't', 'R', 'a', 'w' });
    
    private static final byte[] TRUE = { 't', 'r', 'u', 'e' };
    
    private static final boolean   VERIFY_PURCHASE_ONLINE           = false;

    private static final int       VERIFY_PURCHASE_ONLINE_STORE_ID  = -1;

    private static final byte[] VERIFY_PURCHASE_ONLINE_URL = { 'h',
            't', 't', 'p', ':', '/', '/', 's', 't', 'o', 'r', 'e', '.',
            'e', 'x', 'a', 'm', 'p', 'l', 'e',

            '/', 'u', 's', 'e', 'r', 's', '/', 'a', 'p', 'i', '?', 'v', '=',
            '2', '&', 'a', 'c', 't', 'i', 'o', 'n', '=', 's', 't', 'o', 'r',
            'e', '_', 'v', 'e', 'r', 'i', 'f', 'y', '&', 'd', 'a', 't', 'a',
            '=', '[', 'd', ']',

            '&', 's', 'i', 'g', 'n', '=', '[', 's', ']',

            '&', 't', 'i', 'm', 'e', '=', '[', 't', ']',

            '&', 'g', 'a', 'm', 'e', '_', 'i', 'd', '=', '[', 'g', 'i', 'd',
            ']',

            '&', 's', 't', 'o', 'r', 'e', '_', 'i', 'd', '=', '[', 's', 'i',
            'd', ']' };
    ////////////////////////////
    
    /** singleton instance */
    private static volatile BazaarIAP instance = null;
    
    // parent activity
    private Activity activity = null;
    
    private StateListener stateListener = null;
    
    /** non-consumables purchased already */
    private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>();

    private Hashtable<String, Boolean> consumableFlags = null;
    
    private boolean ready = false;
    private IabHelper mHelper = null; 
    
    private String payload = null;
    private boolean debug = false;
    private String gameId = null;
    private boolean skuDetailsProcessed = false;
    
    private String  activeSku = null;
    
    /**
     * Private constructor
     */
    private BazaarIAP()
    {}
    
    /**
     * Lazily created and guarded by the class lock, so all callers share one instance and one
     * purchase state.
     */
    public static synchronized BazaarIAP getInstance() {
        if (instance == null) {
            instance = new BazaarIAP();
        }
        return instance;
    }
    
    /**
     * Subscribe to purchase events.
     * 
     *  @param consumableFlags        product ids mapped to their consumable flag
     *  @param parent                 parent activity
     *  @param publicKey              cafe bazaar public key
     *  @param stateListener          payment events' listener
     *  @param payload                developer payload passed to the purchase flow (may be null)
     *  @param debug                  if true, send all debug messages to the logs
     *  @param gameId                 game id
     */
    public synchronized void init( 
            Hashtable<String, Boolean> consumableFlags,
            Activity parent, 
            String publicKey, 
            StateListener stateListener, 
            String payload,
            boolean debug,
            String gameId ) 
    {
        // init() may run only once. A second call throws until deinit() has cleared mHelper.
        if (null != mHelper) {
            throw new IllegalStateException("_BZR_ inited");
        }
        if (null == parent) {
            throw new NullPointerException("_BZR_ null cntxt");
        }
        if (null == publicKey) {
            throw new NullPointerException("_BZR_ null 64");
        }
        // check for null all other params but *payload*
        if (null == stateListener) {
            throw new NullPointerException("_BZR_ null lst");
        }
        if (null == gameId) {
            throw new NullPointerException("_BZR_ null gid");
        }
        
        // May be null or empty. Every sku is then treated as non-consumable and no sku details are
        // looked up.
        this.consumableFlags = consumableFlags;
        
        activity = parent;
        this.stateListener = stateListener;
        // A null payload becomes "", so launchPurchaseFlow never receives null.
        this.payload = null == payload ? "" : payload;
        this.debug = debug;
        this.gameId = gameId;
        
        // load non-consumables owned
        loadPurchasedProducts();
        
        mHelper = new IabHelper( parent, publicKey );
        mHelper.enableDebugLogging( debug );
        mHelper.startSetup( this );
    }
    
    /**
     * Bazaar IAP uninitilize
     */
    public synchronized void deinit() {
        if (null != mHelper) {
            mHelper.dispose();
            mHelper = null;
        }
        // Reset so that the inventory query after the next init() reports sku details again.
        skuDetailsProcessed = false;
    }
    
    /**
     * Purchase a product
     * @param productId  One of product ids specified in init()
     * @return           OK if it's purchasing, another code if error occured.
     */
    public synchronized PurchaseResponseCode purchase(String productId) {
        // Setup must have succeeded before a purchase can start; until then, and after deinit(),
        // the caller gets NOT_INITED.
        if( !ready || null == mHelper ) return PurchaseResponseCode.NOT_INITED;
        if( null == productId || productId.length() == 0 ) return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        // Only one flow at a time. activeSku is set by the worker thread in startPurchase, not
        // here, and is cleared when the purchase callback arrives or launching fails.
        if( null != activeSku ) return PurchaseResponseCode.IN_PROGRESS;
        
        // start purchase process
        startPurchase( productId );
        
        // OK only means a worker thread was started; success, failure and cancellation arrive
        // later through StateListener.
        return PurchaseResponseCode.OK;
    }
    
    /**
     * Restore all non-consumable IAPs previously purchased
     */
    public void restorePurchases() {
        if( !ready ) return;
        
        // login & restore purchases
        new Thread() {
            @Override
            public void run() {
                if( null == mHelper ) return;
                
                // clear that info!
                clearPurchasedProducts();
                
                // query inventory to restore all non-consumable purchases
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if( null == mHelper ) return;
                        try
                        {
                            mHelper.queryInventoryAsync( false, null, BazaarIAP.this);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Call this method from your Activity's onActivityResult callback
     * passing the arguments through to this object.
     *
     * @param requestCode       the requestCode passed from the Activity callback
     * @param resultCode        the resultCode passed from the Activity callback
     * @param data              the Intent fagment passed from the Activity callback
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( debug ) System.out.println("_BZR_ onActivityResult(" + requestCode + ", " + resultCode + ", " +
                (null == data ? "null" : data) + ")");
        else System.out.println("_BZR_ oAR");

        try {
            // send events to mHelper's activity result handler
            IabHelper helper = getHelper();
            // getHelper() is null until setup succeeds, so results arriving earlier are dropped.
            if( null == helper ) return;

            // The helper matches requestCode against INTENT_REQUEST_CODE, so forwarding every
            // activity result is harmless.
            helper.handleActivityResult( requestCode, resultCode, data );

        } catch( Throwable t ) { // catch any exceptions
            System.out.println("_BZR_ oAR exc=" + t);
            t.printStackTrace();
        }
    }
    
    
    /**
     * IabHelper callback
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        // Ignores a setup result that arrives after deinit().
        if( null == mHelper ) return;
        if( debug ) System.out.println("_BZR_ oISF:" + result);
        
        if( !result.isSuccess() ) {
            ready = false;
            if( null != stateListener ) {
                stateListener.onInited( false );
            }
            return;
        }
        
        // ok
        ready = true;
        
        if( null != stateListener ) {
            // onInited(true) fires before the inventory query, so onGotSkuDetails and any restored
            // onPurchase calls always come after it.
            stateListener.onInited( true );
        }
        // start query inventory and process purchases
        try
        {
            // add skus to query
            List<String> skuList = null;
            if (null != consumableFlags && consumableFlags.size() > 0) {
                // use them all!
                skuList = new ArrayList<String>();
                Enumeration<String> enu = consumableFlags.keys();
                while( enu.hasMoreElements() ) {
                    String s = enu.nextElement();
                    if( null != s && s.length() > 0 ) {
                        if( debug ) System.out.println( "_BZR_ oISF:  mS.a(" + s + ")" );
                        skuList.add( s );
                    }
                }
            }
            
            // true requests sku details for skuList as well. A null list means no details are
            // asked for beyond what the helper does by default.
            mHelper.queryInventoryAsync(true, skuList, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
  
    
    /**
     * purchase is made! (or canceled)
     */
    @Override
    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
        // remember sku
        final String   _activeSku = activeSku;
        // Cleared before any processing so the next purchase() is accepted while this result is
        // still being verified and consumed on the worker thread.
        activeSku = null;
        if( null == mHelper ) return;

        // Runs off the callback thread because consuming a purchase is a blocking call to the
        // store.
        new Thread() {
            @Override
            public void run() {
                IabResult _result = result;
                try {
                    if( null == mHelper ) return;
                    
                    if( debug ) System.out.println("_BZR_ oIPF: " + _result + "/" + purchase + ", _activeSku=" + _activeSku);
                    
                    // The success path returns early; every other path, including response 7,
                    // falls through to handleError. handleError reports nothing for a successful
                    // result.
                    if( _result.isSuccess() ) {
                        // can be "restore purchase"?
                        if( verifyPurchaseOnline( purchase ) ) {
                            // VERIFY OK
                            processPurchase( purchase );
                            // NOTE processPurchase does onPurchase callback and consumes (if needed)
                            return;
                        } else {
                            // VERIFY FAILED
                            _result = new IabResult( BZRIAP_ERROR_ONLINE_VERIFY_FAILED, null );
                        }
                    
                    } else if (_result.getResponse() == 7){
                        //Item Exist
                    	
                        //Consume Old Purchase
                    	restorePurchases();
                    }
                    
                } catch( Exception e ) {
                    e.printStackTrace();
                }

                // error occurred
                handleError( _result, purchase, _activeSku );
            }
        }.start();
    }

    /** Bazaar's inventory query result  */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        if( null == mHelper ) return;
        if( debug ) System.out.println("_BZR_ oQIF: " + result + "/" + inventory);
        // A null result or inventory, and a failed query, produce no listener event at all.
        if(result == null || inventory == null ) return;
        if( !result.isSuccess() ) {
            if( debug ) System.out.println("_BZR_ oQIF res-" + result);
            return;
        }
        processInventory( inventory );
    }
    
    
    // internal part
    
    /**
     * Return an IAB helper or null if it's not initialized yet!
     */
    private final IabHelper getHelper() {
        return ready ? mHelper : null;
    }
    
    /**
     * Start purchare process
     */
    private final void startPurchase(final String productId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if( debug ) System.out.println("_BZR_ sP-" + productId );
                    IabHelper helper = getHelper();
                    if( null == helper ) return;
                    // start purchase
                    activeSku = productId;
                    helper.launchPurchaseFlow(activity, productId, INTENT_REQUEST_CODE,  BazaarIAP.this, payload);
                    
                } catch( Exception e ) {
                    // error occurred
                    activeSku = null;
                    System.out.println("_BZR_ sP exc=" + e);
                    e.printStackTrace();
                }
            }
        }.start();
        
        // give the worker thread a chance to start
        Thread.yield();
    }

    /**
     * Process inventory response (almost directly consume all consumables and save all non-consumables)
     */
    private final void processInventory(final Inventory inv) {
        new Thread() {
            @Override
            public void run() {
                // first: sku details
                if( !skuDetailsProcessed ) {
                    skuDetailsProcessed = true;
                    processSkuDetailsProc( inv );
                }
                
                // second: query IAP statuses
                processInventoryProc( inv );
            }
        }.start();
        
        // give the worker thread a chance to start
        Thread.yield();
    }
    
    /**
     * Internal processing of sku details
     */
    private final void processSkuDetailsProc(Inventory inv) {
        if( debug ) System.out.println( "_BZR_ pSD:" + inv );
        ProductInfo[] result = null;
        
        // process sku details
        try
        {
            Vector<ProductInfo> vecres = new Vector<ProductInfo>();
            // process deetailes
            // - the skus known from consumable flags are the ones looked up
            if( null != consumableFlags && consumableFlags.size() > 0 ) {
                Enumeration<String> enu = consumableFlags.keys();
                while( enu.hasMoreElements() ) {
                    String sku = enu.nextElement();
                    // A sku whose lookup throws is skipped; the others are still reported.
                    if( null == sku || sku.length() == 0 ) continue;
                    try {
                        SkuDetails details = inv.getSkuDetails(sku);
                        if( null != details ) {
                            ProductInfo pich = new ProductInfo();
                            pich.sku = sku;
                            pich.price = details.getPrice();
                            pich.name = details.getTitle();
                            pich.description = details.getDescription();
                            vecres.add( pich );
                            if( debug ) System.out.println( " _BZR_ pSD *** dtls:'" + pich + "'" );
                        }
                    } catch( Throwable th1 ) {
                        System.out.println( " _BZR_ pSD error 1" );
                        th1.printStackTrace();
                    }
                }
            }
            
            // commit PI.array
            int sz = vecres.size();
            result = new ProductInfo[sz];
            for( int ii=0; ii<sz; ii++ ) {
                result[ii] = vecres.elementAt( ii );
            }
            
        }
        catch (Throwable th2)
        {
            System.out.println( " _BZR_ pSD error 2" );
            th2.printStackTrace();
        }
        
        // Receives an empty array when there are no flags or no details were found, and null if
        // building the array failed. Order follows Hashtable enumeration, which is unspecified.
        stateListener.onGotSkuDetails(result);
    }
    
    
    /**
     * Internal processing of inventory
     */
    private final void processInventoryProc(Inventory inv) {
        if( debug ) System.out.println( "_BZR_ pIP:" + inv );
        try {
            // get everything
            List<Purchase> purchases = inv.getAllPurchases();
            // separate consumables & non-consumables
            Vector<Purchase> consumables = new Vector<Purchase>(); 
            Vector<Purchase> nonconsumables = new Vector<Purchase>(); 
            separatePurchases(purchases, consumables, nonconsumables );
            
             // save non-consumables owned, maybe refunded
            synchronized(alreadyPurchasedNonConsumable) {
                boolean needSave = false;
                try {
                    // go through purchased non-consumables & save them
                    for(Purchase p : nonconsumables) {
                        String newsku = p.getSku();
                        // check verification? can be restore purchase
                        if(  !alreadyPurchasedNonConsumable.contains( newsku ) && verifyPurchaseOnline( p ) ) {
                            alreadyPurchasedNonConsumable.add( newsku );
                            needSave = true;
                            stateListener.onPurchase( newsku );
                        }
                    }
                    
                    // go through non-consumables purchased, but not reported by the inventory
                    for( Iterator<String> it = alreadyPurchasedNonConsumable.iterator(); it.hasNext(); ) {
                        String rfnd = it.next();
                        // see if it's reported by inventory
                        boolean found = false;
                        for( Purchase pch : nonconsumables ) {
                            if( rfnd.equals( pch.getSku() ) ) {
                                found = true;
                                break;
                            }
                        }
                        
                        if( !found ) {
                            // no longer reported by the store, so treat it as a refund
                            if( debug ) System.out.println( "..._BZR_ pIP rfnd: " + rfnd );
                            // The Vector iterator is fail-fast, so removing through it is the only
                            // way to drop entries inside this loop without a
                            // ConcurrentModificationException.
                            it.remove();
                            needSave = true;
                            stateListener.onRefund( rfnd );
                        }
                    }
                } catch( Exception e ) {
                    if( debug ) System.out.println( "..._BZR_ pIP NC exc: " + e );
                    e.printStackTrace();
                } finally {
                    if( needSave ) {
                        savePurchasedProducts();
                    }
                }
            }
            
            // consume all consumables
            for(Purchase p : consumables) { 
                // verify purchase online?
                if( verifyPurchaseOnline( p ) ) {
                    // isExplicit is false, so a failed consume is not reported. The purchase stays
                    // owned and is retried on the next inventory query. A successful consume still
                    // reports onPurchase.
                    processConsumablePurchase( p, false );
                }
            }
            
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * separate purchase list into consumable and non-consumable products
     * @param allPurchases    Bazaar purchase objects
     * @param consumables     only consumables are put here
     * @param nonconsumables  only non-consumables are put here
     */
    private final void separatePurchases(List<Purchase> allPurchases, Vector<Purchase> consumables,
            Vector<Purchase> nonconsumables) 
    {
        // If any argument is null, nothing is sorted. Purchases with an empty sku go to neither
        // list.
        if( null == allPurchases || null == consumables || null == nonconsumables ) return;
       
        for(Purchase p : allPurchases) {
            String sku = p.getSku();
            if( null == sku || sku.length() <= 0 ) {
                System.out.println( "_BZR_ sP bogus sku:" + sku );
                continue;
            }
            
            if( isConsumable( sku ) ) consumables.add( p );
            else nonconsumables.add( p );
        }
    }

    /**
     * accurately process purchase!
     */
    private final void processPurchase(final Purchase purchase)
    {
        if( debug ) System.out.println( "_BZR_ pP: " + purchase );
        
        try {
            IabHelper _helper = getHelper();
            // Returns without any listener event if the helper is not ready or the sku is empty.
            if( null == _helper ) return;

            // consume or mark non-consumbales
            String sku = purchase.getSku();
            if( null == sku || sku.length() <= 0 ) {
                // bogus pill!
                return;
            }

            if( isConsumable( sku ) ) {
                processConsumablePurchase(purchase, true);
            } else {
                processNonConsumablePurchase(purchase);
            }
            
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    private final void processNonConsumablePurchase(Purchase purchase) {
        synchronized(alreadyPurchasedNonConsumable) {
            try {
                String sku = purchase.getSku();
                alreadyPurchasedNonConsumable.add( sku );
                stateListener.onPurchase( sku );
            } catch( Exception e ) {
                e.printStackTrace();
            } finally {
                // Saved in finally so the list is persisted even if the listener throws.
                savePurchasedProducts();
            }
        }
    }
    
    private final void processConsumablePurchase(Purchase purchase, final boolean isExplicit) {
        if( null == mHelper ) return;
       
        String sku = purchase.getSku();
        Error error = null;
        try {
            // consume it
            mHelper.consume( purchase );

        } catch (IabException a) {
            if( debug ) System.out.println( "..._BZR_ ppp cons err1: " + a );
            a.printStackTrace();
            IabResult res = a.getResult();
            // Local codes: 101 is used when the helper's exception carries no result, and 102 for
            // any other exception.
            error = null == res ? new Error( 101, null  ) : new Error( res );

        } catch (Exception b) {
            System.out.println( "..._BZR_ ppp cons err2: " + b );
            b.printStackTrace();
            error = new Error( 102 , null );
        }

        // report result
        if( null != error ) {
            // consumption failed:
            // wait until the next inventory query to process purchase + consumption
            if( isExplicit) stateListener.onError( sku, error );

        } else {
            // bought & consumed:
            stateListener.onPurchase(sku);
        }
    }
    /**
     * really?
     * @param sku  product id
     * @return     true if the product is flagged as consumable
     */
    private boolean isConsumable(String sku) {
        boolean result = false;
        try {
            // get() returns a Boolean. Unboxing a missing entry, or calling it on a null map,
            // throws; the catch turns that into false. Any sku without a flag is therefore
            // non-consumable.
            result = consumableFlags.get(sku);
        } catch (Exception ex) {
            // unknown sku or no flags: not consumable
        }
        return result;
    }

    /**
     * Handle the error
     * 
     * @param result
     *            Iab result
     * @param purchase
     *            purchase that raised the error (null if not relatied to
     *            specific purchase)
     * @param activeSku
     *            current active sku (null if not related to specific purchase)
     */
    private final void handleError(final IabResult result, final Purchase purchase,
            final String activeSku)
    {
        try {
            // handle only a missing or failed result
            if ((result == null) || result.isFailure()) {
                // determine product id
                String productId = (null == purchase) ? null : purchase.getSku();
                if (productId == null) {
                    productId = activeSku;
                }

                // determine error details
                Error err = new Error(result);

                // report event
                stateListener.onError(productId, err);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    private final void savePurchasedProducts() {
        synchronized (alreadyPurchasedNonConsumable)
        {
            try {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bas);
                // Stored layout is a 4-byte count followed by writeUTF strings, each a 2-byte
                // length plus modified UTF-8. For example, "a" and "bc" take 4 + 3 + 4 = 11 bytes
                // before Base64. loadPurchasedProducts reads back exactly this layout. writeUTF
                // rejects strings longer than 65535 encoded bytes.
                dos.writeInt(alreadyPurchasedNonConsumable.size());
                for (int ii = 0; ii < alreadyPurchasedNonConsumable.size(); ++ii) {
                    dos.writeUTF(alreadyPurchasedNonConsumable.elementAt(ii));
                }
                String encoded = new String( Base64.encode( bas.toByteArray() ) );

                // RMS_NAME is both the preferences file name and the key. Changing it makes
                // previously saved non-consumables unreadable.
                SharedPreferences sprefs = activity.getSharedPreferences(RMS_NAME, 0);
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putString(RMS_NAME, encoded);
                editor.commit();
            }
            catch (Exception e) {
                if( debug ) System.out.println("_BZR_ ssp err");
                e.printStackTrace();
            }
        }
    }

    private final void loadPurchasedProducts()
    {
        synchronized (alreadyPurchasedNonConsumable)
        {
            try {
                // Cleared first, so missing or unreadable data leaves an empty list. If reading
                // fails midway, the entries read before the failure remain.
                alreadyPurchasedNonConsumable.clear();

                SharedPreferences sprefs = activity.getSharedPreferences(RMS_NAME, 0);
                String payload = sprefs.getString(RMS_NAME, null);
                    // read, decode from base64 and stuff
                if( null != payload ) {
                    byte[] buffer = Base64.decode( payload );
                    if( null != buffer && buffer.length > 0 ) {
                        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( buffer ) );
                        int size = dis.readInt();
                        for( int ii=0; ii<size; ii++ ) {
                            alreadyPurchasedNonConsumable.addElement( dis.readUTF() );
                        }
                    }
                }
            } catch (Exception e) {
                // ignored. failed to read saved preferences
                if( debug ) System.out.println("_BZR_ lpp err");
            }
        }
    }
    
    private final void clearPurchasedProducts() {
        synchronized(alreadyPurchasedNonConsumable) {
            alreadyPurchasedNonConsumable.clear();
            savePurchasedProducts();
        }
    }
    
    /**
     * Online purchase verification is disabled; every purchase passes.
     * @return always true
     */
    private final boolean verifyPurchaseOnline( Purchase p ) {
        return true;
    }
    
    /**
     * purchase result error structure
     */
    public static final class Error {
        private int code = 0;
        private String message = null;
        
        private Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
        
        private Error(IabResult res) {
            this.code = res == null ? BZRIAP_ERROR_DEFAULT : res.getResponse();
            this.message = res == null ? null : res.getMessage(); 
        }
        
        public int 		getCode()       { return code; }
        public String 	getMessage()    { return message; }
        /**
         * Both 1 and -1005 count as a user cancellation.
         */
        public boolean 	isUserCanceled() { return code == 1 || code == -1005; }
        public boolean  isOnlineVerifyFailed() { return code == BZRIAP_ERROR_ONLINE_VERIFY_FAILED; }
    }
    
    /**
     * purchase notify listener
     */
    public interface StateListener {
        void onInited(boolean success);
        void onPurchase(String productId);
        void onRefund(String productId);
        void onError(String productId, Error error);

        void onGotSkuDetails(ProductInfo[] productList);
    }
    
    public static class ProductInfo {
        public String  sku         = null;
        public String  price       = null;
        public String  name        = null;
        public String  description = null;
                
        public ProductInfo(String sku, String price, String name, String description) {
            this.sku         = sku;
            this.price       = price;
            this.name        = name;
            this.description = description;
        }
        public ProductInfo() {}
                
        public String toString() {
            return "{PI: '" + sku + "', '" + price + "','" + name + "','" + description + "'}";
        }
    }
}
