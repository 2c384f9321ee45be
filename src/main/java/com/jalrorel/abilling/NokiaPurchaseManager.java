/*
 * Adapts the purchase-manager interface to the NokiaIAP singleton, which is used only from API
 * level JELLY_BEAN upward. Below that level start returns false, and stop and the activity-result
 * hook do nothing beyond clearing the flag. start reads a consumable map from additionalParams,
 * initialises NokiaIAP with this object as state listener and registers an activity listener.
 * NokiaIAP reports back through onInited, onPurchase, onRefund and onError, which become
 * handlePurchaseEvent calls on the listener saved in start.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.nokia.NokiaIAP;

import java.util.Hashtable;

public class NokiaPurchaseManager
    implements IPurchaseManager, NokiaIAP.StateListener
{
    private static final boolean DEBUG = false;

    private static final byte[] secret = {'P','L','A','C','E','H','O','L','D','E','R'};

    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;
    
    public NokiaPurchaseManager() {
    }
    
    public boolean start(final IPurchaseEventListener listener, final String billingKey, final String additionalParams) {
        // Below JELLY_BEAN nothing is initialised or registered, and start falls through to return
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (listener == null) {
                Log.e(this.getClass().getName(), "Start failed. listener == null");
                return false;
            }

            if (additionalParams == null || additionalParams.length() == 0) {
                Log.e(this.getClass().getName(), "Possible error! need additionalParams!");
            }

            // Set before init so that the catch block can reset it when init fails; onInited may
            // also change it later.
            enabled = true;
            purchaseEventListener = listener;

            Hashtable<String, Boolean> consumables = parseConsumables( additionalParams );
                                
            try {
                boolean bRes = NokiaIAP.getInstance().init( consumables,
                                                            HCApplication.getInstance(),
                                                            this, 
                                                            DEBUG );
                // A false result is turned into an exception so it shares the catch path: enabled
                // is reset, the activity listener is never registered, and start returns false.
                if (!bRes) {
                    throw new Exception("N_B init err");
                }
                HCApplication.addListener(activityEventListener);

                return true;
            } catch ( Exception ex ) {
                enabled = false;
                ex.printStackTrace();
            }
        }

        return false;
    }
    
    public void stop() {
        // Cleared first and on every API level; a deinit error is printed and does not stop the
        // listener from being removed.
        enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                NokiaIAP.getInstance().deinit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HCApplication.removeListener(activityEventListener);
        }
    }
    
    public boolean isStarted() {
        return enabled;
    }

    public boolean addPurchase( final String p_sProductId, final int inQuant, final Hashtable<String, String> inParams ) { 
        boolean status = false;

        if (!enabled) {
            Log.e(this.getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }

        if (p_sProductId == null || p_sProductId.length() <= 0) {
            return false;
        }

        try {
            // Only the product id is passed; quantity and inParams are ignored.
            NokiaIAP.PurchaseResponseCode responseCode = NokiaIAP.getInstance().purchase(p_sProductId);
            if (responseCode == NokiaIAP.PurchaseResponseCode.OK) {
                status = true;
            } else {
                Log.e(this.getClass().getName(), "NKPM error: " + responseCode);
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
    public void onPurchase(String productId)
    {
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_NOKIA, 
                productId,                            // product id
                1,                                      // quantity
                Const.ABILLING_PURCHASE_STATE_PURCHASED,
                null,
                null
            );
    }
    
    @Override
    public void onRefund(String productId)
    {
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_NOKIA, 
                productId,                            // product id
                1,                                      // quantity
                Const.ABILLING_PURCHASE_STATE_REFUNDED,
                null,
                null
            );
    }
    
    @Override
    public void onError(final String productId, NokiaIAP.Error error)
    {
        // A user cancellation produces no event, so the listener hears nothing for that attempt;
        // any other error, including a null one, is reported as FAILED (2).
        if (error != null && error.isUserCanceled()) {
            return;
        }
        
        int nErrorType = Const.ABILLING_PURCHASE_STATE_FAILED;
        purchaseEventListener.handlePurchaseEvent( 
                com.jalrorel.abilling.Const.ABILLING_TYPE_NOKIA, 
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
    public void requestProductsInfo() {
        // Only logs; this manager requests no product details.
        Log.v( "NokiaPurchaseManager", "requestProductsInfo");
    }

    final private Hashtable<String, Boolean> parseConsumables( final String data )
    {
        // The whole additionalParams string is parsed, with no PRDCTS markers. For example,
        // "a=1;b=0" gives a→true and b→false, and any piece that does not split into exactly two
        // "="-separated parts with a non-empty id is skipped.
        Hashtable<String, Boolean> consumables = new Hashtable<String, Boolean>();
        if ( data != null && data.length() > 0 )
        {       
            try
            {
                String[] products = data.split( ";" );
                for ( String product : products )
                {
                    String[] fields = product.split( "=" );
                    if ( fields != null && fields.length == 2 && 
                        fields[0] != null && fields[0].length() > 0 )
                    {
                        boolean isConsumable = false;
                        try {
                            isConsumable = "1".equals( fields[1] );
                        } catch( Exception ex ) {}
                        
                        consumables.put( fields[0], isConsumable );
                    }
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
        return consumables;
    }
    
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Uses the same API-level check as start, so results are forwarded only where NokiaIAP
            // could have been set up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    NokiaIAP.getInstance().onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
}
