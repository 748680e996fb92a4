/*
 * Turns one vehicle part, chosen by its VehiclePartType, plus the current VehicleData, DoorData
 * and ChargeData, into what a renderer needs: a drawable id from getPartResourceId, an optional
 * paint-layer drawable from getPaintResourceId, a cache file name from getSaveName, and a position
 * from getXOffset and getYOffset. Every per-instance method first picks a vehicle branch
 * (isModelS, then isModelS2016, else the isModelX set) and then switches on partType. Open/closed
 * flags are read through DataUtil.defaultBool, so a null flag counts as closed. The state objects
 * are read on each call, not at construction. Callers check shouldDraw and needsPainting before
 * using the ids, because getPaintResourceId asserts needsPainting.
 */
package com.elnotec.data;

import com.elnotec.tesla.R;
import com.elnotec.util.TMAssert;

public class VehiclePart {

    /**
     * Tag passed to TMAssert so that failed assertions from this class can be told apart.
     */
    private static final String TAG = VehiclePart.class.getSimpleName();

    /**
     * If getPartResourceId returns this value, do not draw it
     */
    public static final int DO_NOT_DRAW_VALUE = -50;

    /**
     * Fixed at construction, since no setter is shown. It decides which case of every switch in
     * this class applies.
     */
    private DataEnums.VehiclePartType partType;
    /**
     * Read only for CHARGE_PORT, CHARGE_PORT_CABLE and CHARGE_PORT_LIGHT in the resource and
     * offset methods. Parts of other types never dereference it there.
     */
    private ChargeData chargeData;
    private VehicleData vehicle;
    /**
     * Supplies the door, frunk, trunk and sunroof states. needsPainting reads it for every type
     * except SIDE_BODY, TOP_DOWN_BODY, TOP_DOWN_ROOF and SIDE_RIM, so most parts need it set even
     * when the type has nothing to do with doors.
     */
    private DoorData doorData;

    /**
     * Stores the four references as given. Nothing is computed here, so later changes to the
     * passed objects show up in every later call.
     */
    public VehiclePart(DataEnums.VehiclePartType partType, VehicleData vehicle, DoorData doorData, ChargeData chargeData) {
        TMAssert.assertIfDebug(vehicle != null, TAG, new IllegalArgumentException("vehicle cannot be null"));
        // SIDE_BODY and SIDE_RIM are exempt because none of the methods here reads doorData or
        // chargeData for those two types: the rim goes through WheelType with the vehicle only,
        // and the side body uses fixed ids and names.
        if(partType != DataEnums.VehiclePartType.SIDE_BODY && partType != DataEnums.VehiclePartType.SIDE_RIM) {
            TMAssert.assertIfDebug(vehicle != null, TAG, new IllegalArgumentException("chargeData and doorData cannot be null"));
        }
        this.partType = partType;
        this.vehicle = vehicle;
        this.chargeData = chargeData;
        this.doorData = doorData;
    }

    /**
     * Only the exact DO_NOT_DRAW_VALUE makes this false. Any other result of getPartResourceId,
     * including its -1 fallback when no case matched, makes it true.
     */
    public boolean shouldDraw() {
        return getPartResourceId() != DO_NOT_DRAW_VALUE;
    }

