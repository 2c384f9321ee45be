/*
 * Sends SMS messages through SmsManager. For each message it creates its own BroadcastReceiver
 * instance, registered on a unique action that every sent-part PendingIntent fires. onReceive
 * counts successful part reports down to zero or fails on the first non-OK result, then
 * unregisters itself and notifies any listener. One sendMessage overload blocks by polling the
 * status, while the other returns at once and reports later through OnMessageSendResultListener.
 * The fields are volatile because the sending thread reads them while the broadcast thread writes
 * them.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;

import java.security.SecureRandom;
import java.util.ArrayList;

public class SmsHandler extends BroadcastReceiver {
    public static final boolean SMS_ENABLED = true;
	/**
	 * Prefix of the per-message action; sendSms appends 128 random bits so that concurrent sends
	 * never receive each other's broadcasts.
	 */
	private static String ACTION_SENT = "SMS_SENT";
	private static final SecureRandom RANDOM = new SecureRandom();
	private volatile OnMessageSendResultListener resultListener = null;
	/**
	 * Parts whose sent report is still pending; it is set from divideMessage before sending and
	 * decremented per OK broadcast.
	 */
	private volatile int parts2send = 0;

	/**
	 * Stays STATUS_WAIT until all parts report OK or one part fails; after that the receiver is
	 * unregistered.
	 */
	private volatile int status = STATUS_WAIT;
	private volatile Object metadata = null;

	private static final int STATUS_WAIT 	= 0;
	private static final int STATUS_OK 		= 1;
	private static final int STATUS_FAIL 	= 2;

    /**
     * Instances are created only by sendSms, which registers them.
     */
    private SmsHandler(){
    	// disable ctor
    }
    
    
    /**
     * Polls every 40 ms with no timeout until a broadcast settles the status. onReceive runs on
     * the thread that delivers broadcasts, by default the main thread, so this must not be called
     * there or the loop never ends. Returns true only when every part reported OK.
     */
    public static boolean sendMessage(Context ctx, String msisdn, String msg){

    	boolean ok = false;
    	
    	try{
        	SmsHandler res = sendSms(ctx, msisdn, msg);
        	while(res.status == STATUS_WAIT){
        		android.os.SystemClock.sleep(40);
        	}
        	// the receiver unregisters itself in onReceive once the status is final
        	ok = res.status == STATUS_OK;
    	}catch(Exception ex){
    		ok = false;
    		ex.printStackTrace();
    	}
    	
    	return ok;
    }

    
    public static interface OnMessageSendResultListener{
    	void onMessageSendResult(boolean ok, Object metadata);
    }

    
    /**
     * Returns without waiting: true means sending started and no failure has been recorded yet.
     * The listener is later called once with the final outcome and tag.
     */
    public static boolean sendMessage(Context ctx, String msisdn, String msg,
    								  OnMessageSendResultListener resultListener,
    								  Object tag){
    	
    	boolean ok = false;
    	
    	try{
        	SmsHandler res = sendSms(ctx, msisdn, msg);
        	res.setMetadata(tag);
        	res.setMessageSendResultListener(resultListener);
        	ok = res.status != STATUS_FAIL;
    	}catch(Exception ex){
    		ok = false;
    		ex.printStackTrace();
    	}

    	return ok;
    }
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Synchronised so that part reports for the same message update parts2send and status one
		// at a time.
		synchronized(this){
			Log.e(getClass().getName(), "oR0");
			switch(getResultCode()){
				case Activity.RESULT_OK: {
					// For example, with three parts the OK reports take parts2send from 3 to 2, 1
					// and 0, and only the third sets STATUS_OK; a single non-OK result code sets
					// STATUS_FAIL at once.
					if(-- parts2send <= 0){
						status = STATUS_OK;
					}
				}break;
	
				default: {
					status = STATUS_FAIL;
				}break;
			}
			
			Log.e(getClass().getName(), "oR1");
			
			// Unregistering as soon as the status is final ignores later part reports after a
			// failure and keeps the listener call to one.
			if(status != STATUS_WAIT){
				context.unregisterReceiver(this);
				if(resultListener != null){
					Log.e(getClass().getName(), "oR2");
					resultListener.onMessageSendResult(status == STATUS_OK, metadata);
				}
			}
		}
	}

	
	/**
	 * The receiver is registered before sending, so no report can arrive unobserved. If splitting
	 * or sending throws, it is unregistered and the exception is rethrown, so callers receive
	 * either a live receiver or an exception.
	 */
	private static SmsHandler sendSms(Context ctx, String msisdn, String msg){
		final SmsHandler response = new SmsHandler();
		final String action = ACTION_SENT + "." + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		ctx.registerReceiver(response, new IntentFilter(action));
		final Intent sentIntent = new Intent(action);
		// Restricting the intent to this package keeps the result broadcast within the app.
		sentIntent.setPackage(ctx.getPackageName());
		final PendingIntent paSent = PendingIntent.getBroadcast(HCApplication.getInstance(), 0, sentIntent, 0);
		final SmsManager sm = SmsManager.getDefault();
		
		try{
			final ArrayList<String> parts = sm.divideMessage(msg);
			// Set before sendMultipartTextMessage so the countdown in onReceive starts from the
			// real part count.
			response.parts2send = parts.size();
			
			final ArrayList<PendingIntent> paSArr = new ArrayList<PendingIntent>();
			// One sent PendingIntent per part, all the same instance, so each part's result
			// reaches this receiver through the shared action.
			for(int x=0; x<response.parts2send; ++x){
				paSArr.add(paSent);
			}
			
			sm.sendMultipartTextMessage(msisdn, null, parts, paSArr, null);
		}catch(RuntimeException ex){
			ctx.unregisterReceiver(response);
			throw ex;
		}
		return response;
	}
	
	
	
	private void setMessageSendResultListener(OnMessageSendResultListener listener){
		resultListener = listener;
	}
	
	private void setMetadata(Object metadata){
		this.metadata = metadata;
	}

    public static final boolean isSupported(){
    	return true;
    }
}
