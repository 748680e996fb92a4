/*
 * Defines the enums the data layer uses to turn vehicle values into typed states and back. Most
 * enums give each constant a string that toString returns. A static fromString matches input
 * against private copies of those strings, ignoring case, and returns UNKNOWN for null or anything
 * it does not match. The fromJSON methods that take a key name read that key, pass it through
 * fromString, and catch and log any failure, so they always return a value. deparcelize does the
 * same for the next string in a Parcel, fromOptions methods scan an option-code array and fall
 * back to a default the caller supplies, and the WheelType helpers turn a VehicleData's model
 * flags and wheel type into drawable ids.
 */
package com.elnotec.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.util.Log;

import com.elnotec.tesla.R;

import org.json.JSONObject;

/**
 * General purpose enums. Most of them store a string value internally. The associated static
 * fromString method converts a string into the enum type. The "fromOptions" methods are for when
 * that enum needs to be derived from an options list provided in the vehicle data entity.
 */
public class DataEnums {
   /**
    * Log tag used by every fromJSON catch block in this file when the caller passes a null
    * instanceName, so those failures are still logged under a fixed tag instead of a null one.
    */
   public static final String TAG = "DataEnums";
   // Shared
   public static final DistanceUnits DISTANCE_UNITS_DEFAULT = DistanceUnits.MILES;
   /**
    * TemperatureUnits.getDefault returns FAHRENHEIT directly and does not read this field, so
    * changing this constant alone does not change that method. The DISTANCE_UNITS_DEFAULT line
    * above, by contrast, is what DistanceUnits.getDefault and defaultDistanceUnits return.
    */
   public static final TemperatureUnits TEMPERATURE_UNITS_DEFAULT = TemperatureUnits.FAHRENHEIT;
   /**
    * Returned by ChargeRateUnits.getDefault. ChargeRateUnits has no method that swaps UNKNOWN for
    * this value, unlike the distance, range and temperature enums, so callers must substitute it
    * themselves.
    */
   public static final ChargeRateUnits CHARGE_RATE_UNITS_DEFAULT = ChargeRateUnits.MILES_PER_HOUR;
   /**
    * Returned by RangeDisplay.getDefault and put in place of UNKNOWN by
    * RangeDisplay.defaultRangeDisplay, so both change together when this field changes.
    */
   public static final RangeDisplay RANGE_DISPLAY_DEFAULT = RangeDisplay.RATED;

   /**
    * Charger-type string that ChargeState.fromJSON compares with its chargerType argument using
    * equals, which is case-sensitive, when deciding whether to turn CHARGING into SUPERCHARGING.
    */
   public static final String FAST_CHARGER_TYPE_TESLA = "Tesla";

   // Spoiler states
   private static final int SPOILER_STATE_VALUE_0_DEGREES = 0;
   private static final int SPOILER_STATE_VALUE_10_DEGREES = 1;
   private static final int SPOILER_STATE_VALUE_20_DEGREES = 2;

   // Vehicle parts
   private static final int VEHICLE_PART_VALUE_RIGHT_FRONT_DOOR = 0;
   private static final int VEHICLE_PART_VALUE_RIGHT_REAR_DOOR = 1;
   private static final int VEHICLE_PART_VALUE_BODY = 2;
   private static final int VEHICLE_PART_VALUE_ROOF = 3;
   private static final int VEHICLE_PART_VALUE_LEFT_REAR_DOOR = 4;
   private static final int VEHICLE_PART_VALUE_LEFT_FRONT_DOOR = 5;
   private static final int VEHICLE_PART_VALUE_FRUNK = 6;
   private static final int VEHICLE_PART_VALUE_TRUNK = 7;
   private static final int VEHICLE_PART_VALUE_SPOILER = 8;
   private static final int VEHICLE_PART_VALUE_CHARGE_PORT = 9;
   private static final int VEHICLE_PART_VALUE_FRONT_RIM = 10;
   private static final int VEHICLE_PART_VALUE_REAR_RIM = 11;
   private static final int VEHICLE_PART_VALUE_CHARGE_PORT_LIGHT = 12;
   private static final int VEHICLE_PART_VALUE_CHARGE_PORT_CABLE = 13;
   private static final int VEHICLE_PART_VALUE_SIDE_BODY = 14;
   private static final int VEHICLE_PART_VALUE_SIDE_RIM = 16;
   private static final int VEHICLE_PART_VALUE_THIRD_ROW_SEATS = 17;
   private static final int VEHICLE_PART_TOP_DOWN_BODY = 18;
   private static final int VEHICLE_PART_TOP_DOWN_ROOF = 19;

   /**
    * Types of notifications about the vehicle.
    */
   public enum NotificationType {
      /**
       * Plain constants with no wire string and no fromString: toString gives the declared name,
       * such as CHARGING_STARTED, and values are compared by identity.
       */
      CHARGING_STARTED, CHARGING_STOPPED, CHARGING_INTERRUPTED, CHARGING_COMPLETE, FAST_CHARGING_TAPER, ALARM, UPDATE_AVAILABLE, UPDATE_COMPLETED, UPDATE_FAILED,

      UNKNOWN
   }

   /**
    * Vehicle model carried as a short lowercase code. toString returns the code, and fromString
    * maps it back ignoring case, so "S2" and "s2" both give MODEL_S_2016.
    */
   public enum VehicleType {
      /**
       * Each constructor literal must equal the VEHICLE_TYPE_VALUE_ constant below it. toString
       * returns the literal while fromString compares against the constant, so if the two drifted
       * apart, a string from toString would come back as UNKNOWN.
       */
      MODEL_S("s"), MODEL_S_2016("s2"), MODEL_X("x"),

      UNKNOWN("unknown");

      // Constants
      private static final String VEHICLE_TYPE_VALUE_MODEL_S = "s";
      private static final String VEHICLE_TYPE_VALUE_MODEL_S_2016 = "s2";
      private static final String VEHICLE_TYPE_VALUE_MODEL_X = "x";
      private static final String VEHICLE_TYPE_VALUE_UNKNOWN = "unknown";

      // Properties
      private final String state;

