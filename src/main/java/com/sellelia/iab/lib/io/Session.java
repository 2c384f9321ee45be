/*
 * Runs one server operation on a background thread, picked by the shared static opcode. Each
 * branch posts a progress-dialog message to the handler, sends one or two HTTP requests, passes
 * each response to a User parse method and then posts a completion code. Every branch except
 * INITIALIZE builds its endpoint from user.getUrls(), so the URLs must first be loaded by
 * INITIALIZE or restored from disk. A server or parse failure arrives as IABException and is
 * reported through the static error fields and a CODE_SESSION_ERROR message.
 */
package com.sellelia.iab.lib.io;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.sellelia.iab.lib.IABManager;
import com.sellelia.iab.lib.user.User;
import com.sellelia.iab.lib.util.Utils;

public class Session extends Thread implements Runnable{

	private static final String TAG = "libIAB <Session>";
	public static final String SELLELIA = "SELLELIA In-App-Billing";	
	/**
	 * Static, so it holds whichever request any session created last, and terminate aborts that
	 * one.
	 */
	private static HTTP_Request http_conn ;
	private Handler handler;
	/**
	 * Static and overwritten by every constructor, so a session runs the opcode set most recently,
	 * not necessarily the one it was built with.
	 */
	private static IABManager.Opcode opcode;
	private User user;
	public static String initUrl;
	private static String _carrierId;
	private static String _description;
	private static String _error = "";
	private static Context context;
	private String result;
	
