/*
 * Turns an incoming push notification Bundle into a typed vehicle alert. The constructor reads the
 * alert id, timestamps, vehicle id and a JSON array of display arguments. NotificationType maps
 * the server's alert id to an enum constant, and then to a string resource and a priority.
 * getContent loads the resource text and substitutes either the range or the door string parsed
 * from the arguments. Callers also get a title (the car name), a priority and a tab name used to
 * pick a screen.
 */
package com.elnotec.data;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.elnotec.tesla.R;

import org.json.JSONArray;
import org.json.JSONException;

public class TeslaNotification {

    public static final String TAG = "TeslaNotifications";
    /**
     * Null only when the Bundle itself was null; otherwise fromString yields at least UNKNOWN.
     */
    private NotificationType type;
    private String carName;
    private Long time;

    private Long delay;
    private Long vehicleId;
    private String txid;

    /**
     * Display values taken from the alert_args array; only one of rangeString and
     * homelinkDoorString is ever set for a given notification.
     */
    private String timeString;
    private String rangeString;
    private String homelinkDoorString;

    /**
     * Placeholders inside the resource text that formatString swaps for rangeString or
     * homelinkDoorString.
     */
    private static final String TOKEN_RANGE = "%range_string%";
    private static final String TOKEN_HOMELINK_DOOR = "%door_string%";

