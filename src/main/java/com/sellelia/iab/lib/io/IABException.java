package com.sellelia.iab.lib.io;

/**
 * Checked exception for server and parsing failures; the code is set only by the code/message
 * constructor.
 */
public class IABException extends Exception {
	
	String _code;
	private static final long serialVersionUID = 1L;
	private final static String IAB_ERROR = "IAB ERROR : ";
	String _description;

	
	
	/* For creating Exeptions with custom codes and descriptions */
	public IABException(String code, String message){
		super(message);
		_code = code;
	}
	/* For creating Exceptions from system errors */
	public IABException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	/**
	 * Null for exceptions built from a message and cause.
	 */
	public String getCode(){
		return _code;
	}
	
	
}
