package com.jalrorel.sdk.amazon;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.jalrorel.sdk.amazon.EntitlementsDataSource.EntitlementRecord;
import com.jalrorel.sdk.amazon.PurchaseDataSource.PurchaseRecord;
import com.jalrorel.sdk.amazon.PurchaseDataSource.PurchaseStatus;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class AmazonIAP {
	private static final String TAG = "AmIap_";
	private static final int ERROR_CODE_DEFAULT = 111;
	private static final int ERROR_CODE_ONLINE_VERIFY_FAILED = 101;
	
	private final MyPurchasingListener purchasingListener = new MyPurchasingListener(); 
	private Vector<String> skus = null;
	private Activity activity = null;
	private PurchaseDataSource dataSourceConsumable = null;
	private EntitlementsDataSource dataSourceEntitlement = null;
	private StateListener stateListener = null;
	private boolean debug = false;
	private String vrfyUrl = null;
	private boolean inited = false;
	private String activeUserId = null;
	private String activeSku = null;

	
	private static volatile AmazonIAP inst = null;

	private AmazonIAP(){}
	
	
	public static synchronized AmazonIAP getInstance(){
		
		if( inst == null ){
			inst = new AmazonIAP();
		}
		
		return inst;
	}

	
	/**
	 * Throws IllegalStateException if already inited and NullPointerException for a null skus,
	 * activity, stateListener or gid; vrfyUrl may be null, in which case the default URL is used.
	 */
	public synchronized void init(Vector<String> skus, Activity activity, StateListener stateListener, boolean debug, String gid, String vrfyUrl ){
		if( debug ){
			Log.d( TAG, "AmIap_.init(" + skus +  ", " + activity + ", " + stateListener + ", " + debug + ", " + gid + ", " + vrfyUrl + ")" );
		}else{
			Log.d( TAG, "AmIap_.i >>>" );
		}
		if( inited ){
			throw new IllegalStateException("AmIap_ inited");
		}
		if( skus == null ){
			throw new NullPointerException("AmIap_ null skus");
		}
		if( activity == null ){
			throw new NullPointerException("AmIap_ null activity");
		}
		if( stateListener == null ){
			throw new NullPointerException("AmIap_ null stateListener");
		}
		if( gid == null ){
			throw new NullPointerException("AmIap_ null gid");
		}
		
		this.skus = skus;
		this.activity = activity;
		this.stateListener = stateListener;
		this.debug = PurchasingService.IS_SANDBOX_MODE;
		this.gameId = gid;
		this.vrfyUrl = vrfyUrl;
		this.activeUserId = null;
		this.activeSku = null;
		
		dataSourceConsumable = new PurchaseDataSource( activity.getApplicationContext() );
		dataSourceEntitlement = new EntitlementsDataSource( activity.getApplicationContext() );
		
		// Must be set before onResume, which does nothing while inited is false.
		AmazonIAP.this.inited = true;
		
		// Registers the listener before onResume sends getUserData and getPurchaseUpdates, so
		// their responses have somewhere to go.
		setupIAP();
		
		onResume();
		
		// Always reports true; every failure before this point throws instead.
		stateListener.onInited( true );
		
		Log.d( TAG, "AmIap_.i <<<" );
	}
	
	/**
	 * Closes the databases through onPause before clearing inited, since onPause skips closing
	 * once inited is false. init can then be called again.
	 */
	public synchronized void deinit(){
		Log.d( TAG, "AmIap_.d" );
		onPause();
		inited = false;
	}
	
	public enum PurchaseResponseCode{
		OK
		, PRODUCT_NOT_SUPPORTED
		, NOT_INITED
		, GENERAL_ERROR 
		, IN_PROGRESS ;
		
		public final boolean isSuccess(){
			return this == OK;
		}
	};
	
	
	/**
	 * Allows one purchase in flight: activeSku stays set until onPurchaseResponse_proc clears it.
	 * OK only means the request was sent; the result arrives through StateListener.
	 */
	public synchronized PurchaseResponseCode purchase( String sku ){
		Log.d( TAG, "AmIap_.p> aS=" + activeSku );
		PurchaseResponseCode r = PurchaseResponseCode.GENERAL_ERROR;
		if( !inited ){
			r = PurchaseResponseCode.NOT_INITED;
		}else if( sku == null || sku.length() == 0 ){
			r = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		}else if( activeSku != null ){
			r = PurchaseResponseCode.IN_PROGRESS;
		}else{
			activeSku = sku;
			PurchasingService.purchase( sku );
			r = PurchaseResponseCode.OK;
		}
		Log.d( TAG, "AmIap_.p< r=" + r );
		return r;
	}
	
	
	
	//   lifecycle
	// ##############################################################################################
	
	public void onResume(){
		Log.d( TAG, "AmIap_.oR" );

		if( inited ){
			// open the local purchase databases
			dataSourceConsumable.open();
			dataSourceEntitlement.open();
			
			// fetches the userId and marketplace
			if(debug) {Log.d( TAG, "AmIap_onResume: call getUserData" );}
			PurchasingService.getUserData();
			
			// Get all purchases made on this device	      
			if(debug) {Log.d( TAG, "AmIap_onResume: getPurchaseUpdates" );}
			// false asks only for updates not yet delivered; the ALREADY_PURCHASED path asks for
			// the full history with true.
			PurchasingService.getPurchaseUpdates(false);
		}
	}
	
	public void onPause(){
		Log.d( TAG, "AmIap_.oP" );
		
		if( inited ){
			dataSourceConsumable.close();
			dataSourceEntitlement.close();
		}
	}
	
	
	//   IAP
	// ##############################################################################################

	
	private final class MyPurchasingListener implements PurchasingListener{
		private final Object SYNC = new Object();
		
		@Override
		public void onUserDataResponse(final UserDataResponse response) {
			(new Thread(){
				@Override
				public void run() {
					synchronized( SYNC ){
						onUserDataResponse_proc( response );
					}
				}
			}).start();
		}
		
		@Override
		public void onProductDataResponse(final ProductDataResponse productDataResponse) {
			(new Thread(){
				@Override
				public void run() {
					synchronized( SYNC ){
						onProductDataResponse_proc( productDataResponse );
					}
				}
			}).start();
		}
		
		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			(new Thread(){
				@Override
				public void run() {
					synchronized( SYNC ){
						onPurchaseUpdatesResponse_proc( purchaseUpdatesResponse );
					}	
				}
			}).start();
		}
		
		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			(new Thread(){
				@Override
				public void run() {
					synchronized( SYNC ){
						onPurchaseResponse_proc( purchaseResponse );
					}
				}
			}).start();
		}
	}
	
	
	
	private static final byte[] TRUE = {'t', 'r', 'u', 'e'};
	
	
	/**
	 * Sent both in the signature and as store_id in the URL; both uses must match what the server
	 * expects.
	 */
	private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 6;
	private static final boolean VERIFY_PURCHASE_ONLINE = true;
	private String gameId = null;
	
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = {'h','t','t','p',':','/','/','v','e','r','i','f','y','.','e','x','a','m','p','l','e','/','s','t','o','r','e','_','v','e','r','i','f','y','/'};
	/**
	 * The bracketed placeholders are filled in by verifyReceiptFromYourService.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = {'v','=','2','&','a','c','t','i','o','n','=','s','t','o','r','e','_','v','e','r','i','f','y','&','d','a','t','a','=','[','d',']','&','s','i','g','n','=','[','s',']','&','t','i','m','e','=','[','t',']','&','g','a','m','e','_','i','d','=','[','g','i','d',']','&','s','t','o','r','e','_','i','d','=','[','s','i','d',']','&','t','a','g','=','[','t','a','g',']','&','s','a','n','d','b','o','x','=','[','s','a','n','d','b','o','x',']'}; // "v=2&action=store_verify&data=[d]&sign=[s]&time=[t]&game_id=[gid]&store_id=[sid]&tag=[tag]&sandbox=[sandbox]";
	
	
	public static class ProductInfo {
		
		public String sku = null;
		public String price = null;
		public String name = null;
		public String description = null;
		
		public ProductInfo(){}
		public ProductInfo( String s, String p, String n, String d ){
			sku = s;
			price = p;
			name = n;
			description = d;
		}
		
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append(TAG).append(" PI: '");
			sb.append(sku).append("', '");
			sb.append(price).append("','");
			sb.append(name).append("','");
			sb.append(description).append("'}");

			return sb.toString();
		}
	}
	
	
	/**
	 * All calls arrive on background threads, never the UI thread. onGotSkuDetails gets null if
	 * building the array failed, and an empty array if no sku matched.
	 */
	public static interface StateListener{
		public void onInited( boolean success );
		public void onPurchase( String sku );
		public void onRefund( String sku );
		public void onError( String sku, Error error );
		public void onGotSkuDetails( ProductInfo[] pdtInfos );
	}
	
	/**
	 * Codes are either the constants above or a RequestStatus ordinal, so those values shift if
	 * the enum order changes. isUserCanceled is always false.
	 */
	public static final class Error {
		private int code;
		private String message;

		private Error(int code, String message) {
			this.code = code;
			this.message = message; 
		}
		
		private Error(PurchaseResponse.RequestStatus requestStatus) {
			// A null status yields code 111 with message "111".
			this.code = (requestStatus == null) ? ERROR_CODE_DEFAULT : requestStatus.ordinal();
			this.message = (requestStatus == null) ? String.valueOf(ERROR_CODE_DEFAULT) : requestStatus.toString();
		}
		
		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public boolean isOnlineVerifyFailed() {
			return code == ERROR_CODE_ONLINE_VERIFY_FAILED;
		}
	
		public boolean isUserCanceled() {
			return false;
		}
		
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("Error {");
			sb.append("code=").append(code);
			sb.append(", message='").append(message).append("'}");
			return sb.toString();
		}
	}
	
	
	/**
	 * Blank skus are dropped and the set removes duplicates before product data is requested.
	 */
	private void setupIAP() {

		if(debug) {Log.d(TAG, "AmIap_setupIAP: registering PurchasingListener");}
		
		PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);
		
		if( debug ){
			Log.d( TAG, "AmIap_IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE );
		}   
		
		if( skus != null ){
			Set<String> skuSet = new HashSet<String>();
			for( String s : skus ){
				if( s.trim().length() > 0 ){
					skuSet.add(s);
				}
			}
			if(debug) {Log.d(TAG, "AmIap_setupIAP: call getProductData for skuSet: " + skuSet);}
			PurchasingService.getProductData(skuSet);
		}
	}

	/**
	 * Sets the current identified Amazon user who is making purchases.
	 * @param userId the user id
	 * @param marketplace the marketplace the user used
	 */
	private void setAmazonUserId(String userId, String marketplace) {
		
		if (userId == null) {
			activeUserId = null;
		} else {
			if (activeUserId == null || !userId.equals(activeUserId)) {
				activeUserId = userId;
			}
		}
	}

	/**
	 * Subscriptions are only logged: they are neither fulfilled nor reported to the listener.
	 */
	private void handleReceipt( Receipt receipt, UserData userData ) throws MyOnlineVerifyException, MyRefundException {
		if( debug ){
			Log.d(TAG, "AmIap_  handleReceipt(" + receipt + ", " + userData + ") \n");
		}
		
		switch (receipt.getProductType()) {
		
		case CONSUMABLE:			
			handleConsumablePurchase( receipt, userData );
			break;
		
		case ENTITLED:
			handleEntitlementPurchase( receipt, userData );
			break;
		case SUBSCRIPTION:
			System.out.println("AmIap_ handleReceipt skip SUBSCRIPTION");
			break;
		}
	}



	/**
	 * Cancellation is checked before verification, so refunds are reported without a network call.
	 * Verification comes before the database lookup, so an unverified receipt never writes a
	 * record or notifies Amazon.
	 */
	public void handleConsumablePurchase(Receipt receipt, UserData userData) throws MyOnlineVerifyException, MyRefundException {
		
		if( receipt.isCanceled() ){
			revokeConsumablePurchase(receipt, userData);
			throw new MyRefundException("handleConsumablePurchase Canceled");
		}else if( !verifyReceiptFromYourService( receipt, userData ) ){
			throw new MyOnlineVerifyException("handleConsumablePurchase can't verify");
		}else if( receiptAlreadyFulfilledConsumable(receipt.getReceiptId(), userData) ){
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			return;
		}
		
		grantConsumablePurchase(receipt, userData);
		
	}

	
	/**
	 * Hook for rolling back a canceled consumable purchase; nothing is revoked locally.
	 * 
	 * @param receipt The receipt of the purchase which is being rolled back.
	 * @param userData The user whose purchase is being rolled back.
	 */
	private void revokeConsumablePurchase(Receipt receipt, UserData userData) {
	}

	
	
	/**
	 * Turned into error 101 for direct purchases; on the purchase updates path it is only logged.
	 */
	private static final class MyOnlineVerifyException extends Exception{
		private static final long serialVersionUID = 1L;

		/**
		 * Constructs a new {@code Exception} 
		 */
		public MyOnlineVerifyException() {
			super();
		}

		/**
		 * Constructs a new {@code Exception} 
		 *
		 * @param message the detail message for the exception.
		 * @param cause the cause of the exception
		 */
		public MyOnlineVerifyException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Constructs a new {@code Exception}
		 *
		 * @param message the detail message for the exception.
		 */
		public MyOnlineVerifyException(String message) {
			super(message);
		}

		/**
		 * Constructs a new {@code Exception}
		 *
		 * @param cause the cause of the exception
		 */
		public MyOnlineVerifyException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Raised for canceled receipts and turned into onRefund by both response handlers.
	 */
	private static final class MyRefundException extends Exception{
		private static final long serialVersionUID = 1L;

		/**
		 * Constructs a new {@code Exception} 
		 */
		public MyRefundException() {
			super();
		}

		/**
		 * Constructs a new {@code Exception} 
		 *
		 * @param message the detail message for the exception.
		 * @param cause the cause of the exception
		 */
		public MyRefundException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Constructs a new {@code Exception}
		 *
		 * @param message the detail message for the exception.
		 */
		public MyRefundException(String message) {
			super(message);
		}

		/**
		 * Constructs a new {@code Exception}
		 *
		 * @param cause the cause of the exception
		 */
		public MyRefundException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Records a consumable purchase as PAID, moves it to FULFILLED and, if that
	 * succeeds, notifies Amazon and the state listener.
	 * 
	 * @param receipt The receipt for the purchase operation.
	 * @param userData The user the purchase is granted to.
	 */
	private void grantConsumablePurchase(Receipt receipt, UserData userData) {

		createPurchaseConsumable(receipt.getReceiptId(), userData.getUserId());

		if ( updatePurchaseStatusConsumable(receipt.getReceiptId(), PurchaseStatus.PAID, PurchaseStatus.FULFILLED)) {
			if( debug ){
				Log.i(TAG, "AmIap_Successfuly update purchase from PAID->FULFILLED for receipt id " + receipt.getReceiptId());
			}

			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

			// A listener exception is caught here so it cannot escape after Amazon has already
			// been notified.
			try{	
				stateListener.onPurchase( receipt.getSku() );
			}catch( Throwable th ){
				Log.e( TAG, "AmIap_ gCP onPurchase th=" + th );
			}
		} else {
			Log.w(TAG, "AmIap_Failed to update purchase from PAID->FULFILLED for receipt id " + receipt.getReceiptId()
					+ ", Status already changed.");
		}
	}


	/**
	 * There is no already-granted check for entitlements, so each time purchase updates deliver
	 * the same receipt the listener gets onPurchase again; listeners must tolerate repeats.
	 */
	private void handleEntitlementPurchase(Receipt receipt, UserData userData) throws MyOnlineVerifyException, MyRefundException {
		
		if( receipt.isCanceled() ){
			revokeEntitlement(receipt, userData.getUserId());
			throw new MyRefundException("handleEntitlementPurchase Canceled");
		}else if( !verifyReceiptFromYourService( receipt, userData ) ){
			throw new MyOnlineVerifyException("handleEntitlementPurchase can't verify");
		}
		
		grantEntitlementPurchase( receipt, userData );
		
	}
	
	/**
	 * Stores an entitlement purchase, notifies Amazon of the fulfillment and
	 * informs the state listener.
	 *
	 * @param receipt The receipt for the purchase operation.
	 * @param userData The user the purchase is granted to.
	 */
	private void grantEntitlementPurchase(Receipt receipt, UserData userData) {
		
		// Store the receipt to the database
		saveEntitlementPurchase(receipt, userData.getUserId());
		// There may be some errors with notifyFulfillment.  In your application, you should monitor the rate of errors to handle cases
		// where Amazon is encountering troubles with the service.
		
		// Notify Amazon that the grant was successful.
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		
		try{	
			stateListener.onPurchase( receipt.getSku() );
		}catch( Throwable th ){
			Log.e( TAG, "AmIap_ gEP onPurchase th=" + th );
		}
	}
	
	/**
	 * Inserts or updates an entitlement purchase in the database.
	 * 
	 * @param receipt receipt of an entitlement purchase to be saved
	 */
	private void saveEntitlementPurchase(Receipt receipt, String userId) {
		long purchaseDate = -1;
		long cancellationDate = -1;
		
		/*
		 * The Receipt object can return null for the purchase date.
		 */
		if (receipt.getPurchaseDate() != null) {
			// Transform purchaseDate to milliseconds
			purchaseDate = receipt.getPurchaseDate().getTime();
		}
		// Receipts reaching this method through a grant are never canceled, so cancellationDate
		// stays -1 on that path.
		if (receipt.isCanceled()) {
			// Transform cancellationDate to milliseconds
			cancellationDate = receipt.getCancelDate().getTime();
		}
		/* 
		 * Store data into the entitlements table
		 */
		dataSourceEntitlement.insertOrUpdateEntitlementRecord(receipt.getReceiptId(), userId, receipt.getSku(), purchaseDate, cancellationDate);
		
	}
	
	/*
	 * 
	 * Creates a consumable purchase record with status PurchaseStatus.PAID in the database.
	 * 
	 * @param receiptId receipt id of the consumable item
	 * @param userId the user who made the purchase
	 */
	private void createPurchaseConsumable(String receiptId, String userId) {
		dataSourceConsumable.createPurchase( receiptId, userId, PurchaseStatus.PAID);
	    
	}
	
	/**
	 * Marks an entitlement as canceled in the database unless it is already canceled.
	 * 
	 * @param receipt The receipt of the canceled purchase.
	 * @param userId The user id used to look up the latest record when the receipt has no id.
	 */
	private void revokeEntitlement(Receipt receipt, String userId) {

		String receiptId = receipt.getReceiptId();
		EntitlementRecord er = null;
		
		/*
		 * Without a receiptId, take the latest record for this sku
		 * and use its receiptId
		 */
		if (receiptId == null) {
			
			er = dataSourceEntitlement.getLatestEntitlementRecordBySku(userId, receipt.getSku());
			
			// Grab the record's receiptId
			receiptId = er.getReceiptId();
		} else{
			er = dataSourceEntitlement.getEntitlementRecordByReceiptId(receiptId);
		}
	    

	    /*
	     * Check that there was a record to be found in the table and make sure
	     * that the cancel date doesn't already exist in the database
	     */
	    if ( er != null
	    		&& ( er.getCancelDate() == -1 
	    			|| er.getCancelDate() > System.currentTimeMillis() ) ){
	    
	    	/*
			 * The Receipt object can return null for the cancel date.
			 */
			long cancelDate = System.currentTimeMillis();
			if (receipt.getCancelDate() != null){
				cancelDate = receipt.getCancelDate().getTime();
			}
			dataSourceEntitlement.cancelEntitlement(receiptId, cancelDate);
			
	    }
	}
	
	/*
	 * 
	 * Test to see if a consumable purchase has not been fulfilled yet
	 * 
	 * @param receiptId the receiptId for the purchase to test if fulfilled
	 * @param ud the UserData used to derive the userId
	 * @return true if the purchase has not been marked as FULFILLED in the database
	 */
	private boolean receiptAlreadyFulfilledConsumable(String receiptId, UserData ud) {
		PurchaseRecord pr = dataSourceConsumable.getPurchaseRecord(receiptId, ud.getUserId());
		if (pr == null){
			return false;
		}else{
			return PurchaseStatus.FULFILLED != pr.getStatus()
				&& PurchaseStatus.UNAVAILABLE != pr.getStatus();
		}
		
	}
	
	
	/**
	 * Output follows the order of skus, not the map; skus the store did not return are dropped,
	 * and an error on one sku skips only that sku.
	 */
	private final void processSkuDetails( Map<String, Product> mapSkuDetails ){
		if( debug ){
			Log.d( TAG, "AmIap_pSD:" + mapSkuDetails );
		}
		ProductInfo[] r = null;
		try{
			
			Vector<ProductInfo> vPDI = new Vector<ProductInfo>();
			if (skus != null && skus.size() > 0) {
				for (String sku : skus) {
					if (sku != null && sku.length() > 0) {
						try {
							Product d = mapSkuDetails.get(sku);
							if ( d != null) {
								ProductInfo pdi = new ProductInfo();
								pdi.sku = sku;
								pdi.price = d.getPrice();
								pdi.name = d.getTitle();
								pdi.description = d.getDescription();
								vPDI.add(pdi);
								if (debug) {
									Log.d(TAG, "AmIap_pSD *** dtls:'" + pdi + "'");
								}
							}
				        } catch (Throwable th) {
				        	Log.e( TAG, "AmIap_pSD error 1 " + th );
				        	th.printStackTrace();
				        }
					}
				}
			}
			
			r = new ProductInfo[ vPDI.size() ];
			for( int i = 0; i < r.length; i++  ){
				r[i] = vPDI.elementAt(i);
			}
			
		}catch( Throwable th ){
			Log.e( TAG, "AmIap_pSD error 2 " + th );
			th.printStackTrace();
		}
		
		stateListener.onGotSkuDetails( r );
	}
	
	
	  /**
	   * Sends the receipt to the verification server and checks its signed answer.
	   * @param receipt_ the receipt of the purchase
	   * @param userData_ user data for the user making the purchase
	   * @return true if the server confirms the purchase.
	   */
	  private boolean verifyReceiptFromYourService(Receipt receipt_, UserData userData_) {
		  
		  if( debug ){ Log.d( TAG, "AmIap_.vRFYS" ); }
		  
		  boolean r = false;
		  
		  try{
		  
		  if( receipt_ == null || userData_ == null ){
		  }else{
			  SystemClock.sleep( 50 );
			  
			  String sReceiptId = receipt_.getReceiptId();
			  String sUserId = userData_.getUserId();
			  // A blank user id from the response falls back to the id from the last successful
			  // user data response, if one exists.
			  if( sUserId == null || sUserId.trim().length() == 0 ){
				  if( activeUserId != null ){
					  sUserId = activeUserId;
				  }
			  }
			  
			  String sTime = "" + System.currentTimeMillis();
			  
			  // In sandbox runs the user and receipt ids are replaced with fixed values, so every
			  // receipt is verified as the same pair.
			  if( PurchasingService.IS_SANDBOX_MODE && debug ){
				  Log.d( TAG, "AmIap_.vRFYS - SANDBOX_MODE" );
				  // test app
				  sUserId = "LRyD0FfW_3zeOlfJyxpVll-Z1rKn6dSf9xD3mUMSFg0=";
				  sReceiptId = "wE1EG1gsEZI9q9UnI5YoZ2OxeoVKPdR5bvPMqyKQq5Y=:1:11";
			  }
			  
			  String sParamSrc = sUserId + "," + sReceiptId;
			  if( debug ){ Log.d( TAG, "AmIap_.vRFYS dParamSrc='" + sParamSrc + "'" ); }
			  String dParam = Base64.encode( sParamSrc.getBytes() );
			  
			  // signature: MD5( MD5(data) + time + gameId + storeId )
			  String sParamSig = Utils.MD5( dParam ) + sTime + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID;
			  if( debug ){ Log.d( TAG, "AmIap_.vRFYS sParamSrc='" + sParamSig + "'" ); }
			  String sig = Utils.MD5( sParamSig );
			  
			  // expected server answer: MD5( data + time + gameId + storeId + "true" )
			  String sPRespSrc = dParam + sTime + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + new String( TRUE );
			  if( debug ){ Log.d( TAG, "AmIap_.vRFYS pRespSrc='" + sPRespSrc + "'" ); }
			  String sResp = Utils.MD5( sPRespSrc );
			  
			  
			  // An empty vrfyUrl counts as missing. A separator is added only when needed: "a"
			  // becomes "a?", "a?x=1" becomes "a?x=1&", and "a?" is left as is.
			  String prmUrl = vrfyUrl != null && vrfyUrl.length() >= 1 ? vrfyUrl : new String( VERIFY_PURCHASE_ONLINE_URL_DEFAULT );  
			  if( !prmUrl.endsWith("?") && !prmUrl.endsWith("&") ){
				  if( prmUrl.contains( "?" ) ){
					  prmUrl += "&";
				  }else{
					  prmUrl += "?";
				  }
			  }
			  
			  prmUrl = prmUrl + new String( VERIFY_PURCHASE_ONLINE_URL_PARAMS );
			  prmUrl = prmUrl.replace( "[d]", urlEncode( dParam ) );
			  prmUrl = prmUrl.replace( "[s]", urlEncode( sig ) );
			  prmUrl = prmUrl.replace( "[t]", urlEncode( sTime ) );
			  prmUrl = prmUrl.replace( "[gid]", urlEncode( gameId ) );
			  // The store id is plain digits, so it is inserted without encoding; tag is always
			  // sent empty.
			  prmUrl = prmUrl.replace( "[sid]", "" + VERIFY_PURCHASE_ONLINE_STORE_ID );
			  prmUrl = prmUrl.replace( "[tag]", urlEncode( "" ) );
			  prmUrl = prmUrl.replace( "[sandbox]", urlEncode( PurchasingService.IS_SANDBOX_MODE ? "1" : "0" ) );

			  if( debug ){ Log.d( TAG, "AmIap_.vRFYS vPO URL='"  + prmUrl + "'" ); }
			  byte[] respData = Utils.httpRequest( prmUrl );
			  if( debug ){ Log.d( TAG, "AmIap_.vRFYS vPO respData='"  + respData + "' length=" + (respData == null ? -1 : respData.length) ); }
			  
			  String sRespData = null;
			  if( respData != null && respData.length > 0 ){
				  sRespData = new String( respData );
				  if( debug ){ Log.d( TAG, "AmIap_.vRFYS vPO resp='" + sResp + " <|> " + sRespData + "'" ); }
				  
				  r = sResp.equals( sRespData );				  
				  System.out.println("AmIap_.vRFYS vPO r-" + (r ? 1 : 0) );
			  }
			  
		  }
		  
		  }catch( Exception ex ){
			  Log.e( TAG, "AmIap_.vRFYS err=" + ex );
			  ex.printStackTrace();
		  }
		  
		  return r;
	  }

	  private static final String urlEncode( String value_ ){
		  String v = value_;
		  try{
			  if( v != null ){
				 v = URLEncoder.encode( v, "UTF-8" ).replace( "+", "%20" ); 
			  }
		  }catch(Exception ex ){
			  ex.printStackTrace();
		  }
		  
		  return v;
	  }
	  
	  /**
	   * Updates a consumable purchase's status in the database.
	   * 
	   * @param receiptId Receipt id of the consumable item to be updated
	   * @param currentStatus Current status of the receipt
	   * @param updatedStatus Status to change the receipt
	   */
	  private boolean updatePurchaseStatusConsumable(String receiptId, PurchaseStatus currentStatus, PurchaseStatus updatedStatus) {
	    return dataSourceConsumable.updatePurchaseStatus(receiptId, currentStatus, updatedStatus);
	  }
	
	  /**
	   * A failed or unsupported response clears the stored user id, so later verifications rely on
	   * the receipt's own user id.
	   */
	  private final void onUserDataResponse_proc(UserDataResponse response) {
			if( debug ){
				Log.d( TAG, "AmIap_ CLBCK+ onUserDataResponse: requestId ("
								+ response.getRequestId() + ") userIdRequestStatus: "
								+ response.getRequestStatus()
								+ ")\n");
			}else{ Log.d( TAG, "AmIap_.oUDR_p" );	}
			
			UserDataResponse.RequestStatus userDataStatus = response.getRequestStatus();

			switch (userDataStatus) {
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "AmIap_onUserDataResponse failed, status code is "
						+ userDataStatus);
				setAmazonUserId( null, null );
				break;

			case SUCCESSFUL:
				Log.d( TAG, "AmIap_onUserDataResponse: get user id (" + response.getUserData().getUserId()
						+ ", marketplace (" + response.getUserData().getMarketplace() + ") ");
				setAmazonUserId( response.getUserData().getUserId()
							   , response.getUserData().getMarketplace());
				break;
			}
			if( debug ){
				Log.d(TAG, "AmIap_ CLBCK- onUserDataResponse)\n");
			}
	  }
	
		
		
		/**
		 * PurchaseUpdatesResponse should be invoked when Your App calls getPurchaseUpdates on the PurchasingService.
		 * In response to this callback, Your App can check the receipts for the details of the product purchase.
		 */
		private final void onPurchaseUpdatesResponse_proc(PurchaseUpdatesResponse response) {
			if( debug ){
				Log.d( TAG, "AmIap_ CLBCK+ onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus ("
									+ response.getRequestStatus()	+ ") userId ("
									+ response.getUserData().getUserId() + ")\n");
			}else{ Log.d( TAG, "AmIap_.oPUR_p" ); }
			
			PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
			switch (status) {
				case FAILED:
				case NOT_SUPPORTED:
					Log.d(TAG, "AmIap_onPurchaseUpdatesResponse: failed, should retry request, status=" + status );
					break;
	
				case SUCCESSFUL:
					
					for (Receipt receipt : response.getReceipts()) {
						try{
							handleReceipt( receipt, response.getUserData() );
						}catch( MyOnlineVerifyException ex ){
							ex.printStackTrace();
						}catch( MyRefundException ex ){
							ex.printStackTrace();
							Log.d( TAG, "AmIap_onPurchaseUpdatesResponse: refund!" );
							if( stateListener != null ){
								stateListener.onRefund( receipt.getSku() );
							}
						}catch( Throwable th ){
							Log.e(TAG, "AmIap_ onPurchaseUpdatesResponse: Throwable set error!");  							
							th.printStackTrace();
						}
					}
	
					if (response.hasMore()) {
						PurchasingService.getPurchaseUpdates(false);
					}
					break;
			}
			if(debug){
				Log.d(TAG, "AmIap_ CLBCK- onPurchaseUpdatesResponse\n");
			}
		}
		
		
		private final void onPurchaseResponse_proc(PurchaseResponse response) {
			// activeSku is cleared on every response, whatever its status, so the next purchase()
			// can start. The captured value names the sku in errors when the receipt has none.
			final String sku = activeSku;
			activeSku = null;
			final String requestId = response.getRequestId().toString();
			final String userId = response.getUserData().getUserId();
			final PurchaseResponse.RequestStatus status = response.getRequestStatus();
			if( debug ){
				Log.d( TAG, "AmIap_ CLBCK+ onPurchaseResponse: requestId (" + requestId + ") userId (" + userId	+ ") purchaseRequestStatus ("
										+ status	+ ")\n");
			}else{ Log.d( TAG, "AmIap_.oPR_p" ); }
			
			/**
			 * All purchase calls through the PurchasingService are asynchronous. Once Your App has submitted a request, it should expect a callback within 4 seconds.
			 *  While some RequestStatus error responses may be transient failures, please provide accommodations for them, such as a button to retry an action.
			 */
			
			
			Error error = null;
			boolean refund = false;
			switch (status) {
				// Requests the full purchase history, not only new updates, then handles this
				// response's receipt like a success. A null receipt here is reported as error 111
				// "unknown1".
				case ALREADY_PURCHASED:
					PurchasingService.getPurchaseUpdates(true);
					// intentionally fall through
					
					
					/**
					 * Note that the ALREADY_PURCHASED case is only applicable for non-consumable items sold by your application. 
					 * In this case, the receipt details should be sent using the primary user ID from the response above.
					 * Please note that this case will always be manifested for subscriptions that are still valid for the primary user. 
					 * Once a user has redeemed an SKU for their account, if any other users on that device try to purchase the SKU successfully, 
					 * they will receive the ALREADY_PURCHASED response.
					 */
				case SUCCESSFUL:
					Receipt receipt = response.getReceipt();
					if( debug ){
						Log.d( TAG, "AmIap_ onPurchaseResponse: receipt:" + receipt );
					}
					if( receipt == null ){
						Log.e( TAG, "AmIap_ onPurchaseResponse: receipt is null" );
						error = new Error( ERROR_CODE_DEFAULT,  "unknown1" );
					}else{
						if( debug ){
							Log.d( TAG, "AmIap_ onPurchaseResponse: receipt json:" + receipt.toJSON() );
						}
						try{
							handleReceipt( receipt, response.getUserData() );
						}catch( MyOnlineVerifyException ex ){
							if( debug ){
								Log.d( TAG, "AmIap_ onPurchaseResponse: MyOnlineVerifyException set error!");
							}
							error = new Error( ERROR_CODE_ONLINE_VERIFY_FAILED, "Purchase cannot be verified, please retry later." );
							ex.printStackTrace();
						}catch( MyRefundException ex ){
							if( debug ){
								Log.d( TAG, "AmIap_ onPurchaseResponse: MyOnlineVerifyException set refund!" );
							}
							refund = true;
							ex.printStackTrace();
						}catch( Throwable th ){
							Log.e(TAG, "AmIap_ onPurchaseResponse: Throwable set error!");  							
							error = new Error( ERROR_CODE_DEFAULT, "Purchase cannot be processed, please retry later." );
							th.printStackTrace();
						}
					}
					
					break;

				// All three statuses end as an Error built from the status, whose code is the enum
				// ordinal.
				case INVALID_SKU:
					Log.d(TAG, "AmIap_onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
					// intentionally fall through
					
					/**
					 * Note that the FAILED case may arise due to poor data connectivity.
					 *  Please retry in these cases.
					 */
				case FAILED:
					/**
					 * Note that the NOT_SUPPORTED case can only be returned on Android Marketplace. 
					 * If your application adds the Amazon store via reflection and builds a binary that can target both Android Marketplace and Amazon store, 
					 * it needs to ensure it handles this error case.
					 */
				case NOT_SUPPORTED:
					Log.d(TAG, "AmIap_onPurchaseResponse: failed so remove purchase request from local storage");
					error = new Error( status );
					break;
			}
			
			
			// At most one of onError or onRefund is called here; success needs no call because
			// onPurchase was already sent during the grant.
			try{
				if( error != null ){
					if( debug ){
						Log.d( TAG, "AmIap_onPurchaseResponse: error != null: " + error );
					}
					// The receipt's sku is preferred; the sku captured from purchase() is used
					// when the receipt or its sku is missing or blank.
					String usku = response.getReceipt() == null ? null : response.getReceipt().getSku();  
					stateListener.onError( usku != null && usku.trim().length() != 0 ? usku : sku, error );
				}else if( refund ){
					if( debug ){
						Log.d( TAG, "AmIap_onPurchaseResponse: refund!" );
					}
					stateListener.onRefund( response.getReceipt().getSku() );
				}
			}catch( Throwable th ){
				Log.e( TAG, "AmIap_ onPR stateListener err th=" + th );
				th.printStackTrace();
			}
			
			if(debug){
				Log.d(TAG, "AmIap_ CLBCK- onPurchaseResponse\n");
			}
		}
		
	/**
	 * ProductDataResponse is invoked when Your App calls getProductData on the PurchasingService. 
	 * In response to this callback, Your App can get information about a list of valid SKUs.
	 */
	private final void onProductDataResponse_proc(final ProductDataResponse productDataResponse) {
		
		final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
		if( debug ){
			Log.d( TAG, "AmIap_ CLBCK+ onProductDataResponse: RequestStatus (" + status + "), ProductDataResponse(" + productDataResponse + ")\n");
		}else{ Log.d( TAG, "AmIap_.oPDR_p" ); }
		
		switch (status) {
			case SUCCESSFUL:
				if( debug ){
					Log.d( TAG, "AmIap_onProductDataResponse: successful.  The item data map in this response includes the valid SKUs: " + productDataResponse.getProductData());
				}
				
				(new Thread(){
					@Override
					public void run() {
						// Runs processSkuDetails calls one at a time; this lock is separate from
						// the listener's SYNC.
						synchronized( TAG ){
							processSkuDetails( productDataResponse.getProductData() );
						}
					}
				}).start();
				
				break;
	
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "AmIap_onProductDataResponse: failed, should retry request");
				break;
		}
		
		if(debug){
			Log.d(TAG, "AmIap_ CLBCK- onProductDataResponse\n");
		}
	}
}
