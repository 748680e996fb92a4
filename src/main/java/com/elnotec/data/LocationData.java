/*
 * Holds one snapshot of a vehicle's position and motion (speed, elevation, heading, latitude,
 * longitude) plus an Address and its timestamp, and carries it between Android components as a
 * Parcelable. Fields are filled either from a JSON object via mergeJSON or from a string key/value
 * map via mergeValues, each of which overwrites the fields it reads rather than combining them
 * with earlier values. baiduLatLng turns the stored GPS latitude and longitude into Baidu map
 * coordinates. writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.elnotec.data;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.HashMap;

import org.json.JSONObject;

public class LocationData implements Parcelable
{
   private static final String     TAG = "LocationData";

   public Float   speed;
   public Float   elevation;
   public Float   heading;
   public Float   latitude;
   public Float   longitude;

   public Address address;
   public Long    addressTimestamp;

   public LocationData()
   {
      speed = null;
      elevation = null;
      heading = null;
      latitude = null;
      longitude = null;
      address = null;
      // The timestamp starts at 0 rather than null, unlike every other field.
      addressTimestamp = 0L;
   }

   /**
    * A null object leaves every field unchanged; otherwise only speed, latitude, longitude and
    * heading are replaced, so elevation, address and the timestamp keep their values.
    */
   public void mergeJSON(JSONObject inputJO)
   {
      if (inputJO != null)
      {
         speed = DataUtil.parseJSONFloat(inputJO, "speed", TAG, false);
         latitude = DataUtil.parseJSONFloat(inputJO, "latitude", TAG);
         longitude = DataUtil.parseJSONFloat(inputJO, "longitude", TAG);
         heading = DataUtil.parseJSONFloat(inputJO, "heading", TAG);
      }
   }
   
   /**
    * Replaces all five position and motion fields, but not address or timestamp. Heading and
    * coordinates come from the "est_" keys rather than from the plain names used in JSON.
    */
   public void mergeValues(HashMap<String,String> keyValues)
   {
      speed = DataUtil.parseFloat(keyValues, "speed");
      elevation = DataUtil.parseFloat(keyValues, "elevation");
      heading = DataUtil.parseFloat(keyValues, "est_heading");
      latitude = DataUtil.parseFloat(keyValues, "est_lat");
      longitude = DataUtil.parseFloat(keyValues, "est_lng");
   }
   
   // converts the GPS coordinates to Baidu map coordinates
   public LatLng baiduLatLng()
   {
      CoordinateConverter conv = new CoordinateConverter();
      // A coordinate is handed to the converter only when both latitude and longitude are present.
      // The float values widen to the doubles that LatLng takes.
      if( latitude != null && longitude != null )
      {
         conv.coord(new LatLng(latitude.floatValue(), longitude.floatValue()));
      }

      conv.from(CoordinateConverter.CoordType.GPS);
      LatLng desLatLng = conv.convert();
      
      return desLatLng;
   }

   // --------------------------------------------------------------------------------------
   // Everything below here is for implementing Parcelable

   @Override
   public int describeContents()
   {
      return 0;
   }

   // write your object's data to the passed-in Parcel
   public void writeToParcel(Parcel out, int flags)
   {
      // The order written here (speed, elevation, heading, latitude, longitude, timestamp,
      // address) must match the reads in the Parcel constructor, since a Parcel is read back by
      // position.
      DataUtil.parcelizeGeneric(out, speed);
      DataUtil.parcelizeGeneric(out, elevation);
      DataUtil.parcelizeGeneric(out, heading);
      DataUtil.parcelizeGeneric(out, latitude);
      DataUtil.parcelizeGeneric(out, longitude);
      DataUtil.parcelizeGeneric(out, addressTimestamp);
      out.writeParcelable(address, 0);
   }

   // constructor that takes a Parcel and gives you an object populated with its values
   public LocationData(Parcel in)
   {
      // Reads fields in exactly the order writeToParcel wrote them; any field added there needs a
      // matching read at the same position.
      speed = DataUtil.deparcelizeFloat(in);
      elevation = DataUtil.deparcelizeFloat(in);
      heading = DataUtil.deparcelizeFloat(in);
      latitude = DataUtil.deparcelizeFloat(in);
      longitude = DataUtil.deparcelizeFloat(in);
      addressTimestamp = DataUtil.deparcelizeLong(in);
      address = (Address) in.readParcelable(null);
   }

   /**
    * Android finds this static CREATOR field by name to rebuild LocationData objects from a
    * Parcel.
    */
   public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>()
   {
      public LocationData createFromParcel(Parcel in)
      {
         return new LocationData(in);
      }

      public LocationData[] newArray(int size)
      {
         return new LocationData[size];
      }
   };
}
