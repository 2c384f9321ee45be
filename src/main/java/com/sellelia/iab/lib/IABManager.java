package com.sellelia.iab.lib;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellelia.iab.lib.io.Session;
import com.sellelia.iab.lib.user.Form;
import com.sellelia.iab.lib.user.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p><b>IABManager</b> is the <i>core</i> class for <b>Sellelia In-App-Billing library</b>.</p>
 * <p>IABManager class represents wrapper and units controller for IAB functionality.</p>
 */

public class IABManager {
	private static String TAG = "libIAB <Manager>";

	/**
	 *  {@link IABManager} Library version.
	 */
	public static String LIB_VERSION = "1.31";
	
    /**
     * Message codes the session posts to the handler. Each one is dispatched in handleMessage.
     * Codes with no case there are ignored.
     */
    public static final int CODE_START_PROGRESS_DIALOG = 1;
    public static final int CODE_REQUEST_FINISHED = 3;
    public static final int CODE_START_MSISDN_DIALOG = 5;
    public static final int CODE_CUSTOMER_APN = 20;
    public static final int CODE_SMS_AUTH_KEY = 10;
    public static final int CODE_SMS_CONFIRM = 11;
    public static final int CODE_CUSTOMER_CONFIRM = 25;
    public static final int CODE_PURCHASE = 30;
    
    public static final int CODE_SESSION_ERROR = 100;
    
    
    private static final String NOT_INIT = "\nIAB not initialized!\nFirst make IAB Initialization...";
    
    /**
     * These fields are static, so each new IABManager replaces the context, user, session and SMS
     * receiver for every instance.
     */
    private static Context ctx; 
    protected String url;
    private OnRequestCompletedListener inner_callback;
    private OnRequestCompletedListener confirm_callback;
    private AlertDialog dialog;
    protected static String result;
    protected static String log;
    protected static User user;
    private TelephonyManager telephonyManager;
    private TextView progressDialogTextView;
    private CharSequence dialog_text;
    private IncomingHandler handler;
    private EditText autKeyInput;
    
    private int purchaseItemId;
    
    private static SMSReceiver smsReciever;
    
    private static Session session;

    /**
     * <b>Opcode</b> represents operation codes of request-download data session.
     * To provide mode request code, can be used {@link IABManager#initRequestMode(Opcode, String)}
     */
    public enum Opcode {
    	/**
    	 *  Initialize option code
    	 */
    	INITIALIZE, 
    	/**
    	 *  APN customer option code
    	 */
    	GET_CUSTOMER_BY_APN,
    	/**
    	 *  Provide SMS authorization key option code
    	 */
    	SMS_AUTH_KEY,
    	/**
    	 *  Confirm SMS option code
    	 */
    	SMS_CONFIRM,
    	/**
    	 *  Customer confirmation option code
    	 */
    	CUSTOMER_CONFIRM,
    	/**
    	 *  In-App purchase option code
    	 */
    	PURCHASE, 
    	/**
    	 *  Price list download option code
    	 */
    	LIST,
    	/**
    	 *  Test request option code
    	 */
    	TEST,
    	/**
    	 *  Options error code
    	 */
    	ERROR,
    	/**
    	 *  Server message option code
    	 */
    	MESSAGE,
    };
    
    /**
     * Interface for callback-listener event.
     */
    public interface OnRequestCompletedListener {
        void onCompleted(Opcode opcode);
    }
    
    /**
     * The public listener is static and shared by all instances. If it is null, the listener calls
     * in handleMessage throw, and the catch-all there silently ends that message's handling.
     */
    private static OnRequestCompletedListener callback;
    
    /**
     * If <code>isInitialized()</code> returns <code>true</code> then Utility library completed initialization cycle.
     * 
     */
    public boolean isInitialized(){
    	// The library counts as initialized once the user's status has moved off NULL.
    	return !user.getStatus().equals(User.Status.NULL);
    }
    
    /**
     * If <code>isAuthorized()</code> returns <code>true</code> then Utility library is abble to make International Billing requests.
     */
    public boolean isAuthorized(){
    	// A customer ID of "0" means no customer is bound yet. The purchase flow then asks for a
    	// phone number.
    	return !user.getCustomerId().equals("0");
    }
    
    /**
     * If <code>isPriceListReady()</code> returns <code>true</code> then <code>getProducts()</code> method is ready to use.
     */
    public boolean isPriceListReady(){
    	return user.isListLoaded() && !user.islistExpired();
    }
    
