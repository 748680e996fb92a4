// Stand-in for the owner API server: one car's state in memory, as the server reports it.
package com.elnotec.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One car. Fields are public so tests (and the websocket side) read and set the state directly;
 * every reply is built from them, so a change shows in the next sync. Synchronize on the car
 * when changing several fields together.
 */
public class Car {
    public final long id;
    public final long vehicleId;
    public final String vin;
    public final String carType;
    public final String token;
    public String displayName;
    public String optionCodes;

    /** "online", "asleep" or "waking". */
    public volatile String state = "online";
    /** Whether wake_up brings an asleep car online (after wakeDelayMs). */
    public volatile boolean wakes = true;
    public volatile long wakeDelayMs = 1000;
    /** false: every request for this car answers 408 vehicle_unavailable. */
    public volatile boolean reachable = true;
    public volatile boolean mobileEnabled = true;
    public boolean remoteStartEnabled = true, calendarEnabled = true, notificationsEnabled = true;

    // vehicle_state
    public boolean locked = true;
    public int df, dr, pf, pr, ft, rt;
    public boolean sunroofInstalled;
    public String sunroofState = "closed";
    public int sunroofPercent;
    public boolean valetMode;
    public String valetPin;
    public String autoparkState = "unavailable";
    public String autoparkStyle = "standard";
    public boolean homelinkNearby;
    public String lastAutoparkError = "no_error";
    /** false: the key fob is not near the car, so a summon command gets autopark:error. */
    public boolean keyfobNearby = true;

    // charge_state
    public String chargingState = "Disconnected";
    public boolean chargePortOpen;
    public boolean pluggedIn;
    public int batteryLevel = 80;
    public int chargeLimit = 90;
    public float batteryRange = 220.5f;
    public float timeToFull;

    // climate_state
    public float driverTemp = 21.5f, passengerTemp = 21.5f, insideTemp = 19f, outsideTemp = 12f;
    public boolean conditioning;

    // drive_state
    public String shiftState = "P";
    public float speed;
    public double latitude, longitude;
    public float heading;
    public String[] address = {"", ""};
    public String postalCode = "";

    // gui_settings
    public String distanceUnits = "mi/hr", temperatureUnits = "F";

    /** What the commands left behind, for tests to read. */
    public int honks, flashes;
    public final List<String> commands = new ArrayList<String>();
    public JSONObject calendar;
    public List<Double> lastAutopark;
    /** Reasons the next commands are refused with, one a command (tests queue them). */
    public final Queue<String> refusals = new ConcurrentLinkedQueue<String>();

    public Car(long id, long vehicleId, String vin, String carType, String displayName, String optionCodes) {
        this.id = id;
        this.vehicleId = vehicleId;
        this.vin = vin;
        this.carType = carType;
        this.displayName = displayName;
        this.optionCodes = optionCodes;
        this.token = Long.toHexString(id * 7919L + vehicleId);
    }

    public synchronized JSONObject summary(long userId) {
        JSONObject o = new JSONObject();
        put(o, "id", id);
        put(o, "vehicle_id", vehicleId);
        put(o, "user_id", userId);
        put(o, "vin", vin);
        put(o, "display_name", displayName);
        put(o, "option_codes", optionCodes);
        put(o, "car_type", carType);
        put(o, "state", state);
        put(o, "tokens", new JSONArray().put(token));
        put(o, "remote_start_enabled", remoteStartEnabled);
        put(o, "calendar_enabled", calendarEnabled);
        put(o, "notifications_enabled", notificationsEnabled);
        return o;
    }

