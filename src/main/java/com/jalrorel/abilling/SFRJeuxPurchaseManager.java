/*
 * Connects the SFRJeuxIAP singleton to IPurchaseManager, following the same start, purchase and
 * callback flow used for the OpenIAP backend. A missing additionalParams is only logged, so start
 * goes on with no consumables and test mode off. The TSTMD section sets the test flag, and no
 * store id is read. The registered activity listener forwards pause, resume and destroy to
 * SFRJeuxIAP. Callbacks report to the stored listener with source code 9, and every error maps to
 * result code 2. The enabled flag is set by start, stop and onInited, and addPurchase checks it
 * before each purchase.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.sfrjeux.SFRJeuxIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SFRJeuxPurchaseManager implements IPurchaseManager, SFRJeuxIAP.StateListener {
    private static final String DEBUG_TAG = new String(new byte[]{(byte) 83, (byte) 74, (byte) 95, (byte) 73, (byte) 95, (byte) 80, (byte) 117, (byte) 114, (byte) 99, (byte) 104, (byte) 97, (byte) 115, (byte) 101, (byte) 114});

    private static final boolean DEBUG = true;
    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * Gates addPurchase; it is cleared by stop or by onInited(false).
     */
    private boolean enabled = false;

    public void finishTransaction(Object receipt) {
    }

    @Override
    public void requestProductsInfo() {
        Log.v("SFRJeuxPurchaseManager", "requestProductsInfo");
    }

    /**
     * Relays the host activity's pause, resume and destroy events to SFRJeuxIAP while the manager
     * is started; it is registered at the end of a successful start and removed in stop.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {
        public void onPause() {
            Log.v(DEBUG_TAG, DEBUG_TAG + " .onPause()");
            SFRJeuxIAP.getInstance().onPause();
        }

        public void onResume() {
            Log.v(DEBUG_TAG, DEBUG_TAG + " .onResume()");
            SFRJeuxIAP.getInstance().onResume();
        }

        public void onDestroy() {
            Log.v(DEBUG_TAG, DEBUG_TAG + " .onDestroy()");
            SFRJeuxIAP.getInstance().onDestroy();
        }
    };

    @Override
    public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams) {
        Log.e(DEBUG_TAG, DEBUG_TAG + " start...");

        if (billingKey == null || billingKey.length() == 0) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. The billing key argument is EMPTY but required");
            return false;
        }

        if (listener == null) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. listener == null");
            return false;
        }

        // Unlike the key and listener checks, this one does not return: with no params,
        // parseConsumables gives an empty table and getParamValue gives null, so test stays false.
        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Possible error! need additionalParams!");
        }

        try {
            purchaseEventListener = listener;

            final Hashtable<String, Boolean> consumables = parseConsumables(additionalParams);

            final String mode = getParamValue(additionalParams, "TSTMD");
            // Only the exact value "1" enables test mode: "TSTMD--BEGIN1TSTMD--END" gives true,
            // while "true", "0" or a missing section give false.
            boolean test = "1".equals(mode);


            SFRJeuxIAP.Options o = new SFRJeuxIAP.Options();
            o.key = billingKey;
            o.consumableFlags = consumables;
            o.stateListener = this;
            o.test = test;

            // This object becomes the state listener, so onInited may replace the enabled value
            // that is set just below.
            SFRJeuxIAP.getInstance().init(HCApplication.getInstance(), o, true);

            SystemClock.sleep(10);

            // Registered only after init returns, so a throwing init leaves no activity listener
            // behind.
            HCApplication.addListener(activityEventListener);

            enabled = true;
        } catch (Exception e) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. Exception: " + e);
            e.printStackTrace();
            enabled = false;
        }

        return enabled;
    }

    @Override
    public void stop() {
        // Cleared before deinit, so addPurchase is already refused while SFRJeuxIAP is torn down.
        enabled = false;
        SFRJeuxIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    @Override
    public boolean addPurchase(String productID, int tag, Hashtable<String, String> params) {

        Log.v(DEBUG_TAG, DEBUG_TAG + " addPurchase(" + productID + ", " + tag + ", " + params + ")");

        if (!enabled) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " addPurchase() ERROR - NOT enabled!");
            return false;
        }

        boolean res = false;

        if (productID != null && productID.length() > 0) {
            try {
                SFRJeuxIAP.PurchaseResponseCode sres = null;

                sres = SFRJeuxIAP.getInstance().purchase(productID, null);
                res = sres.isSuccess();
                if (res == false) {
                    Log.e(DEBUG_TAG, DEBUG_TAG + " addPurchase error: " + sres);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, DEBUG_TAG + " ... .addPurchase(" + productID + ") error");
                ex.printStackTrace();
            }
        }

        return res;
    }

    @Override
    public void onInited(boolean _ok) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " .onInited(" + _ok + ")");
        enabled = _ok;
    }

    @Override
    public void onPurchase(String productId) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " .onPurchase(" + productId + ")");

        purchaseEventListener.handlePurchaseEvent(9,
                productId,
                1,
                1,
                null, null);
    }

    @Override
    public void onRefund(String productId) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " .onRefund(" + productId + ")");

        purchaseEventListener.handlePurchaseEvent(9,
                productId,
                1,
                4,
                null, null);
    }

    @Override
    public void onError(String productId, SFRJeuxIAP.Error error) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " .onError(" + productId + ", " + error + ")");

        // The error detail is logged above but does not affect the code: every failure reports 2.
        int vres = 2;

        purchaseEventListener.handlePurchaseEvent(9,
                productId,
                1,
                vres,
                null, null);
    }

    /**
     * Uses the same wire format as the other backends: fields joined by "__FDLM2014__", each
     * record ending with "__RECDLM2014__", null fields empty and null entries skipped. An empty or
     * null array still delivers an empty string.
     */
    public final void onGotSkuDetails(final SFRJeuxIAP.ProductInfo[] products) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " .onGotSkuDetails(" + products + ")");

        String skuDetailsString = "";
        if (products != null) {
            SFRJeuxIAP.ProductInfo pr = null;
            for (int i = 0; i < products.length; i++) {
                if ((pr = products[i]) != null) {
                    String sdStr = "";
                    sdStr += (pr.sku == null ? "" : pr.sku);
                    sdStr += "__FDLM2014__";

                    sdStr += (pr.price == null ? "" : pr.price);
                    sdStr += "__FDLM2014__";

                    sdStr += (pr.name == null ? "" : pr.name);
                    sdStr += "__FDLM2014__";

                    sdStr += (pr.description == null ? "" : pr.description);

                    skuDetailsString += sdStr;
                    skuDetailsString += "__RECDLM2014__";
                }
            }
        }

        Log.v(DEBUG_TAG, DEBUG_TAG + " .onGotSkuDetails, skuDetailsString='" + skuDetailsString + "'");

        purchaseEventListener.handleSkuDetails(9, skuDetailsString);
    }

    /**
     * Extracts the text between TAG--BEGIN and TAG--END using an unescaped tag and a greedy group;
     * when there is no input, no match or an exception, it returns null.
     */
    private final String getParamValue(String params, String tag) {
        String val = null;
        if (params != null && params.length() > 0 && tag != null && tag.length() > 0) {
            try {
                final Pattern p = Pattern.compile(tag + "--BEGIN(.*)" + tag + "--END");
                final Matcher m = p.matcher(params);
                if (m.find()) {
                    val = m.group(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Builds the consumable table from "name=flag;..." entries, where only "1" is true. For
     * example, "x=1;y=0;z" gives {x=true, y=false}, and "z" is skipped because it lacks exactly
     * one "=".
     */
    private final Hashtable<String, Boolean> parseConsumables(String params) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " .parseConsumables(" + params + ")");
        final Hashtable<String, Boolean> res = new Hashtable<String, Boolean>();

        final String p = getParamValue(params, "PRDCTS");
        Log.v(DEBUG_TAG, DEBUG_TAG + " .parseConsumables() params=" + p);


        if (p != null && p.length() > 0) {
            try {
                final String[] prds = p.split(";");
                for (String prd : prds) {
                    String[] itm = prd.split("=");
                    if (itm != null && itm.length == 2) {
                        if (itm[0] != null && itm[0].length() > 0) {
                            boolean val = false;
                            try {
                                val = "1".equals(itm[1]);
                            } catch (Exception exx) {
                            }
                            res.put(itm[0], val);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }
}
