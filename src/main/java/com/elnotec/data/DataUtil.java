package com.elnotec.data;

import android.os.Parcel;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data utility methods.
 */
public class DataUtil {
  /**
   * Text written to a Parcel in place of a null value; the deparcelize methods turn it back into
   * null.
   */
  private static final String NULL_STR = "null";
  /**
   * Tag for debug logs.
   */
  public static final String TAG = "DataUtil";
  
  /**
   * Attempts to extract a float for the "name" member of the HashMap parameter.
   * Catches any formatting issues, as well as non-existence, and just returns
   * null if the member wasn't found.
   */
  public static Float parseFloat(HashMap<String,String> data, String name) {
    Float val = null;
    if(data.containsKey(name)) {
      String fl_str = data.get(name);
      // Any failure, including a null value stored under the key, is swallowed and leaves null.
      // Float.valueOf also accepts forms such as "NaN", "1e3" or "2.5f".
      try {
        val = Float.valueOf(fl_str);
      } catch (Exception e) {
        ;
      }
    }
    return val;
  }
  
  /**
   * Attempts to extract an int for the "name" member of the HashMap parameter.
   * Catches any formatting issues, as well as non-existence, and just returns
   * the defaultVal if the member wasn't found.
   */
  public static Integer parseInt(HashMap<String,String> data, String name, Integer defaultVal) {
    Integer val = defaultVal;
    if(data.containsKey(name)) {
      String int_str = data.get(name);
      // A present but unparsable value also yields defaultVal; for example "12.0" fails
      // Integer.parseInt and returns defaultVal.
      try {
        val = Integer.parseInt(int_str);
      } catch (Exception e) {
        ;
      }
    }
    return val;
  }
  
  /**
   * Convenience method for indicating whether or not the JSONObject parameter has a non-null
   * "name" field.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Member name to look for
   * @return - Whether or not the member exists and is not null
   */
  public static boolean hasJSONField(JSONObject obj, String name) {
    // isNull is true both for a missing key and for a JSON null, so either gives false; a null obj
    // also gives false.
    return (obj != null && ! obj.isNull(name) && obj.has(name));
  }
  
  /**
   * Attempts to extract a long from the JSONObject via the "name" parameter, and catches &
   * logs any exceptions that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Long member name to look for
   * @return - The long value found (or null if not)
   */
  public static Long parseJSONLong(JSONObject obj, String name, String tag) {
    return parseJSONLong(obj, name, tag, true);
  }  
  