    /**
     * Cleaning all user informational data. Use in cases if data became irrelevant.
     */
    public void clear(){
    	user.clear();
    }

    /**
     * <b>IABManager</b> Constructor.
     * @param context <code>Context</code> of current <code>Activity</code>.
     * @param initUrl <code>String</code> remote initialization server URL.
     */
	public IABManager(Context context, String initUrl){
    	// Creating a manager starts a LIST session, with initialization first if needed, whenever
    	// the stored list is missing or expired.
    	ctx = context;
        user = new User(ctx);
        handler = new IncomingHandler(this);
        Session.setInitUrl(initUrl);
        Session.setContext(ctx);
        if(!user.isListLoaded() || user.islistExpired())
            requestPriceList();
    }

    /**
     * Returns error code if something going wrong.
     * @return <code>String</code> code of error message.
     */
    public String getErrorCode(){
    	return Session.getErrorCode();
    }
    
    /**
     * Returns verbose error description if something going wrong.
     * @return <code>String</code> verbose error description message.
     */
    public String getErrorDescription(){
    	return Session.getErrorDescription();
    }
    
    /**
     * If user is done price list request, returns loaded list of products from remote server.
     * 
     * @return {@link ArrayList} of {@link HashMap}s representing products with their properties
     */
    public ArrayList<HashMap<String, String>> getProducts(){
    	return user.getProducts();
    }

    /**
     * If user is done price list request, returns product
     * 
     * @param id Global product ID
     * 
     * @return {@link HashMap}s representing products with their properties
     */
    public HashMap<String, String> getProductById(String id){
    	return user.getProductById(id);
    }
    
    /**
     * Position of last product requested for purchase.
     * 
     * @return <code>int</code> position of product in user's products list.
     */
    public int getPurchasePos(){
    	return purchaseItemId;
    }

    /**
     * Setter of <code>OnRequestCompletedListener</code> for main Activity.
     * <code>onCompleted()</code> method called every time request session completed and returns <code>Opcode</code> of request mode.
     * 
     * @param callback - custom <code>OnRequestCompletedListener</code> for <code>onCompleted</code> callback event.
     */
    public void setOnRequestCompletedListener(OnRequestCompletedListener callback) {
        setCallback(callback);
    }
    
    private static void setCallback(OnRequestCompletedListener clb){
        callback = clb;
    }
    
    private static OnRequestCompletedListener getCallback(){
        return callback;
    }
    
    /**
     * Initializing request-download session.
     */
    private void initRequestMode(Opcode opc, String mess){
        // This is the fallback progress text for when the message lookup throws.
        dialog_text = "Initializing...";
        try{ dialog_text = user.getMessage(mess); }catch(Exception e){}
        result = "";
        log = "";
        // Every request replaces the shared session. Cancelling the progress dialog terminates
        // only the latest one.
        session = new Session(user, handler, opc);
        session.start();
        Log.v(TAG, "session start: " + opc);
    }
    
    private void initialize(){
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier ID is taken from the current network operator.
        Session.setCarrierId(telephonyManager.getNetworkOperator());
        initRequestMode(Opcode.INITIALIZE, "authWaiting");

    }
    
    /**
     * Requesting price list from remote resource.
     * If the library is not initialized yet, method makes <i>System Initialization</i> first.
     */
	public void requestPriceList(){
        if(!isInitialized()){
        	initialize();
        	// inner_callback is read only in handleMessage. When this is called on the handler's
        	// thread, it is therefore in place before the INITIALIZE completion can be processed,
        	// even though the session started first.
        	inner_callback = new OnRequestCompletedListener() {
				@Override
				public void onCompleted(Opcode opcode) {
	                if(Session.getOpcode() == Opcode.INITIALIZE){
	                	Log.v(TAG, "initialization done");
						initRequestMode(Opcode.LIST, "authWaiting");
	                }
				}
			};
        } 
        else
        	initRequestMode(Opcode.LIST, "authWaiting"); 
    }


