package com.elnotec.data.ws;

/**
 * cmd_result: command result
 * This message is the response to homelink trigger command indicating that the command was executed successfully or not.
 *
 * If there are any issues in executing the homelink trigger command, car side logic additionally sets failure_reason to LOCATION_TOO_FAR_AWAY, EXCEPTION or UNKNOWN.
 * 
 */ 
public class HomeLinkCommandResult extends Message {
	/**
	 * result: result of the command executed
	 */
	public boolean result;
	/**
	 * command_type: successfully executed commandName
	 */
	public String command_type;
	/**
	 * failure_reason (optional): Setting valid failure reason in response is OPTIONAL for Trigger Result. Still, this message is
	 * possible / eligible with result = false and one of following potential failure reasons declared.
	 * This can aid the developer to potentially differentiate among the various supported failures.
	 * Possible values:
	 * - LOCATION_TOO_FAR_AWAY: This is possible in case of auto triggering of homelink.
	 * - EXCEPTION: This is possible in case of explicit issuing of trigger command
	 * - UNKNOWN : For catch all suggesting none of above that could be the trigger reason
	 */
	public String failure_reason;
}
