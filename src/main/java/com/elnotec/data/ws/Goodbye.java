package com.elnotec.data.ws;

/**
 * goodbye: terminate a connection
 * If received by client-app: car will kindly close sessoin
 * If received by car: car will front row the client-app
 * 
 */ 
public class Goodbye extends Message {
	/**
	 * reason: goodbye message contains reason among allowed list
	 * auth_failed: auth_token is not valid
	 * ping_timeout: ping-pong timeout
	 * buisness_reason: reason defined in code
	 */
	public String reason;
}