  /**
   * Attempts to extract a long from the JSONObject via the "name" parameter, and catches &
   * logs any exceptions that occur if errLog is set to true.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Long member name to look for
   * @param errLog - Control whether or not to emit an exception trace
   * @return - The long value found (or null if not)
   */
  public static Long parseJSONLong(JSONObject obj, String name, String tag, boolean errLog) {
    Long ret = null;
    try {
      // getLong coerces numeric strings and truncates fractions, so 1.9 or "1.9" gives 1. A
      // missing key throws and leaves null.
      ret = Long.valueOf(obj.getLong(name));
    } catch (Exception e) {
      // Passing errLog false lets optional keys be probed without filling the log.
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONLong for " + name), e.getCause());
      }
    }
    return ret;
  }

  
  /**
   * Attempts to extract an int from the JSONObject via the "name" parameter, and catches &
   * logs any exceptions that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Int member name to look for
   * @return - The int value found (or null if not)
   */
  public static Integer parseJSONInt(JSONObject obj, String name, String tag) {
    return parseJSONInt(obj, name, tag, true);
  }  
  
  /**
   * Attempts to extract an int from the JSONObject via the "name" parameter, and catches &
   * logs any exceptions that occur if errLog is true.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Int member name to look for
   * @param errLog - Control whether or not to emit an exception trace
   * @return - The int value found (or null if not)
   */
  public static Integer parseJSONInt(JSONObject obj, String name, String tag, boolean errLog) {
    Integer ret = null;
    try {
      // getInt truncates the same way, so a JSON 2.7 gives 2.
      ret = Integer.valueOf(obj.getInt(name));
    } catch (Exception e) {
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONInt for " + name), e.getCause());
      }
    }
    return ret;
  }
  
  /**
   * Attempts to extract a boolean from the JSONObject via the "name" parameter, ie:
   * - Checks for "0" or "1" strings, and then
   * - Does a getBoolean() on it
   * 
   * Logs & catches any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Boolean member name to look for
   * @return - Boolean value found, or null if not found
   */
  public static Boolean parseJSONBool(JSONObject obj, String name, String tag) {
    return parseJSONBool(obj, name, tag, true);
  }
  
  /**
   * Attempts to extract a boolean from the JSONObject via the "name" parameter, ie:
   * - Checks for "0" or "1" strings, and then
   * - Does a getBoolean() on it
   * 
   * Logs & catches any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Boolean member name to look for
   * @param errLog - Whether or not to produce an exception trace in the log
   * @return - Boolean value found, or null if not found
   */
  public static Boolean parseJSONBool(JSONObject obj, String name, String tag, boolean errLog) {
    Boolean ret = null;
    try {
      // The "0"/"1" checks come first because getBoolean rejects them. getString renders a number
      // as text, so JSON 0 and 1 land here too, but 0.0 prints as "0.0", matches neither, and
      // getBoolean then throws, leaving null.
      if(obj.getString(name).equals("0")) {
        ret = Boolean.FALSE;
      } else if(obj.getString(name).equals("1")) {
        ret = Boolean.TRUE;
      } else {
        // getBoolean accepts true/false and the strings "true"/"false" in any case.
        ret = Boolean.valueOf(obj.getBoolean(name));
      }
    } catch (Exception e) {
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONBool for " + name), e.getCause());
      }
    }
    return ret;
  }
  
  /**
   * Attempts to extract a String from the JSONObject via the "name" parameter.
   * Logs & catches any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - String member name to look for
   * @return - String value found
   */
  public static String parseJSONString(JSONObject obj, String name, String tag) {
    return DataUtil.parseJSONString(obj, name, tag, true);
  }
  
  /**
   * Attempts to extract a String from the JSONObject via the "name" parameter.
   * Logs & catches any problems that occur if errLog is true.
   * 
   * @param obj - JSONObject to inspect
   * @param name - String member name to look for
   * @param errLog - Control whether or not to produce an exception trace in the log
   * @return - String value found
   */
  public static String parseJSONString(JSONObject obj, String name, String tag, boolean errLog) {
    String str = null;
    try {
      // getString renders non-string values as text, so a number comes back as, say, "42". A
      // missing key throws and leaves null.
      str = obj.getString(name);
    } catch (Exception e) {
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONString for " + name), e.getCause());
      }
    }
    return str;
  }
  
  /**
   * Attempts to extract a Float value from the JSONObject via the "name" parameter.
   * Logs & catches any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Float member name to look for
   * @return - Float value found
   */
  public static Float parseJSONFloat(JSONObject obj, String name, String tag) {
    return DataUtil.parseJSONFloat(obj, name, tag, true);
  }
  
  
  /**
   * Attempts to extract a Float value from the JSONObject via the "name" parameter.
   * Logs & catches any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Float member name to look for
   * @param errLog - Control whether or not to produce an exception trace in the log
   * @return - Float value found
   */
  public static Float parseJSONFloat(JSONObject obj, String name, String tag, boolean errLog) {
    Float fp = null;
    try {
      // The double is narrowed to float, which keeps about seven significant digits. Near a
      // latitude of 37 the step between floats is 2^-18, about 0.0000038 degrees.
      fp = Float.valueOf((float)obj.getDouble(name));
    } catch (Exception e) {
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONInt for " + name), e.getCause());
      }
    }
    return fp;
  }  
  
  /**
   * Attempts to extract a JSONArray from the JSONObject via the "name" parameter while trapping
   * and logging any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Member name to look for
   * @return - The extracted JSONArray (or null if not found)
   */
  public static JSONArray parseJSONArray(JSONObject obj, String name, String tag) {
    return DataUtil.parseJSONArray(obj, name, tag, true);
  }
  
  /**
   * Attempts to extract a JSONArray from the JSONObject via the "name" parameter while trapping
   * and logging any problems that occur depending on the errLog value.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Member name to look for
   * @param errLog - Control whether or not to produce an exception trace in the log
   * @return - The extracted JSONArray (or null if not found)
   */
  public static JSONArray parseJSONArray(JSONObject obj, String name, String tag, boolean errLog) {
    JSONArray array = null;
    try {
      // A key that holds some other type also throws here and yields null.
      array = obj.getJSONArray(name);
    } catch (Exception e) {
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONArray for " + name), e.getCause());
      }
    }
    return array;
  }
  
  /**
   * Attempts to extract a JSONObject from the JSONObject via the "name" parameter while trapping
   * and logging any problems that occur.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Member name to look for
   * @return - The extracted JSONObject (or null if not found)
   */
  public static JSONObject parseJSONObject(JSONObject obj, String name, String tag) {
    return DataUtil.parseJSONObject(obj, name, tag, true);
  }
  
  /**
   * Attempts to extract a JSONObject from the JSONObject via the "name" parameter while trapping
   * and logging any problems that occur depending on the errLog value.
   * 
   * @param obj - JSONObject to inspect
   * @param name - Member name to look for
   * @param errLog - Control whether or not to produce an exception trace in the log
   * @return - The extracted JSONObject (or null if not found)
   */
  public static JSONObject parseJSONObject(JSONObject obj, String name, String tag, boolean errLog) {
    JSONObject array = null;
    try {
      // A key that holds something other than an object throws here and yields null.
      array = obj.getJSONObject(name);
    } catch (Exception e) {
      if(errLog) {
        Log.e((tag == null ? DataUtil.TAG : tag), ("parseJSONObject for " + name), e.getCause());
      }
    }
    return array;
  }
  
  /**
   * Attempts to insert the specified boolean value with the given name into the JSONObject,
   * trapping any errors and logging them.
   * 
   * @param json - JSONObject to insert into
   * @param name - Name of the member to add
   * @param bool - Boolean value to add
   * @param tag - Identifier for log message
   * @return - True if put was successful, false otherwise
   */
  public static boolean putInJSON(JSONObject json, String name, boolean bool, String tag) {
    // The result tells the caller whether the member was added.
    boolean success = true;
    try {
      json.put(name, bool);
    } catch (JSONException e) {
      Log.e((tag == null) ? TAG : tag,
            ("putInJSON boolean for " + name),
            e);
      success = false;
    }
    return success;
  }
  
  /**
   * Attempts to insert the specified String value with the given name into the JSONObject,
   * trapping any errors and logging them.
   * 
   * @param json - JSONObject to insert into
   * @param name - Name of the member to add
   * @param str - String to add
   * @param tag - Identifier for log message
   * @return - True if put was successful, false otherwise
   */
  public static boolean putInJSON(JSONObject json, String name, String str, String tag) {
    boolean success = true;
    try {
      // A null str removes any existing mapping for name instead of storing a JSON null.
      json.put(name, str);
    } catch (JSONException e) {
      Log.e((tag == null) ? TAG : tag,
            ("putInJSON String for " + name),
            e);
      success = false;
    }
    return success;
  }
  
  /**
   * Put a String representation of the parameter in the parcel, but if it's null, put in
   * our agreed-upon NULL_STR instead.
   * 
   * @param parcel Parcel object to store object in
   * @param obj Object to store
   */
  public static void parcelizeGeneric(Parcel parcel, Object obj) {
    // Each value travels as its toString text and is parsed back with the matching valueOf, so
    // only types that round-trip through toString belong here. For example, Float 21.5 is written
    // as "21.5" and read back as 21.5.
    String data = NULL_STR;
    if(obj != null) {
      data = obj.toString();
    }
    parcel.writeString(data);
  }
  
  /**
   * Extract a Long value from a parcel object that was stored using parcelizeGeneric() above.
   * 
   * @param parcel - Parcel object containing desired long 
   * @return Long to return, handling the NULL_STR if necessary.
   */
  public static Long deparcelizeLong(Parcel parcel) {
    String data = parcel.readString();
    Long ret = null;
    // Only the exact NULL_STR text maps to null; any other text must parse as a long, or
    // Long.valueOf throws NumberFormatException.
    if(! data.equals(NULL_STR)) {
      ret = Long.valueOf(data);
    }
    return ret;
  }
  
  /**
   * Extract an Integer value from a parcel object that was stored using parcelizeGeneric() above.
   * 
   * @param parcel - Parcel object containing desired integer 
   * @return Integer to return, handling the NULL_STR if necessary.
   */
  public static Integer deparcelizeInt(Parcel parcel) {
    String data = parcel.readString();
    Integer ret = null;
    if(! data.equals(NULL_STR)) {
      // Same rule as deparcelizeLong; text out of int range throws NumberFormatException.
      ret = Integer.valueOf(data);
    }
    return ret;
  }
  
  /**
   * Extract a Boolean value from a parcel object that was stored using parcelizeGeneric() above.
   * 
   * @param parcel - Parcel object containing desired Boolean 
   * @return Boolean to return, handling the NULL_STR if necessary.
   */
  public static Boolean deparcelizeBool(Parcel parcel) {
    String data = parcel.readString();
    Boolean ret = null;
    if(! data.equals(NULL_STR)) {
      // Boolean.valueOf is true only for "true" in any case; any other text becomes false and
      // never raises an error.
      ret = Boolean.valueOf(data);
    }
    return ret;
  }
  
  /**
   * Extract a String value from a parcel object that was stored using parcelizeGeneric() above.
   * 
   * @param parcel - Parcel object containing desired String 
   * @return String to return, handling the NULL_STR if necessary.
   */
  public static String deparcelizeString(Parcel parcel) {
    String data = parcel.readString();
    String ret = null;
    // A real String whose value is "null" cannot be told apart from a null and comes back as null.
    if(! data.equals(NULL_STR)) {
      ret = data;
    }
    return ret;
  }
  
  /**
   * Extract a Float value from a parcel object that was stored using parcelizeGeneric() above.
   * 
   * @param parcel - Parcel object containing desired Float
   * @return Float to return, handling the NULL_STR if necessary.
   */
  public static Float deparcelizeFloat(Parcel parcel) {
    String data = parcel.readString();
    Float ret = null;
    if(! data.equals(NULL_STR)) {
      // Float.toString output parses back to the identical Float.
      ret = Float.valueOf(data);
    }
    return ret;
  }
  
  /**
   * Do basically the same thing for the parcelizeGeneric() method for "generic" elements of
   * objects that are naively just appended together (ie: getConfigString() calls on classes that
   * have all of their members appended together).
   * 
   * @param obj - Object to convert
   * @return The String that should be used
   */
  public static String configForGeneric(Object obj) {
    // Uses the same null text as parcelizeGeneric, so a null member shows up as "null" in a config
    // string.
    return (obj == null ? NULL_STR : obj.toString());
  }
  
  /**
   * Returns the boolean passed in, UNLESS it's null, in which case use the default value.
   * 
   * @param value Boolean value to check for null
   * @param def Default boolean to return (if value is null)
   * @return value or def for boolean
   */
  public static boolean defaultBool(Boolean value, boolean def) {
    return (value == null ? def : value.booleanValue());
  }
  
  /**
   * Returns the float passed in, UNLESS it's null, in which case use the default value.
   * 
   * @param value Float value to check for null
   * @param def Default float to return (if value is null)
   * @return value or def for float
   */
  public static float defaultFloat(Float value, float def) {
    return (value == null ? def : value.floatValue());
  }
  
  /**
   * Returns the integer passed in, UNLESS it's null, in which case use the default value.
   * 
   * @param value Integer value to check for null
   * @param def Default integer to return (if value is null)
   * @return value or def for integer
   */
  public static int defaultInt(Integer value, int def) {
    return (value == null ? def : value.intValue());
  }
  
  /**
   * Returns the long passed in, UNLESS it's null, in which case use the default value.
   * 
   * @param value Long value to check for null
   * @param def Default long to return (if value is null)
   * @return value or def for long
   */
  public static long defaultLong(Long value, long def) {
    return (value == null ? def : value.longValue());
  }
  
  /**
   * Returns the String passed in, UNLESS it's null, in which case use the default value.
   * 
   * @param value String value to check for null
   * @param def Default String to return (if value is null)
   * @return value or def for String
   */
  public static String defaultString(String value, String def) {
    return (value == null ? def : value);
  }
}
