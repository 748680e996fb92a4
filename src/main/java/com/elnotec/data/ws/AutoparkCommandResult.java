package com.elnotec.data.ws;

/**
 * cmd_result: command result
 * This message is the response to cmd_forward or cmd_reverse commands indicating the result of executing the command.
 * cmd_result is used to notify the app whether the action was completed successfully and 
 * whether the app may assume that car moved to stable state. However, the app must not assume 
 * that the car started to move since the autopark logic may decide to skip autopark procedure 
 * manuever at all

 * 
 */ 
public class AutoparkCommandResult extends Message {
	/**
	 * result: boolean - car can not reject action on its side in this version, but if it decides to do it - it may return result=false and set reason specific value 
	 */
	public boolean result;
	/**
	 * cmd_type: string forward or reverse  - helps app to understand what cmd_0 is for
	 * possible APIs: forward, reverse
	 */
	public String cmd_type;
	/**
	 * reason: string - if action failed, it is a string describing reason in a free form.
	 * Use this field for debug purposes only
	 */
	public String reason;
}