    /**
     * Customer lookup. A known customer goes straight to CUSTOMER_CONFIRM. Customer ID "0" opens
     * the phone-number prompt, which leads to the SMS steps.
     */
    private void getCustomerByApn(){
    	if(!isInitialized()){
	        handler.obtainMessage(CODE_SESSION_ERROR, NOT_INIT).sendToTarget();
    	}
        
    	initRequestMode(Opcode.GET_CUSTOMER_BY_APN, "authWaiting");
		inner_callback = new OnRequestCompletedListener() {
			
			@Override
			public void onCompleted(Opcode opcode) {

            	if(opcode == Opcode.GET_CUSTOMER_BY_APN){
                	Log.v(TAG, "getting customer by apn...");
                	if(user.getCustomerId().equals("0")){
                		initMsisdnDialog();
                	}
                	else{
                		initRequestMode(Opcode.CUSTOMER_CONFIRM, "authWaiting");
                	}
                    	
            	}				
			}
		};
	    
    }
    
    /**
     * This is the last step of a purchase. Dismissing the dialog in any way posts
     * CODE_REQUEST_FINISHED, which reports the current opcode to the public listener.
     */
    private void showPurchaseFinalDialog(){
    	Form form = user.getForm("confirmSuccess");
        String price = user.getProducts().get(user.getPurchasePos()).get("price");
        String title = user.getProducts().get(user.getPurchasePos()).get("title");
    	
        TextView descr_view = new TextView(ctx);
        descr_view.setTextSize(16);
        // Form text holds %%product%% and %%price%% placeholders. Here the price has no currency
        // appended.
        String descr = form.description.
				replace("%%product%%", title).
				replace("%%price%%", price);
        descr_view.setMovementMethod(LinkMovementMethod.getInstance());
		descr_view.setClickable(true);
        descr_view.setText(Html.fromHtml(descr));
        descr_view.setPadding(10, 10, 10, 10);
        
		dialog = new AlertDialog.Builder(ctx)
		.setTitle(form.title)
		.setView(descr_view)
		.setPositiveButton(form.buttons.get("ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		        }
				})
		.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				handler.obtainMessage(CODE_REQUEST_FINISHED).sendToTarget();
			}
		} );
    }
    
    /**
     * Request product for purchase.
     * May be called right after <code>requestPriceList()</code> anytime when user in price list.
     * 
     * @param id {@link String} Global ID of product for purchase.
     */
    public void requestPurchaseItem(final String id){
        
    	// Purchase entry point. Each missing prerequisite is fetched first, and the method calls
    	// itself again with the same ID from the completion callback.
    	if(!isInitialized()){
    		initialize();
    		inner_callback = new OnRequestCompletedListener() {
				@Override
				public void onCompleted(Opcode opcode) {
					if(Session.getOpcode() == Opcode.INITIALIZE){
						Log.v(TAG, "re-initialization done");
						requestPurchaseItem(id);
					}
				}
			};
    	}
    	else if(!user.isListLoaded()){
    		inner_callback = new OnRequestCompletedListener() {
				@Override
				public void onCompleted(Opcode opcode) {
					// This branch waits for the LIST completion delivered through
					// CODE_REQUEST_FINISHED.
					if(opcode == Opcode.LIST){
                    	Log.v(TAG, "product list obtained...");
                    	requestPurchaseItem(id);
					}
				}
			};
			requestPriceList();
    	}
    	else if(user.getProductById(id) == null){
    		// Code 510 is not "300", so the error reaches the public listener as Opcode.ERROR.
    		Session.setErrorDescription("Product ID is not exist in actual product list");
        	Session.setErrorCode("510");
            handler.obtainMessage(CODE_SESSION_ERROR).sendToTarget();
    	}
    	else{
			getCustomerByApn();
			// confirm_callback is assigned after the APN session starts. The same handler-thread
			// ordering as in requestPriceList keeps it ready for CODE_CUSTOMER_CONFIRM.
			confirm_callback = new OnRequestCompletedListener(){
				@Override
				public void onCompleted(Opcode opcode) {
	            	Log.v(TAG, "authorization done");
					showPurchaseDial(id);
				}
			};
    	}
    	
    }
    
    /**
     * The text comes from the product at user.getPurchasePos(). Only the OK button starts the
     * PURCHASE session.
     */
    protected void showPurchaseDial(String id){
		Form form = user.getForm("confirmPurchase");

        TextView descr_view = new TextView(ctx);
        descr_view.setTextSize(16);
        HashMap<String, String> item = user.getProducts().get(user.getPurchasePos());
        String descr = form.description.
				replace("%%product%%", item.get("title")).
				replace("%%price%%", item.get("price") + " " + item.get("currency"));
        descr_view.setMovementMethod(LinkMovementMethod.getInstance());
		descr_view.setClickable(true);
        descr_view.setText(Html.fromHtml(descr));
        descr_view.setPadding(10, 10, 10, 10);

		new AlertDialog.Builder(ctx)
		.setTitle(form.title)
		.setIcon(null)
		.setView(descr_view)
        .setPositiveButton(form.buttons.get("ok"),
        	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	initRequestMode(Opcode.PURCHASE, "paymentWaiting");
               }
            })
        
        .setNegativeButton(form.buttons.get("cancel"),
        	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
        .show();
        
    }
    
    /**
     * Asks for the phone number as a country-code prefix chosen from form.codes plus the typed
     * digits. OK then starts the SMS_AUTH_KEY session.
     */
    private void initMsisdnDialog(){
		final Form form = user.getForm("promptMSISDN");
        String price = user.getProducts().get(user.getPurchasePos()).get("price");
        String title = user.getProducts().get(user.getPurchasePos()).get("title");
        String currency = user.getProducts().get(user.getPurchasePos()).get("currency");


        AlertDialog.Builder builder = new Builder(ctx);
        builder.setTitle(form.title);
		LinearLayout v = new LinearLayout(ctx);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(20, 20, 20, 20);
		v.setGravity(Gravity.CENTER_HORIZONTAL); 

        
        String descr = form.description.
				replace("%%product%%", title).
				replace("%%price%%", price + " " + currency);
        prepDescriptionView(v, descr);
        
        LinearLayout number_ll = new LinearLayout(ctx);
        number_ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        number_ll.setOrientation(LinearLayout.HORIZONTAL);
        number_ll.setPadding(10, 10, 10, 10);
        number_ll.setBackgroundColor(Color.parseColor("#ddddee"));
        
        final Spinner spinner = new Spinner(ctx);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
        	android.R.layout.simple_spinner_item, form.codes);
		spinner.setAdapter(adapter);
        // -1 means no stored prefix, so the spinner keeps its first entry.
        int pos = user.getNumberPrefix();
        if(pos != -1)
        	spinner.setSelection(pos);
		number_ll.addView(spinner);

        
        autKeyInput = new EditText(ctx);
        autKeyInput.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if(user.getNumber().equals(""))
        	autKeyInput.setHint(form.placeholder);
        else
        	autKeyInput.setText(user.getNumber());
        autKeyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(autKeyInput.getText().toString().length() == 0){
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        number_ll.addView(autKeyInput);
        autKeyInput.setInputType(InputType.TYPE_CLASS_PHONE);
		
		v.addView(number_ll);
    	
        TextView footer = new TextView(ctx);
        footer.setText(Html.fromHtml(form.footer));
        footer.setTextSize(16);
        footer.setClickable(true);
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        footer.setClickable(true);
        v.addView(footer);

		ScrollView scroll = new ScrollView(ctx);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scroll.setScrollbarFadingEnabled(false);
        
        scroll.addView(v);

        builder.setView(scroll);
      
        // A null listener here lets onShow attach its own click handler. That handler dismisses
        // the dialog only itself, so empty input keeps the dialog open with an error.
        builder.setPositiveButton(form.buttons.get("ok"), null);
        builder.setNegativeButton(form.buttons.get("cancel"), null);
        
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    	if(autKeyInput.getText().toString().length() == 0){
                    		autKeyInput.setError(form.hint);
                    	}
                    	else{
            				// The prefix is stored both as its spinner index and as its text. The
            				// index is what getNumberPrefix restores next time.
            				user.setPhoneNumber(
            						spinner.getSelectedItemPosition(),
            						(String) spinner.getItemAtPosition(spinner.getSelectedItemPosition()),
            						autKeyInput.getText().toString());
            				initRequestMode(Opcode.SMS_AUTH_KEY, "authWaiting");
            				d.dismiss();
                    	}
                    }
                });
            }
        });
        d.show();

    }
    
    private void prepDescriptionView(LinearLayout v, String html){
        TextView descr = new TextView(ctx);
        descr.setTextSize(16);
        descr.setText(Html.fromHtml(html));
        descr.setClickable(true);
        descr.setMovementMethod(LinkMovementMethod.getInstance());
        v.addView(descr);
    }
    
    /**
     * Waits for the SMS confirmation code. The user can type it, or a matching incoming SMS fills
     * it in automatically. Either way the SMS_CONFIRM session starts.
     */
    private void initWaitingSMS(String number){

        final Form form = user.getForm("confirmMSISDN");
    	
        String price = user.getProducts().get(user.getPurchasePos()).get("price");
        String title = user.getProducts().get(user.getPurchasePos()).get("title");
        String currency = user.getProducts().get(user.getPurchasePos()).get("currency");
    	
        AlertDialog.Builder builder = new Builder(ctx);
        builder.setTitle(form.title);
        
		LinearLayout v = new LinearLayout(ctx);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(20, 20, 20, 20);
		v.setGravity(Gravity.CENTER_HORIZONTAL); 
		

		String descr = form.description.
				replace("%%product%%", title).
				replace("%%price%%", price + " " + currency);

        prepDescriptionView(v, descr);
                
        LinearLayout number_ll = new LinearLayout(ctx);
        number_ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        number_ll.setOrientation(LinearLayout.VERTICAL);
        number_ll.setPadding(10, 10, 10, 10);
        number_ll.setBackgroundColor(Color.parseColor("#ddddee"));		
		
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(form.hint);
        input.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(input.getText().toString().length() == 0){
					input.setError(form.hint);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        number_ll.addView(input);
        
        final ProgressBar pb = new ProgressBar(ctx);
        number_ll.addView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        number_ll.setGravity(Gravity.CENTER_HORIZONTAL);
        
        v.addView(number_ll);
    	
        TextView footer = new TextView(ctx);
        footer.setText(Html.fromHtml(form.footer));
        footer.setTextSize(16);
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        footer.setClickable(true);
        v.addView(footer);
		
		ScrollView scroll = new ScrollView(ctx);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scroll.setScrollbarFadingEnabled(false);
        
        scroll.addView(v);

        builder.setView(scroll);        
        
        
        builder.setPositiveButton(form.buttons.get("ok"), null);
        builder.setNegativeButton(form.buttons.get("cancel"), null);
        
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // OK is overridden after show for the same reason as in initMsisdnDialog: empty
                // input must not close the dialog.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    	if(input.getText().toString().length() == 0){
                    		input.setError(form.hint);
                    	}
                    	else{
	    					user.setConfirmCode(input.getText().toString());
	    					initRequestMode(Opcode.SMS_CONFIRM, "authWaiting");
	    					((AlertDialog) dialog).dismiss();
                    	}
                    }
                });
            }
        });
        d.show();

        
		// The receiver accepts only messages whose sender equals user.getSmsNumber().
		smsReciever = new SMSReceiver(user.getSmsNumber());
		
        IntentFilter mIntentFilter = new IntentFilter();
		// Top priority puts this receiver first for the ordered SMS broadcast, so its
		// abortBroadcast can stop later receivers.
		mIntentFilter.setPriority(Integer.MAX_VALUE); 
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        ctx.registerReceiver(smsReciever, mIntentFilter,
        		android.Manifest.permission.BROADCAST_SMS, null);
		smsReciever.setOnSmsReceivedListener(new SMSReceiver.OnSmsReceivedListener() {
			
			@Override
			public void onSmsReceived(String sender, String message) {
				// handleSMS dismisses the dialog, and the dismiss listener unregisters the
				// receiver too. The second unregister throws, and unregSMSReciever absorbs it.
				handleSMS(message, d);
				unregSMSReciever();
			}
			
		});

		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				unregSMSReciever();	
			}
		});
    }
    
    /**
     * The whole SMS body is used as the confirmation code, unparsed.
     */
    private void handleSMS(String code_mess, AlertDialog d){
    	user.setConfirmCode(code_mess);
		initRequestMode(Opcode.SMS_CONFIRM, "authWaiting");
		d.dismiss();
    	
    }
    
    /**
     * This can run twice for one receiver, from the SMS callback and from the dialog dismissal.
     * Only the first call succeeds.
     */
    private static void unregSMSReciever(){
		try{
			Log.v(TAG, "unregister sms reciever... ");
	        // Receiver might already be unregistered
			ctx.unregisterReceiver(smsReciever);
		} catch(IllegalArgumentException e){
			Log.v(TAG, "unregister sms reciever failed");
		}
    }
    
	/**
	 * This dialog is shown only for session error code "300", in place of the Opcode.ERROR
	 * callback.
	 */
	private void startMessageDialog(){

        final Form form = user.getForm("errorNomoney");
        
		AlertDialog.Builder builder = new Builder(ctx);
     
		LinearLayout v = new LinearLayout(ctx);
		v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(20, 20, 20, 20);
		v.setGravity(Gravity.CENTER_HORIZONTAL); 

        TextView descr = new TextView(ctx);
        descr.setTextSize(16);
        descr.setText(Html.fromHtml(form.description));
        v.addView(descr);
		builder.setView(v);
		builder.setNegativeButton("OK", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
    
	/**
	 * The dialog is kept in the dialog field so that later handler messages can dismiss it.
	 * Cancelling it, including with the back key, terminates the current session.
	 */
	private void startDialog(boolean ok, boolean cancel){
		AlertDialog.Builder builder = new Builder(ctx);
 
		LinearLayout v = new LinearLayout(ctx);
		v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(20, 20, 20, 20);
		v.setGravity(Gravity.CENTER_HORIZONTAL); 
		

        // The text view is created here, so callers can set its text only after this method
        // returns.
        progressDialogTextView = new TextView(ctx);
        progressDialogTextView.setTextScaleX(0.8f);
        progressDialogTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        progressDialogTextView.setGravity(Gravity.CENTER);
        final ProgressBar pb = new ProgressBar(ctx);
        
        v.addView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        v.addView(progressDialogTextView);
        
        builder.setView(v);
        if(ok)
                builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        if(cancel)
                builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                }
        });

		dialog = builder.create();
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface diag) {
		    	if(session != null)
		    			session.terminate();

			}
		});
        dialog.show();
	}
	
	/**
	 * The handler is static and holds only a weak reference, so pending messages don't keep the
	 * manager alive. Messages arriving after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
        private final WeakReference<IABManager> mManager; 
        IncomingHandler(IABManager manager) { 
        	mManager = new WeakReference<IABManager>(manager); 
        } 
        
        @Override
        public void handleMessage(Message msg) {
        	IABManager manager = mManager.get(); 
        	if (manager != null) { manager.handleMessage(msg); } 
        }
    }
    
    /**
     * Every exception is swallowed, so a failure stops the rest of that message's case without
     * notice.
     */
    private void handleMessage(Message msg){
    	try{
	        switch (msg.what) {
	        case CODE_START_PROGRESS_DIALOG:
	        	startDialog(false, false);
	        	progressDialogTextView.setText(dialog_text);
	            break;
	        case CODE_REQUEST_FINISHED:
	        	if(dialog != null)
	        		if(dialog.isShowing())
	        			dialog.dismiss();
        			// The nested ifs cover only dismiss(). The public listener, then
        			// inner_callback, run on every finished request.
        			getCallback().onCompleted(Session.getOpcode()); 
        		if(inner_callback != null)
        			inner_callback.onCompleted(Session.getOpcode());
	            break;
	        case CODE_CUSTOMER_APN:
	        	if(inner_callback != null)
	        		inner_callback.onCompleted(Session.getOpcode());
	        	if(dialog != null)
	        		if(dialog.isShowing())
	        			dialog.dismiss();
	        	break;
	        case CODE_CUSTOMER_CONFIRM:
	        	// The callback runs before the dismiss. It opens the purchase dialog, which is not
	        	// stored in dialog, so only the progress dialog is closed.
	        	confirm_callback.onCompleted(Session.getOpcode());
	        	if(dialog != null)
	        		if(dialog.isShowing())
	        			dialog.dismiss();
				break;
	        case CODE_SESSION_ERROR:
	        	if(dialog != null)
	        		if(dialog.isShowing())
	        			dialog.dismiss();
	        	// Error code "300" shows the errorNomoney dialog, and the public listener is not
	        	// called. Every other code reports Opcode.ERROR.
	        	if(Session.getErrorCode().equals("300"))
	        		startMessageDialog();
	        	else
	        		getCallback().onCompleted(Opcode.ERROR);
	        	break;
	        case CODE_SMS_AUTH_KEY:
	        	// This has no null check. If no progress dialog exists, the catch-all ends this
	        	// case before the next dialog opens.
	        	dialog.dismiss();
	        	initWaitingSMS(user.getNumber());
	        	break;
	        case CODE_PURCHASE:
	        	dialog.dismiss();
	        	showPurchaseFinalDialog();
	        	break;
	        }
    	}
    	catch(Exception e){
    		
    	}
    }
}
