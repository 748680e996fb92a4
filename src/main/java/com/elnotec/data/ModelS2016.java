/*
 * Supplies the Model S 2016 rendering data for the hero view: the type tag, the part types to
 * show, the body and shadow offsets, and the shadow drawable. Apart from the type tag, every value
 * matches ModelS exactly, yet the two classes share no code, so a change meant for both must be
 * made in each.
 */
package com.elnotec.data;

import static com.elnotec.data.DataEnums.VehiclePartType.*;

import com.elnotec.data.DataEnums.VehiclePartType;
import com.elnotec.data.DataEnums.VehicleType;
import com.elnotec.tesla.R;

public class ModelS2016 extends Vehicle
{
   /**
    * Keeps the inherited vehicleType field consistent with what type() returns for this variant.
    */
   protected ModelS2016()
   {
      vehicleType = VehicleType.MODEL_S_2016;
   }
   
   @Override
   public VehicleType type()
   {
      return VehicleType.MODEL_S_2016;
   }

   
   // --------------------------------------------------------------------------------------- 
   
   private static final VehiclePartType [] ALL_MODEL_S_HERO_VIEW_PARTS = { RIGHT_FRONT_DOOR, RIGHT_REAR_DOOR, 
                                                                           BODY, ROOF, LEFT_REAR_DOOR, LEFT_FRONT_DOOR, 
                                                                           FRUNK, TRUNK, SPOILER, CHARGE_PORT, CHARGE_PORT_LIGHT, CHARGE_PORT_CABLE, 
                                                                           FRONT_RIM, REAR_RIM};
   
   /**
    * Returns the shared static array itself, so edits by a caller would affect every instance of
    * this class.
    */
   public VehiclePartType[] getheroVehicleParts()
   {
      return ALL_MODEL_S_HERO_VIEW_PARTS;
   }
   
   // --------------------------------------------------------------------------------------- 
   
   private static final int MODEL_S_HERO_BODY_OFFSET_X    = 82;
   /**
    * These offsets equal those in ModelS, so the 2016 variant is placed like the earlier body.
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
    * Uses the Model S shadow drawable, as ModelS does; this class has no drawable of its own.
    */
   public int getHeroShadowResourceId()
   {
      return R.drawable.model_s_hero_shadow;
   }
   
   // ---------------------------------------------------------------------------------------
}
