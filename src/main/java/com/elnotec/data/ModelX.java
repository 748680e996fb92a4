/*
 * Supplies the Model X rendering data for the hero view: the type tag, the part types to show, the
 * body and shadow offsets, and a Model X shadow drawable. Its part list differs from the Model S
 * lists: it includes THIRD_ROW_SEATS, leaves out ROOF, and orders the parts differently.
 */
package com.elnotec.data;

import static com.elnotec.data.DataEnums.VehiclePartType.*;

import com.elnotec.data.DataEnums.VehiclePartType;
import com.elnotec.data.DataEnums.VehicleType;
import com.elnotec.tesla.R;

public class ModelX extends Vehicle
{
   /**
    * Stores the same type tag that type() returns, keeping the field and the method consistent.
    */
   protected ModelX()
   {
      vehicleType = VehicleType.MODEL_X;
   }

   public VehicleType type()
   {
      return VehicleType.MODEL_X;
   }
   
   // --------------------------------------------------------------------------------------- 
   
   private static final VehiclePartType [] ALL_MODEL_X_HERO_VIEW_PARTS = { RIGHT_FRONT_DOOR, BODY, THIRD_ROW_SEATS, TRUNK, FRUNK, RIGHT_REAR_DOOR, 
                                                                           LEFT_REAR_DOOR, LEFT_FRONT_DOOR, SPOILER, CHARGE_PORT, CHARGE_PORT_LIGHT, CHARGE_PORT_CABLE,
                                                                           FRONT_RIM, REAR_RIM};
   
   /**
    * Returns the single static array shared by all instances rather than a copy.
    */
   public VehiclePartType[] getheroVehicleParts()
   {
      return ALL_MODEL_X_HERO_VIEW_PARTS;
   }

   // --------------------------------------------------------------------------------------- 
   
   private static final int MODEL_X_HERO_BODY_OFFSET_X    = 77;
   /**
    * The offsets differ from the Model S values in both axes, so each model's images are placed on
    * their own.
    */
   private static final int MODEL_X_HERO_BODY_OFFSET_Y    = 172;
   private static final int MODEL_X_HERO_SHADOW_OFFSET_X  = -76;
   private static final int MODEL_X_HERO_SHADOW_OFFSET_Y  = 117;
   
   public int getHeroBodyOffsetX()
   {
      return MODEL_X_HERO_BODY_OFFSET_X;
   }

   public int getHeroBodyOffsetY()
   {
      return MODEL_X_HERO_BODY_OFFSET_Y;
   }
   
   public int getHeroShadowOffsetX()
   {
      return MODEL_X_HERO_SHADOW_OFFSET_X;
   }

   public int getHeroShadowOffsetY()
   {
      return MODEL_X_HERO_SHADOW_OFFSET_Y;
   }
   
   /**
    * Unlike ModelS2016, this class refers to its own shadow drawable.
    */
   public int getHeroShadowResourceId()
   {
      return R.drawable.model_x_hero_shadow;
   }
   
   // ---------------------------------------------------------------------------------------
}
