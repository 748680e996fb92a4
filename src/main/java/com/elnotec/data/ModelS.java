/*
 * Supplies the fixed Model S data that the hero view needs from a Vehicle: the type tag, the list
 * of part types to show, the body and shadow offsets, and the shadow drawable. All values are
 * constants, so every instance returns the same data.
 */
package com.elnotec.data;

import static com.elnotec.data.DataEnums.VehiclePartType.*;

import com.elnotec.data.DataEnums.VehiclePartType;
import com.elnotec.data.DataEnums.VehicleType;
import com.elnotec.tesla.R;

public class ModelS extends Vehicle
{
   /**
    * Sets the inherited vehicleType field to the same value that type() returns, so the field and
    * the method agree.
    */
   protected ModelS()
   {
      vehicleType = VehicleType.MODEL_S;
   }

   @Override
   public VehicleType type()
   {
      return VehicleType.MODEL_S;
   }
   
   // --------------------------------------------------------------------------------------- 
   
   private static final VehiclePartType []   ALL_MODEL_S_HERO_VIEW_PARTS = { RIGHT_FRONT_DOOR, RIGHT_REAR_DOOR, 
                                                                             BODY, ROOF, LEFT_REAR_DOOR, LEFT_FRONT_DOOR, 
                                                                             FRUNK, TRUNK, SPOILER, CHARGE_PORT, CHARGE_PORT_LIGHT, CHARGE_PORT_CABLE, 
                                                                             FRONT_RIM, REAR_RIM};
   
   /**
    * Returns the same static array on every call, not a copy, so a caller that writes into it
    * changes the list for all Model S instances.
    */
   public VehiclePartType[] getheroVehicleParts()
   {
      return ALL_MODEL_S_HERO_VIEW_PARTS;
   }
   
   // --------------------------------------------------------------------------------------- 
   
   private static final int MODEL_S_HERO_BODY_OFFSET_X    = 82;
   /**
    * The shadow X offset is negative while the body X offset is positive; these are the values the
    * getters below hand to callers.
    */
   private static final int MODEL_S_HERO_BODY_OFFSET_Y    = 101;
   private static final int MODEL_S_HERO_SHADOW_OFFSET_X  = -52;
   private static final int MODEL_S_HERO_SHADOW_OFFSET_Y  = 188;
   
   public int getHeroBodyOffsetX()
   {
      return MODEL_S_HERO_BODY_OFFSET_X;
   }

   public int getHeroBodyOffsetY()
   {
      return MODEL_S_HERO_BODY_OFFSET_Y;
   }
   
   public int getHeroShadowOffsetX()
   {
      return MODEL_S_HERO_SHADOW_OFFSET_X;
   }

   public int getHeroShadowOffsetY()
   {
      return MODEL_S_HERO_SHADOW_OFFSET_Y;
   }
   
   /**
    * Shares its drawable name with ModelS2016.
    */
   public int getHeroShadowResourceId()
   {
      return R.drawable.model_s_hero_shadow;
   }
   
   // ---------------------------------------------------------------------------------------  
}
