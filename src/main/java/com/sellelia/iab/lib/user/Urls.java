/*
 * Holds the server endpoints read from the init response, persisted with the user data.
 */
package com.sellelia.iab.lib.user;

import java.io.Serializable;
import java.util.HashMap;

public class Urls implements Serializable{

	public String authCarrierUrl;
	public String authUrl;
	public String paymentUrl;
	public HashMap<String, String> messages = new HashMap<String, String>();
	private static final long serialVersionUID = 1L;
}
