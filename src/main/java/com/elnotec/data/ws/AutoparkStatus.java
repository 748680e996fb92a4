package com.elnotec.data.ws;

/**
 * status: current status of autopark state machine,
 * car must send it only when autopark state changes
 * 
 */ 
public class AutoparkStatus extends Message {
	/**
	 * possible values: see list of autopark states
	 */
	public String autopark_state;
}