	public Session(User user, Handler handler, IABManager.Opcode opcode) {
		Log.v(TAG, "new session created");
		this.handler = handler;
		this.user = user;
		Session.opcode = opcode;
	}	
	
	
	public void run() {
		
		// Try to get operation
		
		try {

			// An opcode with no case sends no handler messages at all.
			switch (opcode) {
			
				/* 
				 * Initialize this service:
				 * 1. Request user status
				 * 2. Load server URLs, messages and forms to user object.
				 */
				case INITIALIZE:

					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();

					Utils.forceMobileConnectionForAddress(context, initUrl);
					// initUrl and _carrierId come from the static setters; if one was never set,
					// Java concatenation inserts the text "null".
					http_conn = new HTTP_Request(initUrl + "?method=initialise&plmn=" + _carrierId + "&ver=" + IABManager.LIB_VERSION);
					result = http_conn.postMessage();
					// The parse throws when the server code is not 100, which skips the save and
					// CODE_REQUEST_FINISHED, and the user's URLs keep their earlier values.
					user.parseInitResponse(result);
					user.save();
					handler.obtainMessage(IABManager.CODE_REQUEST_FINISHED).sendToTarget();

					break;								
					
				/* Authorize by customer Id 
				 * 1. Retrieve customer ID by APN. 
				 * */
				
				case GET_CUSTOMER_BY_APN:
					
					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();
					http_conn = new HTTP_Request(user.getUrls().authCarrierUrl + "?method=getCustomerByApn");
					result = http_conn.postMessage();
					// The customer id is only kept in memory here; this branch does not save it.
					user.parseGetCustomerByApn(result);
					handler.obtainMessage(IABManager.CODE_CUSTOMER_APN).sendToTarget();
					break;
				
				/* Authorize by SMS 
				 * 1. Request service to send auth key to specified by user phone number via SMS. 
				 * */ 			
				case SMS_AUTH_KEY:
					
					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();
					// The msisdn is prefix plus number; for example, prefix "30" and number
					// "123456" give "30123456". Both getters return "" for null.
					http_conn = new HTTP_Request(user.getUrls().authUrl + "?method=sendAuthKeyBySms&msisdn=" + 
							user.getPrefixValue() + user.getNumber());
					result = http_conn.postMessage();
					user.parseSmsAuthKeyResponse(result);
					handler.obtainMessage(IABManager.CODE_SMS_AUTH_KEY).sendToTarget();
					break;	
				
				
				/* Verify code received by SMS, then confirm the customer
				 * */
				case SMS_CONFIRM:
										
					
					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();
					http_conn = new HTTP_Request(user.getUrls().authUrl + "?method=confirmAuthKeyBySms&msisdn=" + user.getNumber() + 
						"&key=" + user.getConfirmCode());
					result = http_conn.postMessage();
					// The confirmation response is parsed for its customerid, which the second
					// request below sends.
					user.parseGetCustomerByApn(result);			
	
					// If the first request fails, the exception skips this second request, the
					// save and the confirm message.
					String method = "method=confirmCustomer&customerid=" + user.getCustomerId() +
							"&androidid=" + user.deviceId;
					http_conn = new HTTP_Request(user.getUrls().authUrl + "?" + method);
					result = http_conn.postMessage();
					user.parseGetConfirmation(result);					
					user.save();
					handler.obtainMessage(IABManager.CODE_CUSTOMER_CONFIRM).sendToTarget();
					
					Log.v(TAG, "Authorization by SMS complete");
					break;
				
				/* Check if a customer is confirmed
				 * */
				case CUSTOMER_CONFIRM:
					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();
					String method1 = "method=confirmCustomer&customerid=" + user.getCustomerId() +
							"&androidid=" + user.deviceId;
					http_conn = new HTTP_Request(user.getUrls().authUrl + "?" + method1);
					result = http_conn.postMessage();
					user.parseGetConfirmation(result);
					
					Log.v(TAG, "customer confirmed");
					user.save();
					handler.obtainMessage(IABManager.CODE_CUSTOMER_CONFIRM).sendToTarget();
					break;
				
				case PURCHASE:
					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();
					// getPurchseId and getPurchsePrice read the product at the position last set
					// by User.getProductById, so a product has to be chosen before this runs.
					http_conn = new HTTP_Request(user.getUrls().paymentUrl + "?method=purchase&customerid=" + user.getCustomerId() + "&androidid="
							 + user.deviceId + "&productid=" + user.getPurchseId() + "&price=" + user.getPurchsePrice());
					result = http_conn.postMessage();
					user.parsePurchase(result);
					handler.obtainMessage(IABManager.CODE_PURCHASE).sendToTarget();
					break;
					
					/* Load price list
					 * */
				case LIST:
					handler.obtainMessage(IABManager.CODE_START_PROGRESS_DIALOG).sendToTarget();				
					http_conn = new HTTP_Request(user.getUrls().paymentUrl + "?method=priceList");
					result = http_conn.postMessage();
					// This replaces the product list and reads the expiry in seconds. The save
					// below turns it into an absolute time, for example 3600 becomes now +
					// 3,600,000 ms.
					user.parsePriceList(result);
					
					handler.obtainMessage(IABManager.CODE_REQUEST_FINISHED).sendToTarget();
					user.save();
						break;												
				
				}
			}
			
		catch (IABException e){
			Log.v(TAG, "Operation stopped with error: " + e);
			e.printStackTrace();
			// These are static, so callers can read them after the thread ends. For an
			// IABException built from a system error, getCode returns null.
			_description = e.toString();
			_error = e.getCode();
			
			handler.obtainMessage(IABManager.CODE_SESSION_ERROR, _error).sendToTarget();
		}
		
		
	}
	
	/**
	 * The raw body of the last request made in run, or null before any request.
	 */
	public String getResult() {
		return result;
	}
	
	/**
	 * Force abort all executing process
	 */
	public void terminate(){
		// Null until a session sends its first request.
		if (http_conn != null) {
			Log.v(TAG, "http reguest aborting...");
			http_conn.abort();			
		}		
	}
	
	public static void setOpcode(IABManager.Opcode opcode) {
		Session.opcode = opcode;
	}
	
	public static IABManager.Opcode getOpcode() {
		return opcode;
	}
	
	public static void setInitUrl(String init_url) {
		Session.initUrl = init_url;
	}
	
	public static void setCarrierId(String networkOperatorId) {
		Session._carrierId = networkOperatorId;		
	}

	/**
	 * Gets mobile service context from IABManager
	 * @param ctx context
	 */
	public static void setContext(Context ctx) {
		Session.context = ctx;		
	}
	
	/**
	 * Check for error
	 * @return error code, empty if no errors
	 */
	public static String getErrorCode() {
		return _error;
	}

	public static String getErrorDescription() {
		return _description;
	}

	public static void setErrorDescription(String string) {
		Session._description = string;
	}
	
	/**
	 * run never clears _error, so the code from an earlier failure stays until this is called.
	 */
	public static void setErrorCode(String string) {
		Session._error = string;
	}

}
