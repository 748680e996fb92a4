/*
 * Holds one snapshot of driving state keyed by a timestamp id: shift state, speed, position,
 * heading, power and GPS time. It is filled from a JSON object or from a Parcel, or updated in
 * place by mergeValues from a string map whose keys differ from the JSON names. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnotec.data.DataEnums.ShiftState;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Drive state data.
 */
public class DriveData implements Parcelable {
  private static final String TAG = "DriveData";
  
  public Long id;
  public DataEnums.ShiftState shiftState;
  public Float speed;
  public Float latitude;
  public Float longitude;
  public Float heading;
  public Float power;
  public Long gpsAsOfUTCTime;
  
  /**
   * Constructor
   */
  public DriveData(Long timestamp, JSONObject json) {
    id = timestamp;
    shiftState = ShiftState.UNKNOWN;
    speed = null;
    latitude = null;
    longitude = null;
    heading = null;
    power = null;
    gpsAsOfUTCTime = null;
    
    // power is not read from the JSON, so this constructor always leaves it null. Only the Parcel
    // constructor or mergeValues set it.
    if(json != null) {
      speed = DataUtil.parseJSONFloat(json, "speed", TAG);
      latitude = DataUtil.parseJSONFloat(json, "latitude", TAG);
      longitude = DataUtil.parseJSONFloat(json, "longitude", TAG);
      heading = DataUtil.parseJSONFloat(json, "heading", TAG);
      gpsAsOfUTCTime = DataUtil.parseJSONLong(json, "gps_as_of", TAG);
      shiftState = ShiftState.fromJSON(json, "shift_state", TAG);
    }
  }
  
  /**
   * Order matches writeToParcel. The shift state is written last, so it must also be read last.
   */
  public DriveData(Parcel source) {
    id = DataUtil.deparcelizeLong(source);
    speed = DataUtil.deparcelizeFloat(source);
    latitude = DataUtil.deparcelizeFloat(source);
    longitude = DataUtil.deparcelizeFloat(source);
    heading = DataUtil.deparcelizeFloat(source);
    power = DataUtil.deparcelizeFloat(source);
    gpsAsOfUTCTime = DataUtil.deparcelizeLong(source);
    shiftState = ShiftState.deparcelize(source);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    DataUtil.parcelizeGeneric(dest, id);
    DataUtil.parcelizeGeneric(dest, speed);
    DataUtil.parcelizeGeneric(dest, latitude);
    DataUtil.parcelizeGeneric(dest, longitude);
    DataUtil.parcelizeGeneric(dest, heading);
    DataUtil.parcelizeGeneric(dest, power);
    DataUtil.parcelizeGeneric(dest, gpsAsOfUTCTime);
    DataUtil.parcelizeGeneric(dest, shiftState);
  }

  public static final Parcelable.Creator<DriveData> CREATOR = new Parcelable.Creator<DriveData>() {
    public DriveData createFromParcel(Parcel in) {
      return new DriveData(in);
    }
    
    public DriveData[] newArray(int size) {
      return new DriveData[size];
    }
  };
  
  /**
   * Merges the given values into this object. Only specific keys are read; the rest are
   * ignored. Fields whose key is missing or unparsable become null.
   */
  public void mergeValues(HashMap<String, String> values) {
    // Each key is read unconditionally, so a missing or unparsable value overwrites the old field
    // with null. id and gpsAsOfUTCTime are left as they were. Position uses the est_lat, est_lng
    // and est_heading keys rather than the JSON names.
    speed = DataUtil.parseFloat(values, "speed");
    latitude = DataUtil.parseFloat(values, "est_lat");
    longitude = DataUtil.parseFloat(values, "est_lng");
    power = DataUtil.parseFloat(values, "power");
    heading = DataUtil.parseFloat(values, "est_heading");
    shiftState = ShiftState.fromString(values.get("shift_state"));
  }
}