      /**
       * VehicleType constructor
       * @param state
       */
      VehicleType(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Static Helpers

      /** Getters from different object types **/
      /**
       * Converts a vehicle type string into a VehicleType.
       * @param typeStr String VehicleType
       * @return Tesla VehicleType
       */
      public static VehicleType fromString(String typeStr) {
         // Each test calls equalsIgnoreCase on a constant, so a null typeStr makes every test
         // false and gives UNKNOWN instead of throwing. Whole strings are compared, not prefixes:
         // "s2" gives MODEL_S_2016 and never MODEL_S. The input "unknown" has no test of its own
         // and reaches UNKNOWN through the final else.
         if (VEHICLE_TYPE_VALUE_MODEL_S.equalsIgnoreCase(typeStr))
            return MODEL_S;
         else if (VEHICLE_TYPE_VALUE_MODEL_S_2016.equalsIgnoreCase(typeStr))
            return MODEL_S_2016;
         else if (VEHICLE_TYPE_VALUE_MODEL_X.equalsIgnoreCase(typeStr))
            return MODEL_X;
         else
            return UNKNOWN;
      }

      /**
       * Derive a VehicleType from the supplied option list
       * @param options array of options
       * @param defaultVehicleType VehicleType to be defaulted to
       * @return Tesla VehicleType
       */
      public static VehicleType fromOptions(String[] options, VehicleType defaultVehicleType) {
         // Starts from the caller's default and replaces it only when the option code MI01
         // appears, in any case. MI01 is the only code tested, so the loop needs no break and the
         // result is the same wherever it sits. An empty array returns the default. A null array
         // or a null entry throws NullPointerException, because each entry is dereferenced.
         VehicleType newVehicleType = defaultVehicleType;

         for (String option : options)
            if (option.equalsIgnoreCase("MI01")) {
               newVehicleType = MODEL_S_2016;
            }

         return newVehicleType;
      }

      /**
       * vehicleTypeForVin extrapolate a VehicleType from the vin number
       * @param vin the vin number
       * @return Tesla VehicleType
       */
      public static VehicleType vehicleTypeForVin(String vin) {
         // Reads index 3, the fourth character, and compares it with 'X' case-sensitively. "abcXd"
         // gives MODEL_X, and any other character, including a lowercase x, gives MODEL_S, so this
         // never returns MODEL_S_2016 or UNKNOWN. A vin shorter than four characters throws
         // StringIndexOutOfBoundsException, and a null vin throws NullPointerException.
         return vin.charAt(3) == 'X' ? MODEL_X : MODEL_S;
      }

      /** Getters from different object types **/
      public static VehicleType fromJSON(JSONObject jsonObject) {
         // Reads the car_type key through DataUtil.parseJSONString, passing an empty string as the
         // fallback argument, then sends whatever comes back through fromString, so any
         // unrecognised value becomes UNKNOWN. Unlike the fromJSON methods that take a key name,
         // this one takes a fixed key and has no try/catch of its own.
         return fromString(DataUtil.parseJSONString(jsonObject, "car_type", ""));
      }

      /** Parcel helper **/
      public static VehicleType deparcelize(Parcel parcel) {
         // Consumes the next string in the parcel, so it must be called at the same read position
         // where this value was written, or every later read shifts. A string fromString does not
         // know, or a null, becomes UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * Pairs each vehicle part with its VEHICLE_PART_VALUE_ code. These codes are not the same as
    * ordinal(). CHARGE_PORT_LIGHT is declared eleventh, with ordinal 10, but carries 12. FRONT_RIM
    * has ordinal 12 but carries 10. From SIDE_RIM onward, each code is one more than the
    * constant's ordinal.
    */
   public enum VehiclePartType {
      RIGHT_FRONT_DOOR(VEHICLE_PART_VALUE_RIGHT_FRONT_DOOR), RIGHT_REAR_DOOR(VEHICLE_PART_VALUE_RIGHT_REAR_DOOR), BODY(VEHICLE_PART_VALUE_BODY), ROOF(
            VEHICLE_PART_VALUE_ROOF), LEFT_REAR_DOOR(VEHICLE_PART_VALUE_LEFT_REAR_DOOR), LEFT_FRONT_DOOR(VEHICLE_PART_VALUE_LEFT_FRONT_DOOR), FRUNK(
                  VEHICLE_PART_VALUE_FRUNK), TRUNK(VEHICLE_PART_VALUE_TRUNK), SPOILER(VEHICLE_PART_VALUE_SPOILER), CHARGE_PORT(VEHICLE_PART_VALUE_CHARGE_PORT),

      CHARGE_PORT_LIGHT(VEHICLE_PART_VALUE_CHARGE_PORT_LIGHT), CHARGE_PORT_CABLE(VEHICLE_PART_VALUE_CHARGE_PORT_CABLE), FRONT_RIM(VEHICLE_PART_VALUE_FRONT_RIM), REAR_RIM(
            VEHICLE_PART_VALUE_REAR_RIM), SIDE_BODY(VEHICLE_PART_VALUE_SIDE_BODY), SIDE_RIM(VEHICLE_PART_VALUE_SIDE_RIM), THIRD_ROW_SEATS(
                  VEHICLE_PART_VALUE_THIRD_ROW_SEATS), TOP_DOWN_BODY(VEHICLE_PART_TOP_DOWN_BODY), TOP_DOWN_ROOF(VEHICLE_PART_TOP_DOWN_ROOF);

      // Properties
      private int state;

      /**
       * VehiclePartType constructor
       * @param state
       */
      VehiclePartType(int state) {
         this.state = state;
      }
   }

   /**
    * Wheel style carried as the string passed to each constructor. fromString, fromOptions and
    * fromJSON produce it, and the three resource helpers below turn it plus the VehicleData model
    * flags into a drawable id.
    */
   public enum WheelType {
      /**
       * Keep each constructor literal equal to its WHEEL_TYPE_VALUE_ constant. toString returns
       * the literal and fromString matches on the constant, so a mismatch would make that wheel
       * come back from its own string as UNKNOWN.
       */
      BASE_19("Base19"), SILVER_21("Silver21"), CHARCOAL_21("Charcoal21"), SILVER_21_EURO("Silver21Euro"), AERO_19("Aero19"), AEROTURBINE_19("AeroTurbine19"),

      CHARCOAL_21_EURO("Charcoal21Euro"), SUPER_21_GRAY("Super21Gray"), SUPER_21_SILVER("Super21Silver"), TURBINE_19(
            "Turbine19"), TURBINE_19_CHARCOAL("Turbine19Dark"),

      /**
       * DARK_20 is the only value spelled in lowercase with an underscore. Matching ignores case,
       * so "DARK_20" also resolves to it. DARK_20 and TWO_TONE_20 have no option code in
       * fromOptions, so they can only come from a string.
       */
      TURBINE_20("AeroTurbine20Silver"), DARK_20("dark_20"), HELIX_20("Helix20Silver"),

      TURBINE_22("Turbine22Silver"), TWO_TONE_20("AeroTurbine20SilverBlack"), TURBINE_DARK_22("Turbine22Black"),

      UNKNOWN("unknown");

      // Contants
      private static final String WHEEL_TYPE_VALUE_BASE_19 = "Base19";
      private static final String WHEEL_TYPE_VALUE_SILVER_21 = "Silver21";
      private static final String WHEEL_TYPE_VALUE_CHARCOAL_21 = "Charcoal21";
      private static final String WHEEL_TYPE_VALUE_SILVER_21_EURO = "Silver21Euro";
      private static final String WHEEL_TYPE_VALUE_AERO_19 = "Aero19";
      private static final String WHEEL_TYPE_VALUE_AEROTURBINE_19 = "AeroTurbine19";
      private static final String WHEEL_TYPE_VALUE_CHARCOAL_21_EURO = "Charcoal21Euro";
      private static final String WHEEL_TYPE_VALUE_SUPER_21_GRAY = "Super21Gray";
      private static final String WHEEL_TYPE_VALUE_SUPER_21_SILVER = "Super21Silver";
      private static final String WHEEL_TYPE_VALUE_TURBINE_19 = "Turbine19";
      private static final String WHEEL_TYPE_VALUE_TURBINE_19_CHARCOAL = "Turbine19Dark";
      private static final String WHEEL_TYPE_VALUE_TURBINE_20 = "AeroTurbine20Silver";
      private static final String WHEEL_TYPE_VALUE_DARK_20 = "dark_20";
      private static final String WHEEL_TYPE_VALUE_HELIX_20 = "Helix20Silver";
      private static final String WHEEL_TYPE_VALUE_TURBINE_22 = "Turbine22Silver";
      private static final String WHEEL_TYPE_VALUE_TWO_TONE_20 = "AeroTurbine20SilverBlack";
      private static final String WHEEL_TYPE_VALUE_TURBINE_DARK_22 = "Turbine22Black";
      private static final String WHEEL_TYPE_VALUE_UNKNOWN = "unknown";

      // Properties
      private final String state;

      /**
       * WheelType constructor
       * @param state
       */
      WheelType(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      /**
       * Returns the wire string, except that UNKNOWN returns BASE_19's "Base19", so the result is
       * never "unknown". The test compares strings rather than constants, which gives the same
       * answer as long as no other constant reuses UNKNOWN's string.
       */
      public String toStringWithDefault() {
         if (!state.equals(UNKNOWN.toString())) {
            return state;
         } else {
            return BASE_19.toString();
         }
      }

      // Helpers

      /** Getters from different object types **/
      /**
       * Converts a wheel type string into a WheelType.
       * @param typeStr String WheelType
       * @return Tesla WheelType
       */
      public static WheelType fromString(String typeStr) {
         // Every wire string here is distinct as a whole string, even when one starts with
         // another, as with "Turbine19" and "Turbine19Dark", so the order of the tests never
         // changes a result. Null or an unmatched string falls through to UNKNOWN. The resource
         // helpers then keep their model-based fallback image for UNKNOWN.
         if (WHEEL_TYPE_VALUE_BASE_19.equalsIgnoreCase(typeStr))
            return BASE_19;
         else if (WHEEL_TYPE_VALUE_SILVER_21.equalsIgnoreCase(typeStr))
            return SILVER_21;
         else if (WHEEL_TYPE_VALUE_CHARCOAL_21.equalsIgnoreCase(typeStr))
            return CHARCOAL_21;
         else if (WHEEL_TYPE_VALUE_SILVER_21_EURO.equalsIgnoreCase(typeStr))
            return SILVER_21_EURO;
         else if (WHEEL_TYPE_VALUE_AERO_19.equalsIgnoreCase(typeStr))
            return AERO_19;
         else if (WHEEL_TYPE_VALUE_CHARCOAL_21_EURO.equalsIgnoreCase(typeStr))
            return CHARCOAL_21_EURO;
         else if (WHEEL_TYPE_VALUE_SUPER_21_GRAY.equalsIgnoreCase(typeStr))
            return SUPER_21_GRAY;
         else if (WHEEL_TYPE_VALUE_TURBINE_19.equalsIgnoreCase(typeStr))
            return TURBINE_19;
         else if (WHEEL_TYPE_VALUE_TURBINE_19_CHARCOAL.equalsIgnoreCase(typeStr))
            return TURBINE_19_CHARCOAL;
         else if (WHEEL_TYPE_VALUE_AEROTURBINE_19.equalsIgnoreCase(typeStr))
            return AEROTURBINE_19;
         else if (WHEEL_TYPE_VALUE_SUPER_21_SILVER.equalsIgnoreCase(typeStr))
            return SUPER_21_SILVER;
         else if (WHEEL_TYPE_VALUE_TURBINE_20.equalsIgnoreCase(typeStr))
            return TURBINE_20;
         else if (WHEEL_TYPE_VALUE_DARK_20.equalsIgnoreCase(typeStr))
            return DARK_20;
         else if (WHEEL_TYPE_VALUE_HELIX_20.equalsIgnoreCase(typeStr))
            return HELIX_20;
         else if (WHEEL_TYPE_VALUE_TURBINE_22.equalsIgnoreCase(typeStr))
            return TURBINE_22;
         else if (WHEEL_TYPE_VALUE_TWO_TONE_20.equalsIgnoreCase(typeStr))
            return TWO_TONE_20;
         else if (WHEEL_TYPE_VALUE_TURBINE_DARK_22.equalsIgnoreCase(typeStr))
            return TURBINE_DARK_22;
         else
            return UNKNOWN;
      }

      /**
       * Reads the fixed wheel_type key through DataUtil.parseJSONString, with an empty string as
       * the fallback argument, and maps the result through fromString. There is no key parameter
       * and no try/catch here.
       */
      public static WheelType fromJSON(JSONObject jsonObject) {
         return fromString(DataUtil.parseJSONString(jsonObject, "wheel_type", ""));
      }

      /**
       * Derive a WheelType from the supplied option list
       * @param options array of options
       * @param defaultWheelType wheel type to be defaulted to
       * @return Tesla WheelType
       */
      public static WheelType fromOptions(String[] options, WheelType defaultWheelType) {
         // The first eleven branches break, so the earliest option carrying one of their codes
         // decides the result. The WT20, WTHX, WT22 and WTUT branches assign without breaking, so
         // the scan continues and a later code can replace them. Example: {"WT20", "WT21"} sets
         // TURBINE_20, then WT21 sets SILVER_21 and stops, giving SILVER_21. {"WT21", "WT20"}
         // stops at SILVER_21 at once, and {"WT20", "WTHX"} ends as HELIX_20. With no wheel code
         // present, the default passed in is returned.
         WheelType newWheelType = defaultWheelType;

         // Codes are compared ignoring case. Each entry is dereferenced, so a null array or a null
         // entry throws NullPointerException.
         for (String option : options) {
            if (option.equalsIgnoreCase("WT19") || option.equalsIgnoreCase("WT1P")) {
               newWheelType = BASE_19;
               break;
            } else if (option.equalsIgnoreCase("WT21")) {
               newWheelType = SILVER_21;
               break;
            } else if (option.equalsIgnoreCase("WTSP")) {
               newWheelType = CHARCOAL_21;
               break;
            } else if (option.equalsIgnoreCase("WT2E")) {
               newWheelType = SILVER_21_EURO;
               break;
            } else if (option.equalsIgnoreCase("WTAE") || option.equalsIgnoreCase("WTAP")) {
               newWheelType = AERO_19;
               break;
            } else if (option.equalsIgnoreCase("WTAS")) {
               newWheelType = AEROTURBINE_19;
               break;
            } else if (option.equalsIgnoreCase("WTSE")) {
               newWheelType = CHARCOAL_21_EURO;
               break;
            } else if (option.equalsIgnoreCase("WTSG")) {
               newWheelType = SUPER_21_GRAY;
               break;
            } else if (option.equalsIgnoreCase("WTSS")) {
               newWheelType = SUPER_21_SILVER;
               break;
            } else if (option.equalsIgnoreCase("WTTB") || option.equalsIgnoreCase("WTTP")) {
               newWheelType = TURBINE_19;
               break;
            } else if (option.equalsIgnoreCase("WTTG") || option.equalsIgnoreCase("WTGP")) {
               newWheelType = TURBINE_19_CHARCOAL;
               break;
            } else if (option.equalsIgnoreCase("WT20")) {
               // No break here, so if any later option matches one of the wheel codes, it
               // overwrites TURBINE_20.
               newWheelType = TURBINE_20;
            } else if (option.equalsIgnoreCase("WTHX")) {
               newWheelType = HELIX_20;
            } else if (option.equalsIgnoreCase("WT22")) {
               newWheelType = TURBINE_22;
            } else if (option.equalsIgnoreCase("WTUT")) {
               newWheelType = TURBINE_DARK_22;
            }
         }

         return newWheelType;
      }

      /** Parcel helper **/
      public static WheelType deparcelize(Parcel parcel) {
         // Same contract as the other deparcelize methods: the parcel's next string, for example
         // "Helix20Silver", goes through fromString, giving HELIX_20, and anything unrecognised
         // gives UNKNOWN.
         return fromString(parcel.readString());
      }

      /** Helpers for deriving appropriate resourceIds from wheel type **/
      public static int heroRearResourceId(VehicleData vehicleData) {
         // Builds a fallback before the switch: model_s_hero_wheel_rear_19 when isModelS is true,
         // otherwise model_x_hero_wheel_rear_19. The next line replaces either one with
         // model_s2_hero_wheel_rear_19 when isModelS2016 is true. Example: with isModelS false,
         // isModelS2016 true and wheel type UNKNOWN, the first line picks the model_x image, the
         // second swaps in the model_s2 image, and the default branch returns it.
         int resourceId = vehicleData.isModelS() ? R.drawable.model_s_hero_wheel_rear_19 : R.drawable.model_x_hero_wheel_rear_19;
         resourceId = vehicleData.isModelS2016() ? R.drawable.model_s2_hero_wheel_rear_19 : resourceId;

         switch (vehicleData.getWheelType()) {
            case BASE_19:
               // BASE_19 works out the image again from the model flags, checked in the order S,
               // S2016, X. If none of the three flags is true, the fallback computed above is
               // kept.
               if (vehicleData.isModelS())
                  resourceId = R.drawable.model_s_hero_wheel_rear_19;
               else if (vehicleData.isModelS2016())
                  resourceId = R.drawable.model_s2_hero_wheel_rear_19;
               else if (vehicleData.isModelX())
                  resourceId = R.drawable.model_x_hero_wheel_rear_19;
               break;

            // The three silver 21-inch variants share one image, and the charcoal and gray
            // variants below share the dark one. Neither depends on the model flags, so a vehicle
            // with either flag gets the same image.
            case SILVER_21_EURO:
               //$FALL-THROUGH$
            case SILVER_21:
               //$FALL-THROUGH$
            case SUPER_21_SILVER:
               resourceId = R.drawable.model_s_hero_wheel_rear_21;
               break;

            case CHARCOAL_21:
               //$FALL-THROUGH$
            case CHARCOAL_21_EURO:
               //$FALL-THROUGH$
            case SUPER_21_GRAY:
               resourceId = R.drawable.model_s_hero_wheel_rear_21_dark;
               break;

            case AERO_19:
               resourceId = R.drawable.model_s_hero_wheel_rear_aero;
               break;

            case TURBINE_19:
               resourceId = R.drawable.model_s_hero_wheel_rear_turbine;
               break;

            case TURBINE_19_CHARCOAL:
               resourceId = R.drawable.model_s_hero_wheel_rear_turbine_dark;
               break;

            case AEROTURBINE_19: // Uses the Model S 2016 base 19 image
               resourceId = R.drawable.model_s2_hero_wheel_rear_19;
               break;

            case DARK_20:
               resourceId = R.drawable.model_x_hero_wheel_rear_dark_20;
               break;

            case TURBINE_20:
               resourceId = R.drawable.model_x_hero_wheel_rear_20;
               break;

            case HELIX_20:
               resourceId = R.drawable.model_x_hero_wheel_rear_helix_20;
               break;

            case TURBINE_22:
               resourceId = R.drawable.model_x_hero_wheel_rear_22;
               break;

            case TURBINE_DARK_22:
               resourceId = R.drawable.model_x_hero_wheel_rear_dark_22;
               break;

            // UNKNOWN and TWO_TONE_20 have no case in this method and land here, keeping the
            // model-based fallback. A new WheelType constant that needs its own image needs a case
            // here and in both sibling helpers.
            default:
               break;
         }
         return resourceId;
      }

      /**
       * Front-view version of heroRearResourceId, with the same fallback and the same wheel
       * groups, built from the front drawables.
       */
      public static int heroFrontResourceId(VehicleData vd) {
         // Same fallback as the rear helper: the S image when isModelS is true, otherwise the X
         // image, and the S2 image replaces either when isModelS2016 is true.
         int resourceId = vd.isModelS() ? R.drawable.model_s_hero_wheel_front_19 : R.drawable.model_x_hero_wheel_front_19;
         resourceId = vd.isModelS2016() ? R.drawable.model_s2_hero_wheel_front_19 : resourceId;

         switch (vd.getWheelType()) {
            case BASE_19:
               // The final else has no isModelX test, unlike the rear helper. When all three flags
               // are false it still picks the X image, which is also what the fallback above would
               // have given.
               if (vd.isModelS())
                  resourceId = R.drawable.model_s_hero_wheel_front_19;
               else if (vd.isModelS2016())
                  resourceId = R.drawable.model_s2_hero_wheel_front_19;
               else
                  resourceId = R.drawable.model_x_hero_wheel_front_19;

               break;

            case SILVER_21_EURO:
               //$FALL-THROUGH$
            case SILVER_21:
               //$FALL-THROUGH$
            case SUPER_21_SILVER:
               resourceId = R.drawable.model_s_hero_wheel_front_21;
               break;

            case CHARCOAL_21:
               //$FALL-THROUGH$
            case CHARCOAL_21_EURO:
               //$FALL-THROUGH$
            case SUPER_21_GRAY:
               resourceId = R.drawable.model_s_hero_wheel_front_21_dark;
               break;

            case AERO_19:
               resourceId = R.drawable.model_s_hero_wheel_front_aero;
               break;

            case TURBINE_19:
               resourceId = R.drawable.model_s_hero_wheel_front_turbine;
               break;

            case TURBINE_19_CHARCOAL:
               resourceId = R.drawable.model_s_hero_wheel_front_turbine_dark;
               break;

            case AEROTURBINE_19: // Uses the Model S 2016 base 19 image
               resourceId = R.drawable.model_s2_hero_wheel_front_19;
               break;

            case DARK_20:
               resourceId = R.drawable.model_x_hero_wheel_front_dark_20;
               break;

            case TURBINE_20:
               resourceId = R.drawable.model_x_hero_wheel_front_20;
               break;

            case HELIX_20:
               resourceId = R.drawable.model_x_hero_wheel_front_helix_20;
               break;

            case TURBINE_22:
               resourceId = R.drawable.model_x_hero_wheel_front_22;
               break;

            case TURBINE_DARK_22:
               resourceId = R.drawable.model_x_hero_wheel_front_22_dark;
               break;

            // UNKNOWN and TWO_TONE_20 reach this branch and keep the fallback image.
            default:
               break;
         }

         return resourceId;
      }

      /**
       * Side-view counterpart of the two hero helpers, using the same fallback rules and the same
       * wheel groups, but built from the side drawables.
       */
      public static int sideResourceId(VehicleData vd) {
         // model_s_side_wheel_base_19 when isModelS is true, otherwise the X base image. The S2
         // base image replaces either one when isModelS2016 is true.
         int resourceId = vd.isModelS() ? R.drawable.model_s_side_wheel_base_19 : R.drawable.model_x_side_wheel_base_19;
         resourceId = vd.isModelS2016() ? R.drawable.model_s2_side_wheel_base_19 : resourceId;

         switch (vd.getWheelType()) {
            case BASE_19:
               if (vd.isModelS())
                  resourceId = R.drawable.model_s_side_wheel_base_19;
               else if (vd.isModelS2016())
                  resourceId = R.drawable.model_s2_side_wheel_base_19;
               else
                  resourceId = R.drawable.model_x_side_wheel_base_19;
               break;

            case SILVER_21_EURO:
               //$FALL-THROUGH$
            case SILVER_21:
               //$FALL-THROUGH$
            case SUPER_21_SILVER:
               resourceId = R.drawable.model_s_side_wheel_21;
               break;

            case CHARCOAL_21:
               //$FALL-THROUGH$
            case CHARCOAL_21_EURO:
               //$FALL-THROUGH$
            case SUPER_21_GRAY:
               resourceId = R.drawable.model_s_side_wheel_21_dark;
               break;

            case AERO_19:
               resourceId = R.drawable.model_s_side_wheel_aero;
               break;

            case TURBINE_19:
               resourceId = R.drawable.model_s_side_wheel_turbine;
               break;

            case TURBINE_19_CHARCOAL:
               resourceId = R.drawable.model_s_side_wheel_turbine_dark;
               break;

            case AEROTURBINE_19: // Uses the Model S 2016 base 19 image
               resourceId = R.drawable.model_s2_side_wheel_base_19;
               break;

            case TURBINE_20:
               resourceId = R.drawable.model_x_side_wheel_turbine_20;
               break;

            case DARK_20:
               resourceId = R.drawable.model_x_side_wheel_dark_20;
               break;

            case HELIX_20:
               resourceId = R.drawable.model_x_side_wheel_helix_20;
               break;

            // This is the only one of the three helpers with a TWO_TONE_20 case, so that wheel
            // gets its own side image but the model fallback in both hero views.
            case TWO_TONE_20:
               resourceId = R.drawable.model_x_side_wheel_two_tone_20;
               break;

            case TURBINE_22:
               resourceId = R.drawable.model_x_side_wheel_turbine_22;
               break;

            case TURBINE_DARK_22:
               resourceId = R.drawable.model_x_side_wheel_turbine_dark_22;
               break;

            // Every constant other than UNKNOWN has a case in this switch, so only UNKNOWN reaches
            // here and keeps the model fallback.
            default:
               break;
         }

         return resourceId;
      }
   }

   /**
    * Plain constants with no wire string and no fromString: toString gives the declared name, for
    * example "Passed", and Passed is just one of the constants as far as this type goes.
    */
   public enum MobileHomeLinkCheckResult {
      Passed, NoHomeLinkNearby, LocationServicesUnavailable, PhoneLocationUnavailable, CarLocationUnavailable, DistanceTooGreat, LowAccuracy, MobileHomeLinkDisabled, HomelinkNotAvailable
   }

   /**
    * Shares several constant names with MobileHomeLinkCheckResult, such as Passed and
    * DistanceTooGreat, but it is a separate type, so a value of one is never equal to a value of
    * the other.
    */
   public enum AutoparkCheckResult {
      Passed, LocationServicesUnavailable, PhoneLocationUnavailable, CarLocationUnavailable, DistanceTooGreat, LowAccuracy, AutoparkInProgress, AutoparkNotAvailable, AutoparkDisabled, AutoparkNotReady, AutoparkAborting, AutoparkAppUpdateRequired, AutoparkCarUpdateRequired
   }

   /**
    * Error reasons carried as lowercase strings. PHONE_LOCATION_UNAVAILABLE travels as
    * "location_unavailable", without the word phone, so the string cannot be built from the
    * constant name. Always look the string up in the constants below.
    */
   public enum HomelinkError {
      NO_HOMELINK_NEARBY("no_homelink_nearby"), TOO_FAR_FROM_VEHICLE("too_far_from_vehicle"), ALREADY_SET("already_set"), MOBILE_HOMELINK_DISABLED(
            "mobile_homelink_disabled"), COMMAND_FAILED_TO_SEND("command_failed_to_send"),

      PHONE_LOCATION_UNAVAILABLE("location_unavailable"), LOCATION_SERVICES_DISABLED("location_services_disabled"),

      CAR_LOCATION_UNAVAILABLE("car_location_unavailable"), HOMELINK_UNAVAILABLE("homelink_unavailable"), SERVICE_DISCONNECTED("service_disconnected"),

      // Unknown
      UNKNOWN("unknown");

      // Constants
      private static final String HOMELINK_ERROR_NO_HOMELINK_NEARBY = "no_homelink_nearby";
      private static final String HOMELINK_ERROR_TOO_FAR_FROM_VEHICLE = "too_far_from_vehicle";
      private static final String HOMELINK_ERROR_ALREADY_SET = "already_set";
      private static final String HOMELINK_ERROR_MOBILE_HOMELINK_DISABLED = "mobile_homelink_disabled";
      private static final String HOMELINK_ERROR_COMMAND_FAILED_TO_SEND = "command_failed_to_send";

      private static final String HOMELINK_ERROR_PHONE_LOCATION_UNAVAILABLE = "location_unavailable";
      private static final String HOMELINK_ERROR_LOCATION_SERVICES_DISABLED = "location_services_disabled";

      private static final String HOMELINK_ERROR_CAR_LOCATION_UNAVAILABLE = "car_location_unavailable";
      private static final String HOMELINK_ERROR_HOMELINK_UNAVAILABLE = "homelink_unavailable";

      private static final String HOMELINK_SERVICE_DISCONNECTED = "service_disconnected";

      // Properties
      private final String errorString;

      /**
       * HomelinkError constructor
       * @param errorString
       */
      HomelinkError(String errorString) {
         this.errorString = errorString;
      }

      @Override
      public String toString() {
         return errorString;
      }

      // Helpers
      public static HomelinkError fromString(String errorString) {
         // Each test calls equalsIgnoreCase on a constant, so a null errorString gives UNKNOWN
         // rather than throwing. "unknown" has no test of its own and reaches UNKNOWN through the
         // final else, as does any string not listed.
         if (HOMELINK_ERROR_NO_HOMELINK_NEARBY.equalsIgnoreCase(errorString))
            return NO_HOMELINK_NEARBY;
         else if (HOMELINK_ERROR_TOO_FAR_FROM_VEHICLE.equalsIgnoreCase(errorString))
            return TOO_FAR_FROM_VEHICLE;
         else if (HOMELINK_ERROR_ALREADY_SET.equalsIgnoreCase(errorString))
            return ALREADY_SET;
         else if (HOMELINK_ERROR_MOBILE_HOMELINK_DISABLED.equalsIgnoreCase(errorString))
            return MOBILE_HOMELINK_DISABLED;
         else if (HOMELINK_ERROR_COMMAND_FAILED_TO_SEND.equalsIgnoreCase(errorString))
            return COMMAND_FAILED_TO_SEND;
         else if (HOMELINK_ERROR_PHONE_LOCATION_UNAVAILABLE.equalsIgnoreCase(errorString))
            return PHONE_LOCATION_UNAVAILABLE;
         else if (HOMELINK_ERROR_LOCATION_SERVICES_DISABLED.equalsIgnoreCase(errorString))
            return LOCATION_SERVICES_DISABLED;
         else if (HOMELINK_ERROR_CAR_LOCATION_UNAVAILABLE.equalsIgnoreCase(errorString))
            return CAR_LOCATION_UNAVAILABLE;
         else if (HOMELINK_ERROR_HOMELINK_UNAVAILABLE.equalsIgnoreCase(errorString))
            return HOMELINK_UNAVAILABLE;
         else if (HOMELINK_SERVICE_DISCONNECTED.equalsIgnoreCase(errorString))
            return SERVICE_DISCONNECTED;
         else
            return UNKNOWN;
      }

      // Getters from different object types
      /**
       * fromJSON is used to return a HomelinkError object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return HomelinkError
       */
      public static HomelinkError fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // Starts at UNKNOWN and replaces it only if getString returns. org.json's getString
         // throws JSONException when the key is missing, and a null jsonObject throws
         // NullPointerException. Both are caught by the catch of Exception, logged under
         // instanceName or TAG, and UNKNOWN is returned, so this method does not throw.
         HomelinkError rv = UNKNOWN;

         try {
            rv = HomelinkError.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "HomelinkError fromJSON", e.getCause());
         }

         return rv;
      }

      // Parcel helper
      public static HomelinkError deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "already_set", which gives ALREADY_SET. A
         // null or unlisted string gives UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * NO_ERROR, UNKNOWN_ERROR and UNKNOWN are three separate constants. The first two come only
    * from their own strings, "no_error" and "unknown_error". UNKNOWN is what fromString returns
    * for null or unmatched input, so an unrecognised string never maps to UNKNOWN_ERROR.
    * KEYFOB_BATTERY_LOW travels as "keyfob_low_battery", with the words in a different order from
    * the name.
    */
   public enum AutoparkError {
      NO_ERROR("no_error"), PLUGGED_IN("plugged_in"), TOO_FAR_FROM_VEHICLE("too_far_from_vehicle"), KEYFOB_NOT_PRESENT("keyfob_not_present"), KEYFOB_BATTERY_LOW(
            "keyfob_low_battery"), NOT_IN_PARK("not_in_park"), PUBLIC_ROAD(
                  "public_road"), TWELVE_VOLT_BATTERY("12_volt_battery"), PARK_SENSOR_FAULT("park_sensor_fault"), WAKE_UP_TIMEOUT("wake_up_timeout"), PANIC(
                        "panic"), NOT_STARTED_TIMEOUT("not_started_timeout"), ALREADY_SET("already_set"), MOBILE_AUTOPARK_DISABLED("mobile_autopark_disabled"), UNKNOWN_ERROR(
                              "unknown_error"),

      LOCATION_SERVICES_DISABLED("location_services_disabled"), PHONE_LOCATION_UNAVAILABLE("location_unavailable"), ABORT_FAILED(
            "abort_failed"), CAR_UPDATE_REQUIRED("car_update_required"), APP_UPDATE_REQUIRED("app_update_required"), START_AUTOPARK_CONNECTION_ERROR(
                  "start_autopark_connection_error"), ABORT_AUTOPARK_CONNECTION_ERROR("abort_autopark_connection_error"), MOVING_COMMAND_FAILED_TO_SEND(
                        "moving_command_failed_to_send"), ABORT_COMMAND_FAILED_TO_SEND("abort_command_failed_to_send"), SERVICE_DISCONNECTED(
                              "service_disconnected"), STOP_TIMEOUT_EXCEEDED("stop_timeout_exceeded"),

      CAR_LOCATION_UNAVAILABLE("car_location_unavailable"), AUTOPARK_NOT_READY("autopark_not_ready"), AUTOPARK_UNAVAILABLE("autopark_unavailable"),

      UNKNOWN("unknown");

      // Constants
      private static final String AUTOPARK_ERROR_NO_ERROR = "no_error";
      /**
       * Not all of these constant names use the AUTOPARK_ERROR_ prefix.
       * MOVING_COMMAND_FAILED_TO_SEND, for instance, is matched through
       * START_PARK_TARGET_COMMAND_FAILED_TO_SEND, so find an entry by its string value, not by its
       * name, when changing one.
       */
      private static final String AUTOPARK_START_AUTOPARK_CONNECTION_ERROR = "start_autopark_connection_error";
      private static final String AUTOPARK_ABORT_AUTOPARK_CONNECTION_ERROR = "abort_autopark_connection_error";
      private static final String AUTOPARK_ERROR_LOCATION_SERVICES_DISABLED = "location_services_disabled";
      private static final String AUTOPARK_ERROR_PHONE_LOCATION_UNAVAILABLE = "location_unavailable";
      private static final String AUTOPARK_ERROR_ABORT_FAILED = "abort_failed";
      private static final String AUTOPARK_ERROR_CAR_UPDATE_REQUIRED = "car_update_required";
      private static final String AUTOPARK_ERROR_APP_UPDATE_REQUIRED = "app_update_required";

      private static final String AUTOPARK_ERROR_PLUGGED_IN = "plugged_in";
      private static final String AUTOPARK_ERROR_TOO_FAR_FROM_VEHICLE = "too_far_from_vehicle";
      private static final String AUTOPARK_ERROR_KEYFOB_NOT_PRESENT = "keyfob_not_present";
      private static final String AUTOPARK_ERROR_KEYFOB_BATTERY_LOW = "keyfob_low_battery";
      private static final String AUTOPARK_ERROR_NOT_IN_PARK = "not_in_park";
      private static final String AUTOPARK_ERROR_PUBLIC_ROAD = "public_road";
      private static final String AUTOPARK_ERROR_TWELVE_VOLT_BATTERY = "12_volt_battery";
      private static final String AUTOPARK_ERROR_PARK_SENSOR_FAULT = "park_sensor_fault";
      private static final String AUTOPARK_ERROR_WAKE_UP_TIMEOUT = "wake_up_timeout";
      private static final String AUTOPARK_ERROR_PANIC = "panic";
      private static final String AUTOPARK_ERROR_NOT_STARTED_TIMEOUT = "not_started_timeout";
      private static final String AUTOPARK_ERROR_ALREADY_SET = "already_set";
      private static final String AUTOPARK_ERROR_MOBILE_AUTOPARK_DISABLED = "mobile_autopark_disabled";
      private static final String START_PARK_TARGET_COMMAND_FAILED_TO_SEND = "moving_command_failed_to_send";
      private static final String ABORT_PARK_TARGET_COMMAND_FAILED_TO_SEND = "abort_command_failed_to_send";
      private static final String AUTOPARK_SERVICE_DISCONNECTED = "service_disconnected";
      private static final String AUTOPARK_ERROR_STOP_TIMEOUT_EXCEEDED = "stop_timeout_exceeded";
      private static final String AUTOPARK_CAR_LOCATION_UNAVAILABLE = "car_location_unavailable";
      private static final String AUTOPARK_ERROR_NOT_READY = "autopark_not_ready";
      private static final String AUTOPARK_ERROR_UNAVAILABLE = "autopark_unavailable";
      private static final String AUTOPARK_ERROR_UNKNOWN_ERROR = "unknown_error";

      // Properties
      private final String errorString;

      /**
       * AutoparkError constructor
       * @param errorString
       */
      AutoparkError(String errorString) {
         this.errorString = errorString;
      }

      @Override
      public String toString() {
         return errorString;
      }

      // Static Helpers
      public static AutoparkError fromString(String errorString) {
         // Every constant except UNKNOWN has exactly one test in this chain, and the strings are
         // all distinct, so the order does not matter. A new constant needs both a string constant
         // above and a branch here; without the branch, its own toString output would come back as
         // UNKNOWN.
         if (AUTOPARK_ERROR_NO_ERROR.equalsIgnoreCase(errorString))
            return NO_ERROR;
         else if (AUTOPARK_START_AUTOPARK_CONNECTION_ERROR.equalsIgnoreCase(errorString))
            return START_AUTOPARK_CONNECTION_ERROR;
         else if (AUTOPARK_ABORT_AUTOPARK_CONNECTION_ERROR.equalsIgnoreCase(errorString))
            return ABORT_AUTOPARK_CONNECTION_ERROR;
         else if (AUTOPARK_ERROR_LOCATION_SERVICES_DISABLED.equalsIgnoreCase(errorString))
            return LOCATION_SERVICES_DISABLED;
         else if (AUTOPARK_ERROR_PHONE_LOCATION_UNAVAILABLE.equalsIgnoreCase(errorString))
            return PHONE_LOCATION_UNAVAILABLE;
         else if (AUTOPARK_ERROR_ABORT_FAILED.equalsIgnoreCase(errorString))
            return ABORT_FAILED;
         else if (AUTOPARK_ERROR_CAR_UPDATE_REQUIRED.equalsIgnoreCase(errorString))
            return CAR_UPDATE_REQUIRED;
         else if (AUTOPARK_ERROR_APP_UPDATE_REQUIRED.equalsIgnoreCase(errorString))
            return APP_UPDATE_REQUIRED;
         else if (AUTOPARK_ERROR_PLUGGED_IN.equalsIgnoreCase(errorString))
            return PLUGGED_IN;
         else if (AUTOPARK_ERROR_TOO_FAR_FROM_VEHICLE.equalsIgnoreCase(errorString))
            return TOO_FAR_FROM_VEHICLE;
         else if (AUTOPARK_ERROR_KEYFOB_NOT_PRESENT.equalsIgnoreCase(errorString))
            return KEYFOB_NOT_PRESENT;
         else if (AUTOPARK_ERROR_KEYFOB_BATTERY_LOW.equalsIgnoreCase(errorString))
            return KEYFOB_BATTERY_LOW;
         else if (AUTOPARK_ERROR_NOT_IN_PARK.equalsIgnoreCase(errorString))
            return NOT_IN_PARK;
         else if (AUTOPARK_ERROR_PUBLIC_ROAD.equalsIgnoreCase(errorString))
            return PUBLIC_ROAD;
         else if (AUTOPARK_ERROR_TWELVE_VOLT_BATTERY.equalsIgnoreCase(errorString))
            return TWELVE_VOLT_BATTERY;
         else if (AUTOPARK_ERROR_PARK_SENSOR_FAULT.equalsIgnoreCase(errorString))
            return PARK_SENSOR_FAULT;
         else if (AUTOPARK_ERROR_WAKE_UP_TIMEOUT.equalsIgnoreCase(errorString))
            return WAKE_UP_TIMEOUT;
         else if (AUTOPARK_ERROR_PANIC.equalsIgnoreCase(errorString))
            return PANIC;
         else if (AUTOPARK_ERROR_NOT_STARTED_TIMEOUT.equalsIgnoreCase(errorString))
            return NOT_STARTED_TIMEOUT;
         else if (AUTOPARK_ERROR_ALREADY_SET.equalsIgnoreCase(errorString))
            return ALREADY_SET;
         else if (AUTOPARK_ERROR_MOBILE_AUTOPARK_DISABLED.equalsIgnoreCase(errorString))
            return MOBILE_AUTOPARK_DISABLED;
         else if (START_PARK_TARGET_COMMAND_FAILED_TO_SEND.equalsIgnoreCase(errorString))
            return MOVING_COMMAND_FAILED_TO_SEND;
         else if (ABORT_PARK_TARGET_COMMAND_FAILED_TO_SEND.equalsIgnoreCase(errorString))
            return ABORT_COMMAND_FAILED_TO_SEND;
         else if (AUTOPARK_SERVICE_DISCONNECTED.equalsIgnoreCase(errorString))
            return SERVICE_DISCONNECTED;
         else if (AUTOPARK_ERROR_STOP_TIMEOUT_EXCEEDED.equalsIgnoreCase(errorString))
            return STOP_TIMEOUT_EXCEEDED;
         else if (AUTOPARK_CAR_LOCATION_UNAVAILABLE.equalsIgnoreCase(errorString))
            return CAR_LOCATION_UNAVAILABLE;
         else if (AUTOPARK_ERROR_NOT_READY.equalsIgnoreCase(errorString))
            return AUTOPARK_NOT_READY;
         else if (AUTOPARK_ERROR_UNAVAILABLE.equalsIgnoreCase(errorString))
            return AUTOPARK_UNAVAILABLE;
         else if (AUTOPARK_ERROR_UNKNOWN_ERROR.equalsIgnoreCase(errorString))
            return UNKNOWN_ERROR;
         else
            return UNKNOWN;
      }

      /** Getters from different object types **/
      /**
       * fromJSON is used to return a AutoparkError object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return AutoparkError
       */
      public static AutoparkError fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // Same contract as HomelinkError.fromJSON: a missing key or a null jsonObject is caught
         // and logged under instanceName or TAG, and UNKNOWN is returned.
         AutoparkError rv = UNKNOWN;

         try {
            rv = AutoparkError.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "AutoparkError fromJSON", e.getCause());
         }

         return rv;
      }

      // Parcel helper
      public static AutoparkError deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "panic", which gives PANIC. Anything
         // unlisted, or null, gives UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * Autopark state strings. OPERATING_HOMELINK travels as "opening_gate", so its string cannot be
    * derived from the constant name. UNKNOWN has no string constant of its own and is reached only
    * through fromString's final else or fromJSON's starting value.
    */
   public enum AutoparkState {
      UNAVAILABLE("unavailable"), STANDBY("standby"), PREPARING("preparing"), ABORTING("aborting"), PAUSED("paused"), RESUMING("resuming"), READY(
            "ready"), FORWARD_READY("forward_ready"), REVERSE_READY("reverse_ready"), PANIC("panic"), ACTIVE_FORWARD("active_forward"), ACTIVE_REVERSE(
                  "active_reverse"), APP_UPDATE_REQUIRED("app_update_required"), CAR_UPDATE_REQUIRED("car_update_required"), OPERATING_HOMELINK(
                        "opening_gate"), DISABLED("disabled"),

      UNKNOWN("unknown");

      // Constants
      private static final String STATE_UNAVAILABLE = "unavailable";
      private static final String STATE_STANDBY = "standby";
      private static final String STATE_PREPARING = "preparing";
      private static final String STATE_ABORTING = "aborting";
      private static final String STATE_PAUSED = "paused";
      private static final String STATE_RESUMING = "resuming";
      private static final String STATE_READY = "ready";
      private static final String STATE_FORWARD_READY = "forward_ready";
      private static final String STATE_REVERSE_READY = "reverse_ready";
      private static final String STATE_PANIC = "panic";
      private static final String STATE_ACTIVE_FORWARD = "active_forward";
      private static final String STATE_ACTIVE_REVERSE = "active_reverse";
      private static final String STATE_APP_UPDATE_REQUIRED = "app_update_required";
      private static final String STATE_CAR_UPDATE_REQUIRED = "car_update_required";
      private static final String STATE_OPERATING_HOMELINK = "opening_gate";
      private static final String STATE_DISABLED = "disabled";

      // Properties
      private final String state;

      /**
       * AutoparkState constructor
       * @param state
       */
      AutoparkState(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static AutoparkState fromString(String stateStr) {
         // ABORTING is tested last, out of declaration order. Since every string is distinct, that
         // order does not change any result. Each of the sixteen constants other than UNKNOWN has
         // one test. Null, "unknown" and any other input fall through to UNKNOWN.
         if (STATE_UNAVAILABLE.equalsIgnoreCase(stateStr))
            return UNAVAILABLE;
         else if (STATE_STANDBY.equalsIgnoreCase(stateStr))
            return STANDBY;
         else if (STATE_PREPARING.equalsIgnoreCase(stateStr))
            return PREPARING;
         else if (STATE_PAUSED.equalsIgnoreCase(stateStr))
            return PAUSED;
         else if (STATE_RESUMING.equalsIgnoreCase(stateStr))
            return RESUMING;
         else if (STATE_READY.equalsIgnoreCase(stateStr))
            return READY;
         else if (STATE_FORWARD_READY.equalsIgnoreCase(stateStr))
            return FORWARD_READY;
         else if (STATE_REVERSE_READY.equalsIgnoreCase(stateStr))
            return REVERSE_READY;
         else if (STATE_PANIC.equalsIgnoreCase(stateStr))
            return PANIC;
         else if (STATE_ACTIVE_FORWARD.equalsIgnoreCase(stateStr))
            return ACTIVE_FORWARD;
         else if (STATE_ACTIVE_REVERSE.equalsIgnoreCase(stateStr))
            return ACTIVE_REVERSE;
         else if (STATE_OPERATING_HOMELINK.equalsIgnoreCase(stateStr))
            return OPERATING_HOMELINK;
         else if (STATE_APP_UPDATE_REQUIRED.equalsIgnoreCase(stateStr))
            return APP_UPDATE_REQUIRED;
         else if (STATE_CAR_UPDATE_REQUIRED.equalsIgnoreCase(stateStr))
            return CAR_UPDATE_REQUIRED;
         else if (STATE_DISABLED.equalsIgnoreCase(stateStr))
            return DISABLED;
         else if (STATE_ABORTING.equalsIgnoreCase(stateStr))
            return ABORTING;
         else
            return UNKNOWN;
      }

      // Getters from different object types
      /**
       * fromJSON is used to return a AutoparkState object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return AutoparkState
       */
      public static AutoparkState fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // Starts at UNKNOWN and keeps it if the key is missing or jsonObject is null; the
         // exception is caught and logged under instanceName or TAG, so the method does not throw.
         AutoparkState rv = UNKNOWN;

         try {
            rv = AutoparkState.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "AutoparkState fromJSON", e.getCause());
         }

         return rv;
      }

      // Parcel helper
      public static AutoparkState deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "opening_gate", which gives
         // OPERATING_HOMELINK. Unlisted strings and null give UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * Outbound only: toString yields "start_forward", "start_reverse" or "abort". There is no
    * fromString and no UNKNOWN constant, so every value of this type is one of those three.
    */
   public enum AutoparkCommand {
      START_FORWARD("start_forward"), START_REVERSE("start_reverse"), ABORT("abort");

      // Properties
      private final String action;

      /**
       * AutoparkCommand constructor
       * @param action
       */
      AutoparkCommand(String action) {
         this.action = action;
      }

      @Override
      public String toString() {
         return action;
      }
   }

   /**
    * Plain constants without strings. NONE is a real constant rather than null, so a switch over
    * this type can handle the no-action case without a separate null check.
    */
   public enum AutoparkAction {
      ATTEMPT_START_FORWARD, ATTEMPT_START_REVERSE, ATTEMPT_ABORT, NONE
   }

   /**
    * Three wire strings, "online", "waking" and "asleep". Any other input, including null, the
    * string "unknown", or a missing key in fromJSON, becomes UNKNOWN.
    */
   public enum SleepState {
      ONLINE("online"), WAKING("waking"), ASLEEP("asleep"),

      UNKNOWN("unknown");

      // Constants
      private static final String SLEEP_STATE_ONLINE = "online";
      private static final String SLEEP_STATE_WAKING = "waking";
      private static final String SLEEP_STATE_ASLEEP = "asleep";

      // Properties
      private final String state;

      /**
       * SleepState constructor
       * @param state
       */
      SleepState(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static SleepState fromString(String stateStr) {
         // Tests call equalsIgnoreCase on the constants, so "ONLINE" gives ONLINE and a null
         // stateStr gives UNKNOWN without throwing.
         if (SLEEP_STATE_ONLINE.equalsIgnoreCase(stateStr))
            return ONLINE;
         else if (SLEEP_STATE_WAKING.equalsIgnoreCase(stateStr))
            return WAKING;
         else if (SLEEP_STATE_ASLEEP.equalsIgnoreCase(stateStr))
            return ASLEEP;
         else
            return UNKNOWN;
      }

      // Getters from different object types
      /**
       * fromJSON is used to return a SleepState object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return SleepState
       */
      public static SleepState fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // Same contract as the other keyed fromJSON methods, but the caught exception itself is
         // passed to Log.e as the throwable, so its stack trace is logged.
         SleepState rv = UNKNOWN;

         try {
            rv = SleepState.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "SleepState fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static SleepState deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "asleep", which gives ASLEEP. Null or
         // unlisted strings give UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * Paint color strings. NEW_RED carries "red" while RED carries "sigred", so the string "red"
    * resolves to NEW_RED, not to the constant named RED. toStringWithDefault and the input
    * "default" both land on RED.
    */
   public enum VehicleColor {
      BLACK("black"), BLUE("blue"), BROWN("brown"), GREY("grey"), GREEN("green"), NEW_RED("red"), PEARL_WHITE("pearl"), RED("sigred"), SILVER("silver"), STEEL_GREY("grey"), WHITE(
            "white"), SIG_BLUE("signatureblue"), METALLIC_BLACK("metallicblack"), TITANIUM_COPPER("titaniumcopper"),

      UNKNOWN("unknown");

      // Constants
      private static final String VEHICLE_COLOR_VALUE_BLACK = "black";
      private static final String VEHICLE_COLOR_VALUE_BLUE = "blue";
      private static final String VEHICLE_COLOR_VALUE_BROWN = "brown";
      private static final String VEHICLE_COLOR_VALUE_GREY = "grey";
      private static final String VEHICLE_COLOR_VALUE_GREEN = "green";
      private static final String VEHICLE_COLOR_VALUE_NEW_RED = "red";
      private static final String VEHICLE_COLOR_VALUE_PEARL_WHITE = "pearl";
      private static final String VEHICLE_COLOR_VALUE_RED = "sigred";
      private static final String VEHICLE_COLOR_VALUE_SILVER = "silver";
      private static final String VEHICLE_COLOR_VALUE_STEEL_GREY = "grey";
      private static final String VEHICLE_COLOR_VALUE_WHITE = "white";
      private static final String VEHICLE_COLOR_VALUE_SIG_BLUE = "signatureblue";
      private static final String VEHICLE_COLOR_VALUE_METALLIC_BLACK = "metallicblack";
      private static final String VEHICLE_COLOR_VALUE_TITANIUM_COPPER = "titaniumcopper";
      private static final String VEHICLE_COLOR_VALUE_UNKNOWN = "unknown";

      // Properties
      private final String state;

      /**
       * VehicleColor constructor
       * @param state
       */
      VehicleColor(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      /**
       * UNKNOWN returns RED's string "sigred", not "red", which belongs to NEW_RED. Every other
       * value returns its own string.
       */
      public String toStringWithDefault() {
         if (!state.equals(UNKNOWN.toString())) {
            return state;
         } else {
            return RED.toString();
         }
      }

      // Helpers

      /** Getters from different object types **/
      public static VehicleColor fromString(String stateStr) {
         // Besides the color strings, the literal "default", in any case, returns RED. Null and
         // anything else give UNKNOWN, because each test calls equalsIgnoreCase on a constant.
         if (VEHICLE_COLOR_VALUE_BLACK.equalsIgnoreCase(stateStr))
            return BLACK;
         else if (VEHICLE_COLOR_VALUE_BLUE.equalsIgnoreCase(stateStr))
            return BLUE;
         else if (VEHICLE_COLOR_VALUE_BROWN.equalsIgnoreCase(stateStr))
            return BROWN;
         else if (VEHICLE_COLOR_VALUE_GREY.equalsIgnoreCase(stateStr))
            return GREY;
         else if (VEHICLE_COLOR_VALUE_GREEN.equalsIgnoreCase(stateStr))
            return GREEN;
         else if (VEHICLE_COLOR_VALUE_NEW_RED.equalsIgnoreCase(stateStr))
            return NEW_RED;
         else if (VEHICLE_COLOR_VALUE_PEARL_WHITE.equalsIgnoreCase(stateStr))
            return PEARL_WHITE;
         else if (VEHICLE_COLOR_VALUE_RED.equalsIgnoreCase(stateStr))
            return RED;
         else if (VEHICLE_COLOR_VALUE_SILVER.equalsIgnoreCase(stateStr))
            return SILVER;
         else if (VEHICLE_COLOR_VALUE_STEEL_GREY.equalsIgnoreCase(stateStr))
            return STEEL_GREY;
         else if (VEHICLE_COLOR_VALUE_WHITE.equalsIgnoreCase(stateStr))
            return WHITE;
         else if (VEHICLE_COLOR_VALUE_SIG_BLUE.equalsIgnoreCase(stateStr))
            return SIG_BLUE;
         else if (VEHICLE_COLOR_VALUE_METALLIC_BLACK.equalsIgnoreCase(stateStr))
            return METALLIC_BLACK;
         else if (VEHICLE_COLOR_VALUE_TITANIUM_COPPER.equalsIgnoreCase(stateStr))
            return TITANIUM_COPPER;
         else if ("default".equalsIgnoreCase(stateStr))
            return RED;
         else
            return UNKNOWN;
      }

      /** Getters from different object types **/
      public static VehicleColor fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // Same contract as the other keyed fromJSON methods: a missing key or a null jsonObject
         // is caught and logged, and UNKNOWN is returned. A stored value of "default" becomes RED
         // through fromString.
         VehicleColor rv = UNKNOWN;

         try {
            rv = VehicleColor.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "VehicleColor mergeJSON", e);
         }

         return rv;
      }

      /**
       * Derive a VehicleColor from the supplied option list
       * @param options array of options
       * @param defaultColor VehicleColor default color
       * @return VehicleColor
       */
      public static VehicleColor fromOptions(String[] options, VehicleColor defaultColor) {
         // The first eleven codes break, so the earliest matching one wins. PPSB, PMBL and PPTI
         // assign without breaking, so a later code overrides them. Example: {"PPSB", "PBSB"}
         // first sets SIG_BLUE, then PBSB sets BLACK and stops, giving BLACK. {"PPSB", "PPTI"}
         // ends with TITANIUM_COPPER, the last of the three seen. With no color code, the default
         // is returned.
         VehicleColor newColor = defaultColor;

         // Codes are compared ignoring case. A null array or a null entry throws
         // NullPointerException, because each entry is dereferenced.
         for (String option : options) {
            if (option.equalsIgnoreCase("PBSB")) {
               newColor = BLACK;
               break;
            } else if (option.equalsIgnoreCase("PMMB")) {
               newColor = BLUE;
               break;
            } else if (option.equalsIgnoreCase("PMAB")) {
               newColor = BROWN;
               break;
            } else if (option.equalsIgnoreCase("PMTG")) {
               newColor = GREY;
               break;
            } else if (option.equalsIgnoreCase("PMSG")) {
               newColor = GREEN;
               break;
            } else if (option.equalsIgnoreCase("PMMR")) {
               newColor = NEW_RED;
               break;
            } else if (option.equalsIgnoreCase("PPSW")) {
               newColor = PEARL_WHITE;
               break;
            } else if (option.equalsIgnoreCase("PPSR")) {
               newColor = RED;
               break;
            } else if (option.equalsIgnoreCase("PMSS")) {
               newColor = SILVER;
               break;
            } else if (option.equalsIgnoreCase("PMNG")) {
               newColor = STEEL_GREY;
               break;
            } else if (option.equalsIgnoreCase("PBCW")) {
               newColor = WHITE;
               break;
            } else if (option.equalsIgnoreCase("PPSB")) {
               newColor = SIG_BLUE;
            } else if (option.equalsIgnoreCase("PMBL")) {
               newColor = METALLIC_BLACK;
            } else if (option.equalsIgnoreCase("PPTI")) {
               newColor = TITANIUM_COPPER;
            }
         }

         return newColor;
      }

      /**
       * Wraps the color in a new VehicleColorData on every call, so two calls with the same color
       * return distinct objects.
       */
      public static VehicleColorData colorDataForColor(VehicleColor vehicleColor) {
         return new VehicleColorData(vehicleColor);
      }

      // Parcel helper
      public static VehicleColor deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "sigred", which gives RED. Null and unlisted
         // strings give UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * Gear position carried as one uppercase letter. The matching constants below are lowercase,
    * which works only because every comparison in this enum uses equalsIgnoreCase.
    */
   public enum ShiftState {
      PARK("P"), NEUTRAL("N"), DRIVE("D"), REVERSE("R"),

      UNKNOWN("U");

      // Constants
      private static final String SHIFT_STATE_VALUE_PARK = "p";
      private static final String SHIFT_STATE_VALUE_NEUTRAL = "n";
      private static final String SHIFT_STATE_VALUE_DRIVE = "d";
      private static final String SHIFT_STATE_VALUE_REVERSE = "r";
      private static final String SHIFT_STATE_VALUE_UNKNOWN = "u";

      // Properties
      private final String state;

      /**
       * ShiftState constructor
       * @param state
       */
      ShiftState(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      /**
       * getUIGearLetter returns the gear letter to show in the UI; an unknown state shows as park.
       * @return Shift State
       */
      public String getUIGearLetter() {
         // Tests the state string rather than comparing this with UNKNOWN. That gives the same
         // answer because only UNKNOWN holds "U". Example: DRIVE returns "D", and UNKNOWN returns
         // PARK's "P".
         return state.equalsIgnoreCase(SHIFT_STATE_VALUE_UNKNOWN) ? PARK.toString() : state;
      }

      // Helpers
      public static ShiftState fromString(String stateStr) {
         // Here stateStr is the receiver of each equalsIgnoreCase, unlike most fromString methods
         // in this file, so the leading null test is what keeps a null input from throwing
         // NullPointerException. "u" has no test and reaches UNKNOWN through the last branch, as
         // does any other letter.
         return (stateStr == null) ? UNKNOWN
               : stateStr.equalsIgnoreCase(SHIFT_STATE_VALUE_PARK) ? PARK
                     : stateStr.equalsIgnoreCase(SHIFT_STATE_VALUE_NEUTRAL) ? NEUTRAL
                           : stateStr.equalsIgnoreCase(SHIFT_STATE_VALUE_DRIVE) ? DRIVE
                                 : stateStr.equalsIgnoreCase(SHIFT_STATE_VALUE_REVERSE) ? REVERSE : UNKNOWN;
      }

      /** Getters from different object types **/
      public static ShiftState fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned. A
         // present value such as "R" gives REVERSE.
         ShiftState rv = UNKNOWN;

         try {
            rv = ShiftState.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "ShiftState fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static ShiftState deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "N", which gives NEUTRAL. Null gives UNKNOWN
         // through fromString's null test.
         return fromString(parcel.readString());
      }
   }

   /**
    * Roof finish strings. fromOptions can produce COLOR, BLACK or GLASS but never NONE, which only
    * comes from the string "none". needsPaint treats UNKNOWN like the painted finishes.
    */
   public enum RoofType {
      COLOR("color"), GLASS("glass"), BLACK("black"), NONE("none"),

      UNKNOWN("unknown");

      // Constants
      private static final String ROOF_TYPE_VALUE_COLOR = "color";
      private static final String ROOF_TYPE_VALUE_GLASS = "glass";
      private static final String ROOF_TYPE_VALUE_BLACK = "black";
      private static final String ROOF_TYPE_VALUE_NONE = "none";
      private static final String ROOF_TYPE_VALUE_UNKNOWN = "unknown";

      // Properties
      private final String state;

      /**
       * RoofType constructor
       * @param state
       */
      RoofType(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static RoofType fromString(String stateStr) {
         // Each test calls equalsIgnoreCase on a constant, so null gives UNKNOWN without throwing,
         // and "GLASS" gives GLASS.
         if (ROOF_TYPE_VALUE_COLOR.equalsIgnoreCase(stateStr))
            return COLOR;
         else if (ROOF_TYPE_VALUE_GLASS.equalsIgnoreCase(stateStr))
            return GLASS;
         else if (ROOF_TYPE_VALUE_BLACK.equalsIgnoreCase(stateStr))
            return BLACK;
         else if (ROOF_TYPE_VALUE_NONE.equalsIgnoreCase(stateStr))
            return NONE;
         else if (ROOF_TYPE_VALUE_UNKNOWN.equalsIgnoreCase(stateStr))
            return UNKNOWN;
         else
            return UNKNOWN;
      }

      /** Getters from different object types **/
      public static RoofType fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned.
         RoofType rv = UNKNOWN;

         try {
            rv = RoofType.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "RoofType fromJSON", e);
         }

         return rv;
      }

      /**
       * fromOptions is used to obtain the RoofType from a set of options
       * @param options
       * @param defaultRoofType
       * @return RoofType
       */
      public static RoofType fromOptions(String[] options, RoofType defaultRoofType) {
         // Codes are compared with equals, so matching is case-sensitive, unlike the other
         // fromOptions methods: "RFBC" gives COLOR but "rfbc" is skipped. The first of the three
         // codes found ends the scan. With none present, the default is returned. A null array or
         // a null entry throws NullPointerException.
         RoofType newRoofType = defaultRoofType;

         for (String option : options) {
            if (option.equals("RFBC")) {
               newRoofType = COLOR;
               break;
            } else if (option.equals("RFBK")) {
               newRoofType = BLACK;
               break;
            } else if (option.equals("RFPO")) {
               newRoofType = GLASS;
               break;
            }
         }

         return newRoofType;
      }

      /**
       * needsPaint tells whether the roof type needs to be painted
       * @param roofType
       * @return boolean
       */
      public static boolean needsPaint(RoofType roofType) {
         // COLOR, BLACK and UNKNOWN return true, so a roof whose type was not recognised is
         // treated as one that needs paint. GLASS and NONE return false. A null roofType throws
         // NullPointerException, because switching on a null enum reference does.
         switch (roofType) {
            case COLOR:
               //$FALL-THROUGH$
            case BLACK:
               //$FALL-THROUGH$
            case UNKNOWN:
               return true;

            default:
               return false;
         }
      }

      // Parcel helper
      public static RoofType deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "black", which gives BLACK. Null and unlisted
         // strings give UNKNOWN.
         return fromString(parcel.readString());
      }
   }

   /**
    * UNKNOWN is declared first here, so its ordinal is 0, unlike most enums in this file where
    * UNKNOWN comes last. fromPercent derives a state from a number without going through any
    * string.
    */
   public enum SunroofState {
      UNKNOWN("unknown"), OPEN("open"), CLOSED("closed"), MOVING("moving"), VENT("vent"), CALIBRATING("calibrating");

      // Constants
      private static final String STATE_OPEN = "open";
      private static final String STATE_CLOSED = "closed";
      private static final String STATE_MOVING = "moving";
      private static final String STATE_VENT = "vent";
      private static final String STATE_CALIBRATING = "calibrating";

      // Properties
      private final String state;

      /**
       * SunroofState constructor
       * @param state
       */
      SunroofState(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static SunroofState fromString(String stateStr) {
         // Each test calls equalsIgnoreCase on a constant, so null gives UNKNOWN without throwing.
         // "unknown" has no test and reaches UNKNOWN through the final else.
         if (STATE_OPEN.equalsIgnoreCase(stateStr))
            return OPEN;
         else if (STATE_CLOSED.equalsIgnoreCase(stateStr))
            return CLOSED;
         else if (STATE_MOVING.equalsIgnoreCase(stateStr))
            return MOVING;
         else if (STATE_VENT.equalsIgnoreCase(stateStr)) {
            return VENT;
         }
         else if (STATE_CALIBRATING.equalsIgnoreCase(stateStr)) {
            return CALIBRATING;
         }
         else {
            return UNKNOWN;
         }

      }

      /**
       * A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned. A
       * present value such as "vent" gives VENT.
       */
      public static SunroofState fromJSON(JSONObject jsonObject, String name, String instanceName) {
         SunroofState rv = UNKNOWN;

         try {
            rv = SunroofState.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "SunroofState fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static SunroofState deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "calibrating", which gives CALIBRATING. Null
         // gives UNKNOWN.
         return fromString(parcel.readString());
      }

      /**
       * Only 0 gives CLOSED. 1 through 8 give VENT and anything above 8 gives OPEN, so 8 is VENT
       * and 9 is OPEN. A negative input is not rejected and, being at most 8, gives VENT. MOVING,
       * CALIBRATING and UNKNOWN never come from this method.
       */
      public static SunroofState fromPercent(int percent) {
         return percent == 0 ? CLOSED : (percent <= 8 ? VENT : OPEN);
      }
   }

   /**
    * Outbound command strings only, with no fromString. CLOSE sends "close" while
    * SunroofState.CLOSED reads "closed", so command strings and state strings cannot be swapped
    * for one another.
    */
   public enum SunroofCommand {
      OPEN("open"), CLOSE("close"), VENT("vent"), MOVE("move"), STOP("stop");

      // Properties
      private final String state;

      /**
       * SunroofCommand constructor
       * @param state
       */
      SunroofCommand(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }
   }

   /**
    * Charging status strings in capitalised form, such as "NotCharging", matched ignoring case.
    * SUPERCHARGING can come either from its own string or from fromJSON promoting CHARGING based
    * on the charger type.
    */
   public enum ChargeState {
      NOT_CHARGING("NotCharging"), PENDING("Pending"), CHARGING("Charging"), SUPERCHARGING("Supercharging"), STOPPED(
            "Stopped"), STARTING("Starting"), COMPLETE("Complete"), DISCONNECTED("Disconnected"),

      UNKNOWN("Unknown");

      // Constants
      private static final String CHARGE_STATE_VALUE_NOT_CHARGING = "NotCharging";
      private static final String CHARGE_STATE_VALUE_PENDING = "Pending";
      private static final String CHARGE_STATE_VALUE_CHARGING = "Charging";
      private static final String CHARGE_STATE_VALUE_SUPERCHARGING = "Supercharging";
      private static final String CHARGE_STATE_VALUE_STOPPED = "Stopped";
      private static final String CHARGE_STATE_VALUE_STARTING = "Starting";
      private static final String CHARGE_STATE_VALUE_COMPLETE = "Complete";
      private static final String CHARGE_STATE_VALUE_DISCONNECTED = "Disconnected";

      // Properties
      private final String state;

      /**
       * ChargeState constructor
       * @param state
       */
      ChargeState(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      /**
       * toGUIString is used to get the GUI string representation of ChargeState.
       * @param resources The current Resources object.
       * @return ChargeState String
       */
      public String toGUIString(Resources resources) {
         // Tests the state string in a fixed order and returns the matching localized string from
         // the Resources passed in. Example: SUPERCHARGING gives charge_state_supercharging.
         // UNKNOWN's "Unknown" has no test and falls through to charge_state_unknown.
         return state.equalsIgnoreCase(CHARGE_STATE_VALUE_NOT_CHARGING) ? resources.getString(R.string.charge_state_not_charging)
               : state.equalsIgnoreCase(CHARGE_STATE_VALUE_PENDING) ? resources.getString(R.string.charge_state_pending)
                     : state.equalsIgnoreCase(CHARGE_STATE_VALUE_CHARGING) ? resources.getString(R.string.charge_state_charging)
                           : state.equalsIgnoreCase(CHARGE_STATE_VALUE_SUPERCHARGING) ? resources.getString(R.string.charge_state_supercharging)
                                 : state.equalsIgnoreCase(CHARGE_STATE_VALUE_STOPPED) ? resources.getString(R.string.charge_state_stopped)
                                       : state.equalsIgnoreCase(CHARGE_STATE_VALUE_COMPLETE) ? resources.getString(R.string.charge_state_complete)
                                             : state.equalsIgnoreCase(CHARGE_STATE_VALUE_DISCONNECTED) ? resources.getString(R.string.charge_state_disconnected)
                                                   : state.equalsIgnoreCase(CHARGE_STATE_VALUE_STARTING) ? resources.getString(R.string.charge_state_starting)
                                                         : resources.getString(R.string.charge_state_unknown);
      }

      // Helpers
      public static ChargeState fromString(String stateStr) {
         // Like ShiftState.fromString, the input is the receiver of equalsIgnoreCase, so the
         // explicit null test is required. "charging" in any case gives CHARGING and never
         // SUPERCHARGING, which only "Supercharging" or fromJSON produce.
         return (stateStr == null) ? UNKNOWN
               : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_NOT_CHARGING) ? NOT_CHARGING
                     : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_DISCONNECTED) ? DISCONNECTED
                           : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_PENDING) ? PENDING
                                 : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_CHARGING) ? CHARGING
                                       : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_SUPERCHARGING) ? SUPERCHARGING
                                             : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_STOPPED) ? STOPPED
                                                   : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_COMPLETE) ? COMPLETE
                                                         : stateStr.equalsIgnoreCase(CHARGE_STATE_VALUE_STARTING) ? STARTING : UNKNOWN;
      }

