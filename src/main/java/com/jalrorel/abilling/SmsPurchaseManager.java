/*
 * Runs an SMS purchase: addPurchase parses the product description and asks the user in a dialog.
 * On consent it hands the SMS to SmsHandler together with a PurchaseInfo that comes back in
 * onMessageSendResult. A sent message is either reported to the listener right away or, when the
 * product asks for online confirmation, checked on a worker thread that polls a URL and compares
 * the answer with an expected number. Outcomes go to the IPurchaseEventListener given to start,
 * and addPurchase and the send callback do nothing while the manager is stopped. Dialogs are built
 * on the UI thread through HCApplication's runOnUiThread, while confirmation requests run off it.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Hashtable;

class SmsPurchaseManager
implements SmsHandler.OnMessageSendResultListener, IPurchaseManager
{

	/**
	 * Set by start and not cleared by stop, so a dialog or confirmation thread still running after
	 * stop reports to the last listener.
	 */
	private IPurchaseEventListener purchaseEventListener;
	private boolean isStarted = false;
	
	/**
	 * Carries one purchase from the consent dialog through the SMS send to the final report;
	 * purchaseId is the time of consent in milliseconds as text.
	 */
	private class PurchaseInfo
	{
		public PurchaseInfo(final SmsProductId prodId, int quantity, String purchaseId){
			this.prodId = prodId;
			this.quantity = quantity;
			this.purchaseId = purchaseId;
		}
	    public final SmsProductId prodId;
	    public int quantity;
	    public String purchaseId;
	};
	
    /**
     * Read and written only inside runOnUiThread tasks, so showing and hiding never race on it.
     */
    private ProgressDialog progressDialog = null;

	//-------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.jalrorel.abilling.IPurchaseManager#addPurchase(java.lang.String, int, java.util.Hashtable)
	 */
	@Override
	public boolean addPurchase(String productId, final int quantity, Hashtable<String,String> properties)
	{
		Log.v(getClass().getName(), "sms aP");
		// Checked before parsing so nothing is shown when stopped; false means no dialog and no
		// event.
		if(!isStarted){
			Log.e(getClass().getName(), "...sms Call aP while Sms purchase manager is not started");
			return false;
		}
		
		final SmsProductId smsProdId = new SmsProductId(productId);
		// isValid guarantees at least two guiYesNo labels, which the two buttons below index
		// without further checks.
		if (smsProdId.isValid() == false)
		{
		    Log.e(getClass().getName(), "...sms aP prodId is not valid\n");
		    return false;
		}
		
		final Activity context = HCApplication.getInstance();

		context.runOnUiThread(new Runnable() 
		{
			public void run() 
		    {
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle(smsProdId.guiTitle);
		        builder.setMessage(smsProdId.guiMessage)
		               .setCancelable(false)
		               .setOnKeyListener(new AlertDialog.OnKeyListener()
		                {
		                    @Override
		                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		                    {
		                        // Swallows the first search key press (repeat count 0); every
		                        // other key, and repeats, go to the default handling.
		                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		                        {
		                            return true;
		                        }
		                        return false;
		                    }
		                })

		               .setPositiveButton(smsProdId.guiYesNo[0], new DialogInterface.OnClickListener() 
		               {
		                   public void onClick(DialogInterface dialog, int id) 
		                   {
		                	   // purchaseId is the current time in milliseconds, fixed at consent,
		                	   // so every later event for this purchase carries the same id.
		                	   PurchaseInfo purchaseInfo = new PurchaseInfo(smsProdId, 
		                			   quantity, 
		                			   Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
		                       SmsHandler.sendMessage(context, smsProdId.smsNumber, smsProdId.smsText, SmsPurchaseManager.this, purchaseInfo);
		                       dialog.dismiss();
		                   }
		               });
		        builder.setNegativeButton(smsProdId.guiYesNo[1], new DialogInterface.OnClickListener() 
		        {
		        	public void onClick(DialogInterface dialog, int id) 
		        	{
			        	// Declining reports the product with 2 in the fourth argument and a fresh
			        	// timestamp id; no SMS is sent.
			        	purchaseEventListener.handlePurchaseEvent(1,
		        			smsProdId.productId,
		        			quantity, 
		        			2,
		        			Long.toString(GregorianCalendar.getInstance().getTime().getTime()),
		        			null);

		        		dialog.dismiss();
		        	}
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
		    }	
		});
		
		// True only means the dialog was queued on the UI thread; the outcome arrives later
		// through the listener.
		return true;
	}

	//-------------------------------------------------------------------------
	// SmsHandler.OnMessageSendResultListener
	/* (non-Javadoc)
	 * @see com.jalrorel.abilling.SmsHandler.OnMessageSendResultListener#onMessageSendResult(boolean, java.lang.Object)
	 */
	@Override
	public void onMessageSendResult(boolean success, Object dataObj)
	{
		Log.e(getClass().getName(), "sms oMSR 0 s=" + success);
		if(!isStarted){
			Log.w(getClass().getName(), "...sms Get a purchase event notification on stopped purchase manager");
			return;
		}

		// dataObj is expected to be the PurchaseInfo passed to SmsHandler.sendMessage in
		// addPurchase; anything else fails this cast.
		final PurchaseInfo purchaseInfo = (PurchaseInfo) dataObj;

		if (success) {
		    // With online confirmation the success report is left to onlineConfirmProc; otherwise
		    // a sent SMS counts as success at once, reported with 1 in the fourth argument.
		    if (purchaseInfo.prodId.useOnlineConfirmation() == true) {
			onlineConfirm(purchaseInfo);
		    }
		    else
		    {
			Log.e(getClass().getName(), "...sms oMSR 1");
			purchaseEventListener.handlePurchaseEvent(
				1,
				purchaseInfo.prodId.productId,
				purchaseInfo.quantity, 
				1,
				purchaseInfo.purchaseId, 
				null);
		    }
		} else {
			Log.e(getClass().getName(), "...sms oMSR 2");
		    // The error dialog is queued on the UI thread and the failure is reported right away,
		    // without waiting for the user to close it.
		    showErrorDialog(purchaseInfo.prodId.guiError);

		    purchaseEventListener.handlePurchaseEvent(
			    1,
			    purchaseInfo.prodId.productId,
			    purchaseInfo.quantity, 
			    2,
			    purchaseInfo.purchaseId, 
			    null);
		}
	}

	//-------------------------------------------------------------------------
	// end SmsHandler.OnMessageSendResultListener
	
	/* (non-Javadoc)
	 * @see com.jalrorel.abilling.IPurchaseManager#start()
	 */
	@Override
	public boolean start(IPurchaseEventListener purchaseEventListener,
			String billingKey, String additionalParams) {

			
		// The billing key and extra parameters are ignored; starting always succeeds and may be
		// called again to swap the listener.
		this.purchaseEventListener = purchaseEventListener;
		isStarted = true;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.jalrorel.abilling.IPurchaseManager#stop()
	 */
	@Override
	public void stop() {
		// Only gates addPurchase and onMessageSendResult.
		isStarted = false;
	}

	/* (non-Javadoc)
	 * @see com.jalrorel.abilling.IPurchaseManager#isStarted()
	 */
	@Override
	public boolean isStarted() {
		return isStarted;
	}
    
    //-------------------------------------------------------------------------
 	// Online confirmation
 	void onlineConfirm(final PurchaseInfo purchaseInfo)
 	{
 	    (new Thread()
 	    {
 		public void run()
 		{
 		    onlineConfirmProc(purchaseInfo);
 		}
 	    }).start();
 	    Thread.yield();
	}
 	
 	void onlineConfirmProc(final PurchaseInfo purchaseInfo)
 	{
 	    final SmsProductId prodId = purchaseInfo.prodId;
 	    Log.v(getClass().getName(), "sms oCP");
 	    try {
 	    	showProgressDialog();
 	    	
 	        boolean okStatusConfirmed = false;
 	        String errorText = null;
 	        // Up to three attempts: the first waits 1 s and later ones 3 s, so with no match the
 	        // sleeps alone add up to 7 s before the failure dialog.
 	        for (int i = 0; i < 3; i++) {
 	            byte[] res = null;
 	            try {
 	                long millis = (i == 0) ? 1000 : 3000;
 	                SystemClock.sleep(millis);
 	                {
 	                    Log.v(getClass().getName(), "...sms oCP r");
 	                    res = onlineRequest(prodId.smsConfirmOnlineURL);
 	                    // The body must be a decimal number equal to sms-confirm-online-crc parsed
 	                    // the same way; a null body, text that is not a number, or a missing CRC
 	                    // throws and counts as a failed attempt.
 	                    long resId = Long.parseLong( new String(res) );
 	                    long smsId = Long.parseLong( prodId.smsConfirmOnlineCRC );
 	                    Log.v(getClass().getName(), "...sms oCP rr:" + (resId == smsId ? "1" : "0"));
 	                    if (resId == smsId) {
 	                        okStatusConfirmed = true;
 	                        purchaseEventListener.handlePurchaseEvent(
 	                                1,
 	                                purchaseInfo.prodId.productId,
 	                                purchaseInfo.quantity, 
 	                                1,
 	                                purchaseInfo.purchaseId, 
 	                                null);
 	                        // break ends the attempts; the finally block below still runs first.
 	                        break;
 	                    }
 	                }
 	            } catch (Exception e) {
 	                Log.v(getClass().getName(), "...sms oCP exc!");
 	            } finally {
 	                try {
 	                    // Keeps the text of the last attempt: the connection-failure text when no
 	                    // body came back (request failed or non-200 status), the plain failure
 	                    // text when a body came but did not match.
 	                    errorText = (res == null)
 	                    ? prodId.smsConfirmOnlineConnFailText + " " + prodId.smsConfirmOnlineTryAgainText
 	                    : prodId.smsConfirmOnlineFailText + " " + prodId.smsConfirmOnlineTryAgainText;
 	                } catch (Exception e2) {
 	                    e2.printStackTrace();
 	                }
 	            }
 	        }
 	        
 	        try {
 	        	// Hidden before the failure dialog so both are not shown at once; both go through
 	        	// the UI thread queue in order.
 	        	hideProgressDialog();
 		        if (okStatusConfirmed == false) {
 		            final String finalError = errorText;
 		            HCApplication.getInstance().runOnUiThread(new Runnable() 
		            {
 	                    public void run() 
		                {
 	                    	final HCApplication context = HCApplication.getInstance();
 		                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
 		                    builder.setTitle(prodId.guiTitle);
 		                    builder.setMessage(finalError)
 		                           .setCancelable(false)
 		                           .setOnKeyListener(new AlertDialog.OnKeyListener()
 		                            {
 		                                @Override
 		                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
 		                                {
 		                                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
 		                                    {
 		                                        return true;
 		                                    }
 		                                    return false;
 		                                }
 		                            })
		                           .setPositiveButton(prodId.guiYesNo[0], new DialogInterface.OnClickListener()
		                           {
 		                               public void onClick(DialogInterface dialog, int id)
		                               {
 		                                   dialog.dismiss();
 		                                   // Retry starts a fresh three-attempt round on a new
 		                                   // thread with the same PurchaseInfo and purchaseId.
 		                                   onlineConfirm(purchaseInfo);
 		                               }
 	                           });
 		                    builder.setNegativeButton(prodId.guiYesNo[1], new DialogInterface.OnClickListener()
 		                    {
 		                    	public void onClick(DialogInterface dialog, int id) 
 		                    	{
 		        		        	dialog.dismiss();
 		        		        	// Giving up reports the purchase with 2 in the fourth
 		        		        	// argument, like a failed send.
 		        		        	purchaseEventListener.handlePurchaseEvent(
 		        		        		1,
 		                    			purchaseInfo.prodId.productId,
 		        		        		purchaseInfo.quantity, 
 		        		        		2,
 		                    			purchaseInfo.purchaseId, 
 		        		        		null);
 		                    	}
 		                    });
 		                    AlertDialog   alert = builder.create();
 		                    alert.show();
 		                }		        	
 		            });
 		            Thread.yield();
 		        }
 	        }
 	        catch(Exception eHide) {
 	        	eHide.printStackTrace();
 	        }
 	    } catch (Exception e1) {
 		e1.printStackTrace();
 	    }
 	}
 	
 	/**
 	 * Returns the whole body for a 200 response, or null for any other status or an IOException.
 	 */
 	byte[] onlineRequest(final String spec)
 	{
 	    try
 	    {
 		URL url = new URL(spec);
 		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
 
 		// getResponseCode already sends the request and reads the status, so the later connect
 		// call has no further effect.
 		if(urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
 		{
 		    Log.v(getClass().getName(), ".... sms rC ok");
 		    /* Now do the rest of the work to read the file */
 		    urlc.connect();
 		    InputStream is = urlc.getInputStream();
 		    int size = -1; // available() is mostly 0 before the body comes: read to the end
 		    if (size < 0)
 		    {
 			ByteArrayOutputStream baos = new ByteArrayOutputStream();
 			DataOutputStream dos = new DataOutputStream(baos);
 			int data;
 			// Reads byte by byte until end of stream, since the body length is not known in
 			// advance.
 			while ((data = is.read()) >= 0)
 			{
 			    dos.write(data);
 			}
 			return baos.toByteArray();
 		    }
 		    else if (size >= 0)
 		    {
 			byte[] b = new byte[size];
 			is.read(b, 0, size);
 			return b;
 		    }
 		} 
 		else 
 		{
 		    Log.v(getClass().getName(), ".... sms rC err");
 		}
 	    }
 	    catch (IOException e)
 	    {
 	    }
 	    return null;
 	}
 	//-------------------------------------------------------------------------
 	// end Online confirmation

 	//-------------------------------------------------------------------------
 	void showErrorDialog(final String message)
 	{
            // Shows the message with one Ok button; it does not report anything to the listener.
            final Activity context = HCApplication.getInstance();
            context.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message)
                           .setCancelable(false)
                           .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int id) 
                                {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
 	}

	@Override
	public void requestProductsInfo() 
	{
		Log.v("SMSPurchaseManager", "requestProductsInfo");
	}
	
	//-------------------------------------------------------------------------
	// Progress dialogs routines
    private final void showProgressDialog() 
    {
    	final Activity activity = HCApplication.getInstance();
    	activity.runOnUiThread(new Runnable() 
    	{
    		public void run() {
    			// The null check keeps a second show from stacking another dialog on top of the
    			// first.
    			if (progressDialog == null) 
    			{
    				progressDialog = ProgressDialog.show(activity,
    						null, "Processing...", true, false);
    			}
    		}
    	});
        Thread.yield();
    }

    private final void hideProgressDialog() 
    {
    	HCApplication.getInstance().runOnUiThread(new Runnable() {

			public void run() 
			{
				if (progressDialog != null) 
				{
					// Clearing the field lets the next confirmation round show a new progress
					// dialog.
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
        Thread.yield();
    }

	// end Progress dialogs

    @Override
    public void finishTransaction(Object trId) 
    {
        // nothing
    }

    
	//-------------------------------------------------------------------------
}
