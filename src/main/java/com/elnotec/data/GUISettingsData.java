/*
 * Holds a snapshot of display preferences keyed by a timestamp id: distance, temperature and
 * charge rate units, range display and the 24-hour clock flag. Each unit field starts as its
 * enum's UNKNOWN value and is replaced by that enum's fromJSON result. writeToParcel and the
 * Parcel constructor pass the fields in the same order.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnotec.data.DataEnums.ChargeRateUnits;
import com.elnotec.data.DataEnums.DistanceUnits;
import com.elnotec.data.DataEnums.RangeDisplay;
import com.elnotec.data.DataEnums.TemperatureUnits;

import org.json.JSONObject;

/**
 * Dumping ground for GUI type settings, ie: unit type, etc.
 */
public class GUISettingsData implements Parcelable {
  private static final String TAG = "GUISettingsData";
  
  public Long id;
  public DistanceUnits distanceUnits;
  public TemperatureUnits temperatureUnits;
  public ChargeRateUnits chargeRateUnits;
  public RangeDisplay rangeDisplay;
  public Boolean twentyFourHourTime;
  
  /** Constructor */
  public GUISettingsData(Long timestamp, JSONObject json) {
    id = timestamp;
    distanceUnits = DistanceUnits.UNKNOWN;
    temperatureUnits = TemperatureUnits.UNKNOWN;
    chargeRateUnits = ChargeRateUnits.UNKNOWN;
    rangeDisplay = RangeDisplay.UNKNOWN;
    twentyFourHourTime = null;
    
    // With a null json every enum stays UNKNOWN and twentyFourHourTime stays null. Otherwise each
    // enum's fromJSON decides the value used for a missing key.
    if(json != null) {
      distanceUnits = DistanceUnits.fromJSON(json, "gui_distance_units", TAG);
      temperatureUnits = TemperatureUnits.fromJSON(json, "gui_temperature_units", TAG);
      chargeRateUnits = ChargeRateUnits.fromJSON(json, "gui_charge_rate_units", TAG);
      rangeDisplay = RangeDisplay.fromJSON(json, "gui_range_display", TAG);
      twentyFourHourTime = DataUtil.parseJSONBool(json, "gui_24_hour_time", TAG);
    }
  }
  
  /**
   * Reads in the order writeToParcel writes: id, then the four enums through their own helpers,
   * then the 24-hour flag.
   */
  public GUISettingsData(Parcel source) {
    id = DataUtil.deparcelizeLong(source);
    distanceUnits = DistanceUnits.deparcelize(source);
    temperatureUnits = TemperatureUnits.deparcelize(source);
    chargeRateUnits = ChargeRateUnits.deparcelize(source);
    rangeDisplay = RangeDisplay.deparcelize(source);
    twentyFourHourTime = DataUtil.deparcelizeBool(source);
  }
  
  public String getChargeBarConfigString() {
    // Joins only rangeDisplay and distanceUnits, each null shown as "null". The string changes
    // only when one of those two settings changes; the other settings and id have no effect.
    return String.format("%s%s",
                         DataUtil.configForGeneric(rangeDisplay),
                         DataUtil.configForGeneric(distanceUnits));
  }
        
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    DataUtil.parcelizeGeneric(dest, id);
    DataUtil.parcelizeGeneric(dest, distanceUnits);
    DataUtil.parcelizeGeneric(dest, temperatureUnits);
    DataUtil.parcelizeGeneric(dest, chargeRateUnits);
    DataUtil.parcelizeGeneric(dest, rangeDisplay);
    DataUtil.parcelizeGeneric(dest, twentyFourHourTime);
  }

  public static final Parcelable.Creator<GUISettingsData> CREATOR
      = new Parcelable.Creator<GUISettingsData>() {
    public GUISettingsData createFromParcel(Parcel in) {
      return new GUISettingsData(in);
    }
    
    public GUISettingsData[] newArray(int size) {
      return new GUISettingsData[size];
    }
  };
}
