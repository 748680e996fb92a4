package com.elnotec.data.ws;

/**
 * location: current location of the car
 * 
 */ 
public class LocationStatus extends Message {
	/**
	 * car current location, WGS-84 values
	 */
	public double latitude;
	/**
	 * Degrees in WGS-84, the same latitude/longitude pair the command messages send.
	 */
	public double longitude;
}
