package com.elnotec.data.ws;

/**
 * pong: pong message from car to app
 * 
 */ 
public class Pong extends Message {
	/**
	 * current timestamp in milliseconds
	 */
	public long timestamp;
}
