/*
 * Fills the home screen for one vehicle: title name, vehicle picture, lock icon, charge bar, two
 * status lines, a two-line address and an optional autopark button. update waits for viewCreated,
 * then fetches six data sets from the service. updateWithVehicleData sets the title and reports
 * whether vehicle data exists, and only then does updateWithAllData fill the other views. A false
 * result at either stage blanks the screen. When the activity says autopark can operate, the
 * button is shown and a tap switches to the autopark tab.
 */
package com.elnotec.tesla.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnotec.data.ChargeData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DoorData;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.LocationData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.util.ConversionUtil;
import com.elnotec.util.GUIUtil;
import com.elnotec.views.ChargeStateBarView;
import com.elnotec.views.TeslaButton;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.TeslaTextView;
import com.elnotec.views.VehicleImageView;

public class HomeFragment extends TeslaFragment {
    private static final String TAG = "HomeFragment";
    
    // Keep track of view creation, so we can block onUpdate until
    // the app has had a chance to show up.
    private boolean viewCreated = false;
    private VehicleImageView vehicleImageView;
    private TeslaTextView address1TextView;
    private TeslaTextView address2TextView;
    private TeslaTextView statusTextView;
    private TeslaTextView statusSecondLineTextView;
    private ChargeStateBarView chargeStateBarView;
    private TeslaImageView lockImageView;
    private TeslaButton autoparkButton;
    /**
     * Set only while autopark can operate, and reset to null whenever it cannot.
     */
    private VehicleData mCurrentVehicleData;
    private LocationData mCurrentLocationData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        vehicleImageView = (VehicleImageView) v.findViewById(R.id.homeVehicleImageView);
        chargeStateBarView = (ChargeStateBarView) v.findViewById(R.id.homeVehicleChargeStateBarView);
        statusTextView = (TeslaTextView) v.findViewById(R.id.home_status);
        statusSecondLineTextView = (TeslaTextView) v.findViewById(R.id.home_status_second_line);
        address1TextView = (TeslaTextView) v.findViewById(R.id.homeAddressLine1TextView);
        address2TextView = (TeslaTextView) v.findViewById(R.id.homeAddressLine2TextView);
        lockImageView = (TeslaImageView) v.findViewById(R.id.home_lock_status_image_view);
        autoparkButton = (TeslaButton) v.findViewById(R.id.autopark_button);
        autoparkButton.setOnClickListener(this);