    //populates this context's fields with static data found in the notificationData bundle
    public TeslaNotification(Bundle notificationData)
    {
        // A null Bundle leaves every field null, so getContent returns null and getPriority or
        // getTabName receive a null type.
        if(notificationData != null)
        {
            //example"ALERT_CHARGING_STARTED"
            type = NotificationType.fromString(notificationData.getString("alert_id"));
            // Numeric values arrive as strings in the Bundle and are parsed to Long only when
            // present.
            String tempTest = notificationData.getString("alert_time");
            if (tempTest != null) time = Long.parseLong(tempTest);

            tempTest = notificationData.getString("time_to_live");
            if (tempTest != null) delay = Long.parseLong(tempTest);

            tempTest = notificationData.getString("vehicle_id");
            if (tempTest != null) vehicleId = Long.parseLong(tempTest);

            txid = notificationData.getString("txid");

            String alertArgs = notificationData.getString("alert_args");
            try {
                if (alertArgs != null) {
                    // The expected layout is [carName, timeString, third], where the third entry's
                    // meaning depends on type.
                    JSONArray jsonArray = new JSONArray(alertArgs);

                    carName = jsonArray.getString(0);
                    timeString = jsonArray.getString(1);

                    // HOMELINK_TRIGGERED stores the third entry as the door text; every other
                    // type, including UNKNOWN, stores it as rangeString, which then makes the
                    // charging types pick their with-range strings.
                    if(type == NotificationType.HOMELINK_TRIGGERED){
                        homelinkDoorString = jsonArray.getString(2);
                    }else{
                        rangeString = jsonArray.getString(2); //helps to display more useful info to the user
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "TeslaNotification");
            }
        }
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public String getRangeString()
    {
        return rangeString;
    }

    @Override
    public String toString()
    {
        return "{\n" +
                "type: " + type +",\n"+
                "time: " + time +",\n"+
                "carName: " + carName +",\n"+
                "timeString: " + timeString +",\n"+
                "rangeString: " + rangeString +",\n"+
                "delay: " + delay + "," +"\n"+
                "vehicleId: " + vehicleId +",\n"+
                "txid: " +txid + "," +"\n"+
                "}";
    }

    /**
     * Only ALARM counts as urgent here, although getPriorityForType also raises PLEASE_MOVE_CAR
     * and AUTOPARK_PANIC.
     */
    public boolean isUrgent()
    {

        boolean isUrgent = false;

        if( type == NotificationType.ALARM)
        {
            isUrgent = true;
        }
        return isUrgent;
    }

    /**
     * Each constant's string is its own name without the server's "ALERT_" prefix, and toString
     * returns that string, not the server id.
     */
    public enum NotificationType {

        CHARGING_STARTED("CHARGING_STARTED"),
        CHARGING_INTERRUPTED("CHARGING_INTERRUPTED"),
        CHARGING_COMPLETE("CHARGING_COMPLETE"),

        FAST_CHARGING_TAPER("FAST_CHARGING_TAPER"),
        ALARM("ALARM"),
        UPDATE_AVAILABLE("UPDATE_AVAILABLE"),
        UPDATE_COMPLETED("UPDATE_COMPLETED"),
        UPDATE_FAILED("UPDATE_FAILED"),
        TRIP_CHARGING_COMPLETE("TRIP_CHARGING_COMPLETE"),
        PLEASE_MOVE_CAR("PLEASE_MOVE_CAR"),
        AUTOPARK_FORWARD_STARTED("AUTOPARK_FORWARD_STARTED"),
        AUTOPARK_REVERSE_STARTED("AUTOPARK_REVERSE_STARTED"),
        AUTOPARK_COMPLETE_SUCCESS("AUTOPARK_COMPLETE_SUCCESS"),
        AUTOPARK_COMPLETE_FAILURE("AUTOPARK_COMPLETE_FAILURE"),
        AUTOPARK_FAILED_PLUGGED_IN("AUTOPARK_FAILED_PLUGGED_IN"),
        AUTOPARK_FAILED_GENERAL_ERROR("AUTOPARK_FAILED_GENERAL_ERROR"),
        AUTOPARK_PANIC("AUTOPARK_PANIC"),
        HOMELINK_TRIGGERED("HOMELINK_TRIGGERED"),
        UNKNOWN("UNKNOWN");

        private String state;

        NotificationType(String s) {
            state = s;
        }

        public String toString()
        {
            return this.state;
        }

        // maps the server's alert id to a type; anything unrecognised becomes UNKNOWN
        public static NotificationType fromString(String typeString) {
            // Starts at UNKNOWN so both a null id and an unmatched id fall through to it. Several
            // server ids differ from the constant names, for example
            // ALERT_AUTOPARK_UNAVAILABLE_PLUGGED_IN maps to AUTOPARK_FAILED_PLUGGED_IN, so the
            // mapping must stay explicit.
            NotificationType aNotificationType = UNKNOWN;

            if (typeString == null) {
                return aNotificationType;
            }

            switch (typeString) {
                case "ALERT_CHARGING_STARTED":
                    aNotificationType = CHARGING_STARTED;
                    break;
                case "ALERT_CHARGING_INTERRUPTED":
                    aNotificationType = CHARGING_INTERRUPTED;
                    break;
                case "ALERT_CHARGING_COMPLETE":
                    aNotificationType = CHARGING_COMPLETE;
                    break;
                case "ALERT_FAST_CHARGING_TAPER":
                    aNotificationType = FAST_CHARGING_TAPER;
                    break;
                case "ALERT_ALARM":
                    aNotificationType = ALARM;
                    break;
                case "ALERT_UPDATE_AVAILABLE":
                    aNotificationType = UPDATE_AVAILABLE;
                    break;
                case "ALERT_UPDATE_COMPLETED":
                    aNotificationType = UPDATE_COMPLETED;
                    break;
                case "ALERT_UPDATE_FAILED":
                    aNotificationType = UPDATE_FAILED;
                    break;
                case "ALERT_TRIP_CHARGING_COMPLETE":
                    aNotificationType = TRIP_CHARGING_COMPLETE;
                    break;
                case "ALERT_PLEASE_MOVE_CAR":
                    aNotificationType = PLEASE_MOVE_CAR;
                    break;
                case "ALERT_AUTOPARK_FORWARD_STARTED":
                    aNotificationType = AUTOPARK_FORWARD_STARTED;
                    break;
                case "ALERT_AUTOPARK_REVERSE_STARTED":
                    aNotificationType = AUTOPARK_REVERSE_STARTED;
                    break;
                case "ALERT_AUTOPARK_COMPLETED_SUCCESS":
                    aNotificationType = AUTOPARK_COMPLETE_SUCCESS;
                    break;
                case "ALERT_AUTOPARK_COMPLETED_FAILURE":
                    aNotificationType = AUTOPARK_COMPLETE_FAILURE;
                    break;
                case "ALERT_AUTOPARK_UNAVAILABLE_PLUGGED_IN":
                    aNotificationType = AUTOPARK_FAILED_PLUGGED_IN;
                    break;
                case "ALERT_AUTOPARK_UNAVAILABLE_GENERAL_ERROR":
                    aNotificationType = AUTOPARK_FAILED_GENERAL_ERROR;
                    break;
                case "ALERT_AUTOPARK_PANIC":
                    aNotificationType = AUTOPARK_PANIC;
                    break;
                case "ALERT_HOMELINK_TRIGGERED":
                    aNotificationType = HOMELINK_TRIGGERED;
            }

            return aNotificationType;
        }

        //maps notification types to the Strings we want to display to the user.
        public static int guiContentStringIDForType(NotificationType notificationType, boolean rangeExists) {
            int stringResource;
            switch (notificationType) {
                case CHARGING_STARTED:
                    stringResource = rangeExists ? R.string.notification_charging_started : R.string.notification_without_range_charging_started;
                    break;
                case CHARGING_INTERRUPTED:
                    stringResource = rangeExists ? R.string.notification_charging_interrupted : R.string.notification_without_range_charging_interrupted;
                    break;
                case CHARGING_COMPLETE:
                    stringResource = rangeExists ? R.string.notification_charging_complete : R.string.notification_without_range_charging_complete;
                    break;

                case FAST_CHARGING_TAPER:
                    stringResource = R.string.notification_fast_charging_taper;
                    break;
                case ALARM:
                    stringResource = R.string.notification_alarm;
                    break;
                case UPDATE_AVAILABLE:
                    stringResource = R.string.notification_update_available;
                    break;
                case UPDATE_COMPLETED:
                    stringResource = R.string.notification_update_completed;
                    break;
                case UPDATE_FAILED:
                    stringResource = R.string.notification_update_failed;
                    break;
                case TRIP_CHARGING_COMPLETE:
                    stringResource = R.string.notification_trip_charging_complete;
                    break;
                case PLEASE_MOVE_CAR:
                    stringResource = R.string.notification_please_move_car;
                    break;
                // Both autopark directions share one message.
                case AUTOPARK_FORWARD_STARTED:
                case AUTOPARK_REVERSE_STARTED:
                    stringResource = R.string.notification_autopark_started;
                    break;
                case AUTOPARK_COMPLETE_SUCCESS:
                    stringResource = R.string.notification_autopark_complete;
                    break;
                case AUTOPARK_COMPLETE_FAILURE:
                    stringResource = R.string.notification_autopark_aborted;
                    break;
                case AUTOPARK_FAILED_PLUGGED_IN:
                    stringResource = R.string.notification_autopark_failed_plugged_in;
                    break;
                case AUTOPARK_FAILED_GENERAL_ERROR:
                    stringResource = R.string.notification_autopark_failed_general_error;
                    break;
                case AUTOPARK_PANIC:
                    stringResource = R.string.notification_autopark_panic;
                    break;
                case HOMELINK_TRIGGERED:
                    stringResource = R.string.notification_homelink_triggered;
                    break;
                default:
                    stringResource = -1;
                    break;
            }
            return stringResource;
        }

        /**
         * ALARM, PLEASE_MOVE_CAR and AUTOPARK_PANIC return 2; every other type, including UNKNOWN,
         * returns 0.
         */
        public static int getPriorityForType(NotificationType notificationType) {
            int result;
            switch (notificationType) {
                case ALARM:
                case PLEASE_MOVE_CAR:
                case AUTOPARK_PANIC:
                    result = 2;
                    break;
                default:
                    result = 0;
            }
            return result;
        }
    }

    public String getTitle()
    {
        return carName;
    }
    public int getPriority() {
        return NotificationType.getPriorityForType(type);
    }

    public NotificationType getType(){
        return type;
    }
    public Long getTime(){ return time; }

    /**
     * Returns null only when type is null. For UNKNOWN the resource id is -1, so no lookup happens
     * and the result is the empty string.
     */
    public String getContent(Resources resources) {
        String result = null;

        if (type != null) {
            String contentString = "";
            // rangeExists is decided by whether alert_args supplied a third entry for a non-door
            // type.
            int stringResourceID = NotificationType.guiContentStringIDForType(type, rangeString != null);
            if(stringResourceID != -1){
                contentString = resources.getString(stringResourceID);
            }

            result = formatString(contentString);
        }

        return result;
    }

    /**
     * Replaces at most one kind of placeholder: the range token when rangeString exists, otherwise
     * the door token; text with neither token passes through unchanged.
     */
    private String formatString(String content) {
        String newString = content;
        if(rangeString != null) {
            newString = newString.replace(TOKEN_RANGE, rangeString);
        }else if(homelinkDoorString != null){
            newString = newString.replace(TOKEN_HOMELINK_DOOR, homelinkDoorString);
        }
        return newString;
    }

    /**
     * Charging-related types and PLEASE_MOVE_CAR go to "charge"; all others, including UNKNOWN, go
     * to "home".
     */
    public String getTabName(){
        String tabId;
        switch (type) {
            case CHARGING_STARTED:
            case CHARGING_INTERRUPTED:
            case CHARGING_COMPLETE:
            case FAST_CHARGING_TAPER:
            case TRIP_CHARGING_COMPLETE:
            case PLEASE_MOVE_CAR: {
                tabId = "charge";
                break;
            }
            default:
                tabId = "home";
        }
        return tabId;
    }
}
