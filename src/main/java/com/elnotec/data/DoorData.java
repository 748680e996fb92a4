/*
 * Holds one snapshot of door, trunk, lock and sunroof states keyed by a timestamp id, built from a
 * JSON object or from a Parcel. Door flags arrive as integers and are stored as booleans. The
 * left/right accessors use the rhd flag to map driver and passenger doors to sides. writeToParcel
 * and the Parcel constructor must keep the same field order, and getConfigString joins all fields
 * into one string.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.elnotec.data.DataEnums.SunroofState;

import org.json.JSONObject;

/**
 * Door states
 */
public class DoorData implements Parcelable {
  private static final String TAG = "DoorData";
  
  public Long id;
  public Integer sunroofPercentOpen;
  public Boolean locked;
  public DataEnums.SunroofState sunroofState;
  public Boolean frunkOpen;
  public Boolean trunkOpen;
  /**
   * Whether the driver sits on the right. The four side accessors read it to swap driver and
   * passenger doors.
   */
  private Boolean isRHD;
  private Boolean driverFrontOpen;
  private Boolean driverRearOpen;
  private Boolean passengerFrontOpen;
  private Boolean passengerRearOpen;
  
  /**
   * Constructor
   */
  public DoorData(Long timestamp, JSONObject json) {
    id = timestamp;
    isRHD = null;
    driverFrontOpen = null;
    driverRearOpen = null;
    passengerFrontOpen = null;
    passengerRearOpen = null;
    frunkOpen = null;
    trunkOpen = null;
    locked = null;
    // Sunroof state starts as UNKNOWN rather than null, so it stays UNKNOWN when json is null or
    // parsing stops early.
    sunroofState = SunroofState.UNKNOWN;
    sunroofPercentOpen = null;

    if(json != null) {
      // The steps run in order inside one try. A missing door key makes parseJSONInt return null,
      // unboxing it throws, and every field after that point keeps its default. For example,
      // without "pr" the passenger rear, trunk, frunk, lock and sunroof fields stay unset.
      try {
        isRHD = DataUtil.parseJSONBool(json, "rhd", TAG);
        // Any non-zero value counts as open, so 1 gives true and 0 gives false.
        driverFrontOpen = (DataUtil.parseJSONInt(json, "df", TAG)).intValue() != 0;
        driverRearOpen = (DataUtil.parseJSONInt(json, "dr", TAG)).intValue() != 0;
        passengerFrontOpen = (DataUtil.parseJSONInt(json, "pf", TAG)).intValue() != 0;
        passengerRearOpen = (DataUtil.parseJSONInt(json, "pr", TAG)).intValue() != 0;
        frunkOpen = (DataUtil.parseJSONInt(json, "ft", TAG)).intValue() != 0;
        trunkOpen = (DataUtil.parseJSONInt(json, "rt", TAG)).intValue() != 0;
        locked = DataUtil.parseJSONBool(json, "locked", TAG);
        sunroofPercentOpen = DataUtil.parseJSONInt(json, "sun_roof_percent_open", TAG);
        sunroofState = SunroofState.fromJSON(json, "sun_roof_state", TAG);
        // When the JSON gives no usable sunroof state but a percentage exists, the state is
        // derived from that percentage instead.
        if(sunroofState == SunroofState.UNKNOWN && sunroofPercentOpen != null) {
          sunroofState = SunroofState.fromPercent(sunroofPercentOpen);
        }
      } catch (Exception e) {
        Log.e(TAG, "json constructor", e);
      }
    }
  }
  
  public DoorData(Parcel source) {
    id = DataUtil.deparcelizeLong(source);
    isRHD = DataUtil.deparcelizeBool(source);
    driverFrontOpen = DataUtil.deparcelizeBool(source);
    driverRearOpen = DataUtil.deparcelizeBool(source);
    passengerFrontOpen = DataUtil.deparcelizeBool(source);
    passengerRearOpen = DataUtil.deparcelizeBool(source);
    frunkOpen = DataUtil.deparcelizeBool(source);
    trunkOpen = DataUtil.deparcelizeBool(source);
    locked = DataUtil.deparcelizeBool(source);
    sunroofPercentOpen = DataUtil.deparcelizeInt(source);
    // Fields are read in the same order writeToParcel writes them. The sunroof state is read
    // through its enum's own helper.
    sunroofState = SunroofState.deparcelize(source);
  }
  
  public String getConfigString() {
    // Each field goes through configForGeneric, so a null appears as "null". With no separators,
    // the string changes whenever any field changes, including id.
    return String.format("%s%s%s%s%s%s%s%s%s%s%s",
                         DataUtil.configForGeneric(id),
                         DataUtil.configForGeneric(isRHD),
                         DataUtil.configForGeneric(driverFrontOpen),
                         DataUtil.configForGeneric(driverRearOpen),
                         DataUtil.configForGeneric(passengerFrontOpen),
                         DataUtil.configForGeneric(passengerRearOpen),
                         DataUtil.configForGeneric(frunkOpen),
                         DataUtil.configForGeneric(trunkOpen),
                         DataUtil.configForGeneric(locked),
                         DataUtil.configForGeneric(sunroofPercentOpen),
                         DataUtil.configForGeneric(sunroofState));
  }
  
  /**
   * Left/right door accessors. On RHD cars the driver side is on the right, so the
   * driver and passenger doors are swapped.
   */
  
  public boolean getLeftFrontDoorOpen() {
    // With isRHD true the left side is the passenger side, so the left front door reports
    // passengerFrontOpen. With false it reports driverFrontOpen.
    return isRHD ? passengerFrontOpen : driverFrontOpen;
  }
  
  public boolean getLeftRearDoorOpen() {
    return isRHD ? passengerRearOpen : driverRearOpen;
  }

  public boolean getRightFrontDoorOpen() {
    return isRHD ? driverFrontOpen : passengerFrontOpen;
  }
  
  public boolean getRightRearDoorOpen() {
    return isRHD ? driverRearOpen : passengerRearOpen;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    DataUtil.parcelizeGeneric(dest, id);
    DataUtil.parcelizeGeneric(dest, isRHD);
    DataUtil.parcelizeGeneric(dest, driverFrontOpen);
    DataUtil.parcelizeGeneric(dest, driverRearOpen);
    DataUtil.parcelizeGeneric(dest, passengerFrontOpen);
    DataUtil.parcelizeGeneric(dest, passengerRearOpen);
    DataUtil.parcelizeGeneric(dest, frunkOpen);
    DataUtil.parcelizeGeneric(dest, trunkOpen);
    DataUtil.parcelizeGeneric(dest, locked);
    DataUtil.parcelizeGeneric(dest, sunroofPercentOpen);
    DataUtil.parcelizeGeneric(dest, sunroofState);
  }

  public static final Parcelable.Creator<DoorData> CREATOR = new Parcelable.Creator<DoorData>() {
    public DoorData createFromParcel(Parcel in) {
      return new DoorData(in);
    }
    
    public DoorData[] newArray(int size) {
      return new DoorData[size];
    }
  };
}
