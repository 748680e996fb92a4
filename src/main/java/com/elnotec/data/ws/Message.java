/*
 * Base type for every websocket message, read and written by Jackson through a msg_type property
 * whose value comes from the subtype table. For example, a Hello is written with msg_type
 * "control:hello" beside its own fields, and an object carrying that msg_type is read back as a
 * Hello. toString renders a message as that same JSON.
 */
package com.elnotec.data.ws;

import com.elnotec.client.WebsocketClient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * JSON message abstraction
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="msg_type" )
@JsonSubTypes({
	// A new Message subclass needs an entry here so that its msg_type name can be written and
	// resolved when read.
	@JsonSubTypes.Type(value = Hello.class,					name = "control:hello"),
	@JsonSubTypes.Type(value = Goodbye.class,				name = "control:goodbye"),
	@JsonSubTypes.Type(value = Pong.class,					name = "control:pong"),
	@JsonSubTypes.Type(value = AutoparkStatus.class,		name = "autopark:status"),
	@JsonSubTypes.Type(value = LocationStatus.class,		name = "vehicle_data:location"),
	@JsonSubTypes.Type(value = AutoparkCommandResult.class,	name = "autopark:cmd_result"),
	@JsonSubTypes.Type(value = AutoparkHeartbeatCar.class,	name = "autopark:heartbeat_car"),
	@JsonSubTypes.Type(value = AutoparkErrorResult.class,	name = "autopark:error"),
	@JsonSubTypes.Type(value = HomeLinkStatus.class,		name = "homelink:status"),
	@JsonSubTypes.Type(value = HomeLinkCommandResult.class,	name = "homelink:cmd_result"),

	@JsonSubTypes.Type(value = Ping.class,					name = "control:ping"),
	@JsonSubTypes.Type(value = AutoparkHeartbeatApp.class,	name = "autopark:heartbeat_app"),
	@JsonSubTypes.Type(value = AutoparkCommandAbort.class,	name = "autopark:cmd_abort"),
	@JsonSubTypes.Type(value = AutoparkCommandForward.class,name = "autopark:cmd_forward"),
	@JsonSubTypes.Type(value = AutoparkCommandReverse.class,name = "autopark:cmd_reverse"),
	@JsonSubTypes.Type(value = HomeLinkCommandTrigger.class,name = "homelink:cmd_trigger"),
})
public class Message {

	@Override
	public String toString() {
		String result;
		try {
			result = WebsocketClient.MAPPER.writeValueAsString(this);
		}
		catch (Exception e) {
			// If serialization throws, the default Object form (class name and hash) is used
			// instead, so toString does not pass the mapper's exception on to the caller.
			result = super.toString();
		}
		return result;
	}
}
