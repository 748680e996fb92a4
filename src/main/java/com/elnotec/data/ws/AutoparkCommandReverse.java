package com.elnotec.data.ws;

/**
 * cmd_reverse: park reverse
 * Parameters indicate current GPS location of the car.
 * When client-app does not receive response result, or it received result=false,
 * the app may try to resend cmd with different parameters

 * 
 */ 
public class AutoparkCommandReverse extends Message {
	/**
	 * current car position to calculate relative distance of target location move
	 */
	public double latitude;
	/**
	 * Both coordinates default to 0.0 if unset, and that value is still serialized.
	 */
	public double longitude;
}