        viewCreated = true;
        return v;
    }

    @Override
    public void onDestroy() {
        // The image view is cleaned up only if onCreateView ran; the null check covers a fragment
        // destroyed before its view was made.
        stopAutoparkStateUpdateCheck();
        if (vehicleImageView != null) {
            vehicleImageView.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.autopark_button: {
                getTeslaActivity().setAutoparkTab();
                break;
            }
            default:
                // Do nothing
        }
    }

    @Override
    public void update(long vehicleId, ITeslaService.Stub service) {
        // If the view hasn't yet been created, signal that we are still waiting
        // on data.  This prevents us from trying to access parts of the view
        // when onUpdate comes in too quickly after onCreate.
        if (!viewCreated) {
            signalWaitingOnData();
            return;
        }

        // Starts false so a null service leads straight to blankFragment.
        boolean hasData = false;
        super.update(vehicleId, service);

        try {
            if (service != null) {
                VehicleData vehicleData = service.getVehicleData(vehicleId);
                DoorData doorData = service.getDoorData(vehicleId);
                GUISettingsData guiData = service.getGUISettingsData(vehicleId);
                DriveData driveData = service.getDriveData(vehicleId);
                ChargeData chargeData = service.getChargeData(vehicleId);
                LocationData locationData = service.getLocationData(vehicleId);

                // The second stage runs only with non-null vehicle data, because updateWithAllData
                // reads vehicleData fields without checking it.
                hasData = updateWithVehicleData(vehicleData);

                if (hasData) {
                    hasData = updateWithAllData(guiData, driveData, chargeData, vehicleData, doorData, locationData);
                }
            }
            if (!hasData) {
                blankFragment();
            } else {
                signalHasData();
            }
        } catch (Exception e) {
            Log.e(TAG, "update", e);
        }
    }

    /**
     * Returns false only for null vehicle data. The display name becomes the title unless it is
     * null, empty, equal to the short VIN, or the text "null" in any case (for example "NULL");
     * those cases use the default title resource.
     */
    private boolean updateWithVehicleData(VehicleData vehicleData) {
        boolean success = true;
        if (vehicleData == null) {
            success = false;
        } else {
            String vinEnding = vehicleData.getShortVIN();
            String plateName = vehicleData.displayName;
            if (plateName == null || plateName.length() == 0 ||
                plateName.equals(vinEnding) ||
                plateName.equalsIgnoreCase("null")) {
                setHomeTitleText(getResourceIdentifier("home_title_default"));
            } else {
                setHomeTitleText(plateName);
            }
        }

        return success;
    }

    private boolean updateWithAllData(GUISettingsData guiData, DriveData driveData, ChargeData chargeData, VehicleData vehicleData,
                                        DoorData doorData, LocationData locationData) {
        boolean success = true;
        // Any missing data set, a null or false mobileEnabled, or a detached fragment fails the
        // whole refresh. Location data is allowed to be null.
        if (doorData == null
        || guiData == null
        || driveData == null
        || chargeData == null
        || vehicleData.mobileEnabled == null
        || !vehicleData.mobileEnabled
        || !isAdded()) {
            success = false;
        } else {
            // Autopark settings
            int autoparkButtonVisibility = View.GONE;
            // The data is kept only while the button is offered; visibility and enabled state
            // always change together.
            if (getTeslaActivity().canAutoparkOperate(vehicleData)) {
                autoparkButtonVisibility = View.VISIBLE;
                mCurrentVehicleData = vehicleData;
                mCurrentLocationData = locationData;
            } else {
                mCurrentVehicleData = null;
                mCurrentLocationData = null;
            }
            autoparkButton.setVisibility(autoparkButtonVisibility);
            autoparkButton.setEnabled(autoparkButtonVisibility == View.VISIBLE);
            // Both status lines become fully transparent while the autopark button is shown and
            // opaque otherwise; their text is still updated.
            statusTextView.setAlpha(autoparkButtonVisibility == View.VISIBLE ? 0.0f : 255.0f);
            statusSecondLineTextView.setAlpha(autoparkButtonVisibility == View.VISIBLE ? 0.0f : 255.0f);

            // Update lock status
            if (doorData.locked != null) {
                lockImageView.setPureDrawable(doorData.locked ? R.drawable.lock_lock : R.drawable.lock_unlock);
                lockImageView.setVisibility(View.VISIBLE);
            } else {
                lockImageView.setVisibility(View.GONE);
            }

            final Resources resources = getResources();
            // Status priority: an active charge or supercharge comes first, then a scheduled
            // charge, and otherwise a summary of the shift state.
            if(chargeData.chargingState == DataEnums.ChargeState.CHARGING
            || chargeData.chargingState == DataEnums.ChargeState.SUPERCHARGING) {
                GUIUtil.setTextView(statusTextView, chargeData.chargingState.toGUIString(resources));
                // apiVersion is a nullable number; the time-to-charge line is shown only for
                // version 2 or later, and cleared otherwise.
                if (vehicleData.apiVersion != null && vehicleData.apiVersion >= 2) {
                    GUIUtil.setTextView(statusSecondLineTextView, chargeData.generateTimeToChargeString(resources));
                } else {
                    GUIUtil.setTextView(statusSecondLineTextView, null);
                }
            } else if (chargeData.isChargeScheduled()) {
                GUIUtil.setTextView(statusTextView, resources.getString(R.string.charge_status_scheduled));
                GUIUtil.setTextView(statusSecondLineTextView, resources.getString(R.string.charge_scheduled_message,
                        chargeData.generateScheduledTimeString(resources)));
            } else {
                // The drive speed is converted only when the GUI distance units resolve to
                // kilometers, then rounded. For example, 30.4 shown in mph gives 30. A missing or
                // zero speed leaves speedStr null, which clears the second line.
                boolean kmh = DataEnums.DistanceUnits.defaultDistanceUnits(guiData.distanceUnits) == DataEnums.DistanceUnits.KILOMETERS;
                int speed = 0;
                if (driveData.speed != null) {
                    speed = Math.round(kmh ? ConversionUtil.milesToKilometers(driveData.speed.floatValue()) : driveData.speed.floatValue());
                }
                String speedFormat = resources.getString(R.string.home_speed_format);
                String speedUnits = resources.getString(kmh ? R.string.home_kph : R.string.home_mph);
                String speedStr = speed > 0 ? String.format(speedFormat, speed, speedUnits) : null;

                // In drive, a speed above zero shows the driving label and otherwise the drive
                // label. Park and unknown both show the parked label with an empty second line.
                switch (driveData.shiftState) {
                    case DRIVE:
                        setTextViews(speed > 0 ? R.string.shift_driving : R.string.shift_drive, speedStr, vehicleData);
                        break;
                    case REVERSE:
                        setTextViews(R.string.shift_reverse, speedStr, vehicleData);
                        break;
                    case NEUTRAL:
                        setTextViews(R.string.shift_neutral, speedStr, vehicleData);
                        break;
                    case PARK:
                        setTextViews(R.string.shift_parked, null, vehicleData);
                        break;
                    case UNKNOWN:
                        setTextViews(R.string.shift_parked, null, vehicleData);
                        break;
                    default:
                }
            }

            // formatAddress receives null when there is no location data; its result is read as
            // two lines, at index 0 and 1.
            String[] address = GUIUtil.formatAddress(locationData != null ? locationData.address : null, vehicleData.getCountryConfig());

            GUIUtil.setTextView(address1TextView, address[0]);
            GUIUtil.setTextView(address2TextView, address[1]);

            // Update images
            vehicleImageView.setVehicleData(vehicleData, doorData, chargeData);
            chargeStateBarView.setData(chargeData, guiData);

            vehicleImageView.setVisibility(View.VISIBLE);
            chargeStateBarView.setVisibility(View.VISIBLE);
            // The lock icon visibility is set again after the image updates, matching the earlier
            // check on doorData.locked.
            lockImageView.setVisibility(doorData.locked != null ? View.VISIBLE : View.GONE);
        }

        return success;
    }

    /**
     * The first line comes from the string resource, with " / " and the valet label appended when
     * isInValetMode is true. A null valet flag counts as false.
     */
    private void setTextViews(int stringId, String secondLineText, VehicleData vehicleData) {
        Resources resources = getResources();
        String firstLineText = resources.getString(stringId);

        if (vehicleData.isInValetMode != null && vehicleData.isInValetMode) {
            firstLineText += " / " + resources.getString(R.string.home_valet);
        }

        GUIUtil.setTextView(statusTextView, firstLineText);
        GUIUtil.setTextView(statusSecondLineTextView, secondLineText);
    }

    /**
     * Reports waiting on data, hides the images and clears all four text lines. The autopark
     * button and the title are left unchanged.
     */
    private void blankFragment() {
        signalWaitingOnData();

        vehicleImageView.setVisibility(View.GONE);
        chargeStateBarView.setVisibility(View.GONE);
        lockImageView.setVisibility(View.GONE);
        GUIUtil.setTextView(statusTextView, null);
        GUIUtil.setTextView(statusSecondLineTextView, null);
        GUIUtil.setTextView(address1TextView, null);
        GUIUtil.setTextView(address2TextView, null);
    }
}
