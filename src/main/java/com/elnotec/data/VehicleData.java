/*
 * Models one vehicle as the app sees it. setValuesFromJSON fills identity, flags and configuration
 * derived from option codes, and mergeJSON then adds state details such as sunroof, valet and
 * autopark. The configuration values (type, color, roof, wheels, country) are written to fixed
 * SharedPreferences keys, and the constructor reads them back, so a new object built on the same
 * preferences starts with the last stored configuration before any JSON arrives. Forced setters
 * take API fields as they come, while non-forced ones only fill values still UNKNOWN.
 * setVehicleType also builds the Vehicle object that the isModel checks and the spoiler rule read,
 * so mergeJSON gives Model X spoiler handling only after setValuesFromJSON has run.
 */
package com.elnotec.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.elnotec.data.DataEnums.AutoparkState;
import com.elnotec.data.DataEnums.CountryConfig;
import com.elnotec.data.DataEnums.RoofType;
import com.elnotec.data.DataEnums.SleepState;
import com.elnotec.data.DataEnums.VehicleColor;
import com.elnotec.data.DataEnums.VehicleType;
import com.elnotec.data.DataEnums.WheelType;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the data of a single vehicle as returned by the API.
 */
public class VehicleData
    implements Parcelable
{
    /**
     * Valet mode counts as available once the car reports an API version of at least this value;
     * isValetModeAvailable applies it.
     */
    private static final int REQUIRED_API_VERSION_FOR_VALET = 3;
    /**
     * Log tag, also passed to the DataUtil and enum parsers on every JSON read.
     */
    private static final String TAG = "VehicleData";
    private static final VehicleColor COLOR_TO_TEST = null; // Set to force a color for testing

    /**
     * Built only by setVehicleType from the resolved vehicleType and null until that runs; the
     * isModel checks and the Model X spoiler rule read it, not vehicleType.
     */
    private Vehicle vehicle;
    /**
     * Backs the option-derived values; the parcel constructor does not set it, so a parcelled copy
     * holds null here.
     */
    private SharedPreferences prefs;

    // id of the car object
    public Long id;

    // The name of the vehicle as provided by the user
    public String displayName;

    // The VIN that the car reports
    public String vin;

    // The id of the owning user
    public Long userId;

    // The vehicle id
    public Long vehicleId;

    // The car's type
    public VehicleType vehicleType;

    // Is this vehicle in valet mode
    public Boolean isInValetMode;

    // Ask for a PIN code when unlocking if this flag is true
    public Boolean valetPinNeeded;

    // Whether or not this car shows as right hand drive through the API or not
    public Boolean isRHD;

    // The exterior color of the car
    private VehicleColor color;

    // The roof color/type of the car
    private RoofType roofType;

    // What bucket does the configuration of the vehicle fall into
    private CountryConfig countryConfig;

    // Which configuration of wheels does this car have
    private WheelType wheelType;

    // Does this car have a sunroof installed
    // This is an internal member and is updated through special getter/setter
    private Boolean hasSunroof;

    // Does this car have a spoiler installed
    // This is an internal member and is updated through a special getter/setter
    private Boolean hasSpoiler;

    // Is mobile access enabled for this vehicle
    public Boolean mobileEnabled;

    // Is this vehicle subscribed
    public Boolean isSubscribed;

    /**
     * These three flags are read from the top-level vehicle JSON in setValuesFromJSON and stay
     * null on an object that was never filled.
     */
    public Boolean remoteStartEnabled;
    public Boolean calendarEnabled;
    public Boolean notificationsEnabled;

    // Absolute state e.g. Asleep, Online, Offline.
    public SleepState sleepState;

    // State of autopark
    public AutoparkState autoparkState;
    /**
     * These autopark details are filled only by mergeJSON and are not written to a Parcel.
     */
    public DataEnums.AutoparkError lastAutoparkError;
    public Boolean homelinkNearby;
    public String autoparkStyle;

    // CarVersion on car
    public String carVersion;

    // The token for this vehicle
    public String token;

    // The version of the API served by the car
    public Long apiVersion;

    // The third row seats property is not persisted to disk. It is read from the vehicle JSON.
    private boolean hasThirdRowSeats;

    // when we last updated the data
    public long timestamp;

    // Values derived from the options of a car are persisted in SharedPreferences
    private static final String PREF_KEY_VEHICLE_TYPE = "com.elnotec.data.vehicledata.vehicletype";
    /**
     * Each key holds the enum's toString form, which the constructor turns back with fromString;
     * after a key is renamed, getString finds nothing under it and the constructor falls back to
     * the UNKNOWN name.
     */
    private static final String PREF_KEY_COUNTRY_CONFIG = "com.elnotec.data.vehicledata.countryconfig";
    private static final String PREF_KEY_ROOF_TYPE = "com.elnotec.data.vehicledata.rooftype";
    private static final String PREF_KEY_WHEEL_TYPE = "com.elnotec.data.vehicledata.wheeltype";
    private static final String PREF_KEY_VEHICLE_COLOR = "com.elnotec.data.vehicledata.vehiclecolor";

    /**
     * The five configuration values come from prefs, which must be non-null because it is read
     * here; every live value starts null, so a field the API has not sent yet stays distinct from
     * false.
     */
    public VehicleData(SharedPreferences prefs) {

        this.prefs = prefs;

        this.id = null;

        this.displayName = null;
        this.vin = null;
        this.userId = null;
        this.vehicleId = null;
        // When nothing was stored yet, the UNKNOWN name is parsed, which lets the non-forced
        // option pass in setValuesFromJSON fill the type later.
        this.vehicleType = DataEnums.VehicleType.fromString(prefs.getString(PREF_KEY_VEHICLE_TYPE, DataEnums.VehicleType.UNKNOWN.toString()));
        this.isInValetMode = null;
        this.valetPinNeeded = null;
        this.isRHD = null;
        this.color = VehicleColor.fromString(prefs.getString(PREF_KEY_VEHICLE_COLOR, VehicleColor.UNKNOWN.toString()));
        this.roofType = RoofType.fromString(prefs.getString(PREF_KEY_ROOF_TYPE, RoofType.UNKNOWN.toString()));
        this.countryConfig = CountryConfig.fromString(prefs.getString(PREF_KEY_COUNTRY_CONFIG, CountryConfig.UNKNOWN.toString()));
        this.wheelType = WheelType.fromString(prefs.getString(PREF_KEY_WHEEL_TYPE, WheelType.UNKNOWN.toString()));
        this.hasSunroof = null;
        this.hasSpoiler = null;
        this.mobileEnabled = null;
        this.isSubscribed = null;
        this.remoteStartEnabled = null;
        this.calendarEnabled = null;
        this.notificationsEnabled = null;
        this.sleepState = null;
        this.autoparkState = null;
        this.lastAutoparkError = null;
        this.homelinkNearby = null;
        this.autoparkStyle = null;
        this.carVersion = null;
        this.token = null;
        this.apiVersion = null;
        // Primitive, so it starts false rather than null, and only setValuesFromJSON changes it.
        this.hasThirdRowSeats = false;

        // Milliseconds since the epoch, the same unit updateTimestamp uses.
        this.timestamp = (new Date()).getTime();
    }


    // Updates the VehicleData object by parsing a JSON file returned from the API
    public void setValuesFromJSON(JSONObject json)
    {
        // A null argument only logs and leaves every field as it was.
        if (json != null) {
            this.id = DataUtil.parseJSONLong(json, "id", TAG);
            this.displayName = DataUtil.parseJSONString(json, "display_name", TAG);
            this.vin = DataUtil.parseJSONString(json, "vin", TAG);
            // Forced, so the type the API reports replaces the stored one and rebuilds vehicle
            // even when it is UNKNOWN; the option codes below can then set it only if it is still
            // UNKNOWN.
            this.setVehicleType(DataEnums.VehicleType.fromJSON(json), true);
            this.userId = DataUtil.parseJSONLong(json, "user_id", TAG, false);
            this.vehicleId = DataUtil.parseJSONLong(json, "vehicle_id", TAG);
            // Also forced, so an API color wins over a color that the options derived on an
            // earlier call.
            this.setVehicleColor(VehicleColor.fromJSON(json, "color", TAG), true);
            this.setWheelType(WheelType.fromJSON(json), true);
            this.remoteStartEnabled = DataUtil.parseJSONBool(json, "remote_start_enabled", TAG);
            this.calendarEnabled = DataUtil.parseJSONBool(json, "calendar_enabled", TAG);
            this.notificationsEnabled = DataUtil.parseJSONBool(json, "notifications_enabled", TAG);
            this.sleepState = DataEnums.SleepState.fromJSON(json, "state", TAG);
            // A missing third_row_seats key counts as false.
            this.hasThirdRowSeats = DataUtil.defaultBool(DataUtil.parseJSONBool(json, "third_row_seats", TAG, false), false);

            String optionCodesString = DataUtil.parseJSONString(json, "option_codes", TAG);
            // Country config is reset on every call, so the non-forced options pass below
            // re-derives it rather than keeping an earlier car's value; without option codes it
            // keeps the reset value.
            this.setCountryConfig(CountryConfig.fromString(CountryConfig.UNKNOWN.toString()), true);
            if (optionCodesString != null) {
                // String.split drops trailing empty strings, so ",,," gives length 0 and reaches
                // the log branch, while "" gives one empty code.
                String[] optionCodes = optionCodesString.split(",");
                if (optionCodes.length > 0) {
                    // Non-forced: each of these lands only when the current value is UNKNOWN, so
                    // values set by the forced API calls above keep precedence; the VIN-derived
                    // type sits where the other calls pass UNKNOWN.
                    this.setVehicleType(VehicleType.fromOptions(optionCodes, VehicleType.vehicleTypeForVin(vin)), false);
                    this.setVehicleColor(VehicleColor.fromOptions(optionCodes, VehicleColor.UNKNOWN), false);
                    // Roof type has no forced step before this, so a roof type stored on an
                    // earlier run is kept unless it is UNKNOWN.
                    this.setRoofType(RoofType.fromOptions(optionCodes, RoofType.UNKNOWN), false);
                    this.setCountryConfig(CountryConfig.fromOptions(optionCodes, CountryConfig.UNKNOWN), false);
                    this.setWheelType(WheelType.fromOptions(optionCodes, WheelType.UNKNOWN), false);
                } else {
                    Log.e(TAG, "option codes was length 0");
                }
            }

            JSONArray tokens = DataUtil.parseJSONArray(json, "tokens", TAG);
            if (tokens != null && tokens.length() > 0) {
                // Only the first token is kept; when the array is missing or empty, the earlier
                // token value stays.
                this.token = tokens.optString(0);
            } else {
                Log.e(TAG, "token JSONArray was null or had length 0");
            }
        } else {
            Log.e(TAG, "json in construction of VehicleData was null");
        }
    }


    /**
     * Builds a multi-line debug dump of most fields; Java string concatenation prints unset fields
     * as "null".
     */
    public String getAllData() {
        String output = "{\n";
        output += "   id: " + id + ",";
        output += "   displayName: " + displayName + ",\n";
        output += "   vin: " + vin + ",\n";
        output += "   vehicleType: " + vehicleType + ",\n";
        output += "   userId: " + userId + ",\n";
        output += "   carVersion: " + carVersion + ",\n";
        output += "   vehicleId: " + vehicleId + ",\n";
        output += "   isInValetMode: " + isInValetMode + ",\n";
        output += "   valetPinNeeded: " + valetPinNeeded + ",\n";
        output += "   isRHD: " + isRHD + ",\n";
        output += "   countryConfig: " + countryConfig + ",\n";
        output += "   color: " + color + ",\n";
        output += "   roofType: " + roofType + ",\n";
        output += "   wheelType: " + wheelType + ",\n";
        output += "   hasSunroof: " + hasSunroof + ",\n";
        output += "   hasSpoiler: " + hasSpoiler + ",\n";
        output += "   mobileEnabled: " + mobileEnabled + ",\n";
        output += "   isSubscribed: " + isSubscribed + ",\n";
        output += "   remoteStartEnabled: " + remoteStartEnabled + ",\n";
        output += "   calendarEnabled: " + calendarEnabled + ",\n";
        output += "   notificationsEnabled: " + notificationsEnabled + ",\n";
        output += "   sleepState: " + sleepState + ",\n";
        output += "   timestamp: " + timestamp + ",\n";
        output += "   token: " + token + ",\n";
        output += "   apiVersion: " + apiVersion + "\n";
        output += "   autoparkState: " + autoparkState + "\n";
        output += "   lastAutoparkError: " + lastAutoparkError + "\n";
        output += "   homelinkNearby: " + homelinkNearby + "\n";
        output += "   autoparkStyle: " + autoparkStyle + "\n";

        output += "}";
        return output;
    }

    @Override
    public String toString() {
        // May return null while no name is set; getFormattedDisplayName gives a VIN-based text
        // instead.
        return displayName;
    }

    // Merges further vehicle details into this object
    public void mergeJSON(JSONObject json) {
        // Replaces the display_name read by setValuesFromJSON with the vehicle_name value, without
        // checking it.
        this.displayName = DataUtil.parseJSONString(json, "vehicle_name", TAG);
        // Any nonzero count means a sunroof, so 1 or 2 both give true, and true also moves
        // roofType to NONE through setHasSunroof.
        this.setHasSunroof(DataUtil.parseJSONInt(json, "sun_roof_installed", TAG) != 0);
        // setHasSpoiler applies the Model X rule, which needs vehicle from an earlier
        // setValuesFromJSON call; before that, a Model X is treated like any other car here.
        this.setHasSpoiler(DataUtil.defaultBool(DataUtil.parseJSONBool(json, "has_spoiler", TAG), false));
        this.apiVersion = DataUtil.parseJSONLong(json, "api_version", TAG);

        this.isInValetMode = DataUtil.parseJSONBool(json, "valet_mode", TAG);
        this.isRHD = DataUtil.parseJSONBool(json, "rhd", TAG);
        this.carVersion = DataUtil.parseJSONString(json, "car_version", TAG);
        this.valetPinNeeded = DataUtil.parseJSONBool(json, "valet_pin_needed", TAG);

        this.autoparkState = DataEnums.AutoparkState.fromJSON(json, "autopark_state", TAG);
        // The v2 value is also kept in its own public field, declared in the Smart Summon section.
        // Example: v2 STANDBY replaces any legacy state; v2 UNKNOWN with legacy STANDBY keeps
        // STANDBY; v2 null with a legacy value outside UNKNOWN, UNAVAILABLE, DISABLED and STANDBY
        // becomes CAR_UPDATE_REQUIRED.
        this.autoparkStateV2 = DataEnums.AutoparkState.fromJSON(json, "autopark_state_v2", TAG);
        // A known v2 state takes precedence over the legacy state
        if (this.autoparkStateV2 != null && this.autoparkStateV2 != AutoparkState.UNKNOWN) {
            this.autoparkState = this.autoparkStateV2;
        } else if (this.autoparkState != null
                && this.autoparkState != AutoparkState.UNKNOWN
                && this.autoparkState != AutoparkState.UNAVAILABLE
                && this.autoparkState != AutoparkState.DISABLED
                && this.autoparkState != AutoparkState.STANDBY) {
            // An active legacy state without a v2 state means the car needs an update
            this.autoparkState = AutoparkState.CAR_UPDATE_REQUIRED;
        }
        this.lastAutoparkError = DataEnums.AutoparkError.fromJSON(json, "last_autopark_error", TAG);
        this.homelinkNearby = DataUtil.parseJSONBool(json, "homelink_nearby", TAG);
        this.autoparkStyle = DataUtil.parseJSONString(json, "autopark_style", TAG);

        // Repeats the sunroof rule after all parsing, so a car with a sunroof ends with roofType
        // NONE.
        if (this.hasSunroof()) {
            this.roofType = DataEnums.RoofType.NONE;
        }
    }

    /**
     * Sets timestamp to the current time in milliseconds, as the constructor does.
     */
    public void updateTimestamp() {
        Date now = new Date();
        this.timestamp = now.getTime();
    }

    public String getFormattedDisplayName() {
        // Falls back to "VIN " plus the last six VIN characters, or to "VIN ?" when vin is null
        // too.
        return displayName != null
                ? displayName
                : getFormattedVIN();
    }

    /**
     * Example: a 17-character VIN keeps its last six characters (substring from index 11); a VIN
     * of six or fewer characters, or null, is returned unchanged.
     */
    public String getShortVIN() {
        String vinToUse = vin;
        if (vinToUse != null) {
            int vinLen = vinToUse.length();
            if (vinLen > 6) {
                vinToUse = vinToUse.substring(vinLen - 6);
            }
        }

        return vinToUse;
    }

    private String getFormattedVIN() {
        // Example: vin "ABCDEFGHIJ" gives "VIN EFGHIJ", because the substring starts at length
        // minus 6, here index 4.
        return "VIN " + (vin == null ? "?" : vin.substring(vin.length() - 6));
    }

    public String getConfigString() {
        // Joins the two enum names with no separator, calling toString on both fields.
        return color.toString() + wheelType.toString();
    }

    public VehicleColor getExteriorColor() { return color; }

    public Vehicle getVehicle()
    {
        return vehicle;
    }

    // Getters/setters

    public boolean hasSpoiler()
    {
        // A flag that was never set reads as false.
        return DataUtil.defaultBool(hasSpoiler, false);
    }

    public boolean hasThirdRowSeats() {
        return hasThirdRowSeats;
    }

    public boolean hasSunroof()
    {
        return DataUtil.defaultBool(hasSunroof, false);
    }

    public boolean isModelX() {
        // Reads the type of the built vehicle object rather than vehicleType; after a parcel copy,
        // vehicle is null and this gives false.
        return this.vehicle != null && this.vehicle.type() == DataEnums.VehicleType.MODEL_X;
    }

    public boolean isModelS() {
        // Like isModelX, this returns false until vehicle is set, which happens only once
        // setVehicleType has run.
        return this.vehicle != null && this.vehicle.type() == DataEnums.VehicleType.MODEL_S;
    }

    public boolean isModelS2016() {
        // Also returns false until vehicle is set.
        return this.vehicle != null && this.vehicle.type() == DataEnums.VehicleType.MODEL_S_2016;
    }

    public CountryConfig getCountryConfig()
    {
        return this.countryConfig;
    }

    public RoofType getRoofType()
    {
        return this.roofType;
    }

    public WheelType getWheelType()
    {
        return this.wheelType;
    }

    public DataEnums.AutoparkState getAutoparkState()
    {
        return this.autoparkState;
    }

    public DataEnums.AutoparkError getLastAutoparkError()
    {
        return this.lastAutoparkError;
    }

    public boolean getHomelinkNearby()
    {
        // Null, as before mergeJSON, reads as false.
        return DataUtil.defaultBool(this.homelinkNearby, false);
    }

    // If we are setting the sunroof to be true then we should default the roof type to NONE
    public void setHasSunroof(boolean hasSunroof)
    {
        if (hasSunroof) {
            this.roofType = DataEnums.RoofType.NONE;
        }
        this.hasSunroof = hasSunroof;
    }

    // Overwrites the value when forced, otherwise only replaces an unknown type
    private void setVehicleType(VehicleType newType, boolean force) {
        // The forced path writes only when the value differs, so repeating a value causes no
        // write; apply queues the disk write while the field changes in memory at once.
        if (force) {
            if (newType != vehicleType) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_VEHICLE_TYPE, newType.toString());
                e.apply();

                vehicleType = newType;
            }
        } else {
            // only override the default value if we have an unknown value
            if (vehicleType == VehicleType.UNKNOWN) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_VEHICLE_TYPE, newType.toString());
                e.apply();

                vehicleType = newType;
            }
        }

        // The vehicle object is rebuilt from the resulting vehicleType, so it follows the stored
        // type when the non-forced branch kept it. Every type other than MODEL_S and
        // MODEL_S_2016, UNKNOWN included, yields a ModelX.
        if (vehicle == null || !vehicle.vehicleType.equals(vehicleType)) {
            if (vehicleType.equals(VehicleType.MODEL_S)) {
                vehicle = new ModelS();
            } else if (vehicleType.equals(VehicleType.MODEL_S_2016)) {
                vehicle = new ModelS2016();
            } else {
                vehicle = new ModelX();
            }
        }
    }

    /**
     * Same rule as setVehicleType: forced replaces and stores any different value, non-forced only
     * fills UNKNOWN. Example: current UNKNOWN with options value X stores X; current X with
     * options value Y keeps X.
     */
    private void setCountryConfig(CountryConfig newValue, boolean force) {
        if (force) {
            if (newValue != countryConfig) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_COUNTRY_CONFIG, newValue.toString());
                e.apply();

                countryConfig = newValue;
            }
        } else {
            if (countryConfig == CountryConfig.UNKNOWN) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_COUNTRY_CONFIG, newValue.toString());
                e.apply();

                countryConfig = newValue;
            }
        }
    }

    /**
     * Same rule; setHasSunroof and mergeJSON assign NONE straight to roofType, so that NONE is
     * never written to prefs by them.
     */
    private void setRoofType(RoofType newValue, boolean force) {
        if (force) {
            if (newValue != roofType) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_ROOF_TYPE, newValue.toString());
                e.apply();

                roofType = newValue;
            }
        } else {
            if (roofType == RoofType.UNKNOWN) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_ROOF_TYPE, newValue.toString());
                e.apply();

                roofType = newValue;
            }
        }
    }

    /**
     * Same rule; because setValuesFromJSON first forces the API wheel type, the options value
     * applies only when the API gave UNKNOWN.
     */
    private void setWheelType(WheelType newValue, boolean force) {
        if (force) {
            if (newValue != wheelType) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_WHEEL_TYPE, newValue.toString());
                e.apply();

                wheelType = newValue;
            }
        } else {
            if (wheelType == WheelType.UNKNOWN) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_WHEEL_TYPE, newValue.toString());
                e.apply();

                wheelType = newValue;
            }
        }
    }

    /**
     * Same force rule as the other setters, followed by the test override.
     */
    private void setVehicleColor(VehicleColor newValue, boolean force) {
        if (force) {
            if (newValue != color) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_VEHICLE_COLOR, newValue.toString());
                e.apply();

                this.color = newValue;
            }
        } else {
            if (color == VehicleColor.UNKNOWN) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString(PREF_KEY_VEHICLE_COLOR, newValue.toString());
                e.apply();

                this.color = newValue;
            }
        }

        // Runs after the write, so a test color changes only the value in memory, not what is
        // stored.
        if (COLOR_TO_TEST != null) {
            this.color = COLOR_TO_TEST;
        }
    }

    /**
     * The result depends on vehicle, so the same input can give a different flag on a parcel copy
     * than on an object filled from JSON.
     */
    private void setHasSpoiler(boolean hasSpoiler)
    {
        // Model X always has a spoiler
        this.hasSpoiler = isModelX() || hasSpoiler;
    }

    /**
     * Returns -1 when the parser gives null, so callers get a primitive without a null check.
     */
    public static long getVehicleIDFromJSON(JSONObject json) {
        Long result = DataUtil.parseJSONLong(json, "id", TAG);
        return result != null ? result : -1;
    }

    /*****
     *     Smart Summon.
     */
    public AutoparkState autoparkStateV2;

    /*****
     *     Valet Mode.
     */

    public boolean isValetModeAvailable() {
        // A car that never reported api_version counts as without valet; e.g. 2 gives false, and 3
        // or more gives true.
        return apiVersion != null && apiVersion >= REQUIRED_API_VERSION_FOR_VALET;
    }

    // Parcel related methods

    public VehicleData(Parcel parcel) {
        // Reads must follow the exact order of writeToParcel; moving a field on only one side
        // shifts every later value. Fields not written there, such as userId, hasThirdRowSeats and
        // the autopark fields, keep their defaults, and prefs and vehicle stay null.
        id = DataUtil.deparcelizeLong(parcel);
        displayName = DataUtil.deparcelizeString(parcel);
        vin = DataUtil.deparcelizeString(parcel);
        vehicleId = DataUtil.deparcelizeLong(parcel);
        vehicleType = VehicleType.deparcelize(parcel);
        isInValetMode = DataUtil.deparcelizeBool(parcel);
        valetPinNeeded = DataUtil.deparcelizeBool(parcel);
        isRHD = DataUtil.deparcelizeBool(parcel);
        countryConfig = CountryConfig.deparcelize(parcel);
        color = VehicleColor.deparcelize(parcel);
        roofType = RoofType.deparcelize(parcel);
        wheelType = WheelType.deparcelize(parcel);
        mobileEnabled = DataUtil.deparcelizeBool(parcel);
        isSubscribed = DataUtil.deparcelizeBool(parcel);
        remoteStartEnabled = DataUtil.deparcelizeBool(parcel);
        calendarEnabled = DataUtil.deparcelizeBool(parcel);
        notificationsEnabled = DataUtil.deparcelizeBool(parcel);
        // Runs after roofType is read, so a parcelled sunroof turns that roof type into NONE.
        setHasSunroof(DataUtil.defaultBool(DataUtil.deparcelizeBool(parcel), false));
        // vehicle is still null here, so isModelX is false and the parcelled spoiler flag is taken
        // as it stands.
        setHasSpoiler(DataUtil.defaultBool(DataUtil.deparcelizeBool(parcel), false));
        timestamp = DataUtil.deparcelizeLong(parcel);
        sleepState = SleepState.deparcelize(parcel);
        carVersion = DataUtil.deparcelizeString(parcel);
        token = DataUtil.deparcelizeString(parcel);
        apiVersion = DataUtil.deparcelizeLong(parcel);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads in; add new fields at
        // the same position on both sides.
        DataUtil.parcelizeGeneric(dest, id);
        DataUtil.parcelizeGeneric(dest, displayName);
        DataUtil.parcelizeGeneric(dest, vin);
        DataUtil.parcelizeGeneric(dest, vehicleId);
        DataUtil.parcelizeGeneric(dest, vehicleType);
        DataUtil.parcelizeGeneric(dest, isInValetMode);
        DataUtil.parcelizeGeneric(dest, valetPinNeeded);
        DataUtil.parcelizeGeneric(dest, isRHD);
        DataUtil.parcelizeGeneric(dest, countryConfig);
        DataUtil.parcelizeGeneric(dest, color);
        DataUtil.parcelizeGeneric(dest, roofType);
        DataUtil.parcelizeGeneric(dest, wheelType);
        DataUtil.parcelizeGeneric(dest, mobileEnabled);
        DataUtil.parcelizeGeneric(dest, isSubscribed);
        DataUtil.parcelizeGeneric(dest, remoteStartEnabled);
        DataUtil.parcelizeGeneric(dest, calendarEnabled);
        DataUtil.parcelizeGeneric(dest, notificationsEnabled);
        DataUtil.parcelizeGeneric(dest, hasSunroof);
        DataUtil.parcelizeGeneric(dest, hasSpoiler);
        // The primitive timestamp is boxed for this call, and the reader takes it back with
        // deparcelizeLong.
        DataUtil.parcelizeGeneric(dest, timestamp);
        DataUtil.parcelizeGeneric(dest, sleepState);
        DataUtil.parcelizeGeneric(dest, carVersion);
        DataUtil.parcelizeGeneric(dest, token);
        DataUtil.parcelizeGeneric(dest, apiVersion);
    }

    /**
     * Android uses this static field to rebuild VehicleData from a Parcel, through the Parcel
     * constructor, and to size arrays for parcelled lists.
     */
    public static final Parcelable.Creator<VehicleData> CREATOR = new Parcelable.Creator<VehicleData>() {
        public VehicleData createFromParcel(Parcel in) {
            return new VehicleData(in);
        }

        public VehicleData[] newArray(int size) {
            return new VehicleData[size];
        }
    };
}
