/*
 * Connects the purchase-manager interface to the FortumoBase SDK. start parses a product list out
 * of additionalParams, hands it to FortumoBase.init with this object as event listener, and keeps
 * the list so addPurchase can turn a product id into the list index that FortumoBase.purchase
 * takes. Results arrive later through onEvent and onGotSkuDetails, which forward them to the
 * listener saved in start. The enabled flag follows the init result and is cleared by stop, and
 * addPurchase refuses every call while it is false.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.fortumo.FortumoBase;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FortumoPurchaseManager
    implements 
        IPurchaseManager
        , FortumoBase.EventListener
{
    private static final boolean DEBUG = false;

    /**
     * Set in start and used by both callbacks without a null check.
     */
    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;
    /**
     * Built in start, and its order defines the indexes passed to FortumoBase.purchase; stop
     * leaves it in place.
     */
    private Vector<FortumoBase.Product> products = null;

    public FortumoPurchaseManager() {
    }

    public boolean start(final IPurchaseEventListener listener, final String billingKey, final String additionalParams) {
        Log.v( "_fortumo_", "_fortumo_ start" );

        if (listener == null) {
            Log.e(this.getClass().getName(), "_fortumo_ Start failed. listener == null");
            return false;
        }

        // Missing params are only logged; parsing then yields an empty product list and init still
        // runs with it.
        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(this.getClass().getName(), "_fortumo_ Possible error! need additionalParams!");
        }

        purchaseEventListener = listener;
        boolean bRet = false;

        products = parseProducts( additionalParams );
        bRet = FortumoBase.init( products,
                                 this,
                                 HCApplication.getInstance(),
                                 DEBUG);

        Log.v( "_f_ FPM", "_f_ FPM.s i:" + bRet );

        // enabled mirrors the init result, so a failed init leaves addPurchase rejecting every
        // request.
        if ( bRet )
        {
            enabled = true;
            SystemClock.sleep( 10 );
            return true;
        }
        else
        {
            enabled = false;
            return false;
        }
    }

    public void stop() {
        enabled = false;
        FortumoBase.destroy();
    }

    public boolean isStarted() {
        return enabled;
    }

    public boolean addPurchase( final String p_sProductId, final int inQuant, final Hashtable<String, String> inParams ) {
        boolean status = false;

        if (!enabled) {
            Log.e("_fortumo_ FortumoPurchaseManager", "_fortumo_ addPurchase failed. not enabled!");
            return false;
        }

        if (p_sProductId == null || p_sProductId.length() <= 0) {
            return false;
        }

        try {
            // The quantity argument is not used; the product is located by its position in the
            // list from start, and the optional TITLE entry of inParams is passed along, or null
            // when inParams is null.
            FortumoBase.PurchaseResponseCode responseCode = 
                FortumoBase.purchase( 
                                    getIndexBySku( p_sProductId ), 
                                    inParams == null ? null : inParams.get("TITLE"), 
                                    HCApplication.getInstance() );
            
            // This only reflects the response code of this call; the purchase outcome is reported
            // later through onEvent.
            if ( responseCode == FortumoBase.PurchaseResponseCode.OK ) {
                status = true;
            } else {
                Log.e(this.getClass().getName(), "_fortumo_ aP error: " + responseCode);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return status;
    }

    @Override
    public void onEvent(FortumoBase.Event e)
    {
        try {
            // Only status 0 maps to purchased (1); every other status is reported as failed (2).
            // Quantity is always 1, and type 8 equals ABILLING_TYPE_FORTUMO in Const.
            int purchaseState = 2; //ABILLING_PURCHASE_STATE_FAILED
            if ( e.status == 0 /* PAYMENT_SUCCESS */ ) {
                purchaseState = 1; //ABILLING_PURCHASE_STATE_PURCHASED
            }

            purchaseEventListener.handlePurchaseEvent( 
                    8 /* ABILLING_TYPE_FORTUMO */, 
                    e.productId,                            // product id
                    1,                                      // quantity
                    purchaseState,
                    null,
                    e.params
                );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGotSkuDetails(Vector<FortumoBase.Product> skuDetails)
    {
        // Each non-null product adds its id, price and title, each followed by __FDLM2014__, and
        // then __RECDLM2014__; null fields become empty. For id "a", price "1" and title "T" the
        // record is a__FDLM2014__1__FDLM2014__T__FDLM2014____RECDLM2014__. A null list still sends
        // an empty string.
        String msg = "";
        if ( skuDetails != null )
        for ( int i = 0; i < skuDetails.size(); i++ )
        {
            FortumoBase.Product p = skuDetails.get(i);
            if ( p != null )
            {
                String sTmp = "";
                msg += sTmp + ( p.id == null ? "" : p.id ) + "__FDLM2014__";
                msg += sTmp + ( p.price == null ? "" : p.price ) + "__FDLM2014__";
                msg += sTmp + ( p.title == null ? "" : p.title ) + "__FDLM2014__";
                msg += sTmp + "__RECDLM2014__";
            }
        }
        purchaseEventListener.handleSkuDetails(    8 /* ABILLING_TYPE_FORTUMO */,
                                        msg );
    }

    @Override
    public void finishTransaction(Object o) {
    }

    @Override
    public void requestProductsInfo() {
        Log.v( "FortumoPurchaseManager", "requestProductsInfo");
    }

    final private String getParamValue( String data, String paramName )
    {
        String val = null;
        if ( data != null && data.length() > 0 && paramName != null && paramName.length() > 0 )
        {
            Matcher m = null;
            try
            {
                // Captures the text between paramName--BEGIN and paramName--END; the capture is
                // greedy, so with repeated markers it runs to the last END. No match or a regex
                // error leaves the result null.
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

    final private int getIndexBySku( String sku )
    {
        // Gives the position of the first product whose id equals sku, or -1 when none matches or
        // the list is null; addPurchase passes a -1 on unchanged.
        int index = -1;
        if ( sku != null && products != null )
        {
            for ( int i = 0; i < products.size(); i++ )
            {
                if ( sku.equals( products.get(i).id ) )
                {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    final private Vector<FortumoBase.Product> parseProducts( final String data )
    {
        Vector<FortumoBase.Product> ps = new Vector<FortumoBase.Product>();
        /*
            Example:
                PRDCTS--BEGIN1=2=0;2=3=1;3=4=0;4=5=1;PRDCTS--END
        */
        String groups = getParamValue( data, "PRDCTS" );
        // Entries are split on ";" and kept only when they have exactly three "="-separated fields
        // with the first two non-empty. For PRDCTS--BEGIN1=2=0;2=3=1;PRDCTS--END the inner text
        // gives two products, and only the second has its flag set, because its third field is
        // "1"; split drops the trailing empty piece.
        if ( groups != null && groups.length() > 0 )
        {       
            try
            {
                String[] products = groups.split( ";" );
                for ( String product : products )
                {
                    String[] fields = product.split( "=" );
                    if ( fields != null && fields.length == 3 && 
                         fields[0] != null && fields[0].length() > 0 &&
                         fields[1] != null && fields[1].length() > 0 )
                    {
                        boolean sub = ( "1".equals( fields[2] ) );
                        
                        ps.addElement( new FortumoBase.Product( fields[0], fields[1], null, sub ) );
                    }
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
        return ps;
    }

}
