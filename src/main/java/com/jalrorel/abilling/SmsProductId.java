/*
 * Turns a newline-separated list of key=value lines into the fields of one SMS purchase: the SMS
 * number and text, optional online-confirmation settings and the dialog texts. The constructor
 * parses right away. isValid then tells whether the fields that the purchase dialog, the send and
 * the error dialog use are present. useOnlineConfirmation tells whether a confirmation check
 * should follow a sent message.
 */
package com.jalrorel.abilling;

import android.util.Log;

import java.util.StringTokenizer;

public class SmsProductId
{
    /**
     * Each key includes its trailing '=', so the value is everything after the key on its line.
     */
    public   static final String KEY_SMS_NUMBER = "sms-number=";
    public   static final String KEY_SMS_TEXT = "sms-text=";
    public   static final String KEY_SMS_CONFIRM_ONLINE_ID = "sms-confirm-online-id=";
    public   static final String KEY_SMS_CONFIRM_ONLINE_CRC = "sms-confirm-online-crc=";
    public   static final String KEY_SMS_CONFIRM_ONLINE_URL = "sms-confirm-online-url=";
    public   static final String KEY_SMS_CONFIRM_ONLINE_CONN_FAIL_TEXT = "sms-confirm-online-conn-fail-text=";
    public   static final String KEY_SMS_CONFIRM_ONLINE_FAIL_TEXT = "sms-confirm-online-fail-text=";
    public   static final String KEY_SMS_CONFIRM_ONLINE_TRAY_AGAIN_TEXT = "sms-confirm-online-try-again-text=";
    public   static final String KEY_GUI_TITLE = "gui-title=";
    public   static final String KEY_GUI_MESSAGE = "gui-message=";
    public   static final String KEY_GUI_YESNO = "gui-yesno=";
    public   static final String KEY_GUI_ERROR = "gui-error=";

    public String productId;

    public String  smsNumber;
    public String  smsText;
    /**
     * The default "-1" means no online confirmation; parse leaves it in place when no
     * sms-confirm-online-id line exists.
     */
    public String  smsConfirmOnlineId = "-1";
    public String  smsConfirmOnlineCRC;
    public String  smsConfirmOnlineURL;
    public String  smsConfirmOnlineConnFailText;
    public String  smsConfirmOnlineFailText;
    public String  smsConfirmOnlineTryAgainText;
    public String  guiTitle;
    public String  guiMessage;
    /**
     * Button labels from gui-yesno: index 0 is the positive button and index 1 the negative one.
     */
    public String[] guiYesNo;
    public String  guiError;

    SmsProductId(String prodId)
    {
	parse(prodId);
    }

    
    /**
     * True for any id other than "-1", even an empty value from a line that ends right after the
     * key.
     */
    boolean useOnlineConfirmation()
    {
	if (smsConfirmOnlineId != null && smsConfirmOnlineId.equals("-1") == false)
	{
	    return true;
	}
	    
	return false;
    }
    
    //-------------------------------------------------------------------------
    // packet parsing
    void parse(String prodId)
    {
        Log.v(getClass().getName(), "parse -->");
	productId = prodId;
        
        // Only '\n' splits lines, so a '\r' from CRLF input stays at the end of the value; the
        // tokenizer skips empty lines, and a null prodId throws NullPointerException here.
        StringTokenizer st = new StringTokenizer(prodId, "\n");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            // Keys are tried in this order and the first prefix match wins; lines with no known
            // key are ignored, and a key that appears twice keeps its last value.
            if ( token.startsWith(KEY_SMS_NUMBER)
                 ) smsNumber = token.substring(KEY_SMS_NUMBER.length());
            else if ( token.startsWith(KEY_SMS_TEXT) )
            {
                smsText = token.substring(KEY_SMS_TEXT.length());
            }
            else if ( token.startsWith(KEY_SMS_CONFIRM_ONLINE_ID) )
            {
                smsConfirmOnlineId = token.substring(KEY_SMS_CONFIRM_ONLINE_ID.length());
            }
            else if ( token.startsWith(KEY_SMS_CONFIRM_ONLINE_CRC) )
            {
                smsConfirmOnlineCRC = token.substring(KEY_SMS_CONFIRM_ONLINE_CRC.length());
            }
            else if ( token.startsWith(KEY_SMS_CONFIRM_ONLINE_URL) )
            {
                smsConfirmOnlineURL = token.substring(KEY_SMS_CONFIRM_ONLINE_URL.length());
            }
            else if ( token.startsWith(KEY_SMS_CONFIRM_ONLINE_CONN_FAIL_TEXT) )
            {
                smsConfirmOnlineConnFailText = token.substring(KEY_SMS_CONFIRM_ONLINE_CONN_FAIL_TEXT.length());
            }
            else if ( token.startsWith(KEY_SMS_CONFIRM_ONLINE_FAIL_TEXT) )
            {
                smsConfirmOnlineFailText = token.substring(KEY_SMS_CONFIRM_ONLINE_FAIL_TEXT.length());
            }
            else if ( token.startsWith(KEY_SMS_CONFIRM_ONLINE_TRAY_AGAIN_TEXT) )
            {
                smsConfirmOnlineTryAgainText = 
                    token.substring(KEY_SMS_CONFIRM_ONLINE_TRAY_AGAIN_TEXT.length());
            }
            else if ( token.startsWith(KEY_GUI_TITLE) )
            {
                guiTitle = token.substring(KEY_GUI_TITLE.length());
            }
            else if ( token.startsWith(KEY_GUI_MESSAGE) )
            {
                guiMessage = token.substring(KEY_GUI_MESSAGE.length());
            }
            else if ( token.startsWith(KEY_GUI_YESNO) )
            {
                String tt = token.substring(KEY_GUI_YESNO.length());
                if (tt != null) {
                    // split drops trailing empty parts: "Yes;No" gives two labels, but "Yes;"
                    // gives one, which isValid then rejects.
                    guiYesNo = tt.split(";");
                }
            }		
            else if ( token.startsWith(KEY_GUI_ERROR) )
            {
                guiError = token.substring(KEY_GUI_ERROR.length());
            }
        }
        
        Log.v(getClass().getName(), "parse <--");
    }

    /**
     * Checks only the fields the purchase dialog, the send and the error dialog read; the
     * online-confirmation fields are not required even when useOnlineConfirmation is true.
     */
    boolean isValid()
    {
	boolean res = true;
	if (productId == null ||
	    smsNumber == null || 
	    smsText == null ||
	    guiTitle == null ||
	    guiMessage == null || 
	    guiYesNo == null || guiYesNo.length < 2 || 
	    guiError == null)
	{
	    res = false;
	}
	return res;
    }
}
