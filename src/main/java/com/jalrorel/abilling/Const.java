package com.jalrorel.abilling;

import com.jalrorel.sdk.android.HCApplication;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds the purchase state and payment type codes passed to IPurchaseEventListener.
 * FortumoPurchaseManager writes 1, 2 and 8 as literals, so renumbering these values means updating
 * it as well.
 */
public class Const {

    /** A purchase state for transaction that failed verification */
    public static final int ABILLING_PURCHASE_STATE_FAILED_VERIFY = 5;

    /** A purchase state for refunded transaction */
    public static final int ABILLING_PURCHASE_STATE_REFUNDED     = 4;

    /** A purchase state for restored transaction */
    public static final int ABILLING_PURCHASE_STATE_RESTORED     = 3;

    /** A purchase state for failed transaction */
    public static final int ABILLING_PURCHASE_STATE_FAILED       = 2;

    /** A purchase state for completed transaction */
    public static final int ABILLING_PURCHASE_STATE_PURCHASED    = 1;

    /** A purchase state for pending transaction */
    public static final int ABILLING_PURCHASE_STATE_PURSCHASING  = 0;

    /** A payment type for undefined or any */
    public static final int ABILLING_TYPE_UNKNOWN                = 0;

    /** A payment type for {@code SMS} */
    public static final int ABILLING_TYPE_SMS                    = 1;

    /** A payment type for {@code SAMSUNG} */
    public static final int ABILLING_TYPE_SAMSUNG                = 2;

    /** A payment type for {@code AMAZON} purchasing */
    public static final int ABILLING_TYPE_AMAZON                = 3;

    /** A payment type for {@code GOOGLE PLAY} purchasing */
    public static final int ABILLING_TYPE_GOOGLEPLAY            = 4;

    /** A payment type for {@code NOKIA} purchasing */
    public static final int ABILLING_TYPE_NOKIA              = 5;

    /** A payment type for {@code OPENIAB} */
    public static final int ABILLING_TYPE_OPENIAB                = 6;

    /** A payment type for {@code BAZAAR} */
    public static final int ABILLING_TYPE_BAZAAR                = 7;

    /** A payment type for {@code FORTUMO} */
    public static final int ABILLING_TYPE_FORTUMO                = 8;

    /** A payment type for {@code SFR} */
    public static final int ABILLING_TYPE_SFR                = 9;


    /**
     * Reads the asset as a sequence of readUTF records and splits each one at the first sep. The
     * key is the text before sep, and the value starts two characters after it. With sep '=', the
     * record "k= v" gives key "k" and value "v". A later duplicate key overwrites an earlier one.
     */
    public static Hashtable<String, String> loadStringManager( String fileName, char sep )
    {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        DataInputStream dis = null;
        try
        {
            InputStream os = HCApplication.getInstance().getAssets().open(fileName);
            dis = new DataInputStream( os );

            // Any exception ends the loop, so a missing asset returns an empty table and a bad
            // record returns only the entries read before it.
            while ( dis.available() > 0 )
            {
                String str = dis.readUTF();

                // If a record has no sep, start is -1 and substring throws, which ends the load
                // there.
                int start = str.indexOf( sep );
                fields.put( str.substring( 0, start ), str.substring( start + 1 + 1 /* sep + following char */) );
            }
        }
        catch ( Exception ex )
        {
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch ( Exception ex )
            {
            }
        }

        return fields;
    }

    public static void sleep( long ms )
    {
        try
        {
            Thread.sleep( 10 );
        }
        catch ( Exception ex )
        {
        }
    }
}
