package com.elnotec.data.ws;

/**
 * heartbeat_app: heartbeat messages from app to car
 * to let car know that app is connected.
 * 
 */ 
public class AutoparkHeartbeatApp extends Message {
	/**
	 * current timestamp in milliseconds
	 */
	public long timestamp;
}
