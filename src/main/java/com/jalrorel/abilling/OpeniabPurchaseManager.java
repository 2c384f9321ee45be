/*
 * Connects the OpenIAP billing singleton to the IPurchaseManager interface. start checks its
 * arguments and reads a store id and consumable flags from tagged sections of additionalParams. It
 * then initialises OpenIAP with this object as its state listener and registers an activity
 * listener that forwards activity results to OpenIAP. addPurchase only submits a request; outcomes
 * arrive later through the StateListener callbacks, which report to the stored
 * IPurchaseEventListener with source code 6. The enabled flag is shared state: start and stop set
 * it, onInited overwrites it with the init outcome, and addPurchase refuses while it is false.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.openiab.OpenIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpeniabPurchaseManager implements IPurchaseManager, OpenIAP.StateListener {
    private static final String DEBUG_TAG = new String(new byte[]{(byte) 79, (byte) 95, (byte) 73, (byte) 66, (byte) 95, (byte) 80, (byte) 117, (byte) 114, (byte) 99, (byte) 104, (byte) 97, (byte) 115, (byte) 101, (byte) 114});
    /**
     * Passed as the last argument of OpenIAP init.
     */
    private static final boolean DEBUG = false;
    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * True between a successful start and stop, unless onInited later reports failure.
     */
    private boolean enabled = false;

    public void finishTransaction(Object receipt) {
    }

    @Override
    public void requestProductsInfo() {
        Log.v("OpenIABPurchaseManager", "requestProductsInfo");
    }

    /**
     * Forwards every activity result to OpenIAP and prints and swallows any exception, so a
     * billing error does not escape the activity callback. It is added to HCApplication in start
     * and removed in stop.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                OpenIAP.getInstance().onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams) {
        // Each check returns false before any state changes, so a failed validation leaves the
        // listener and enabled untouched.
        if (billingKey == null || billingKey.length() == 0) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. The billing key argument is EMPTY but OpenStore requires it");
            return false;
        }

        if (listener == null) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. listener == null");
            return false;
        }

        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed! need additionalParams!");
            return false;
        }

        // For example, additionalParams "STOREIDx--BEGIN" is not a match, but
        // "STOREID--BEGINabcSTOREID--END" yields "abc"; a missing section yields null and fails
        // start.
        final String sId = getParamValue(additionalParams, "STOREID");
        Log.v(DEBUG_TAG, DEBUG_TAG + " sId:'" + sId + "'");
        if (sId == null || sId.length() == 0) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. storeId == null");
            return false;
        }

        try {
            // Stored before OpenIAP init because the purchase, refund, error and SKU callbacks all
            // dereference it.
            purchaseEventListener = listener;

            // Yields an empty table when the PRDCTS section is absent, so OpenIAP then receives no
            // consumable flags.
            final Hashtable<String, Boolean> consumables = parseConsumables(additionalParams);

            OpenIAP.Options o = new OpenIAP.Options();
            o.storeId = sId;

            o.consumableFlags = consumables;
            o.b64k = billingKey;
            o.stateListener = this;

            // OpenIAP keeps this object as stateListener, so onInited may later change enabled
            // after start has returned.
            OpenIAP.getInstance().init(HCApplication.getInstance(), o, DEBUG);
            HCApplication.addListener(activityEventListener);

            SystemClock.sleep(10);

            // Set only if init and listener registration did not throw; onInited(false) can still
            // clear it afterwards.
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
        // Deinitialises OpenIAP before removing the activity listener, and clears enabled so later
        // addPurchase calls are refused.
        OpenIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
        enabled = false;
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    @Override
    public boolean addPurchase(String productID, int tag, Hashtable<String, String> params) {
        if (!enabled) {
            Log.e(DEBUG_TAG, DEBUG_TAG + " addPurchase failed. not enabled!");
            return false;
        }

        boolean res = false;

        if (productID != null && productID.length() > 0) {
            try {
                OpenIAP.PurchaseResponseCode sres = null;

                final String tagS = (params == null ? null : params.get("TAG"));

                sres = OpenIAP.getInstance().purchase(productID, tagS);
                res = sres.isSuccess();
                if (res == false) Log.e(DEBUG_TAG, DEBUG_TAG + " addPurchase error: " + sres);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    @Override
    public void onInited(boolean _ok) {
        Log.v(DEBUG_TAG, DEBUG_TAG + " ok-" + (_ok ? 1 : 0));
        // Overrides the value set by start, so an asynchronous init failure disables purchases.
        enabled = _ok;
    }

    @Override
    public void onPurchase(String productId, String tag) {

        Hashtable<String, String> vars = null;

        if (tag != null) {
            vars = new Hashtable<String, String>();
            vars.put("TAG", tag);
        }

        purchaseEventListener.handlePurchaseEvent(6,
                productId,
                1,
                1,
                null,
                vars);
    }

    @Override
    public void onRefund(String productId) {
        purchaseEventListener.handlePurchaseEvent(6,
                productId,
                1,
                4,
                null, null);
    }

    @Override
    public void onError(String productId, OpenIAP.Error error) {
        // 5 = online verification failed, 2 = generic failure
        int vres = (error != null && error.isOnlineVerifyFailed()) ? 5 : 2;
        purchaseEventListener.handlePurchaseEvent(6,
                productId,
                1,
                vres,
                null, null);
    }

    /**
     * Serialises the products into a single string. Fields are joined by "__FDLM2014__" and each
     * record ends with "__RECDLM2014__"; null fields become empty and null entries are skipped.
     * For example, sku "gold", price "0.99", name "Gold" and a null description give
     * "gold__FDLM2014__0.99__FDLM2014__Gold__FDLM2014____RECDLM2014__". A null array still sends
     * an empty string.
     */
    public final void onGotSkuDetails(final OpenIAP.ProductInfo[] products) {
        String skuDetailsString = "";
        if (products != null) {
            OpenIAP.ProductInfo pr = null;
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

        purchaseEventListener.handleSkuDetails(6, skuDetailsString);
    }

    /**
     * Returns the text between TAG--BEGIN and TAG--END. The tag is placed in the pattern
     * unescaped, and the greedy group runs to the last TAG--END on the same line. Empty input, a
     * missing section or an exception all return null.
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
     * Parses "name=flag;name=flag" from the PRDCTS section, and only the flag "1" means true. For
     * example, "a=1;b=0;c;d=1=2" gives {a=true, b=false}: "c" and "d=1=2" do not split into
     * exactly two parts. Entries with an empty name are skipped, and a repeated name keeps its
     * last value.
     */
    private final Hashtable<String, Boolean> parseConsumables(String params) {
        final Hashtable<String, Boolean> res = new Hashtable<String, Boolean>();

        final String p = getParamValue(params, "PRDCTS");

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
