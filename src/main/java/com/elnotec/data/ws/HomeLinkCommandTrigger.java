package com.elnotec.data.ws;

/**
 * cmd_trigger: trigger homelink
 * Parameters indicate current GPS location of the car.
 * When client-app does not receive response result, or it received result=false,
 * the app may try to resend cmd with different parameters
 * 
 */ 
public class HomeLinkCommandTrigger extends Message {
	/**
	 * current car position
	 */
	public double latitude;
	/**
	 * Same coordinate pair as the autopark commands, but sent as homelink:cmd_trigger.
	 */
	public double longitude;
}
