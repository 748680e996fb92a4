package com.elnotec.data.ws;

/**
 * cmd_abort: cancell autopark command
 * This message may be received from client at any time to abort autopark command.
 * Upon receiving this message car must abort the execution of autopark command and take some safety actions.
 * There is no response message for this message.
 * 
 */ 
public class AutoparkCommandAbort extends Message {
	// empty
}
