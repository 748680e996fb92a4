/*
 * Records the outcome of a request as a ResultType, together with a flag saying whether the caller
 * should refresh data right away. ResultType maps each outcome to a string, and fromString maps a
 * string back case-insensitively, falling back to UNKNOWN. Parceling relies on that pair:
 * writeToParcel stores the type's string, and the Parcel constructor rebuilds the type with
 * fromString. A constant that fromString cannot match would therefore come back from a Parcel as
 * UNKNOWN.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OperationResultData implements Parcelable
{
   public ResultType resultType;
   public boolean    immediateUpdateNeeded;

   /**
    * The update flag always starts false; callers set it after construction when needed. The given
    * type is stored as is, and writeToParcel calls toString on it, so it must be non-null before
    * the object is parceled.
    */
   public OperationResultData(ResultType theResultType)
   {
      resultType = theResultType;
      immediateUpdateNeeded = false;
   }

   /**
    * Each constant carries the string that toString returns and that fromString accepts back.
    */
   public enum ResultType
   {
      UNKNOWN             ("UNKNOWN"),             // haven't done the operation yet, or unknown error
      CANCELLED           ("CANCELLED"),           // we cancelled the operation
      CONNECTION_TIMEOUT  ("CONNECTION_TIMEOUT"),  // error never made a connection
      SOCKET_TIMEOUT      ("SOCKET_TIMEOUT"),      // error socket timeout
      NO_HTTP_RESPONSE    ("NO_HTTP_RESPONSE"),    // error no HTTP response
      
      OK                  ("OK"),                  // no error

      DOOR_OPEN           ("DOOR_OPEN"),
      LOW_SOC             ("LOW_SOC"),
      ACCOUNT_LOCKOUT     ("ACCOUNT_LOCKOUT"),
      CAR_NOT_IN_PARK     ("CAR_NOT_IN_PARK"),
      
      VALET_MODE_ON       ("VALET_MODE_ON"),
      VALET_MODE_OFF      ("VALET_MODE_OFF"),
      
      VALIDATION_ERROR    ("VALIDATION_ERROR"),    // error in validation

      TOKEN_EXPIRED       ("TOKEN_EXPIRED"),
      MOBILE_ACCESS_DISABLED ("MOBILE_ACCESS_DISABLED"),
      PASSWORD_CHANGED    ("PASSWORD_CHANGED"),
      LOGIN_FAILED        ("LOGIN_FAILED"),
      
      UNAUTHORIZED        ("UNAUTHORIZED"),
      VEHICLE_UNAVAILABLE ("VEHICLE_UNAVAILABLE"),
      NOT_ACCEPTABLE      ("NOT_ACCEPTABLE"),
      ASLEEP              ("ASLEEP"),
      CLIENT_TOO_OLD      ("CLIENT_TOO_OLD"),
      INVALID_RESOURCE    ("INVALID_RESOURCE"),

      INTERNAL_SERVER_ERROR ("INTERNAL_SERVOR_ERROR"), 
      TEMPORARILY_UNAVAILABLE ("TEMPORARILY_UNAVAILABLE")
      
      ;

      /**
       * The string that toString returns; writeToParcel stores this string, not the enum's
       * ordinal.
       */
      private String state;

      private ResultType(String newState)
      {
         state = newState;
      }

      @Override
      public String toString()
      {
         return state;
      }

      /**
       * Matching ignores case, so "ok" and "Ok" both give OK. A null argument or an unmatched
       * string returns UNKNOWN instead of throwing. Every one of the 25 constants has a branch, so
       * each survives the trip through toString and back.
       */
      public static ResultType fromString(String state)
      {
         ResultType ret = UNKNOWN;
         
         if( state != null )
         {
            // Most branches compare against string literals, not the stored state, so a new
            // constant needs its own branch here.
            if( state.equalsIgnoreCase("UNKNOWN") )
            {
               ret = UNKNOWN;
            }
            else if( state.equalsIgnoreCase("OK") )
            {
               ret = OK;
            }
            else if( state.equalsIgnoreCase("CANCELLED") )
            {
               ret = CANCELLED;
            }
            else if( state.equalsIgnoreCase("CONNECTION_TIMEOUT") )
            {
               ret = CONNECTION_TIMEOUT;
            }
            else if( state.equalsIgnoreCase("SOCKET_TIMEOUT") )
            {
               ret = SOCKET_TIMEOUT;
            }
            else if( state.equalsIgnoreCase("NO_HTTP_RESPONSE") )
            {
               ret = NO_HTTP_RESPONSE;
            }
            else if( state.equalsIgnoreCase("TOKEN_EXPIRED") )
            {
               ret = TOKEN_EXPIRED;
            }
            else if( state.equalsIgnoreCase("MOBILE_ACCESS_DISABLED") )
            {
               ret = MOBILE_ACCESS_DISABLED;
            }
            else if( state.equalsIgnoreCase("PASSWORD_CHANGED") )
            {
               ret = PASSWORD_CHANGED;
            }
            else if( state.equalsIgnoreCase("LOGIN_FAILED") )
            {
               ret = LOGIN_FAILED;
            }
            else if( state.equalsIgnoreCase("UNAUTHORIZED") )
            {
               ret = UNAUTHORIZED;
            }
            else if( state.equalsIgnoreCase("VEHICLE_UNAVAILABLE") )
            {
               ret = VEHICLE_UNAVAILABLE;
            }
            else if( state.equalsIgnoreCase("TEMPORARILY_UNAVAILABLE") )
            {
               ret = TEMPORARILY_UNAVAILABLE;
            }
            else if( state.equalsIgnoreCase("ASLEEP") )
            {
               ret = ASLEEP;
            }
            else if( state.equalsIgnoreCase("DOOR_OPEN") )
            {
               ret = DOOR_OPEN;
            }
            else if( state.equalsIgnoreCase("LOW_SOC") )
            {
               ret = LOW_SOC;
            }
            else if( state.equalsIgnoreCase("ACCOUNT_LOCKOUT") )
            {
               ret = ACCOUNT_LOCKOUT;
            }
            else if( state.equalsIgnoreCase("NOT_ACCEPTABLE") )
            {
               ret = NOT_ACCEPTABLE;
            }
            else if( state.equalsIgnoreCase("INVALID_RESOURCE") )
            {
               ret = INVALID_RESOURCE;
            }
            else if( state.equalsIgnoreCase("CLIENT_TOO_OLD") )
            {
               ret = CLIENT_TOO_OLD;
            }
            else if( state.equalsIgnoreCase("VALET_MODE_ON") )
            {
               ret = VALET_MODE_ON;
            }
            else if( state.equalsIgnoreCase("VALET_MODE_OFF") )
            {
               ret = VALET_MODE_OFF;
            }
            else if( state.equalsIgnoreCase("CAR_NOT_IN_PARK") )
            {
               ret = CAR_NOT_IN_PARK;
            }
            else if( state.equalsIgnoreCase("VALIDATION_ERROR") )
            {
               ret = VALIDATION_ERROR;
            }
            else if( state.equalsIgnoreCase(INTERNAL_SERVER_ERROR.toString()) )
            {
               // This branch compares against the constant's own toString value, so the string
               // that writeToParcel stores for this constant is matched exactly.
               ret = INTERNAL_SERVER_ERROR;
            }
         }
         
         return ret;
      }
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
      // The type travels as its string rather than its ordinal, so reordering the enum constants
      // does not change what is read back.
      DataUtil.parcelizeGeneric(out, resultType.toString());
      DataUtil.parcelizeGeneric(out, immediateUpdateNeeded);
   }

   // constructor that takes a Parcel and gives you an object populated with its values
   public OperationResultData(Parcel in)
   {
      // Reads in the same order as writeToParcel: the type string first, then the flag. fromString
      // turns a null or unknown string into UNKNOWN.
      resultType = ResultType.fromString(DataUtil.deparcelizeString(in));
      immediateUpdateNeeded = DataUtil.deparcelizeBool(in);
   }

   /**
    * Android finds this static CREATOR field by name to rebuild the object from a Parcel.
    */
   public static final Parcelable.Creator<OperationResultData> CREATOR = new Parcelable.Creator<OperationResultData>()
   {
      public OperationResultData createFromParcel(Parcel in)
      {
         return new OperationResultData(in);
      }

      public OperationResultData[] newArray(int size)
      {
         return new OperationResultData[size];
      }
   };
}