    /**
     * Decides whether a paint overlay from getPaintResourceId should be drawn over the part, and
     * serves as the precondition that getPaintResourceId asserts.
     */
    public boolean needsPainting() {
        boolean b = false;

        // These three types return true at once, without reading doorData or the roof type, which
        // lets side and top-down views work with a null doorData.
        if (partType == DataEnums.VehiclePartType.SIDE_BODY ||
                partType == DataEnums.VehiclePartType.TOP_DOWN_BODY ||
                partType == DataEnums.VehiclePartType.TOP_DOWN_ROOF
                ) {
            b = true;
        } else if (partType == DataEnums.VehiclePartType.SIDE_RIM) {
            b = false;
        } else {
            // From here on doorData is dereferenced unconditionally, even for FRONT_RIM or
            // CHARGE_PORT. Example on an isModelX vehicle: with RIGHT_REAR_DOOR closed,
            // isRightRearDoorOpen is false and the result is false; once the flag becomes TRUE the
            // result is true.
            boolean isRightFrontDoorOpen = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false);
            boolean isRightRearDoorOpen = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false);
            boolean isTrunkOpen = DataUtil.defaultBool(doorData.trunkOpen, false);
            boolean isModelX = vehicle.isModelX();
            // Right-side doors are painted only when open, except the isModelX right front door,
            // which is always painted, and the right rear only when isModelX.
            // Left doors, BODY, FRUNK and TRUNK are always painted. The spoiler is painted only
            // when isModelX and the trunk is closed. getPaintResourceId follows the same rules:
            // its other right-door cases set no id in the closed state, and the spoiler paint is hidden
            // while the trunk is open.
            b = (partType == DataEnums.VehiclePartType.RIGHT_FRONT_DOOR && (isRightFrontDoorOpen || isModelX)) ||
                    (partType == DataEnums.VehiclePartType.RIGHT_REAR_DOOR && isModelX && isRightRearDoorOpen) ||
                    partType == DataEnums.VehiclePartType.BODY ||
                    (partType == DataEnums.VehiclePartType.ROOF && DataEnums.RoofType.needsPaint(vehicle.getRoofType())) ||
                    partType == DataEnums.VehiclePartType.LEFT_REAR_DOOR || partType == DataEnums.VehiclePartType.LEFT_FRONT_DOOR ||
                    partType == DataEnums.VehiclePartType.FRUNK || partType == DataEnums.VehiclePartType.TRUNK ||
                    (partType == DataEnums.VehiclePartType.SPOILER && isModelX && !isTrunkOpen) ||
                    partType == DataEnums.VehiclePartType.SIDE_BODY ||
                    partType == DataEnums.VehiclePartType.TOP_DOWN_BODY ||
                    (partType == DataEnums.VehiclePartType.TOP_DOWN_ROOF && DataEnums.RoofType.needsPaint(vehicle.getRoofType()));
        }

        return b;
    }

    public DataEnums.VehiclePartType type() {
        return partType;
    }

    /**
     * Looks up the model-specific switch first. If that leaves id at -1, it tries the switch for
     * parts common to all models. A type found in neither switch comes back as -1.
     */
    public int getPartResourceId() {

        // -1 marks that no case has run. DO_NOT_DRAW_VALUE is a decided result and must not be
        // replaced by the shared switch below.
        int id = -1;

        // Branch order matters: isModelS is tested before isModelS2016, and any vehicle matching
        // neither falls into the isModelX drawables.
        if (vehicle.isModelS()) {
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    // A null open flag counts as closed through defaultBool. The same pattern
                    // applies to every door, frunk and trunk case below.
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? R.drawable.model_s_hero_right_front_open : R.drawable.model_s_hero_right_front_closed;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? R.drawable.model_s_hero_right_rear_open : R.drawable.model_s_hero_right_rear_closed;
                    break;
                case BODY:
                    // isRHD picks the right-hand or left-hand-drive body image, and a null isRHD
                    // gives the left-hand one.
                    id = DataUtil.defaultBool(vehicle.isRHD, false) ? R.drawable.model_s_hero_body_rhd : R.drawable.model_s_hero_body_lhd;
                    break;
                case ROOF:
                    // Switching on a null roof type would throw NullPointerException, since Java
                    // enum and string switches do not accept null. Any roof type not listed falls
                    // to the plain roof image.
                    switch (vehicle.getRoofType()) {
                        case BLACK:
                        case COLOR:
                            id = R.drawable.model_s_hero_roof;
                            break;
                        case GLASS:
                            id = R.drawable.model_s_hero_roof_glass;
                            break;
                        case NONE:
                            // A sunroof image is chosen only when the roof type is NONE. Any
                            // sunroof state not listed is drawn as closed, and a null state throws
                            // NullPointerException from the switch.
                            switch (doorData.sunroofState) {
                                case CLOSED:
                                    id = R.drawable.model_s_hero_sunroof_closed;
                                    break;
                                case OPEN:
                                    id = R.drawable.model_s_hero_sunroof_open;
                                    break;
                                case VENT:
                                    id = R.drawable.model_s_hero_sunroof_vent;
                                    break;
                                default:
                                    id = R.drawable.model_s_hero_sunroof_closed;
                            }
                            break;
                        default:
                            id = R.drawable.model_s_hero_roof;
                    }
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? R.drawable.model_s_hero_left_rear_open : R.drawable.model_s_hero_left_rear_closed;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? R.drawable.model_s_hero_left_front_open : R.drawable.model_s_hero_left_front_closed;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? R.drawable.model_s_hero_frunk_open : R.drawable.model_s_hero_frunk_closed;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_s_hero_trunk_open : R.drawable.model_s_hero_trunk_closed;
                    break;
                case SPOILER:
                    // A vehicle without a spoiler gets DO_NOT_DRAW_VALUE, which makes shouldDraw
                    // false and also keeps the shared switch from running.
                    if (vehicle.hasSpoiler()) {
                        id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_s_hero_spoiler_open : R.drawable.model_s_hero_spoiler_closed;
                    } else {
                        id = DO_NOT_DRAW_VALUE;
                    }
                    break;
                case CHARGE_PORT:
                    // Ternary binds looser than ||, so the test is (portOpen || charging).
                    // Example: chargePortOpen null and isCharging true gives the open-port image.
                    id = DataUtil.defaultBool(chargeData.chargePortOpen, false) || chargeData.isCharging() ? R.drawable.model_s_hero_charge_port_open : R.drawable.model_s_hero_charge_port_closed;
                    break;
                case CHARGE_PORT_CABLE:
                    // The cable exists only while charging; otherwise the part is hidden.
                    id = chargeData.isCharging() ? R.drawable.model_s_hero_charge_cable : DO_NOT_DRAW_VALUE;
                    break;
                case SIDE_BODY:
                    id = R.drawable.model_s_side_body;
                    break;
                case TOP_DOWN_BODY:
                    id = R.drawable.ms_autopark;
                    break;
                // This is the same drawable that getPaintResourceId returns for TOP_DOWN_ROOF in
                // both S branches.
                case TOP_DOWN_ROOF:
                    id = R.drawable.ms_autopark_paint_roof;
                    break;
            }
        } else if (vehicle.isModelS2016()) {
            // This branch mostly uses model_s2 drawables, but it reuses the model_s images for the
            // closed right doors, the closed frunk, the spoiler, the charge port and the cable.
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? R.drawable.model_s2_hero_right_front_open : R.drawable.model_s_hero_right_front_closed;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? R.drawable.model_s2_hero_right_rear_open : R.drawable.model_s_hero_right_rear_closed;
                    break;
                case BODY:
                    id = DataUtil.defaultBool(vehicle.isRHD, false) ? R.drawable.model_s2_hero_body_rhd : R.drawable.model_s2_hero_body_lhd;
                    break;
                case ROOF:
                    switch (vehicle.getRoofType()) {
                        case BLACK:
                        case COLOR:
                            id = R.drawable.model_s2_hero_roof;
                            break;
                        case GLASS:
                            id = R.drawable.model_s2_hero_roof_glass;
                            break;
                        case NONE:
                            switch (doorData.sunroofState) {
                                case CLOSED:
                                    id = R.drawable.model_s2_hero_sunroof_closed;
                                    break;
                                case OPEN:
                                    id = R.drawable.model_s2_hero_sunroof_open;
                                    break;
                                case VENT:
                                    id = R.drawable.model_s2_hero_sunroof_vent;
                                    break;
                                default:
                                    id = R.drawable.model_s2_hero_sunroof_closed;
                            }
                            break;
                        default:
                            id = R.drawable.model_s2_hero_roof;
                    }
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? R.drawable.model_s2_hero_left_rear_open : R.drawable.model_s2_hero_left_rear_closed;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? R.drawable.model_s2_hero_left_front_open : R.drawable.model_s2_hero_left_front_closed;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? R.drawable.model_s2_hero_frunk_open : R.drawable.model_s_hero_frunk_closed;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_s2_hero_trunk_open : R.drawable.model_s2_hero_trunk_closed;
                    break;
                case SPOILER:
                    if (vehicle.hasSpoiler()) {
                        id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_s_hero_spoiler_open : R.drawable.model_s_hero_spoiler_closed;
                    } else {
                        id = DO_NOT_DRAW_VALUE;
                    }
                    break;
                case CHARGE_PORT:
                    // Same rule as the first branch: charging alone is enough to show the open
                    // port.
                    id = DataUtil.defaultBool(chargeData.chargePortOpen, false) || chargeData.isCharging() ? R.drawable.model_s_hero_charge_port_open : R.drawable.model_s_hero_charge_port_closed;
                    break;
                case CHARGE_PORT_CABLE:
                    id = chargeData.isCharging() ? R.drawable.model_s_hero_charge_cable : DO_NOT_DRAW_VALUE;
                    break;
                case SIDE_BODY:
                    id = R.drawable.model_s2_side_body;
                    break;
                case TOP_DOWN_BODY:
                    // Top-down images are shared with the isModelS branch.
                    id = R.drawable.ms_autopark;
                    break;
                case TOP_DOWN_ROOF:
                    id = R.drawable.ms_autopark_paint_roof;
                    break;
            }
        } else {
            //x part
            switch (partType) {
                // The isModelX switch has no ROOF or TOP_DOWN_ROOF case. Those types reach the
                // shared switch, find no match there either, and return -1.
                case RIGHT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? R.drawable.model_x_hero_right_front_open : R.drawable.model_x_hero_right_front_closed;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? R.drawable.model_x_hero_right_rear_open : R.drawable.model_x_hero_right_rear_closed;
                    break;
                case BODY:
                    // Only the left-hand-drive body image is used here; isRHD is not read.
                    id = R.drawable.model_x_hero_body_lhd;
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? R.drawable.model_x_hero_left_rear_open : R.drawable.model_x_hero_left_rear_closed;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? R.drawable.model_x_hero_left_front_open : R.drawable.model_x_hero_left_front_closed;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? R.drawable.model_x_hero_frunk_open : R.drawable.model_x_hero_frunk_closed;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_x_hero_trunk_open : R.drawable.model_x_hero_trunk_closed;
                    break;
                case SPOILER:
                    // No hasSpoiler check here: the spoiler is drawn whenever the trunk is closed,
                    // and hidden while it is open.
                    id = !DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_x_hero_spoiler : DO_NOT_DRAW_VALUE;
                    break;
                case CHARGE_PORT:
                    // Unlike the S branches, charging alone does not show the open port here; only
                    // chargePortOpen does.
                    id = DataUtil.defaultBool(chargeData.chargePortOpen, false) ? R.drawable.model_x_hero_charge_port_open : R.drawable.model_x_hero_charge_port_closed;
                    break;
                case CHARGE_PORT_CABLE:
                    id = chargeData.isCharging() ? R.drawable.model_x_hero_charge_cable : DO_NOT_DRAW_VALUE;
                    break;
                case SIDE_BODY:
                    id = R.drawable.model_x_side_body;
                    break;
                case TOP_DOWN_BODY:
                    id = R.drawable.mx_autopark;
                    break;
                case THIRD_ROW_SEATS:
                    // Third-row seats have a case only in this branch. On an S vehicle the type
                    // reaches the shared switch, finds no case and returns -1.
                    id = vehicle.hasThirdRowSeats() ? R.drawable.model_x_hero_third_row_seats : DO_NOT_DRAW_VALUE;
                    break;
            }
        }
        // parts shared by all models
        if (id == -1) {
            // Runs only when no model case set an id. It covers the charge-port light and the
            // three rim types for every branch.
            switch (partType) {
                case CHARGE_PORT_LIGHT:
                    // The light is shown only while charging. chargeData must be non-null here
                    // even on a model whose own switch did not read it.
                    id = chargeData.isCharging() ? R.drawable.hero_charge_port_on : DO_NOT_DRAW_VALUE;
                    break;
                case SIDE_RIM:
                    // Rim images depend on the wheel type, so the whole vehicle is passed to the
                    // WheelType helpers rather than resolved here.
                    id = DataEnums.WheelType.sideResourceId(vehicle);
                    break;
                case FRONT_RIM:
                    id = DataEnums.WheelType.heroFrontResourceId(vehicle);
                    break;
                case REAR_RIM:
                    id = DataEnums.WheelType.heroRearResourceId(vehicle);
                    break;
            }
        }

        return id;
    }

    /**
     * Returns the paint-layer drawable for the part's current state, or -1 when no case matches.
     * Examples of -1 are CHARGE_PORT, any rim, and a non-paintable roof.
     */
    public int getPaintResourceId() {
        // The assertion calls needsPainting, so doorData is read here for most types before the
        // switch runs.
        TMAssert.assertIfDebug(needsPainting(), TAG, "Tried to get a paint resource ID from a part that doesn't need to be painted");
        int id = -1;

        if (vehicle.isModelS()) {
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    boolean rightFrontDoorOpen = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false);
                    if (rightFrontDoorOpen) {
                        // In the S branches this is the only right-door paint. RIGHT_REAR_DOOR has
                        // no case there, which matches needsPainting returning false for it on
                        // non-isModelX vehicles.
                        id = R.drawable.model_s_hero_right_front_open_paint;
                    }
                    break;
                case BODY:
                    id = R.drawable.model_s_hero_body_paint;
                    break;
                case ROOF:
                    // Uses the same RoofType.needsPaint test as needsPainting. A roof that fails
                    // it keeps -1.
                    if (DataEnums.RoofType.needsPaint(vehicle.getRoofType())) {
                        id = R.drawable.model_s_hero_roof_paint;
                    }
                    break;
                case LEFT_REAR_DOOR:
                    // Left doors, frunk and trunk get a paint image in both open and closed
                    // states, matching needsPainting, which always paints them.
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? R.drawable.model_s_hero_left_rear_open_paint : R.drawable.model_s_hero_left_rear_closed_paint;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? R.drawable.model_s_hero_left_front_open_paint : R.drawable.model_s_hero_left_front_closed_paint;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? R.drawable.model_s_hero_frunk_open_paint : R.drawable.model_s_hero_frunk_closed_paint;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_s_hero_trunk_open_paint : R.drawable.model_s_hero_trunk_closed_paint;
                    break;
                case SIDE_BODY:
                    id = R.drawable.model_s_side_body_paint;
                    break;
                case TOP_DOWN_BODY:
                    id = R.drawable.ms_autopark_paint;
                    break;
                case TOP_DOWN_ROOF:
                    // The top-down roof paint is the same drawable that getPartResourceId returns
                    // as the part itself.
                    id = R.drawable.ms_autopark_paint_roof;
                    break;
            }
        } else if (vehicle.isModelS2016()) {
            // Unlike getPartResourceId for this model, every paint drawable here comes from the
            // model_s2 set, including the closed frunk.
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    boolean rightFrontDoorOpen = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false);
                    if (rightFrontDoorOpen) {
                        id = R.drawable.model_s2_hero_right_front_open_paint;
                    }
                    break;
                case BODY:
                    id = R.drawable.model_s2_hero_body_paint;
                    break;
                case ROOF:
                    if (DataEnums.RoofType.needsPaint(vehicle.getRoofType())) {
                        id = R.drawable.model_s2_hero_roof_paint;
                    }
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? R.drawable.model_s2_hero_left_rear_open_paint : R.drawable.model_s2_hero_left_rear_closed_paint;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? R.drawable.model_s2_hero_left_front_open_paint : R.drawable.model_s2_hero_left_front_closed_paint;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? R.drawable.model_s2_hero_frunk_open_paint : R.drawable.model_s2_hero_frunk_closed_paint;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_s2_hero_trunk_open_paint : R.drawable.model_s2_hero_trunk_closed_paint;
                    break;
                case SIDE_BODY:
                    id = R.drawable.model_s2_side_body_paint;
                    break;
                case TOP_DOWN_BODY:
                    id = R.drawable.ms_autopark_paint;
                    break;
                case TOP_DOWN_ROOF:
                    id = R.drawable.ms_autopark_paint_roof;
                    break;
            }
        } else {
            // This switch has no ROOF or TOP_DOWN_ROOF case, so those types get -1 here.
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    // On isModelX the right front door is painted in both states, matching the
                    // isModelX clause in needsPainting.
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? R.drawable.model_x_hero_right_front_open_paint : R.drawable.model_x_hero_right_front_closed_paint;
                    break;
                case RIGHT_REAR_DOOR:
                    boolean rightRearDoorOpen = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false);
                    if (rightRearDoorOpen) {
                        id = R.drawable.model_x_hero_right_rear_open_paint;
                    }
                    break;
                case BODY:
                    id = R.drawable.model_x_hero_body_paint;
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? R.drawable.model_x_hero_left_rear_open_paint : R.drawable.model_x_hero_left_rear_closed_paint;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? R.drawable.model_x_hero_left_front_open_paint : R.drawable.model_x_hero_left_front_closed_paint;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? R.drawable.model_x_hero_frunk_open_paint : R.drawable.model_x_hero_frunk_closed_paint;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_x_hero_trunk_open_paint : R.drawable.model_x_hero_trunk_closed_paint;
                    break;
                case SPOILER:
                    // The ternary mirrors the SPOILER case of getPartResourceId, so the paint and
                    // the part are shown or hidden together.
                    id = !DataUtil.defaultBool(doorData.trunkOpen, false) ? R.drawable.model_x_hero_spoiler_paint : DO_NOT_DRAW_VALUE;
                    break;
                case SIDE_BODY:
                    id = R.drawable.model_x_side_body_paint;
                    break;
                case TOP_DOWN_BODY:
                    id = R.drawable.mx_autopark_paint;
                    break;
            }
        }

        return id;
    }

    /**
     * The image name, for saving and loading from disk.
     */
    public String getSaveName() {
        // Stays null for any type without a case below: CHARGE_PORT, CHARGE_PORT_CABLE,
        // CHARGE_PORT_LIGHT, THIRD_ROW_SEATS and the rims. Example: isModelS, LEFT_FRONT_DOOR
        // open, exterior colour text C gives model_s_vehicle_part_C_left_front_door_open.png.
        String saveName = null;

        // The prefix is built before the switch even for types that end up with a null name; the
        // builder is then simply dropped.
        StringBuilder sb = new StringBuilder();
        //setup type
        if(vehicle.isModelS()) {
            // These prefixes follow the same branch order as getPartResourceId, so a vehicle
            // matching neither S test is named as model_x.
            sb.append("model_s_vehicle_part_");
        } else if(vehicle.isModelS2016()) {
            sb.append("model_s2_vehicle_part_");
        } else {
            sb.append("model_x_vehicle_part_");
        }
        // The roof case writes its own colour segment below. Adding the exterior colour here too
        // would put it in the roof name twice.
        if(partType != DataEnums.VehiclePartType.ROOF) {
            sb.append(vehicle.getExteriorColor().toStringWithDefault()).append("_");
        }
        switch (partType) {
            case RIGHT_FRONT_DOOR:
                sb.append(getPartName()).append(DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? "_open" : "_closed").append(".png");
                saveName = sb.toString();
                break;
            case RIGHT_REAR_DOOR:
                // Only isModelX vehicles have a cached right rear door. For the others the name is
                // null even though the prefix was already built.
                if(!vehicle.isModelX()) {
                    saveName = null;
                    break;
                }
                // A closed isModelX right rear door also leaves saveName null, so only the open
                // state is ever saved.
                if(DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false)) {
                    sb.append(getPartName()).append("_open").append(".png");
                    sb.append(getPartName()).append(DataUtil.defaultBool(vehicle.isRHD, false) ? "_rhd" : "_lhd").append(".png");
                    saveName = sb.toString();
                }
                break;
            case BODY:
                // The RHD/LHD suffix is added for every model here, including isModelX, whose
                // getPartResourceId body image does not depend on isRHD.
                sb.append(getPartName()).append(DataUtil.defaultBool(vehicle.isRHD, false) ? "_rhd" : "_lhd").append(".png");
                saveName = sb.toString();
                break;
            case ROOF:
                // A COLOR roof is named after the exterior colour and a BLACK roof after BLACK; any
                // other roof adds its type, and a NONE roof its sunroof state, to the colour. Two
                // cars that differ only in roof type therefore map to different files.
                if(vehicle.getRoofType() == DataEnums.RoofType.COLOR) {
                    // The colour is appended through StringBuilder.append(Object), so its toString
                    // is used rather than toStringWithDefault, and a null colour would appear as
                    // the text null.
                    sb.append(vehicle.getExteriorColor()).append("_").append(getPartName());
                } else if(vehicle.getRoofType() == DataEnums.RoofType.BLACK) {
                    sb.append(DataEnums.VehicleColor.BLACK.toString()).append("_").append(getPartName());
                } else {
                    sb.append(vehicle.getExteriorColor().toStringWithDefault()).append("_").append(vehicle.getRoofType()).append("_").append(getPartName());
                    if(vehicle.getRoofType() == DataEnums.RoofType.NONE) {
                        // The sunroof state is appended through its toString, matching the
                        // per-state sunroof images that getPartResourceId picks for a NONE roof.
                        sb.append("_").append(doorData.sunroofState);
                    }
                }
                // The extension is added once here for all three roof variants.
                sb.append(".png");
                saveName = sb.toString();
                break;
            case LEFT_REAR_DOOR:
                sb.append(getPartName()).append(DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? "_open" : "_closed").append(".png");
                saveName = sb.toString();
                break;
            case LEFT_FRONT_DOOR:
                sb.append(getPartName()).append(DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? "_open" : "_closed").append(".png");
                saveName = sb.toString();
                break;
            case FRUNK:
                sb.append(getPartName()).append(DataUtil.defaultBool(doorData.frunkOpen, false) ? "_open" : "_closed").append(".png");
                saveName = sb.toString();
                break;
            case TRUNK:
                sb.append(getPartName()).append(DataUtil.defaultBool(doorData.trunkOpen, false) ? "_open" : "_closed").append(".png");
                saveName = sb.toString();
                break;
            case SPOILER:
                // isModelX has one spoiler image, with the "_0" suffix; the others have one image
                // per trunk state.
                if(vehicle.isModelX()) {
                    sb.append(getPartName()).append("_0").append(".png");
                } else {
                    sb.append(getPartName()).append(DataUtil.defaultBool(doorData.trunkOpen, false) ? "_open" : "_closed").append(".png");
                }
                saveName = sb.toString();
                break;
            // These names vary only with model and exterior colour; no door, trunk or roof state
            // goes into them.
            case SIDE_BODY:
            case TOP_DOWN_BODY:
            case TOP_DOWN_ROOF:
                sb.append(getPartName()).append(".png");
                saveName = sb.toString();
                break;
        }
        // Callers must handle null, which means there is no cached image for this part in this
        // state.
        return saveName;
    }

    /**
     * Maps each part type to the lowercase token used inside getSaveName. Any enum value not
     * listed gets no_name.
     */
    private String getPartName() {
        String r;
        switch (partType) {
            case RIGHT_FRONT_DOOR:
                r = "right_front_door";
                break;
            case RIGHT_REAR_DOOR:
                r = "right_rear_door";
                break;
            case BODY:
                r = "body";
                break;
            case ROOF:
                r = "roof";
                break;
            case LEFT_REAR_DOOR:
                r = "left_rear_door";
                break;
            case LEFT_FRONT_DOOR:
                r = "left_front_door";
                break;
            case FRUNK:
                r = "frunk";
                break;
            case TRUNK:
                r = "trunk";
                break;
            case SPOILER:
                r = "spoiler";
                break;
            case CHARGE_PORT:
                r = "charge_port";
                break;
            case CHARGE_PORT_CABLE:
                r = "charge_port_cable";
                break;
            case SIDE_BODY:
                r = "side_body";
                break;
            case TOP_DOWN_BODY:
                r = "top_down_body";
                break;
            case TOP_DOWN_ROOF:
                r = "top_down_roof";
                break;
            case THIRD_ROW_SEATS:
                r = "third_row_seats";
                break;
            case CHARGE_PORT_LIGHT:
                r = "charge_port_light";
                break;
            case SIDE_RIM:
                r = "side_rim";
                break;
            case FRONT_RIM:
                r = "front_rim";
                break;
            case REAR_RIM:
                r = "rear_rim";
                break;
            default:
                r = "no_name";
                break;
        }
        return r;
    }

    /**
     * Builds the cache key for a whole side-view image from the model, the exterior colour and the
     * wheel type, without an extension. Example: an isModelS2016 vehicle with colour text C and
     * wheel text W gives model_s2_side_view_C_W.
     */
    public static String getSideViewFullStateSaveName(VehicleData vehicle) {
        StringBuilder sb = new StringBuilder();
        // model_s is the fallback, so a vehicle for which neither isModelS2016 nor isModelX holds
        // is named as model_s. This order differs from the instance methods, which test isModelS
        // first.
        String modelType = "model_s";
        if (vehicle.isModelS2016()) {
            modelType = "model_s2";
        } else if (vehicle.isModelX()) {
            modelType = "model_x";
        }
        sb.append(modelType).append("_side_view_");
        sb.append(vehicle.getExteriorColor().toStringWithDefault()).append("_");
        sb.append(vehicle.getWheelType().toStringWithDefault());
        return sb.toString();
    }

    /**
     * Builds the cache key for a whole top-down image from the model, whether there is a sunroof,
     * and the exterior colour. Example: isModelS, no sunroof, colour text C gives
     * model_s_top_view_no_sunroof_C.
     */
    public static String getTopDownViewFullStateSaveName(VehicleData vehicle) {
        StringBuilder sb = new StringBuilder();
        // Only isModelS is tested, so any vehicle for which it is false gets the model_x prefix.
        String model = vehicle.isModelS() ? "model_s" : "model_x";
        sb.append(model).append("_top_view_");
        sb.append(vehicle.hasSunroof() ? "with_sunroof_" : "no_sunroof_");
        sb.append(vehicle.getExteriorColor().toStringWithDefault());
        return sb.toString();
    }

    /**
     * Returns the horizontal offset for the part in its current open or closed state. There is one
     * table shared by both S variants and one for all other vehicles, and unlisted types get 0.
     * getYOffset uses the same layout and the same door flags.
     */
    public int getXOffset() {

        int id;

        // The two S variants use one table, although getPartResourceId gives them partly different
        // drawables.
        if(vehicle.isModelS() || vehicle.isModelS2016()) {
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? 225 : 226;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? 364 : 363;
                    break;
                case BODY:
                    id = 0;
                    break;
                case ROOF:
                    id = 294;
                    break;
                case LEFT_REAR_DOOR:
                    // Example: LEFT_REAR_DOOR with its open flag TRUE gives 328, and with a null
                    // or FALSE flag gives 368.
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? 328 : 368;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? 168 : 202;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? 12 : 3;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? 500 : 509;
                    break;
                case SPOILER:
                    // Here the spoiler offset follows the trunk state, as the spoiler image does
                    // in the S branches of getPartResourceId.
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? 631 : 630;
                    break;
                case CHARGE_PORT:
                    // Only chargePortOpen chooses the offset here; the charging state is not read.
                    id = DataUtil.defaultBool(chargeData.chargePortOpen, false) ? 639 : 628;
                    break;
                case CHARGE_PORT_CABLE:
                    id = 595;
                    break;
                case SIDE_BODY:
                    id = 0;
                    break;
                // The full-body layers all start at 0.
                case TOP_DOWN_BODY:
                    id = 0;
                    break;
                case TOP_DOWN_ROOF:
                    id = 0;
                    break;
                case CHARGE_PORT_LIGHT:
                    id = 631;
                    break;
                case SIDE_RIM:
                    id = 41;
                    break;
                case FRONT_RIM:
                    id = 58;
                    break;
                case REAR_RIM:
                    id = 492;
                    break;
                default:
                    id = 0;
            }
        } else {
            // Table for every vehicle that is neither S variant. TOP_DOWN_BODY and TOP_DOWN_ROOF
            // have no case and fall to the default 0.
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? 205: 232;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? 379 : 382;
                    break;
                case BODY:
                    id = 0;
                    break;
                case ROOF:
                    id = 294;
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? 387 : 363;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? 163 : 189;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? 9 : 3;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? 523 : 526;
                    break;
                case SPOILER:
                    // A single spoiler offset, since this model has one spoiler image regardless
                    // of the trunk state.
                    id = 627;
                    break;
                case CHARGE_PORT:
                    id = DataUtil.defaultBool(chargeData.chargePortOpen, false) ? 650 : 636;
                    break;
                case CHARGE_PORT_CABLE:
                    id = 595;
                    break;
                case SIDE_BODY:
                    id = 0;
                    break;
                case THIRD_ROW_SEATS:
                    // THIRD_ROW_SEATS has an offset only in this table; the S table gives it the
                    // default 0.
                    id = 548;
                    break;
                case CHARGE_PORT_LIGHT:
                    id = 637;
                    break;
                case SIDE_RIM:
                    id = 144;
                    break;
                case FRONT_RIM:
                    id = 64;
                    break;
                case REAR_RIM:
                    id = 488;
                    break;
                default:
                    id = 0;
            }
        }

        return id;
    }

    /**
     * Returns the vertical offset for the part in its current state, with the same two tables and
     * the same defaults as getXOffset.
     */
    public int getYOffset() {
        int id;

        if(vehicle.isModelS() || vehicle.isModelS2016()) {
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? 10: 66;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? 33 : 66;
                    break;
                case BODY:
                    id = 60;
                    break;
                case ROOF:
                    id = 61;
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? 155 : 137;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? 197 : 139;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? 7 : 105;
                    break;
                case TRUNK:
                    // Example: TRUNK open gives 0 and TRUNK closed gives 74, so the open image
                    // starts higher by that amount.
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? 0 : 74;
                    break;
                case SPOILER:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? 1 : 111;
                    break;
                case CHARGE_PORT:
                    // The charge port has one vertical offset in both of its states, unlike its
                    // horizontal offset.
                    id = 210;
                    break;
                case CHARGE_PORT_CABLE:
                    id = 215;
                    break;
                case SIDE_BODY:
                    id = 0;
                    break;
                case TOP_DOWN_BODY:
                    id = 0;
                    break;
                case TOP_DOWN_ROOF:
                    id = 0;
                    break;
                case CHARGE_PORT_LIGHT:
                    id = 210;
                    break;
                case SIDE_RIM:
                    id = 73;
                    break;
                case FRONT_RIM:
                    id = 238;
                    break;
                case REAR_RIM:
                    id = 238;
                    break;
                default:
                    id = 0;
            }
        } else {
            // Values in this table can be negative, for example -99 for an open RIGHT_REAR_DOOR.
            // Callers must therefore accept parts placed above the origin.
            switch (partType) {
                case RIGHT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightFrontDoorOpen(), false) ? -43 : 66;
                    break;
                case RIGHT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getRightRearDoorOpen(), false) ? -99 : 0;
                    break;
                // This table has no ROOF case, so a roof gets the default 0 here, while getXOffset
                // gives it 294.
                case BODY:
                    id = 0;
                    break;
                case LEFT_REAR_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftRearDoorOpen(), false) ? -45 : 30;
                    break;
                case LEFT_FRONT_DOOR:
                    id = DataUtil.defaultBool(doorData.getLeftFrontDoorOpen(), false) ? 123 : 72;
                    break;
                case FRUNK:
                    id = DataUtil.defaultBool(doorData.frunkOpen, false) ? -17 : 59;
                    break;
                case TRUNK:
                    id = DataUtil.defaultBool(doorData.trunkOpen, false) ? -85 : 13;
                    break;
                case SPOILER:
                    // A fixed spoiler offset, matching the fixed horizontal one in getXOffset.
                    id = 48;
                    break;
                case CHARGE_PORT:
                    id = 155;
                    break;
                case CHARGE_PORT_CABLE:
                    id = 159;
                    break;
                case SIDE_BODY:
                    id = 0;
                    break;
                case THIRD_ROW_SEATS:
                    id = 32;
                    break;
                case CHARGE_PORT_LIGHT:
                    id = 155;
                    break;
                case SIDE_RIM:
                    id = 66;
                    break;
                case FRONT_RIM:
                    // Front and rear rims share one vertical offset in each table; only their
                    // horizontal offsets differ.
                    id = 192;
                    break;
                case REAR_RIM:
                    id = 192;
                    break;
                default:
                    id = 0;
            }
        }

        return id;
    }
}