      /** Getters from different object types **/
      public static ChargeState fromJSON(JSONObject jsonObject, String key, String chargerType, String instanceName) {
         // isNull is true both for a missing key and for an explicit JSON null, so either case
         // gives UNKNOWN without calling getString and without throwing. Example:
         // {"charging_state": "Charging"} read with key charging_state and chargerType equal to
         // FAST_CHARGER_TYPE_TESLA gives SUPERCHARGING. With any other non-null chargerType, it
         // stays CHARGING.
         ChargeState rv = UNKNOWN;

         try {
            rv = !jsonObject.isNull(key) && jsonObject.has(key) ? ChargeState.fromString(jsonObject.getString(key)) : UNKNOWN;

            // Special handling for Supercharger
            if (rv == CHARGING && chargerType.equals(FAST_CHARGER_TYPE_TESLA))
               rv = SUPERCHARGING;
         } catch (Exception e) {
            // chargerType is dereferenced only once rv is CHARGING, so a null chargerType throws
            // at that point. The NullPointerException lands here with rv already set to CHARGING,
            // and that is what the method returns. A null jsonObject also lands here, leaving
            // UNKNOWN.
            Log.e(instanceName != null ? instanceName : TAG, "ChargeState fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static ChargeState deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "Complete", which gives COMPLETE. Null gives
         // UNKNOWN through the explicit null test in fromString.
         return fromString(parcel.readString());
      }
   }

   /**
    * Range display strings "Rated", "Projected" and "Ideal". defaultRangeDisplay can replace
    * UNKNOWN with RANGE_DISPLAY_DEFAULT, which is RATED.
    */
   public enum RangeDisplay {
      RATED("Rated"), PROJECTED("Projected"), IDEAL("Ideal"),

      UNKNOWN("unknown");

      // Constants
      private static final String RANGE_DISPLAY_VALUE_RATED = "Rated";
      private static final String RANGE_DISPLAY_VALUE_PROJECTED = "Projected";
      private static final String RANGE_DISPLAY_VALUE_IDEAL = "Ideal";

      // Properties
      private final String state;

      /**
       * RangeDisplay constructor
       * @param state
       */
      RangeDisplay(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static RangeDisplay fromString(String stateStr) {
         // Each test calls equalsIgnoreCase on a constant, so "ideal" gives IDEAL and null gives
         // UNKNOWN without throwing.
         if (RANGE_DISPLAY_VALUE_RATED.equalsIgnoreCase(stateStr))
            return RATED;
         else if (RANGE_DISPLAY_VALUE_PROJECTED.equalsIgnoreCase(stateStr))
            return PROJECTED;
         else if (RANGE_DISPLAY_VALUE_IDEAL.equalsIgnoreCase(stateStr))
            return IDEAL;
         else
            return UNKNOWN;
      }

      /** Getters from different object types **/
      public static RangeDisplay fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned.
         // Callers can pass the result through defaultRangeDisplay to get RATED instead.
         RangeDisplay rv = UNKNOWN;

         try {
            rv = RangeDisplay.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "RangeDisplay fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static RangeDisplay deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "Projected", which gives PROJECTED. Null
         // gives UNKNOWN.
         return fromString(parcel.readString());
      }

      /**
       * getDefault helper to receive default
       * @return RangeDisplay
       */
      public static RangeDisplay getDefault() {
         // Returns the shared RANGE_DISPLAY_DEFAULT, so changing that one field changes both this
         // method and defaultRangeDisplay.
         return RANGE_DISPLAY_DEFAULT;
      }

      /**
       * defaultRangeDisplay is used to default the range display any time it is UNKNOWN
       * @param rangeDisplay
       * @return RangeDisplay
       */
      public static RangeDisplay defaultRangeDisplay(RangeDisplay rangeDisplay) {
         // Compares by identity, which is exact for enum constants. RATED, PROJECTED and IDEAL
         // pass through unchanged. A null argument is not UNKNOWN and is returned as null.
         return (rangeDisplay == UNKNOWN) ? RANGE_DISPLAY_DEFAULT : rangeDisplay;
      }
   }

   /**
    * Charge-rate unit strings "mi/hr", "km/hr" and "kW". Only getDefault is offered; no helper
    * here replaces UNKNOWN with the default.
    */
   public enum ChargeRateUnits {
      MILES_PER_HOUR("mi/hr"), KILOMETERS_PER_HOUR("km/hr"), KILOWATTS("kW"),

      UNKNOWN("unknown");

      // Constants
      private static final String CHARGE_RATE_UNITS_VALUE_MILES_PER_HOUR = "mi/hr";
      private static final String CHARGE_RATE_UNITS_VALUE_KILOMETERS_PER_HOUR = "km/hr";
      private static final String CHARGE_RATE_UNITS_VALUE_KILOWATTS = "kW";

      // Properties
      private final String state;

      /**
       * ChargeRateUnits constructor
       * @param state
       */
      ChargeRateUnits(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static ChargeRateUnits fromString(String stateStr) {
         // Matching ignores case, so "KW" and "kw" also give KILOWATTS. Null and unlisted strings
         // give UNKNOWN.
         if (CHARGE_RATE_UNITS_VALUE_MILES_PER_HOUR.equalsIgnoreCase(stateStr))
            return MILES_PER_HOUR;
         else if (CHARGE_RATE_UNITS_VALUE_KILOMETERS_PER_HOUR.equalsIgnoreCase(stateStr))
            return KILOMETERS_PER_HOUR;
         else if (CHARGE_RATE_UNITS_VALUE_KILOWATTS.equalsIgnoreCase(stateStr))
            return KILOWATTS;
         else
            return UNKNOWN;
      }

      // Getters from different object types
      /**
       * fromJSON is used to return a ChargeRateUnits object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return ChargeRateUnits
       */
      public static ChargeRateUnits fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned.
         ChargeRateUnits rv = UNKNOWN;

         try {
            rv = ChargeRateUnits.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "ChargeRateUnits fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static ChargeRateUnits deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "km/hr", which gives KILOMETERS_PER_HOUR.
         return fromString(parcel.readString());
      }

      /**
       * getDefault is used to get the default ChargeRateUnits
       * @return ChargeRateUnits
       */
      public static ChargeRateUnits getDefault() {
         // Returns the shared CHARGE_RATE_UNITS_DEFAULT, which is MILES_PER_HOUR.
         return CHARGE_RATE_UNITS_DEFAULT;
      }
   }

   public enum TemperatureUnits {
      CELSIUS("C"), FAHRENHEIT("F"),

      UNKNOWN("unknown");

      // Constants
      private static final String TEMPERATURE_UNITS_VALUE_C = "C";
      private static final String TEMPERATURE_UNITS_VALUE_F = "F";

      // Properties
      private final String state;

      /**
       * TemperatureUnits constructor
       * @param state
       */
      TemperatureUnits(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static TemperatureUnits fromString(String stateStr) {
         // Only the single letters match, in either case, so "c" gives CELSIUS. A full word such
         // as "celsius" gives UNKNOWN, as does null.
         if (TEMPERATURE_UNITS_VALUE_C.equalsIgnoreCase(stateStr))
            return CELSIUS;
         else if (TEMPERATURE_UNITS_VALUE_F.equalsIgnoreCase(stateStr))
            return FAHRENHEIT;
         else
            return UNKNOWN;
      }

      // Getters from different object types
      /**
       * fromJSON is used to return a TemperatureUnits object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return TemperatureUnits
       */
      public static TemperatureUnits fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned, which
         // defaulTemperatureUnits can then turn into FAHRENHEIT.
         TemperatureUnits rv = UNKNOWN;

         try {
            rv = TemperatureUnits.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "TemperatureUnits fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static TemperatureUnits deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "F", which gives FAHRENHEIT.
         return fromString(parcel.readString());
      }

      /**
       * getDefault is used to get the default TemperatureUnits
       * @return TemperatureUnits
       */
      public static TemperatureUnits getDefault() {
         // Returns FAHRENHEIT directly rather than TEMPERATURE_UNITS_DEFAULT. The two agree now,
         // but only this literal decides what defaulTemperatureUnits substitutes.
         return FAHRENHEIT;
      }

      /**
       * defaultTemperatureUnits defaults the TemperatureUnits if found to be UNKNOWN.
       * @param temperatureUnits
       * @return TemperatureUnits
       */
      public static TemperatureUnits defaulTemperatureUnits(TemperatureUnits temperatureUnits) {
         // Replaces only UNKNOWN, using getDefault. A null argument is not identical to UNKNOWN
         // and is returned as null.
         return (temperatureUnits == UNKNOWN) ? getDefault() : temperatureUnits;
      }
   }

   /**
    * Distance units. MILES is the shared default, through DISTANCE_UNITS_DEFAULT, for both
    * getDefault and defaultDistanceUnits.
    */
   public enum DistanceUnits {
      KILOMETERS("km"), MILES("mi"),

      UNKNOWN("unknown");

      // Constants
      private static final String DISTANCE_UNITS_VALUE_METERS = "km/hr";
      private static final String DISTANCE_UNITS_VALUE_MILES = "mi/hr";

      // Properties
      private final String state;

      /**
       * DistanceUnits constructor
       * @param state
       */
      DistanceUnits(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static DistanceUnits fromString(String stateStr) {
         // Matches the strings in DISTANCE_UNITS_VALUE_METERS and DISTANCE_UNITS_VALUE_MILES,
         // ignoring case. Any other input, null included, gives UNKNOWN, which
         // defaultDistanceUnits can then replace with MILES.
         if (DISTANCE_UNITS_VALUE_METERS.equalsIgnoreCase(stateStr))
            return KILOMETERS;
         else if (DISTANCE_UNITS_VALUE_MILES.equalsIgnoreCase(stateStr))
            return MILES;
         else
            return UNKNOWN;
      }

      // Getters from different object types
      /**
       * fromJSON is used to return a DistanceUnits object from a JSONObject
       * @param jsonObject
       * @param name
       * @param instanceName
       * @return DistanceUnits
       */
      public static DistanceUnits fromJSON(JSONObject jsonObject, String name, String instanceName) {
         // A missing key or a null jsonObject is caught and logged, and UNKNOWN is returned.
         DistanceUnits rv = UNKNOWN;

         try {
            rv = DistanceUnits.fromString(jsonObject.getString(name));
         } catch (Exception e) {
            Log.e(instanceName != null ? instanceName : TAG, "DistanceUnits fromJSON", e);
         }

         return rv;
      }

      // Parcel helper
      public static DistanceUnits deparcelize(Parcel parcel) {
         return fromString(parcel.readString());
      }

      /**
       * getDefault is used to get the default DistanceUnits
       * @return DistanceUnits
       */
      public static DistanceUnits getDefault() {
         // Returns the shared DISTANCE_UNITS_DEFAULT, so this and defaultDistanceUnits always
         // agree.
         return DISTANCE_UNITS_DEFAULT;
      }

      /**
       * defaultDistanceUnits defaults the DistanceUnits if found to be UNKNOWN.
       * @param distanceUnits
       * @return DistanceUnits
       */
      public static DistanceUnits defaultDistanceUnits(DistanceUnits distanceUnits) {
         // Identity comparison: only UNKNOWN is replaced with MILES. KILOMETERS and MILES pass
         // through, and a null argument is returned as null.
         return (distanceUnits == UNKNOWN) ? DISTANCE_UNITS_DEFAULT : distanceUnits;
      }
   }

   /**
    * Country setting carried as a lowercase, underscore-separated name such as "united_kingdom".
    * fromOptions maps option codes to the same constants.
    */
   public enum CountryConfig {
      ANDORRA("andorra"), AUSTRIA("austria"), BELGIUM("belgium"), BULGARIA("bulgaria"), CANADA("canada"), SWITZERLAND("switzerland"), CHINA(
            "china"), CYPRUS("cyprus"), CZECH_REPUBLIC("czech_republic"), GERMANY("germany"), DENMARK("denmark"), ESTONIA("estonia"), SPAIN(
                  "spain"), FINLAND("finland"), FRANCE("france"), UNITED_KINGDOM("united_kingdom"), GREECE("greece"), HUNGARY("hungary"), IRELAND(
                        "ireland"), ICELAND("iceland"), ITALY("italy"), JAPAN("japan"), LIECHTENSTEIN("liechtenstein"), LITHUANIA(
                              "lithuania"), LUXEMBOURG("luxembourg"), LATVIA("latvia"), MONACO("monaco"), MALTA("malta"), MEXICO("mexico"), NETHERLANDS(
                                    "netherlands"), NORWAY("norway"), POLAND("poland"), PORTUGAL("portugal"), ROMANIA("romania"), RUSSIA(
                                          "russia"), SWEDEN("sweden"), SLOVENIA("slovenia"), SLOVAKIA("slovakia"), SAN_MARINO("san_marino"), UNITED_STATES(
                                                "united_states"),

      UNKNOWN("unknown");

      // Constants
      private static final String AUSTRIA_VALUE = "austria";
      private static final String BELGIUM_VALUE = "belgium";
      private static final String BULGARIA_VALUE = "bulgaria";
      private static final String CANADA_VALUE = "canada";
      private static final String SWITZERLAND_VALUE = "switzerland";
      private static final String CHINA_VALUE = "china";
      private static final String CYPRUS_VALUE = "cyprus";
      private static final String CZECH_REPUBLIC_VALUE = "czech_republic";
      private static final String GERMANY_VALUE = "germany";
      private static final String DENMARK_VALUE = "denmark";
      private static final String ESTONIA_VALUE = "estonia";
      private static final String SPAIN_VALUE = "spain";
      private static final String FINLAND_VALUE = "finland";
      private static final String FRANCE_VALUE = "france";
      private static final String UNITED_KINGDOM_VALUE = "united_kingdom";
      private static final String GREECE_VALUE = "greece";
      private static final String HUNGARY_VALUE = "hungary";
      private static final String IRELAND_VALUE = "ireland";
      private static final String ICELAND_VALUE = "iceland";
      private static final String ITALY_VALUE = "italy";
      private static final String JAPAN_VALUE = "japan";
      private static final String LIECHTENSTEIN_VALUE = "liechtenstein";
      private static final String LITHUANIA_VALUE = "lithuania";
      private static final String LUXEMBOURG_VALUE = "luxembourg";
      private static final String LATVIA_VALUE = "latvia";
      private static final String MONACO_VALUE = "monaco";
      private static final String MALTA_VALUE = "malta";
      private static final String MEXICO_VALUE = "mexico";
      private static final String NETHERLANDS_VALUE = "netherlands";
      private static final String NORWAY_VALUE = "norway";
      private static final String POLAND_VALUE = "poland";
      private static final String PORTUGAL_VALUE = "portugal";
      private static final String ROMANIA_VALUE = "romania";
      private static final String RUSSIA_VALUE = "russia";
      private static final String SWEDEN_VALUE = "sweden";
      private static final String SLOVENIA_VALUE = "slovenia";
      private static final String SLOVAKIA_VALUE = "slovakia";
      private static final String SAN_MARINO_VALUE = "san_marino";
      private static final String UNITED_STATES_VALUE = "united_states";

      private static final String UNKNOWN_VALUE = "unknown";

      // Properties
      private final String state;

      /**
       * CountryConfig constructor
       * @param state
       */
      CountryConfig(String state) {
         this.state = state;
      }

      @Override
      public String toString() {
         return state;
      }

      // Helpers
      public static CountryConfig fromString(String stateStr) {
         // Whole strings are compared against the _VALUE constants, ignoring case. Null or any
         // unmatched string gives UNKNOWN, as does "unknown" through its own branch.
         if (AUSTRIA_VALUE.equalsIgnoreCase(stateStr))
            return AUSTRIA;
         else if (BELGIUM_VALUE.equalsIgnoreCase(stateStr))
            return BELGIUM;
         else if (BULGARIA_VALUE.equalsIgnoreCase(stateStr))
            return BULGARIA;
         else if (CANADA_VALUE.equalsIgnoreCase(stateStr))
            return CANADA;
         else if (SWITZERLAND_VALUE.equalsIgnoreCase(stateStr))
            return SWITZERLAND;
         else if (CHINA_VALUE.equalsIgnoreCase(stateStr))
            return CHINA;
         else if (CYPRUS_VALUE.equalsIgnoreCase(stateStr))
            return CYPRUS;
         else if (CZECH_REPUBLIC_VALUE.equalsIgnoreCase(stateStr))
            return CZECH_REPUBLIC;
         else if (GERMANY_VALUE.equalsIgnoreCase(stateStr))
            return GERMANY;
         else if (DENMARK_VALUE.equalsIgnoreCase(stateStr))
            return DENMARK;
         else if (ESTONIA_VALUE.equalsIgnoreCase(stateStr))
            return ESTONIA;
         else if (SPAIN_VALUE.equalsIgnoreCase(stateStr))
            return SPAIN;
         else if (FINLAND_VALUE.equalsIgnoreCase(stateStr))
            return FINLAND;
         else if (FRANCE_VALUE.equalsIgnoreCase(stateStr))
            return FRANCE;
         else if (UNITED_KINGDOM_VALUE.equalsIgnoreCase(stateStr))
            return UNITED_KINGDOM;
         else if (GREECE_VALUE.equalsIgnoreCase(stateStr))
            return GREECE;
         else if (HUNGARY_VALUE.equalsIgnoreCase(stateStr))
            return HUNGARY;
         else if (IRELAND_VALUE.equalsIgnoreCase(stateStr))
            return IRELAND;
         else if (ICELAND_VALUE.equalsIgnoreCase(stateStr))
            return ICELAND;
         else if (ITALY_VALUE.equalsIgnoreCase(stateStr))
            return ITALY;
         else if (JAPAN_VALUE.equalsIgnoreCase(stateStr))
            return JAPAN;
         else if (LIECHTENSTEIN_VALUE.equalsIgnoreCase(stateStr))
            return LIECHTENSTEIN;
         else if (LITHUANIA_VALUE.equalsIgnoreCase(stateStr))
            return LITHUANIA;
         else if (LUXEMBOURG_VALUE.equalsIgnoreCase(stateStr))
            return LUXEMBOURG;
         else if (LATVIA_VALUE.equalsIgnoreCase(stateStr))
            return LATVIA;
         else if (MONACO_VALUE.equalsIgnoreCase(stateStr))
            return MONACO;
         else if (MALTA_VALUE.equalsIgnoreCase(stateStr))
            return MALTA;
         else if (MEXICO_VALUE.equalsIgnoreCase(stateStr))
            return MEXICO;
         else if (NETHERLANDS_VALUE.equalsIgnoreCase(stateStr))
            return NETHERLANDS;
         else if (NORWAY_VALUE.equalsIgnoreCase(stateStr))
            return NORWAY;
         else if (POLAND_VALUE.equalsIgnoreCase(stateStr))
            return POLAND;
         else if (PORTUGAL_VALUE.equalsIgnoreCase(stateStr))
            return PORTUGAL;
         else if (ROMANIA_VALUE.equalsIgnoreCase(stateStr))
            return ROMANIA;
         else if (RUSSIA_VALUE.equalsIgnoreCase(stateStr))
            return RUSSIA;
         else if (SWEDEN_VALUE.equalsIgnoreCase(stateStr))
            return SWEDEN;
         else if (SLOVENIA_VALUE.equalsIgnoreCase(stateStr))
            return SLOVENIA;
         else if (SLOVAKIA_VALUE.equalsIgnoreCase(stateStr))
            return SLOVAKIA;
         else if (SAN_MARINO_VALUE.equalsIgnoreCase(stateStr))
            return SAN_MARINO;
         else if (UNITED_STATES_VALUE.equalsIgnoreCase(stateStr))
            return UNITED_STATES;
         else if (UNKNOWN_VALUE.equalsIgnoreCase(stateStr))
            return UNKNOWN;
         else
            return UNKNOWN;
      }

      /**
       * fromOptions is used to obtain the Enum CountryConfig from supplied
       * options.
       * @param options array of options
       * @param defaultCountryConfig CountryConfig to be defaulted to
       * @return CountryConfig
       */
      public static CountryConfig fromOptions(String[] options, CountryConfig defaultCountryConfig) {
         // Every branch breaks, so the first option that is one of the listed country codes
         // decides the result, whatever follows it. Example: {"COGB", "COUS"} gives
         // UNITED_KINGDOM. Comparison ignores case. A null array or a null entry throws
         // NullPointerException.
         CountryConfig newCountryConfig = defaultCountryConfig;

         for (String option : options) {
            if (option.equalsIgnoreCase("COAD")) {
               newCountryConfig = ANDORRA;
               break;
            } else if (option.equalsIgnoreCase("COAT")) {
               newCountryConfig = AUSTRIA;
               break;
            } else if (option.equalsIgnoreCase("COBE")) {
               newCountryConfig = BELGIUM;
               break;
            } else if (option.equalsIgnoreCase("COBG")) {
               newCountryConfig = BULGARIA;
               break;
            } else if (option.equalsIgnoreCase("COCA")) {
               newCountryConfig = CANADA;
               break;
            } else if (option.equalsIgnoreCase("COCH")) {
               newCountryConfig = SWITZERLAND;
               break;
            } else if (option.equalsIgnoreCase("COCN")) {
               newCountryConfig = CHINA;
               break;
            } else if (option.equalsIgnoreCase("COCY")) {
               newCountryConfig = CYPRUS;
               break;
            } else if (option.equalsIgnoreCase("COCZ")) {
               newCountryConfig = CZECH_REPUBLIC;
               break;
            } else if (option.equalsIgnoreCase("CODE")) {
               newCountryConfig = GERMANY;
               break;
            } else if (option.equalsIgnoreCase("CODK")) {
               newCountryConfig = DENMARK;
               break;
            } else if (option.equalsIgnoreCase("COEE")) {
               newCountryConfig = ESTONIA;
               break;
            } else if (option.equalsIgnoreCase("COES")) {
               newCountryConfig = SPAIN;
               break;
            } else if (option.equalsIgnoreCase("COFI")) {
               newCountryConfig = FINLAND;
               break;
            } else if (option.equalsIgnoreCase("COGB")) {
               newCountryConfig = UNITED_KINGDOM;
               break;
            } else if (option.equalsIgnoreCase("COGR")) {
               newCountryConfig = GREECE;
               break;
            } else if (option.equalsIgnoreCase("COHU")) {
               newCountryConfig = HUNGARY;
               break;
            } else if (option.equalsIgnoreCase("COIE")) {
               newCountryConfig = IRELAND;
               break;
            } else if (option.equalsIgnoreCase("COIS")) {
               newCountryConfig = ICELAND;
               break;
            } else if (option.equalsIgnoreCase("COIT")) {
               newCountryConfig = ITALY;
               break;
            } else if (option.equalsIgnoreCase("COJP")) {
               newCountryConfig = JAPAN;
               break;
            } else if (option.equalsIgnoreCase("COLI")) {
               newCountryConfig = LIECHTENSTEIN;
               break;
            } else if (option.equalsIgnoreCase("COLT")) {
               newCountryConfig = LITHUANIA;
               break;
            } else if (option.equalsIgnoreCase("COLU")) {
               newCountryConfig = LUXEMBOURG;
               break;
            } else if (option.equalsIgnoreCase("COLV")) {
               newCountryConfig = LATVIA;
               break;
            } else if (option.equalsIgnoreCase("COMC")) {
               newCountryConfig = MONACO;
               break;
            } else if (option.equalsIgnoreCase("COMT")) {
               newCountryConfig = MALTA;
               break;
            } else if (option.equalsIgnoreCase("COMX")) {
               newCountryConfig = MEXICO;
               break;
            } else if (option.equalsIgnoreCase("CONL")) {
               newCountryConfig = NETHERLANDS;
               break;
            } else if (option.equalsIgnoreCase("CONO")) {
               newCountryConfig = NORWAY;
               break;
            } else if (option.equalsIgnoreCase("COPL")) {
               newCountryConfig = POLAND;
               break;
            } else if (option.equalsIgnoreCase("COPT")) {
               newCountryConfig = PORTUGAL;
               break;
            } else if (option.equalsIgnoreCase("CORO")) {
               newCountryConfig = ROMANIA;
               break;
            } else if (option.equalsIgnoreCase("CORU")) {
               newCountryConfig = RUSSIA;
               break;
            } else if (option.equalsIgnoreCase("COSE")) {
               newCountryConfig = SWEDEN;
               break;
            } else if (option.equalsIgnoreCase("COSI")) {
               newCountryConfig = SLOVENIA;
               break;
            } else if (option.equalsIgnoreCase("COSK")) {
               newCountryConfig = SLOVAKIA;
               break;
            } else if (option.equalsIgnoreCase("COSM")) {
               newCountryConfig = SAN_MARINO;
               break;
            } else if (option.equalsIgnoreCase("COUS")) {
               newCountryConfig = UNITED_STATES;
               break;
            }
         }

         // in case of empty array the code will use default country config
         return newCountryConfig;
      }

      // Parcel helper
      public static CountryConfig deparcelize(Parcel parcel) {
         // Reads the next parcel string, for example "norway", which gives NORWAY. Null and
         // unlisted strings give UNKNOWN.
         return fromString(parcel.readString());
      }
   }
}
