package com.elnotec.data.ws;

/**
 * heartbeat_car: heartbeat message from car to app
 * current state of autopark subsystem
 * 
 */ 
public class AutoparkHeartbeatCar extends Message {
	/**
	 * current timestamp in milliseconds
	 */
	public long timestamp;
}
