/*
 * Adapts the purchase-manager interface to the GooglePlayIAP singleton. start checks the billing
 * key and listener, reads a game id, a verify URL, an error text and a consumable map out of
 * additionalParams, which share one --BEGIN/--END marker format. It then initialises GooglePlayIAP
 * with this object as its state listener and registers an activity listener so that activity
 * results reach GooglePlayIAP. The state callbacks turn purchases, restores, refunds, errors and
 * product details into handlePurchaseEvent or handleSkuDetails calls on the saved listener. stop
 * deinitialises GooglePlayIAP and removes the activity listener.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.GooglePlayIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayPurchaseManager
    implements IPurchaseManager, GooglePlayIAP.StateListener
{
    private static final boolean DEBUG = false;

    private static final byte[] secret = {'P','L','A','C','E','H','O','L','D','E','R'};

    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * Set in start before init and overwritten by onInited with the reported init result.
     */
    private boolean enabled = false;
    private String strOVError = null;
    
    public GooglePlayPurchaseManager() {
    }
    
    public boolean start(final IPurchaseEventListener listener, final String billingKey, final String additionalParams) {
        if (billingKey == null || billingKey.length() == 0) {
            Log.e(this.getClass().getName(), "Start failed. The billing key argument is EMPTY but GooglePlay requires it");
            return false;
        }

        if (listener == null) {
            Log.e(this.getClass().getName(), "Start failed. listener == null");
            return false;
        }
        
        // Only logged; without params every parsed value is null and the consumable map is empty,
        // but init still runs.
        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(this.getClass().getName(), "Possible error! need additionalParams!");
        }

        // Turned on before init is called so purchases are accepted at once; onInited may turn it
        // off again.
        enabled = true;
        purchaseEventListener = listener;
        strOVError = parseOVErrorText(additionalParams);
        String gameId = parseGameId(additionalParams);
        String verifyUrl = parseVerifyUrl(additionalParams);

        Hashtable<String, Boolean> consumables = parseConsumables( additionalParams );
        GooglePlayIAP.getInstance().init(
            consumables,
            HCApplication.getInstance(),
            billingKey, this,
            DEBUG,
            gameId,
            verifyUrl
            );

        // The same final listener instance is removed in stop, which keeps registration and
        // removal paired.
        HCApplication.addListener(activityEventListener);

        SystemClock.sleep( 10 );
        
        // Returns true without looking at any init result; a failure can only show up later
        // through onInited and isStarted.
        return true;
    }
    
    public void stop() {
        GooglePlayIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
        enabled = false;
    }
    
    public boolean isStarted() {
        return enabled;
    }

    public boolean addPurchase( final String p_sProductId, final int inQuant, final Hashtable<String, String> inParams ) { 
        boolean status = false;

        if (!enabled) {
            Log.e("GooglePlayPurchaseManager", "addPurchase failed. not enabled!");
            return false;
        }

        if (p_sProductId == null || p_sProductId.length() <= 0) {
            return false;
        }

        try {
            // Quantity is ignored; only the optional TAG entry of inParams is passed, and
            // onPurchase and onRestore wrap their param under the same TAG key.
            String tag = inParams == null ? null : inParams.get("TAG");
            GooglePlayIAP.PurchaseResponseCode responseCode = GooglePlayIAP.getInstance().purchase(p_sProductId, tag);
            // status only reflects this call's response code; the final result is reported through
            // the callbacks below.
            if (responseCode.isSuccess()) {
                status = true;
            } else {
                Log.e(this.getClass().getName(), "GPPM error: " + responseCode.toString());
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return status;
    }

    @Override
    public void onInited(boolean success)
    {
        enabled = success;
    }
    
    @Override
    public void onPurchase(String productId, String param)
    {
        // The params table exists only when a param is supplied, so the listener receives null
        // params otherwise.
        Hashtable<String, String> h = null;
        if (param != null) {
            h = new Hashtable<String, String>();
            h.put("TAG", param);
        }
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_GOOGLEPLAY, 
                productId,                            // product id
                1,                                      // quantity
                Const.ABILLING_PURCHASE_STATE_PURCHASED,
                null,
                h
            );
    }
    
    @Override
    public void onRestore(String productId, String param)
    {
        Hashtable<String, String> h = null;
        if (param != null) {
            h = new Hashtable<String, String>();
            h.put("TAG", param);
        }
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_GOOGLEPLAY, 
                productId,                            // product id
                1,                                      // quantity
                Const.ABILLING_PURCHASE_STATE_RESTORED,
                null,
                h
            );
    }
    
    @Override
    public void onRefund(String productId)
    {
        // Refunds carry no param, so the listener receives null params.
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_GOOGLEPLAY, 
                productId,                            // product id
                1,                                      // quantity
                Const.ABILLING_PURCHASE_STATE_REFUNDED,
                null,
                null
            );
    }
    
    @Override
    public void onError(final String productId, GooglePlayIAP.Error error)
    {
        // An error that reports a failed online verification becomes FAILED_VERIFY (5); every
        // other error, and a null error, becomes FAILED (2).
        int nErrorType = Const.ABILLING_PURCHASE_STATE_FAILED;
        if (error != null && error.isOnlineVerifyFailed()) {
            nErrorType = Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY;
        }
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_GOOGLEPLAY, 
                productId,                            // product id
                1,                                      // quantity
                nErrorType,
                null,
                null
            );
    }

    @Override
    public void finishTransaction(Object o) {
    }

    @Override
    public void onGotSkuDetails(GooglePlayIAP.ProductInfo[] info)
    {
        // Each record holds six fields: sku, price, name, description, priceAmount and
        // priceCurrencyCode. The first five are each followed by __FDLM2014__, and the last is
        // followed directly by __RECDLM2014__. Null fields become empty, and a null array still
        // sends an empty string.
        String msg = "";
        if ( info != null )
        for ( int i = 0; i < info.length; i++ )
        {
            GooglePlayIAP.ProductInfo p = info[i];
            if ( p != null )
            {
                String sTmp = "";
                msg += sTmp + ( p.sku == null ? "" : p.sku ) + "__FDLM2014__";
                msg += sTmp + ( p.price == null ? "" : p.price ) + "__FDLM2014__";
                msg += sTmp + ( p.name == null ? "" : p.name ) + "__FDLM2014__";
                msg += sTmp + ( p.description == null ? "" : p.description ) + "__FDLM2014__";
                msg += sTmp + ( p.priceAmount == null ? "" : p.priceAmount ) + "__FDLM2014__";
                msg += sTmp + ( p.priceCurrencyCode == null ? "" : p.priceCurrencyCode );
                msg += sTmp + "__RECDLM2014__";
            }
        }
        purchaseEventListener.handleSkuDetails(    com.jalrorel.abilling.Const.ABILLING_TYPE_GOOGLEPLAY,
                                        msg );
    }
    
    private final String getParamValue( String data, String paramName )
    {
        String val = null;
        if ( data != null && data.length() > 0 && paramName != null && paramName.length() > 0 )
        {
            Matcher m = null;
            try
            {
                // Captures the text between paramName--BEGIN and paramName--END greedily, so with
                // repeated markers it runs to the last END; no match or a regex error gives null.
                Pattern p = Pattern.compile( paramName + "--BEGIN(.*)" + paramName + "--END" );
                m = p.matcher( data );
                if ( m.find() )
                {                
                    val = m.group(1);
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }                                   
        }

       return val; 
    }
    
    private final String parseGameId( final String data ) {
        return getParamValue( data, "GID" );
    }
    
    private final String parseVerifyUrl( final String data ) {
        return getParamValue( data, "VRFYURL" );
    }
     
    private final String parseOVErrorText( final String data ) {
        return getParamValue( data, "ONLN_VRF_ER" );
    }

    /** Tells which products are consumable.
     *      .
     *      .
     *      .
     *      PRDCTS--BEGIN
     *      key1=value1
     *      key2=value2
     *      PRDCTS--END
     *      .
     *      .
     *      .
     * Example
     *      .
     *      .
     *      .
     *      PRDCTS--BEGIN
     *      com.foo.productB=1
     *      com.foo.productC=0
     *      com.foo.productA=0
     *      PRDCTS--END
     * Here
     * key is a product id
     * value is 0 for non-consumables, 1 for consumables
     */
    private final Hashtable<String, Boolean> parseConsumables( final String data ) {
        Hashtable<String, Boolean> consumables = new Hashtable<String, Boolean>();
        // Entries are split on ";" and kept only when they split on "=" into exactly two parts
        // with a non-empty id; the flag is true only for "1". For PRDCTS--BEGINa=1;b=0PRDCTS--END
        // the map is a→true and b→false, and a repeated id keeps its last flag.
        String groups = getParamValue( data, "PRDCTS" );
        if ( groups != null && groups.length() > 0 )
        {       
            try
            {
                String[] products = groups.split( ";" );
                for ( String product : products )
                {
                    String[] fields = product.split( "=" );
                    if ( fields != null && fields.length == 2 && 
                         fields[0] != null && fields[0].length() > 0 )
                    {
                        boolean isConsumable = false;
                        try
                        {
                            isConsumable = "1".equals( fields[1] );
                        }
                        catch( Exception ex ) {}
                        
                        consumables.put( fields[0], isConsumable );
                    }
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
        return consumables;
    }

    @Override
    public void requestProductsInfo() {
        Log.v( "GooglePlayPurchaseManager", "requestProductsInfo");
        // Forwards the request to GooglePlayIAP; onGotSkuDetails is the callback that relays
        // product details to the listener.
        GooglePlayIAP.getInstance().requestProductsInfo();
    }

    /**
     * Created along with the object, so start and stop add and remove the same instance;
     * exceptions from GooglePlayIAP are printed and not rethrown to the caller of
     * onActivityResult.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            try {
                GooglePlayIAP.getInstance().onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
