package com.elnotec.data.ws;

/**
 * Not a Message subtype, so it has no msg_type; it is nested in Hello.
 */
public class AutoparkConfiguration {
	 /**
	  * app side will send them with this frequency when doing the maneuver
	  */
	public long heartbeat_frequency;
	/**
	 *  autopark is paused if app did not send heartbeat
     */
	public long autopark_pause_timeout;
	/**
	 * autopark is stopped if app did not send heartbeat for longer than
     */
	public long autopark_stop_timeout;
}
