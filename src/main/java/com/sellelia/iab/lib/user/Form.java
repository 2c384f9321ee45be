/*
 * Holds the text, buttons, inputs and code list of one dialog, filled from the init response and
 * kept in the saved user data.
 */
package com.sellelia.iab.lib.user;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Node;

public class Form implements Serializable{

	// default field values
	public String title = "title";
	public String description = "description";
	public String footer = "footer";
	public String[] codes;
	public String placeholder = "";
	public String hint = "";
	
	// form elements by name
	public HashMap<String, String> buttons = new HashMap<String, String>();
	public HashMap<String, String> inputs = new HashMap<String, String>();
	
	public void addButton(Node node, String text) {		
		
	}
	
	public void getButtons(){
		
	}
	
	public void setCodes(String string){
		// String.split drops trailing empty strings, so a list built as "a:b:" becomes ["a", "b"].
		codes = string.split(":");
	}

	public void setPlaceholder(String textContent) {
		placeholder = textContent;
	}

	public void setHint(String textContent) {
		hint = textContent;
	}
}
