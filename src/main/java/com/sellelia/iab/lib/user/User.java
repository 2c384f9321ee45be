package com.sellelia.iab.lib.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.sellelia.iab.lib.io.IABException;
import com.sellelia.iab.lib.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Class for managing user data such as authorization
 */

public class User implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/* for debugging-related output */
	private static final String TAG = "libIAB <Auth>";

    /**
     * Possible status types
     */
    public static enum Status {
    	/**
    	 * No user data stored
    	 */
    	NULL, 
        /**
         * Only initialized, no customer-id is present
         */
    	INIT, 
        /**
         * Customer-id is present, all in order
         */
    	AUTH
    }
	
    private Status status;
	
    
	/* XML parser stuff */
	InputStream is;
	DocumentBuilderFactory factory;
	DocumentBuilder builder;
	Document dom = null;

	public String deviceId;	
	public static String user_md5;
	/**
	 * "0" means no customer id yet; status stays INIT while it is "0".
	 */
	private String customerId = "0";
	private int _purchaseId;
	private String _customerNumberPrefix;
	private String _customerNumber = "";
	private String _request_code;
	private String _request_descr;
	private String dataRootPath;
	private String _smsNumber;
	private String _simNumber;
	private String _confirmationCode;
	// purchase list expiration time in secs
	private int expired_time;
	private Urls urls;
	private Messages mess;	
	private Forms dialog_forms;
	private Products products = null;
	/**
	 * Set only in the constructor; it does not follow later list loads.
	 */
	private boolean _isExpired = true;
	private int _customerNumberPrefixPos = -1;

	/**
	 * Create user and it`s auth data, must be loaded from disk or initiated from server
	 * @param ctx
	 */
	public User (Context ctx) {

		deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);		

		/*
		 * Storing device id md5 code to a static field.
		 */
			
		user_md5 = Utils.md5(deviceId);

		/* get data package path. if there no data then set user status to 'null' */
    	PackageManager m = ctx.getPackageManager();
    	String s = ctx.getPackageName();
    	PackageInfo p;
   		try {
			p = m.getPackageInfo(s,0);
			dataRootPath = p.applicationInfo.dataDir; 
			// Any failure, including a missing file on first run or an unreadable one, sets status
			// NULL and deletes the file.
			restore();
    		// set status
    		status = customerId.equals("0") ? Status.INIT : Status.AUTH;
    		
    		if (products != null) {
    			_isExpired = products.isExpired();    			
    		}
    		
			// it`ll happen first run
		} catch (Exception e) {
			status = Status.NULL;		
			clear();
		}
    		
	}

	/**
     * Parses XML string into a DOM document
     * @param xml_str
     * @return Document
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
	private Document getDocument(String xml_str) throws SAXException, IOException, ParserConfigurationException {
    	factory = DocumentBuilderFactory.newInstance();
    	is  = new ByteArrayInputStream(xml_str.getBytes());
        builder = factory.newDocumentBuilder();
        return builder.parse(is); 
     }

	public Urls getUrls() {
		return urls;
	}

	public String getCustomerId() {
		return customerId;
	}

	private void parseRequestCode(String xml_str) throws IABException {
		
		/* A response that is not valid XML is reported as error 700. 
		 */
		try{
		dom = getDocument(xml_str);
		} catch (Exception e) {
			// Only malformed XML becomes 700; a missing code or description element throws
			// NullPointerException below.
			throw new IABException("700", "xml parsing error");
		}
		
		_request_code = dom.getElementsByTagName("code").item(0).getTextContent();
		_request_descr = dom.getElementsByTagName("description").item(0).getTextContent();

		// "100" is success; any other code is thrown with the server's code and description.
		if (!_request_code.equals("100")) {
			throw new IABException(_request_code, _request_descr);
		}
	}
	
	// parsing user initialization responce
	public Boolean parseInitResponse(String xml_str) throws IABException {
		// The parse methods read the dom that parseRequestCode leaves in the field, so it must run
		// first.
		parseRequestCode(xml_str);
		urls = new Urls();

		urls.authCarrierUrl = dom.getElementsByTagName("authCarrierUrl").item(0).getTextContent();
		urls.authUrl = dom.getElementsByTagName("authUrl").item(0).getTextContent();
		urls.paymentUrl = dom.getElementsByTagName("paymentUrl").item(0).getTextContent();
		// SMS number
		_smsNumber = dom.getElementsByTagName("smsnumber").item(0).getTextContent();		
				
		
		/* parsing messages */
		mess = new Messages();
		// Child nodes include whitespace text nodes, which get stored under the name "#text"; the
		// same applies to forms below.
		NodeList mess_node = dom.getElementsByTagName("messages").item(0).getChildNodes();
		int i, k, l;
		for (i = 0; i < mess_node.getLength(); i++) {			
			mess.put(mess_node.item(i).getNodeName(), mess_node.item(i).getTextContent());
		}
		
		/* parsing forms */
		NodeList forms_node = dom.getElementsByTagName("forms").item(0).getChildNodes();
		dialog_forms = new Forms();
		for (i = 0; i < forms_node.getLength(); i++){
			Form form = new Form();
			Node f = forms_node.item(i);
			String fname = f.getNodeName();
			NodeList nodes = f.getChildNodes();
			for (int j=0; j<nodes.getLength();j++){
				String element = nodes.item(j).getNodeName();
										
				if (element.equals("title")) form.title = nodes.item(j).getTextContent();
				if (element.equals("description")) form.description = nodes.item(j).getTextContent();
				if (element.equals("buttons")) {
					NodeList btn_node = nodes.item(j).getChildNodes();
					for (k = 0; k < btn_node.getLength(); k++) {					
						form.buttons.put(btn_node.item(k).getNodeName(), btn_node.item(k).getTextContent());
					}
				}	
				
				if (element.equals("inputs")) {
					NodeList input_node = nodes.item(j).getChildNodes();
					
					// Parse inputs
					for (k = 0; k < input_node.getLength(); k++) {										
						// Every input child, codes included, is also stored whole by name.
						form.inputs.put(input_node.item(k).getNodeName(), input_node.item(k).getTextContent());
						
						/* Parse input nodes */
						String name = input_node.item(k).getNodeName();
							if (name.equals("codes")) {
								NodeList codes = input_node.item(k).getChildNodes();
								String str = "";
								
								for (l = 0; l < codes.getLength();l++) {
									// Only element children count; the result ends with ":", e.g.
									// "A:B:".
									if (codes.item(l).getNodeType() != Node.ELEMENT_NODE) continue;
									str += codes.item(l).getTextContent() + ":"; 
								}
								
								form.setCodes(str);
							}
						
							if (name.equals("placeholder")) {
								form.setPlaceholder(input_node.item(k).getTextContent());
							}
							if (name.equals("hint")) {
								form.setHint(input_node.item(k).getTextContent());
							}
						} 						
				
				
				}
				if (element.equals("endDescription")) form.footer = nodes.item(j).getTextContent();
			}
			dialog_forms.add(fname,form);
			
		}
		
		return true;		
	}
	
	public Boolean parseGetCustomerByApn(String xml_str) throws IABException {
		parseRequestCode(xml_str);
		customerId = dom.getElementsByTagName("customerid").item(0).getTextContent();
		return true;
	}
	
	public void parseGetConfirmation(String xml_str) throws IABException {
		parseRequestCode(xml_str);
	}

	public void parsePurchase(String xml_str) throws IABException {
		parseRequestCode(xml_str);
	}
		
	public boolean parsePriceList(String xml_str) throws IABException {
		parseRequestCode(xml_str);
		NodeList expired = dom.getElementsByTagName("expired");
		// Non-numeric text throws NumberFormatException, which is not an IABException.
		expired_time = Integer.parseInt(expired.item(0).getTextContent());
		NodeList list = dom.getElementsByTagName("items").item(0).getChildNodes();		

		products = new Products();
		for (int i=0; i < list.getLength();i++){
			if (list.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			HashMap<String,String> item = new HashMap<String,String>();
			NodeList nodes = list.item(i).getChildNodes();
			Log.v(TAG,"found product item: " + i);
			for (int j=0;j<nodes.getLength();j++){
				Node node = nodes.item(j);
				item.put(node.getNodeName(), node.getTextContent());
				}
			products.add(item);
			}
		
		return true;		
	}

	public void parseSmsAuthKeyResponse(String xml_str) throws IABException {
		parseRequestCode(xml_str);
	}
	
	/**
	 * Save user data into dat file
	 */	
	public synchronized void save() {
		if (products != null) { 
			// 1000L keeps this in long arithmetic; with int it overflows past about 2,147,483 s.
			// E.g. 3600 s gives now + 3,600,000 ms.
			long exp_ts = System.currentTimeMillis() + expired_time * 1000L;
			products.setExpired(exp_ts);
		}
		try {
			Log.v(TAG, "saving... ");
			// The write order must match the read order in restore().
			File datfile = new File(dataRootPath,"auth.dat");			
			FileOutputStream fos = new FileOutputStream(datfile);
		try {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(urls);
			os.writeObject(mess);
			os.writeObject(customerId);
			os.writeObject(deviceId);
			os.writeObject(dialog_forms);
			os.writeObject(products);
			os.writeObject(_smsNumber);
			os.writeObject(_customerNumber);
			// Boxed to Integer; restore casts it back as Integer.
			os.writeObject(_customerNumberPrefixPos);			
			
		    os.close();
		    fos.flush();
		} finally {
		    fos.close();
		}
			// Status is updated only after a successful write.
			status = customerId.equals("0") ? Status.INIT : Status.AUTH;		    
		    
		} catch (IOException e) {
			status = Status.NULL;
			Log.v(TAG,"auth save err.:" + e);
		}
	}

	/**
	 * Restores user data from dat file
	 * @throws Exception
	 */
	public void restore() throws Exception {
			Log.v(TAG, "restoring... ");
		
			File datfile = new File(dataRootPath,"auth.dat");
			FileInputStream fis = new FileInputStream(datfile);
		try {
			ObjectInputStream is = new ObjectInputStream(fis);
			
			urls = (Urls) is.readObject();
			mess = (Messages) is.readObject();
			customerId = (String) is.readObject();
			// Replaces the device id read from settings with the stored one.
			deviceId = (String) is.readObject();
			dialog_forms = (Forms) is.readObject();
			products = (Products) is.readObject();
			_smsNumber = (String) is.readObject();
			_customerNumber = (String) is.readObject();
			// The prefix value is not stored, so after a restore getPrefixValue returns "" until
			// setPhoneNumber is called.
			_customerNumberPrefixPos = (Integer) is.readObject();
			
		    is.close();
		} finally {
		    fis.close();
		}
	}
	
	public void clear() {
		// Deletes only the file; the fields in memory keep their values.
		File f = new File(dataRootPath,"auth.dat");		
		f.delete();
		status = Status.NULL;
		Log.v(TAG,"data deleted");
	}

	public ArrayList<HashMap<String, String>> getProducts() {
		// Throws NullPointerException before a list is loaded; check isListLoaded first.
		return products.getAll();
	}

	public HashMap<String, String> getProductById(String id) {
		
		// Sets the position that getPurchseId and getPurchsePrice use; after a miss it is -1 and
		// those calls throw.
		this._purchaseId = products.findProduct(id);
		
		return (_purchaseId == -1 ? null : products.getProduct(_purchaseId));
	}
	
	public int getPurchasePos(){
		return _purchaseId;		
	}
	
	public String getPurchseId() {
		return products.getProductId(_purchaseId);
	}

	/**
	 * Sets phone number prefix, position and number except prefix for future sending to server
	 * @param pre_pos number prefix position
	 * @param pre_val number value of prefix
	 * @param phoneNumber
	 */
	public void setPhoneNumber(int pre_pos, String pre_val,	String phoneNumber) {
		this._customerNumberPrefix = pre_val;
		this._customerNumberPrefixPos = pre_pos;
		this._customerNumber = phoneNumber;
	}

	/**
	 * Gets phone number except prefix
	 * @return
	 */
	public String getNumber() {
		return (_customerNumber == null) ? "" : _customerNumber;		
	}
	
	/**
	 * Gets prefix number e.g. "30", "22"
	 * @return
	 */
	public String getPrefixValue() {
		return (_customerNumberPrefix == null) ? "" : _customerNumberPrefix;		
	}	

	/**
	 * Gets prefix number position number
	 * @return
	 */
	public int getNumberPrefix() {		
		return _customerNumberPrefixPos;
	}

	public void setConfirmCode(String code) {
		_confirmationCode = code;
	}
	
	public String getConfirmCode() {
		return _confirmationCode;
	}
	
	/**
	 * Gets user`s form by it`s id
	 * @param id form`s id
	 * @return form
	 */
	public Form getForm(String id) {
		// Null before an initialize response or restore has set the forms.
		return dialog_forms.get(id);
	}

	/**
	 * Gets user`s current status
	 * @return user status
	 */
	public Status getStatus() {		
		return status;
	}
	
	public boolean isListLoaded() {
		return products != null;
	}
	
	public boolean islistExpired() {		
		return products.isExpired();		
	}

	public String getSmsNumber() {
		return _smsNumber;		
	}

	public String getPurchsePrice() {
		return products.getProductPrice(_purchaseId);
	}

	/**
	 * Gets message from xml-loaded messages block according incoming name.
	 * Mostly an error description
	 * @param string message name
	 * @return message body
	 */
	public String getMessage(String string) {
		return mess.getMessage(string);
	}

	/**
	 * Check if a user has changed the sim
	 * @param currSimNumber current sim serial number
	 * @return
	 */
	public boolean isSimHasChanged(String currSimNumber) {		
		// Null-safe. The SIM number is not saved, so after a restart any non-null serial counts as
		// changed.
		return !TextUtils.equals(_simNumber, currSimNumber);
	}

	/**
	 * Gets simnumber from android service 
	 * @param simSerialNumber sim unique serial number
	 */
	public void setSimNumber(String simSerialNumber) {
		_simNumber = simSerialNumber;		
	}

	
	

}
