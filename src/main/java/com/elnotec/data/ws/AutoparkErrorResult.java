package com.elnotec.data.ws;

/**
 * Arrives tagged autopark:error; error_type is a plain String with no enum check.
 */
public class AutoparkErrorResult extends Message {
	/**
	 * Any AutoparkState object or TIMEOUT anything else not allowed 
	 */
	public String error_type;
}
