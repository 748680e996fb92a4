package com.elnotec.data.ws;

/**
 * The status message has boolean state homelink_nearby which tells whether
 * car feels that user can execute a homelink trigger command.
 *
 * homelink_nearby set to true when car finds location near homelink point.
 * When homelink_nearby state is set to false, app side must disable trigger action control.
 * This may happen when:
 * Car logic decides that current location which earlier allowed autopark
 * now may not be a valid location to execute autopark.
 * For example, car exits the garage and starts driving on a street.
 * In such case car sends homelink:status with homelink_nearby = false.
 * Another example is that car decides that current location is not likely
 * to execute autopark, for example because new obstacles are detected.
 * Car sends autopark:status with available_autopark = "parking_would_fail" in such case.
 *
 * heartbeat_frequency is the rate app side must send.
 *
 * So, all of the homelink:heartbeat_0 and autopark:heartbeat_app are just regular
 * heartbeat messages that let the car know:
 * * the app side is alive if in normal state
 * * the app side is trying to control the car in precarious situations,
 * like when the car is being summoned
 * So, there is no need to introduce separate commands to inform the car that
 * the app side is disconnected or to retry.
 *
 * Additionally, car sends homelink:status upon anytime homelink_nearby state is updated.
 * So, no expectation for app to respond in any way to this information.
 * Similar to what we have for autopark:status message.
 */

public class HomeLinkStatus extends Message {
	/**
	 * Only field of homelink:status. When false, the app must disable its trigger control. The car
	 * resends this message whenever the value changes, so the app needs no polling for it. Being a
	 * primitive, a status lacking the key reads as false.
	 */
	public boolean homelink_nearby;
}
