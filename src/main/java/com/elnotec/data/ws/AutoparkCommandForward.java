package com.elnotec.data.ws;

/**
 * cmd_forward: park forward
 * Parameters indicate current GPS location of the car.
 * When client-app does not receive response result, or it received result=false,
 * the app may try to resend cmd with different parameters
 * 
 */ 
public class AutoparkCommandForward extends Message {
	/**
	 * current car position to calculate relative distance of target location move  
	 */
	public double latitude;
	/**
	 * Field names are the JSON keys on the wire, so renaming one changes the protocol.
	 */
	public double longitude;
}
