/*
 * Holds one snapshot of climate readings keyed by a timestamp id, filled either from a JSON object
 * or from a Parcel. Each field is boxed, so a missing or unparsable reading stays null instead of
 * becoming zero. writeToParcel and the Parcel constructor move every field as a string through the
 * shared helpers, so both must list the fields in the same order.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Climate state data.
 */
public class ClimateData implements Parcelable {
  private static final String TAG = "ClimateData";
  
  public Long id;
  public Float tempPassenger;
  public Float tempDriver;
  public Float tempOutside;
  public Float tempInside;
  public Integer fanStatus;
  public Boolean defrosterFront;
  public Boolean isAutoConditioning;
  
  /** Constructor */
  public ClimateData(Long timestamp, JSONObject json) {
    id = timestamp;
    tempPassenger = null;
    tempDriver = null;
    tempOutside = null;
    tempInside = null;
    fanStatus = null;
    defrosterFront = null;
    isAutoConditioning = null;
    
    // With a null json every reading stays null. Each parse helper logs and returns null for a
    // missing key, so one absent key never stops the others from being read.
    if(json != null) {
      tempPassenger = DataUtil.parseJSONFloat(json, "passenger_temp_setting", TAG);
      tempDriver = DataUtil.parseJSONFloat(json, "driver_temp_setting", TAG);
      tempOutside = DataUtil.parseJSONFloat(json, "outside_temp", TAG);
      tempInside = DataUtil.parseJSONFloat(json, "inside_temp", TAG);
      fanStatus = DataUtil.parseJSONInt(json, "fan_status", TAG);
      defrosterFront = DataUtil.parseJSONBool(json, "is_front_defroster_on", TAG);
      isAutoConditioning = DataUtil.parseJSONBool(json, "is_auto_conditioning_on", TAG);
    }
  }
  
  public ClimateData(Parcel source) {
    // Reads fields in exactly the order writeToParcel writes them. A field written as the null
    // marker comes back as null, and a tempDriver of 20.5 travels as "20.5" and returns as 20.5.
    id = DataUtil.deparcelizeLong(source);
    tempPassenger = DataUtil.deparcelizeFloat(source);
    tempDriver = DataUtil.deparcelizeFloat(source);
    tempOutside = DataUtil.deparcelizeFloat(source);
    tempInside = DataUtil.deparcelizeFloat(source);
    fanStatus = DataUtil.deparcelizeInt(source);
    defrosterFront = DataUtil.deparcelizeBool(source);
    isAutoConditioning = DataUtil.deparcelizeBool(source);
  }
  
  public String getStateString() {
    // Joins the seven readings without separators and leaves out id, so snapshots taken at
    // different times with equal readings give equal strings. A null prints as "null", giving
    // "21.5null..." when only tempPassenger is set.
    String stateStr =
      String.format("%s%s%s%s%s%s%s",
                    tempPassenger,
                    tempDriver,
                    tempOutside,
                    tempInside,
                    fanStatus,
                    defrosterFront,
                    isAutoConditioning);
    return stateStr;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    DataUtil.parcelizeGeneric(dest, id);
    DataUtil.parcelizeGeneric(dest, tempPassenger);
    DataUtil.parcelizeGeneric(dest, tempDriver);
    DataUtil.parcelizeGeneric(dest, tempOutside);
    DataUtil.parcelizeGeneric(dest, tempInside);
    DataUtil.parcelizeGeneric(dest, fanStatus);
    DataUtil.parcelizeGeneric(dest, defrosterFront);
    DataUtil.parcelizeGeneric(dest, isAutoConditioning);
  }

  public static final Parcelable.Creator<ClimateData> CREATOR
      = new Parcelable.Creator<ClimateData>() {
    public ClimateData createFromParcel(Parcel in) {
      return new ClimateData(in);
    }
    
    public ClimateData[] newArray(int size) {
      return new ClimateData[size];
    }
  };
}
