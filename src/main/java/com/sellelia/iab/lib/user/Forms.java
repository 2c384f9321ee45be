/*
 * Keeps dialog forms by their XML element name; a later add with the same id replaces the earlier
 * form.
 */
package com.sellelia.iab.lib.user;

import java.io.Serializable;
import java.util.HashMap;

class Forms implements Serializable {

	private HashMap<String, Form> forms = new HashMap<String, Form>();
	private static final long serialVersionUID = 1L;

	public Forms(){		
	}
	
	public void add(String id, Form form) {
		forms.put(id, form);
	}
	
	public Form get(String id){
		return forms.get(id);
	}
}