    public synchronized JSONObject vehicleState() {
        JSONObject o = new JSONObject();
        put(o, "vehicle_name", displayName);
        // Fixed here for every car, while a real car reports its own software version.
        put(o, "car_version", "1.0");
        put(o, "api_version", 3);
        put(o, "df", df); put(o, "dr", dr); put(o, "pf", pf); put(o, "pr", pr);
        put(o, "ft", ft); put(o, "rt", rt);
        put(o, "locked", locked);
        put(o, "sun_roof_installed", sunroofInstalled ? 1 : 0);
        put(o, "sun_roof_state", sunroofState);
        put(o, "sun_roof_percent_open", sunroofPercent);
        put(o, "has_spoiler", false);
        put(o, "rhd", false);
        put(o, "valet_mode", valetMode);
        put(o, "valet_pin_needed", valetPin == null);
        put(o, "autopark_state", autoparkState);
        put(o, "autopark_state_v2", autoparkState);
        put(o, "autopark_style", autoparkStyle);
        put(o, "homelink_nearby", homelinkNearby);
        put(o, "last_autopark_error", lastAutoparkError);
        return o;
    }

    public synchronized JSONObject chargeState() {
        JSONObject o = new JSONObject();
        put(o, "charging_state", chargingState);
        put(o, "fast_charger_type", "");
        put(o, "charge_limit_soc", chargeLimit);
        boolean charging = "Charging".equals(chargingState);
        // Fixed figures whenever charging, while a real car reports its measured voltage, current
        // and power.
        put(o, "charger_voltage", charging ? 240 : 0);
        put(o, "charger_pilot_current", charging ? 40 : 0);
        put(o, "charger_actual_current", charging ? 40 : 0);
        put(o, "charger_power", charging ? 10 : 0);
        put(o, "charger_phases", charging ? 1 : 0);
        put(o, "charge_rate", charging ? 29.5 : 0);
        put(o, "charge_starting_range", 150);
        put(o, "charge_port_door_open", chargePortOpen);
        put(o, "charge_to_max_range", chargeLimit == 100);
        put(o, "battery_current", 0.0);
        put(o, "battery_level", batteryLevel);
        put(o, "battery_range", batteryRange);
        put(o, "est_battery_range", batteryRange * 0.9);
        put(o, "ideal_battery_range", batteryRange * 1.1);
        put(o, "fast_charger_present", false);
        put(o, "time_to_full_charge", charging ? timeToFull : 0);
        put(o, "scheduled_charging_pending", false);
        put(o, "scheduled_charging_start_time", 0);
        put(o, "eu_vehicle", false);
        put(o, "trip_charging", false);
        return o;
    }

    public synchronized JSONObject climateState() {
        JSONObject o = new JSONObject();
        put(o, "inside_temp", insideTemp);
        put(o, "outside_temp", outsideTemp);
        put(o, "driver_temp_setting", driverTemp);
        put(o, "passenger_temp_setting", passengerTemp);
        put(o, "fan_status", conditioning ? 3 : 0);
        put(o, "is_front_defroster_on", false);
        put(o, "is_auto_conditioning_on", conditioning);
        return o;
    }

    public synchronized JSONObject driveState() {
        JSONObject o = new JSONObject();
        put(o, "shift_state", shiftState);
        put(o, "speed", "P".equals(shiftState) ? JSONObject.NULL : (Object) speed);
        put(o, "latitude", latitude);
        put(o, "longitude", longitude);
        put(o, "heading", heading);
        put(o, "gps_as_of", System.currentTimeMillis() / 1000);
        JSONObject a = new JSONObject();
        put(a, "line1", address[0]);
        put(a, "line2", address[1]);
        put(a, "postal_code", postalCode);
        put(o, "address", a);
        return o;
    }

    public synchronized JSONObject guiSettings() {
        JSONObject o = new JSONObject();
        put(o, "gui_distance_units", distanceUnits);
        put(o, "gui_temperature_units", temperatureUnits);
        put(o, "gui_charge_rate_units", distanceUnits);
        put(o, "gui_range_display", "Rated");
        put(o, "gui_24_hour_time", false);
        return o;
    }

