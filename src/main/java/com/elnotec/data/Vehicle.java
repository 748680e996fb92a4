/*
 * Base type for a vehicle model: each subclass supplies its type, hero-view parts, body and shadow
 * offsets and a shadow resource id, while all subclasses share one list of side-view parts.
 */
package com.elnotec.data;

public abstract class Vehicle {

    protected DataEnums.VehicleType vehicleType;

    public abstract DataEnums.VehicleType type();
    public abstract DataEnums.VehiclePartType[] getheroVehicleParts();

    public abstract int getHeroBodyOffsetX();
    public abstract int getHeroBodyOffsetY();

    public abstract int getHeroShadowOffsetX();
    public abstract int getHeroShadowOffsetY();

    public abstract int getHeroShadowResourceId();

    /**
     * One static array shared by every instance; getAllSideViewParts returns it directly, so a
     * change to its elements would show up for every vehicle.
     */
    private static final DataEnums.VehiclePartType[] ALL_SIDE_VIEW_PARTS = {
            DataEnums.VehiclePartType.SIDE_BODY,
            DataEnums.VehiclePartType.SIDE_RIM
    };

    public DataEnums.VehiclePartType[] getAllSideViewParts() { return ALL_SIDE_VIEW_PARTS; }
}
