/*
 * Connects the SamsungIAP singleton to IPurchaseManager. start takes the Samsung app id as its key
 * argument and initialises the library in production mode with this object as state listener; no
 * activity listener is involved. addPurchase forwards only the product id. Purchase, refund and
 * error callbacks reach the stored listener with source code 2, with a null product id replaced by
 * "". serviceEnabled is set by start and stop and can only be cleared by onInited.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.samsung.SamsungIAP;

import java.util.Hashtable;

public class SamsungPurchaseManager implements IPurchaseManager, SamsungIAP.StateListener{
    private static final boolean DEBUG = false;
    private static final String PRP_PRODUCTS = "SAPRDCTS";
    private static final String PRP_GROUPID = "SAMSAPPSID";
    /**
     * Mode value passed as the last SamsungIAP init argument; start uses MODE_PRODUCTION.
     */
    private static final int MODE_PRODUCTION = 0;
    private static final int MODE_DEBUG_SUCCESS = 1;
    private static final int MODE_DEBUG_FAILURE = -1;
    private IPurchaseEventListener purchaseEventListener = null;
    private boolean serviceEnabled = false;

    public void finishTransaction(Object receipt) {
    }

    @Override
    public void requestProductsInfo() {
        Log.v("SamsungPurchaseManager", "requestProductsInfo");
    }

    @Override
    public boolean start(IPurchaseEventListener listener, String samsungAppId, String additionalParams) {

        // On an empty or null app id, this check clears serviceEnabled and returns before the
        // listener is stored.
        if(samsungAppId == null || samsungAppId.length()==0){
            Log.e("SamsungPurchaseManager", "Start failed. The billing key argument is null but Samsung requires it");
            serviceEnabled = false;
            return false;
        }

        purchaseEventListener = listener;


        try{
            SamsungIAP.getInstance().init(samsungAppId, HCApplication.getInstance(), this, MODE_PRODUCTION);
            SystemClock.sleep(10);
            // True as soon as init returns without throwing; a later onInited(false) turns it off.
            serviceEnabled = true;
        }catch (Exception ex) {
            ex.printStackTrace();
            serviceEnabled = false;
        }

        return serviceEnabled;
    }

    @Override
    public boolean isStarted() {
        return serviceEnabled;
    }

    @Override
    public void stop() {
        SamsungIAP.getInstance().deinit();
        serviceEnabled = false;
    }

    @Override
    public boolean addPurchase(String productID, int quantity, Hashtable<String, String> params) {

        // A call made before start, or with an empty productID, is refused without contacting
        // SamsungIAP. Otherwise the result is true only when purchase reports success, and any
        // exception yields false.
        if(serviceEnabled == false  || productID==null || productID.length() == 0){
            Log.e(getClass().getName(), "Call addPurchase while Samsung plasma is not started");
            return false;
        }

        boolean res = false;

        try {
            SamsungIAP.PurchaseResponseCode sres = null;

            sres = SamsungIAP.getInstance().purchase(productID);
            res = sres.isSuccess();
            if (res == false)
                Log.v("SamsungPurchaseManager", "SamsungPurchaseManager error: " + sres);


        } catch (Exception ex) {
            Log.v("SamsungPurchaseManager", "SamsungPurchaseManager (" + productID + ") error!");
            ex.printStackTrace();
        }
        return res;
    }

    @Override
    public void onInited(boolean _ok) {
        // Only a failed init changes state; onInited(true) leaves the value set by start.
        if (!_ok) {
            serviceEnabled = false;
        }
    }

    @Override
    public void onPurchase(String productId) {
        // handle purchase success
        if (productId == null) productId = "";
        purchaseEventListener.handlePurchaseEvent(2, productId, 1, 1, null, null);
    }

    @Override
    public void onRefund(String productId) {
        // handle refund
        if (productId == null) productId = "";
        purchaseEventListener.handlePurchaseEvent(2, productId, 1, 4, null, null);
    }

    @Override
    public void onError(String productId, SamsungIAP.Error error) {
        // handle purchase error
        if (productId == null) productId = "";
        purchaseEventListener.handlePurchaseEvent(2, productId, 1, 2, null, null);
    }
}
