/*
 * Snapshot of a vehicle's charging and battery state, filled from a JSON object, moved between
 * components as a Parcel, and turned into display strings and configuration keys. The JSON
 * constructor clears every field first, so absent keys or a null object leave fields null and the
 * state UNKNOWN. writeToParcel and the Parcel constructor handle the same fields in the same order
 * and must be changed together. mergeValues lets a later key-value update change only the battery
 * level.
 */
package com.elnotec.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnotec.data.DataEnums.ChargeState;
import com.elnotec.tesla.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ChargeData implements Parcelable {

    /**
     * Android uses this creator to rebuild a ChargeData from a Parcel through the Parcel
     * constructor.
     */
    public final static Creator<ChargeData> CREATOR = new Creator<ChargeData>()
    {
        public ChargeData createFromParcel(Parcel parcel)
        {
            return new ChargeData(parcel);
        }

        public ChargeData[] newArray(int i)
        {
            return new ChargeData[i];
        }
    };

    private static final String TAG = "ChargeData";

    /**
     * Upper bound in hours for generateTimeToChargeString; estimates at or above it are shown as
     * this cap.
     */
    private static final int maxChargeDisplayHours = 24;

    public Long     id;

    public ChargeState  chargingState;

    public Integer  chargeLimitSOC;

    public Integer  chargerVoltage;
    public Integer  chargerPilotCurrent;
    public Integer  chargerActualCurrent;
    public Integer  chargerPower;
    public Integer  chargerPhases;
    public Float    chargeRate;
    public Integer  chargeStartingRange;
    public Boolean  chargePortOpen;
    public Boolean  chargeToMaxRange;

    public Float    batteryCurrent;
    public Integer  batteryLevel;
    public Float    batteryRange;
    public Float    batteryRangeEstimate;
    public Float    batteryRangeIdeal;

    public Boolean  fastChargerPresent;
    public Float    timeToFullCharge;

    public Boolean  chargeScheduleEnabled;
    public Long     scheduledStartTime;

    public Boolean  isEU;

    public String        fastChargerType;

    public Boolean tripCharging;

    public ChargeData(Long chargeId, JSONObject fromData)
    {
        id = chargeId;

        // Everything starts null with an UNKNOWN state so a null fromData still yields a usable
        // object.
        chargingState = ChargeState.UNKNOWN;
        chargeLimitSOC      = null;
        chargerVoltage      = null;
        chargerPilotCurrent = null;
        chargerActualCurrent = null;
        chargerPower        = null;
        chargerPhases       = null;
        chargeRate          = null;
        chargeStartingRange = null;
        chargePortOpen      = null;
        chargeToMaxRange    = null;

        batteryCurrent      = null;
        batteryLevel        = null;
        batteryRange        = null;
        batteryRangeEstimate    = null;
        batteryRangeIdeal   = null;

        fastChargerPresent  = null;
        timeToFullCharge    = null;

        chargeScheduleEnabled   = null;
        scheduledStartTime  = null;

        isEU                = null;
        fastChargerType     = null;

        tripCharging = null;

        if (fromData != null) {
            // Parsed before the charging state because ChargeState.fromJSON takes the fast charger
            // type as an argument.
            fastChargerType = DataUtil.parseJSONString(fromData, "fast_charger_type", TAG);
            chargingState = ChargeState.fromJSON(fromData, "charging_state", fastChargerType, TAG);
            chargeLimitSOC = DataUtil.parseJSONInt(fromData, "charge_limit_soc", TAG);
            chargerVoltage = DataUtil.parseJSONInt(fromData, "charger_voltage", TAG);
            chargerPilotCurrent = DataUtil.parseJSONInt(fromData, "charger_pilot_current", TAG);
            chargerActualCurrent = DataUtil.parseJSONInt(fromData, "charger_actual_current", TAG);
            chargerPower = DataUtil.parseJSONInt(fromData, "charger_power", TAG);
            chargerPhases = DataUtil.parseJSONInt(fromData, "charger_phases", TAG);
            chargeRate = DataUtil.parseJSONFloat(fromData, "charge_rate", TAG);
            chargeStartingRange = DataUtil.parseJSONInt(fromData, "charge_starting_range", TAG);
            chargePortOpen = DataUtil.parseJSONBool(fromData, "charge_port_door_open", TAG);
            chargeToMaxRange = DataUtil.parseJSONBool(fromData, "charge_to_max_range", TAG);

            batteryCurrent = DataUtil.parseJSONFloat(fromData, "battery_current", TAG);
            batteryLevel = DataUtil.parseJSONInt(fromData, "battery_level", TAG);
            batteryRange = DataUtil.parseJSONFloat(fromData, "battery_range", TAG);
            batteryRangeEstimate = DataUtil.parseJSONFloat(fromData, "est_battery_range", TAG);
            batteryRangeIdeal = DataUtil.parseJSONFloat(fromData, "ideal_battery_range", TAG);

            fastChargerPresent = DataUtil.parseJSONBool(fromData, "fast_charger_present", TAG);
            timeToFullCharge = DataUtil.parseJSONFloat(fromData, "time_to_full_charge", TAG);

            chargeScheduleEnabled = DataUtil.parseJSONBool(fromData, "scheduled_charging_pending", TAG);
            // generateScheduledTimeString treats this value as seconds.
            scheduledStartTime = DataUtil.parseJSONLong(fromData, "scheduled_charging_start_time", TAG);

            isEU = DataUtil.parseJSONBool(fromData, "eu_vehicle", TAG);

            tripCharging = DataUtil.parseJSONBool(fromData, "trip_charging", TAG);
        }
    }

    public ChargeData(Parcel parcel)
    {
        // Read order mirrors writeToParcel field for field; adding or reordering a field on only
        // one side shifts every later read.
        id = parcel.readLong();

        chargingState = ChargeState.deparcelize(parcel);
        chargeLimitSOC = DataUtil.deparcelizeInt(parcel);
        chargerVoltage = DataUtil.deparcelizeInt(parcel);
        chargerPilotCurrent = DataUtil.deparcelizeInt(parcel);
        chargerActualCurrent = DataUtil.deparcelizeInt(parcel);
        chargerPower = DataUtil.deparcelizeInt(parcel);
        chargerPhases = DataUtil.deparcelizeInt(parcel);
        chargeRate = DataUtil.deparcelizeFloat(parcel);
        chargeStartingRange = DataUtil.deparcelizeInt(parcel);
        chargePortOpen = DataUtil.deparcelizeBool(parcel);
        chargeToMaxRange = DataUtil.deparcelizeBool(parcel);

        batteryCurrent = DataUtil.deparcelizeFloat(parcel);
        batteryLevel = DataUtil.deparcelizeInt(parcel);
        batteryRange = DataUtil.deparcelizeFloat(parcel);
        batteryRangeEstimate = DataUtil.deparcelizeFloat(parcel);
        batteryRangeIdeal = DataUtil.deparcelizeFloat(parcel);

        fastChargerPresent = DataUtil.deparcelizeBool(parcel);
        timeToFullCharge = DataUtil.deparcelizeFloat(parcel);

        chargeScheduleEnabled = DataUtil.deparcelizeBool(parcel);
        scheduledStartTime = DataUtil.deparcelizeLong(parcel);

        isEU = DataUtil.deparcelizeBool(parcel);
        fastChargerType = DataUtil.deparcelizeString(parcel);

        tripCharging = DataUtil.deparcelizeBool(parcel);
    }

    public void mergeValues(HashMap<String, String> values) {
        // Only batteryLevel changes, from the "soc" entry, with the current level passed to
        // DataUtil.parseInt; every other field keeps its value.
        batteryLevel = DataUtil.parseInt(values, "soc", batteryLevel);
    }


    // ------------------
    //   Parcelable
    // ------------------

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here defines the parcel layout read back by ChargeData(Parcel).
        DataUtil.parcelizeGeneric(dest, id);

        DataUtil.parcelizeGeneric(dest, chargingState);
        DataUtil.parcelizeGeneric(dest, chargeLimitSOC);
        DataUtil.parcelizeGeneric(dest, chargerVoltage);
        DataUtil.parcelizeGeneric(dest, chargerPilotCurrent);
        DataUtil.parcelizeGeneric(dest, chargerActualCurrent);
        DataUtil.parcelizeGeneric(dest, chargerPower);
        DataUtil.parcelizeGeneric(dest, chargerPhases);
        DataUtil.parcelizeGeneric(dest, chargeRate);
        DataUtil.parcelizeGeneric(dest, chargeStartingRange);
        DataUtil.parcelizeGeneric(dest, chargePortOpen);
        DataUtil.parcelizeGeneric(dest, chargeToMaxRange);

        DataUtil.parcelizeGeneric(dest, batteryCurrent);
        DataUtil.parcelizeGeneric(dest, batteryLevel);
        DataUtil.parcelizeGeneric(dest, batteryRange);
        DataUtil.parcelizeGeneric(dest, batteryRangeEstimate);
        DataUtil.parcelizeGeneric(dest, batteryRangeIdeal);

        DataUtil.parcelizeGeneric(dest, fastChargerPresent);
        DataUtil.parcelizeGeneric(dest, timeToFullCharge);

        DataUtil.parcelizeGeneric(dest, chargeScheduleEnabled);
        DataUtil.parcelizeGeneric(dest, scheduledStartTime);

        DataUtil.parcelizeGeneric(dest, isEU);
        DataUtil.parcelizeGeneric(dest, fastChargerType);

        DataUtil.parcelizeGeneric(dest, tripCharging);
    }


    public String generateTimeToChargeString(Resources r) {
        String chargeString = null;
        if (timeToFullCharge != null) {
            // Hours are truncated while minutes are rounded up, e.g. 1.5 h gives 1 hour and
            // ceil(90) % 60 = 30 minutes; 0.25 h gives 0 hours and 15 minutes.
            int hours = (int) timeToFullCharge.floatValue();
            // At 1.999 h, ceil(119.94) = 120 and 120 % 60 = 0, so the hours-only text for 1 hour
            // is chosen.
            int minutes = (int)(Math.ceil(timeToFullCharge * 60)) % 60;

            // At 24 h or more the capped text with 24 is used whatever the minutes; when both
            // parts are 0 no branch runs and null is returned.
            if (hours >= maxChargeDisplayHours) {
                String formatString = r.getString(R.string.charge_max_plus_hrs);
                chargeString = String.format(formatString, maxChargeDisplayHours);
            } else if (hours != 0 || minutes != 0) {

                // A null tripCharging counts as false, choosing the normal texts.
                boolean charging = tripCharging != null && tripCharging;

                if (charging) {
                    // Picks between both parts, hours only and minutes only; the normal-charging
                    // branch below makes the same split.
                    if (hours > 0 && minutes > 0) {
                        String formatString = r.getString(R.string.charge_time_min_hrs_trip_charging);
                        chargeString = String.format(formatString, hours, minutes);
                    } else if (hours > 0) {
                        String formatString = r.getString(R.string.charge_time_hrs_trip_charging);
                        chargeString = String.format(formatString, hours);
                    } else if (minutes > 0) {
                        String formatString = r.getString(R.string.charge_time_min_trip_charging);
                        chargeString = String.format(formatString, minutes);
                    }
                } else {
                    if (hours > 0 && minutes > 0) {
                        String formatString = r.getString(R.string.charge_time_min_hrs_normal);
                        chargeString = String.format(formatString, hours, minutes);
                    } else if (hours > 0) {
                        String formatString = r.getString(R.string.charge_time_hrs_normal);
                        chargeString = String.format(formatString, hours);
                    } else if (minutes > 0) {
                        String formatString = r.getString(R.string.charge_time_min_normal);
                        chargeString = String.format(formatString, minutes);
                    }
                }
            }
        }
        // Null when timeToFullCharge is null or yields zero hours and zero minutes.
        return chargeString;
    }

    public Boolean isChargeScheduled() {
        // Returns a boxed value but never null: the flag must be true and the start time present
        // and non-zero.
        return (chargeScheduleEnabled != null) && chargeScheduleEnabled && (scheduledStartTime != null) && (scheduledStartTime != 0L);
    }

    public boolean isCharging() {
        // True for six states, including STOPPED and COMPLETE as well as CHARGING; UNKNOWN and any
        // other state give false.
        return (chargingState == ChargeState.CHARGING) ||
               (chargingState == ChargeState.SUPERCHARGING) ||
               (chargingState == ChargeState.STARTING) ||
               (chargingState == ChargeState.PENDING) ||
               (chargingState == ChargeState.STOPPED) ||
               (chargingState == ChargeState.COMPLETE);
    }

    public String generateScheduledTimeString(Resources r) {
        if (scheduledStartTime == null) {
            return null;
        }

        // Short time style in the device's default locale and time zone.
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The stored start time is taken as seconds and scaled to milliseconds, e.g. 3600 becomes
        // 3,600,000.
        return df.format(new Date(scheduledStartTime * 1000));
    }

    public String getVehicleImageConfigString() {
        // Joins the chargePortOpen token with "true" or "false" for the CHARGING state alone, so
        // SUPERCHARGING yields "false" here.
        return String.format("%s%b",
            DataUtil.configForGeneric(chargePortOpen),
            chargingState == ChargeState.CHARGING
        );
    }

    public String getChargeBarConfigString() {
        // Concatenates six tokens with no separator, in the order battery level, range, estimated
        // range, ideal range, max-range flag, charge limit.
        return String.format("%s%s%s%s%s%s",
            DataUtil.configForGeneric(batteryLevel),
            DataUtil.configForGeneric(batteryRange),
            DataUtil.configForGeneric(batteryRangeEstimate),
            DataUtil.configForGeneric(batteryRangeIdeal),
            DataUtil.configForGeneric(chargeToMaxRange),
            DataUtil.configForGeneric(chargeLimitSOC)
        );
    }
}
