/*
 * Maps message element names to their text from the init response.
 */
package com.sellelia.iab.lib.user;

import java.io.Serializable;
import java.util.HashMap;

public class Messages implements Serializable {
	
	public HashMap<String, String> messages = new HashMap<String, String>();
	private static final long serialVersionUID = 1L;
	
	public void put(String name, String value){
		this.messages.put(name, value);
	}

	public String getMessage(String string) {

		// Returns null for an unknown name.
		return this.messages.get(string);
	}

}
