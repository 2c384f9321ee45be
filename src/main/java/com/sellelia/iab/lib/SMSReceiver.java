package com.sellelia.iab.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

/**
 * Receives SMS_RECEIVED broadcasts and forwards bodies from one fixed sender number to the
 * listener.
 */
public class SMSReceiver extends BroadcastReceiver 
{
	private String _number;
	
	private OnSmsReceivedListener listener = null;
	 
	public interface OnSmsReceivedListener {
	    void onSmsReceived(String sender, String message);
	}
	 
	public void setOnSmsReceivedListener(OnSmsReceivedListener listener) {
	    this.listener = listener;
	}
	
	public SMSReceiver(String smsNumber){
		_number = smsNumber;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		//---get the SMS message passed in---
		Bundle myBundle = intent.getExtras();
		
		SmsMessage [] messages = null;
		Object [] pdus = null;
		String strMessage = "";

		if (myBundle != null){
			pdus = (Object[]) myBundle.get("pdus");
			messages = new SmsMessage[pdus.length];
		}else
			return;
		
		// PDUs are handled one at a time. A message split over several PDUs therefore reaches the
		// listener part by part, and each part's toast also repeats the earlier parts.
		for (int i=0; i<messages.length; i++){
			messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
			String sender = messages[i].getOriginatingAddress();
			String mess = messages[i].getMessageBody();
			strMessage += "SMS From: ";
			strMessage += sender;
			strMessage += " : ";
			strMessage += mess;
			strMessage += "\n";
			
			if(sender != null){
				if(sender.equals(_number)){
					// show toast with incoming message
					Toast.makeText(context, "IAB: " + strMessage, 
							Toast.LENGTH_SHORT).show();
					if (listener != null) {
						// The sender is passed as an empty string. Only the body is forwarded.
						listener.onSmsReceived("", mess);
					}
					// abort broadcast to prevent standard handling message
					abortBroadcast();
				}
			}
		}                         
	}
}