    /** One telemetry value by its stream name, as text. */
    public synchronized String telemetry(String name) {
        switch (name) {
            case "speed": return "P".equals(shiftState) ? "" : String.valueOf((int) speed);
            // Odometer and elevation are fixed here, whatever the car did, while a real car
            // reports its own readings.
            case "odometer": return "12345.6";
            case "soc": return String.valueOf(batteryLevel);
            case "elevation": return "10";
            case "est_heading": case "heading": return String.valueOf((int) heading);
            case "est_lat": return String.valueOf(latitude);
            case "est_lng": return String.valueOf(longitude);
            case "power": return "P".equals(shiftState) ? "0" : "12";
            case "shift_state": return shiftState;
            case "range": return String.valueOf((int) batteryRange);
            case "est_range": return String.valueOf((int) (batteryRange * 0.9));
            default: return "";
        }
    }

    /**
     * Applies one command. Returns null when done, or the reason the car refuses it (the
     * server answers 409 with that reason).
     */
    public synchronized String command(String name, JSONObject p, String accountPassword) {
        commands.add(name);
        String refusal = refusals.poll();
        if (refusal != null) return refusal;
        switch (name) {
            case "door_lock": locked = true; return null;
            case "door_unlock": locked = false; return null;
            case "honk_horn": honks++; return null;
            case "flash_lights": flashes++; return null;
            case "charge_port_door_open": chargePortOpen = true; return null;
            case "charge_start":
                if (!pluggedIn) return "not_acceptable";
                chargingState = "Charging";
                return null;
            case "charge_stop":
                if (!"Charging".equals(chargingState)) return "not_acceptable";
                chargingState = "Stopped";
                return null;
            case "set_charge_limit": chargeLimit = p.optInt("percent", chargeLimit); return null;
            case "set_temps":
                driverTemp = (float) p.optDouble("driver_temp", driverTemp);
                passengerTemp = (float) p.optDouble("passenger_temp", passengerTemp);
                return null;
            case "auto_conditioning_start":
                if (df + dr + pf + pr + ft + rt > 0) return "door_open";
                if (batteryLevel < 20) return "low_soc";
                conditioning = true;
                return null;
            case "auto_conditioning_stop": conditioning = false; return null;
            case "set_valet_mode":
                if (!"P".equals(shiftState)) return "car_not_in_park";
                valetMode = p.optBoolean("on");
                String pin = p.optString("password", "");
                if (valetMode && !pin.isEmpty()) valetPin = pin;
                return null;
            case "reset_valet_pin":
                if (valetMode) return "valet_mode_on";
                valetPin = null;
                return null;
            case "sun_roof_control":
                String s = p.optString("state");
                if (s.equals("vent")) { sunroofPercent = 15; sunroofState = "vent"; }
                else if (s.equals("close")) { sunroofPercent = 0; sunroofState = "closed"; }
                else if (s.equals("open")) { sunroofPercent = 100; sunroofState = "open"; }
                else if (s.equals("move")) { sunroofPercent = p.optInt("percent"); sunroofState = sunroofPercent > 0 ? "open" : "closed"; }
                else if (!s.equals("stop")) return "validation_error";
                return null;
            case "trunk_open":
                if ("front".equals(p.optString("which_trunk"))) ft = 1; else rt = 1;
                return null;
            case "remote_start_drive":
                return accountPassword.equals(p.optString("password")) ? null : "validation_error";
            case "autopark_forward": case "autopark_reverse": case "trigger_homelink":
                lastAutopark = new ArrayList<Double>();
                lastAutopark.add(p.optDouble("lat"));
                lastAutopark.add(p.optDouble("lon"));
                if (name.equals("trigger_homelink")) return homelinkNearby ? null : "no_homelink_nearby";
                if ("unavailable".equals(autoparkState)) return "autopark_unavailable";
                autoparkState = name.equals("autopark_forward") ? "active_forward" : "active_reverse";
                return null;
            case "autopark_abort":
                if (autoparkState.startsWith("active")) autoparkState = "ready";
                return null;
            case "upcoming_calendar_entries": calendar = p.optJSONObject("calendar_data"); return null;
            default: commands.remove(commands.size() - 1); return "invalid_resource";
        }
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            throw new IllegalArgumentException(k, e);
        }
    }
}
