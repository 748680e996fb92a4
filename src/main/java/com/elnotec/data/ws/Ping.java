package com.elnotec.data.ws;

/**
 * ping: ping message from app to car for control connecion status
 * 
 */ 
public class Ping extends Message {
	/**
	 * current timestamp in milliseconds
	 */
	public long timestamp;
}
