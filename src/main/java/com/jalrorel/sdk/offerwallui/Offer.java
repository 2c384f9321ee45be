package com.jalrorel.sdk.offerwallui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer data model class.
 */
public class Offer implements Serializable {

	/**
	 * Offers travel as Serializable Intent extras, so this id governs whether the stored form
	 * still deserializes.
	 */
	private static final long serialVersionUID = 1L;
	
	private String mId = null;
	private String mDescription = null;
	private String mBonuses = null;
	private String mUrl = null;
	private String mImageUrl = null;
	
	//############################################################
	//Constructors
	//############################################################
	
	/**
	 * Constructor
	 */
	public Offer() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 * @param description
	 * @param bonuses
	 * @param url
	 * @param imageUrl
	 */
	public Offer(String id, String description, String bonuses, String url, String imageUrl) {
		this.mId = id;
		this.mDescription = description;
		this.mBonuses = bonuses;
		this.mUrl = url;
		this.mImageUrl = imageUrl;
	}
	
	//############################################################
	//Properties
	//############################################################
	
	/**
	 * @return offer id
	 */
	public String getId() {
		return mId;
	}

	@SuppressWarnings("javadoc")
	public void setId(String id) {
		this.mId = id;
	}

	/**
	 * @return offer description
	 */
	public String getDescription() {
		return mDescription;
	}

	@SuppressWarnings("javadoc")
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * @return bonuses received
	 */
	public String getBonuses() {
		return mBonuses;
	}

	@SuppressWarnings("javadoc")
	public void setBonuses(String bonuses) {
		this.mBonuses = bonuses;
	}

	/**
	 * @return offer url
	 */
	public String getUrl() {
		return mUrl;
	}

	@SuppressWarnings("javadoc")
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * @return offer image url
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	@SuppressWarnings("javadoc")
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}
	
	//############################################################
	//Public Methods
	//############################################################
	
	/**
	 * Convert offer to json string.
	 * 
	 * @return json string
	 * @throws JSONException
	 */
	public String toJsonString() throws JSONException {
		// Null fields are written as JSON null so all five keys are always present, which
		// jsonObjectToOffer requires. The image url goes under "image".
		JSONObject jO = new JSONObject();
		
		jO.put("id", ((mId != null) ? mId : JSONObject.NULL)); // NOI18N
		jO.put("description", ((mDescription != null) ? mDescription : JSONObject.NULL)); // NOI18N
		jO.put("bonuses", ((mBonuses != null) ? mBonuses : JSONObject.NULL)); // NOI18N
		jO.put("url", ((mUrl != null) ? mUrl : JSONObject.NULL)); // NOI18N
		jO.put("image", ((mImageUrl != null) ? mImageUrl : JSONObject.NULL)); // NOI18N
		
		return jO.toString();
	}
	
	@Override
	public String toString() {
		// Begins with Object.toString (class name and hash), then the quoted fields. A null field
		// prints as null.
		StringBuilder builder = new StringBuilder(super.toString());
		
		builder.
			append("{'").append(mId).append("', '") // NOI18N
			.append(mDescription).append("', '") // NOI18N
			.append(mBonuses).append("', '") // NOI18N
			.append(mUrl).append("', '") // NOI18N
			.append(mImageUrl).append("'}"); // NOI18N
		
		return builder.toString();
	}
	
	//############################################################
	//Static Methods
	//############################################################
	
	/**
	 * Create offer from json string.
	 * 
	 * @param jsonString
	 * @throws JSONException
	 * @return created offer
	 */
	public static Offer createFromJsonString(String jsonString) throws JSONException {
		JSONObject jO = new JSONObject(jsonString);
		
		return jsonObjectToOffer(jO);
	}
	
	/**
	 * Create offers list from json array string.
	 * 
	 * @param jsonString
	 * @throws JSONException
	 * @return created offers list
	 */
	public static List<Offer> createArrayFromJsonString(String jsonString) throws JSONException {
		// Every element must be a JSON object, or getJSONObject throws JSONException. An empty
		// array gives an empty list.
		List<Offer> retVal = new ArrayList<Offer>();
		
		JSONArray jA = new JSONArray(jsonString);
		
		for (int i = 0; i < jA.length(); ++i) {			
			JSONObject jO = jA.getJSONObject(i);
			
			Offer offer = jsonObjectToOffer(jO);
			
			retVal.add(offer);
		}
		
		return retVal;
	}
	
	/**
	 * Create offer from json object.
	 * 
	 * @param jO - json object
	 * @throws JSONException
	 * @return offer object
	 */
	private static Offer jsonObjectToOffer(JSONObject jO) throws JSONException {
		// All five keys must be present, since get() throws JSONException on a missing key.
		// Explicit JSON null maps to null, and other values are coerced to strings, e.g. "id": 5
		// becomes "5".
		return (jO == null) ?
		null : new Offer(
			jO.get("id") == JSONObject.NULL ? null : jO.getString("id"), // NOI18N
			jO.get("description") == JSONObject.NULL ? null : jO.getString("description"), // NOI18N 
			jO.get("bonuses") == JSONObject.NULL ? null : jO.getString("bonuses"), // NOI18N 
			jO.get("url") == JSONObject.NULL ? null : jO.getString("url"), // NOI18N 
			jO.get("image") == JSONObject.NULL ? null : jO.getString("image") // NOI18N
		);		
	}
}
