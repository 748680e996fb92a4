/*
 * Holds the user's on/off choices for each kind of push notification and moves them between
 * components as a Parcelable. The JSON constructor starts every field at null and fills them only
 * when a JSON object is given. In that case each value is read by key and passed through
 * DataUtil.defaultBool with false as the fallback. A null field therefore means the object was
 * built without JSON. The Parcel constructor restores the nine fields in the order writeToParcel
 * wrote them.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class NotificationPreferencesData implements Parcelable 
{
   private static final String TAG = "NotificationPreferencesData";

   public Boolean alarm;
   public Boolean chargingStarted;
   public Boolean chargingInterrupted;
   public Boolean chargingComplete;
   public Boolean updateAvailable;
   public Boolean carActive;
   public Boolean autoparkStarted;
   public Boolean autoparkCompleted;
   public Boolean autoparkFailed;
   
   /**
    * With null input, every field stays null. A caller can then tell "no preferences received"
    * apart from a preference that is explicitly off.
    */
   public NotificationPreferencesData(JSONObject inputJO)
   {
      alarm = null;
      chargingStarted = null;
      chargingInterrupted = null;
      chargingComplete = null;
      updateAvailable = null;
      carActive = null;
      autoparkStarted = null;
      autoparkCompleted = null;
      autoparkFailed = null;
      
      if( inputJO != null )
      {
         // Each value is read by key and then passed through defaultBool with false as the
         // fallback.
         alarm = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"alarm",TAG),false);
         chargingStarted = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"charging_started",TAG),false);
         chargingInterrupted = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"charging_interrupted",TAG),false);
         chargingComplete = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"charging_complete",TAG),false);
         updateAvailable = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"update_available",TAG),false);
         carActive = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"car_active",TAG),false);
         // The three autopark fields use JSON keys that do not follow the field names:
         // "autopark_forward_started", "autopark_completed_success" and
         // "autopark_unavailable_plugged_in". Renaming either side means updating this mapping.
         autoparkStarted = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"autopark_forward_started",TAG),false);
         autoparkCompleted = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"autopark_completed_success",TAG),false);
         autoparkFailed = DataUtil.defaultBool(DataUtil.parseJSONBool(inputJO,"autopark_unavailable_plugged_in",TAG),false);
      }
   }
   
   @Override
   public int describeContents() 
   {
       return 0;
   }

   // write your object's data to the passed-in Parcel
   public void writeToParcel(Parcel out, int flags) 
   {
      // Write order is alarm, the three charging flags, updateAvailable, carActive, then the three
      // autopark flags. The Parcel constructor must read them back in exactly this order.
      DataUtil.parcelizeGeneric(out, alarm);
      DataUtil.parcelizeGeneric(out, chargingStarted);
      DataUtil.parcelizeGeneric(out, chargingInterrupted);
      DataUtil.parcelizeGeneric(out, chargingComplete);
      DataUtil.parcelizeGeneric(out, updateAvailable);
      DataUtil.parcelizeGeneric(out, carActive);
      DataUtil.parcelizeGeneric(out, autoparkStarted);
      DataUtil.parcelizeGeneric(out, autoparkCompleted);
      DataUtil.parcelizeGeneric(out, autoparkFailed);
   }

   // constructor that takes a Parcel and gives you an object populated with its values
   public NotificationPreferencesData(Parcel in) 
   {
      // Reads the same nine fields in the same order writeToParcel used; a mismatch would shift
      // every later value into the wrong field.
      alarm = DataUtil.deparcelizeBool(in);
      chargingStarted = DataUtil.deparcelizeBool(in);
      chargingInterrupted = DataUtil.deparcelizeBool(in);
      chargingComplete = DataUtil.deparcelizeBool(in);
      updateAvailable = DataUtil.deparcelizeBool(in);
      carActive = DataUtil.deparcelizeBool(in);
      autoparkStarted = DataUtil.deparcelizeBool(in);
      autoparkCompleted = DataUtil.deparcelizeBool(in);
      autoparkFailed = DataUtil.deparcelizeBool(in);
   }

   /**
    * Android finds this static CREATOR field by name to rebuild the object from a Parcel.
    */
   public static final Parcelable.Creator<NotificationPreferencesData> CREATOR = new Parcelable.Creator<NotificationPreferencesData>() 
   {
       public NotificationPreferencesData createFromParcel(Parcel in) 
       {
           return new NotificationPreferencesData(in);
       }

       public NotificationPreferencesData[] newArray(int size) 
       {
           return new NotificationPreferencesData[size];
       }
   };
}
