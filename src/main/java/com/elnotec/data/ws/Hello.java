package com.elnotec.data.ws;

/**
 * "msg_0": {
		"msg_type": "control:hello",
		"autopark": {
			"heartbeat_frequency": 500,
			"autopark_pause_timeout": 2000,
			"autopark_stop_timeout": 10000
		}
	},
 * hello: service handshake and initial data exchange
 * This is the first message the client-app sends to the car after successful websocket connection is established 
 * 
 */ 
public class Hello extends Message {
	/**
	 * connection timeout defines how long car waits for the hello message from client app
	 */
	public long connection_timeout;
		
	/**
	 * Maps the nested "autopark" object; stays null if the JSON omits it, while connection_timeout
	 * defaults to 0.
	 */
	public AutoparkConfiguration autopark;

}
