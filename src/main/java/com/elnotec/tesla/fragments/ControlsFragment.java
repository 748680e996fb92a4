/*
 * Runs the controls screen for one vehicle: lock, unlock, horn, lights, sunroof, and a
 * remote-start trigger in the title bar. onCreateView binds the views and sets viewCreated, which
 * update checks before it touches any view. onClick sends commands and starts button spinners.
 * Unlock and remote start first open a confirmation dialog, and onActivityResult acts on the
 * reply. update reads the vehicle, door, drive and charge data from the service. It stops spinners
 * once the reported state matches the request, and it sets sunroofButtonFunc, which decides what
 * the next sunroof tap does. When data is missing, blankFragment hides the data views.
 */
package com.elnotec.tesla.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnotec.data.ChargeData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DoorData;
import com.elnotec.data.DriveData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.views.TeslaButton;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.TeslaLinearLayout;
import com.elnotec.views.VehicleImageView;

/**
 * Title-bar helpers, signalHasData/signalWaitingOnData and getTeslaActivity are inherited from the
 * base fragment, since they are called here without being declared.
 */
public class ControlsFragment extends TeslaFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "ControlsFragment";

    // Button failsafe timers
    private static final int FLASH_LIGHTS_DISABLE_TIME = 2000;

    // Dialog result codes
    private static final int UNLOCK_YES_RESULT = 100;
    /**
     * Codes the confirmation dialogs return. onActivityResult tests only the YES codes, so any
     * other result, including a cancelled dialog, is handled as a refusal.
     */
    private static final int UNLOCK_NO_RESULT = 200;
    private static final int REMOTE_START_YES_RESULT = 300;
    private static final int REMOTE_START_NO_RESULT = 400;

    /**
     * What a tap on the sunroof button does. VENT and CLOSE send a command, DISABLED leaves the
     * button visible but not tappable, and HIDDEN removes it from the layout with View.GONE.
     */
    private enum SunroofButtonFunction {
        VENT, CLOSE, DISABLED, HIDDEN
    }

    // Keep track of state so we know to change the button's behavior
    private SunroofButtonFunction sunroofButtonFunc;
    // Keep track of view creation, so we can block onUpdate until
    // the app has had a chance to show up.
    private boolean viewCreated = false;

    /**
     * These stay null until onCreateView runs, which is why update returns early while viewCreated
     * is false.
     */
    private VehicleImageView vehicleImageView;
    private TeslaButton sunroofButton;
    private TeslaButton honkButton;
    private TeslaButton lightsButton;
    private TeslaButton lockButton;
    private TeslaButton unlockButton;
    private TeslaImageView lockStatusImageView;
    private TeslaLinearLayout lockGroupLayout;
    private TeslaLinearLayout buttonContainerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The lint suppression covers setBackground below, which runs only on API 16 (JELLY_BEAN) or
     * later; older versions use the deprecated setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_controls, container, false);

        sunroofButton = (TeslaButton) v.findViewById(R.id.controls_sun_roof_button);
        honkButton = (TeslaButton) v.findViewById(R.id.controls_honk_button);
        lightsButton = (TeslaButton) v.findViewById(R.id.controls_lights_button);
        lockButton = (TeslaButton) v.findViewById(R.id.controls_lock_button);
        unlockButton = (TeslaButton) v.findViewById(R.id.controls_unlock_button);
        vehicleImageView = (VehicleImageView) v.findViewById(R.id.controls_vehicle_image_view);
        lockStatusImageView = (TeslaImageView) v.findViewById(R.id.lock_status_image_view);
        lockGroupLayout = (TeslaLinearLayout) v.findViewById(R.id.controls_lock_group);
        buttonContainerLayout = (TeslaLinearLayout) v.findViewById(R.id.controls_button_container);

        // Metal background behind the buttons
        final BitmapDrawable background = new BitmapDrawable(getResources(), getCachedBitmap(R.drawable.curve_metal));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            buttonContainerLayout.setBackgroundDrawable(background);
        } else {
            buttonContainerLayout.setBackground(background);
        }

        // Title bar setup - no title button by default
        setTitleText(R.string.controls_title);
        // The title button is set up as the remote-start trigger but its box is kept hidden;
        // update shows it only when remote start is enabled and the car is not moving.
        setTitleButtonWidthAndText(R.string.controls_title_button, 0.25f);
        setTitleButtonColor(TeslaButton.ButtonColor.BLACK_BUTTON);
        setTitleButtonBoxVisible(false);
        setTitleButtonSpinning(false);

        // Sunroof starts hidden
        setSunroofButtonFunction(SunroofButtonFunction.HIDDEN);

        // The fragment itself is the listener for all five buttons, and onClick dispatches on the
        // view id.
        honkButton.setOnClickListener(this);
        lightsButton.setOnClickListener(this);
        sunroofButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);

        // Set only after every view reference is bound, so the first update that gets past the
        // guard can use them.
        viewCreated = true;
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those passed when the dialogs were opened in onClick: 5 for the
        // unlock confirmation, 8 for the remote-start password dialog.
        switch (requestCode) {
            case 5:
                if (resultCode == UNLOCK_YES_RESULT) {
                    // Leave the unlock button spinning; it is stopped once an
                    // update reports the doors as unlocked.
                    lockButton.setEnabled(false);
                    // The lock button is disabled so a lock command cannot be sent while the
                    // unlock is still pending.
                    unlockVehicle();
                } else {
                    // The user declined, so the spinner started in onClick is stopped here; no
                    // update would stop it, because the doors stay locked.
                    unlockButton.stopSpinning();
                }
                break;
            case 8:
                if (resultCode == REMOTE_START_YES_RESULT) {
                    // The password defaults to an empty string, so remoteStart still gets a
                    // non-null value when the extras or the key are absent.
                    String password = "";
                    // make sure it isn't null
                    Bundle result = data.getExtras();
                    if (result != null) {
                        password = result.getString("TeslaDialog.DialogResultExtraPassword", "");
                    }
                    // Put the spinner up while remote start is requested
                    setTitleButtonSpinning(true);
                    remoteStart(password);
                }
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public void onClick(View partialView) {
        // Each case answers one button; a tap on any other view falls through and does nothing.
        switch (partialView.getId()) {
            case R.id.title_button:
                // remote start button is only active if we're not already in countdown mode
                if (!getTeslaActivity().isRemoteStartCountdownActive()) {
                    // Retrieve the font sizes before bringing up dialog
                    TypedValue titleFontValue = new TypedValue();
                    TypedValue messageFontValue = new TypedValue();
                    // The dimensions are read as floats (resolveRefs true follows references) and
                    // rounded for the dialog; for example, 18.6 becomes 19.
                    getResources().getValue(R.dimen.start_dialog_title_font_size, titleFontValue, true);
                    getResources().getValue(R.dimen.start_dialog_message_font_size, messageFontValue, true);

                    // Remote Start button
                    TeslaDialog.showTwoButtonPasswordDialogForResult(
                            getTeslaActivity(),
                            R.string.dialog_remote_start_confirm_title,
                            R.string.dialog_remote_start_confirm_message,
                            R.string.dialog_remote_start_password_message,
                            R.string.dialog_remote_start_password_hint,
                            R.string.dialog_cancel,
                            R.string.dialog_ok,
                            REMOTE_START_NO_RESULT,
                            REMOTE_START_YES_RESULT,
                            Math.round(titleFontValue.getFloat()),
                            Math.round(messageFontValue.getFloat()),
                            8);
                } else {
                    // Already counting down, just show the status bar
                    getTeslaActivity().showRemoteStartStatusBar();
                }
                break;
            case R.id.controls_sun_roof_button:
                // The label shown and sunroofButtonFunc are kept in step by
                // setSunroofButtonFunction. A tap while DISABLED or HIDDEN is ignored, and the
                // spinner started here runs until update reports a settled sunroof state.
                switch (sunroofButtonFunc) {
                    case VENT:
                        sunroofButton.startSpinning();
                        ventSunroof();
                        break;
                    case CLOSE:
                        sunroofButton.startSpinning();
                        closeSunroof();
                        break;
                    default:
                        // Do nothing
                }
                break;
            case R.id.controls_lock_button:
                // Unlock stays disabled and the lock button spins until update sees locked ==
                // true. Then it stops the spinner, disables lock and enables unlock.
                unlockButton.setEnabled(false);
                lockButton.startSpinning();
                lockVehicle();
                break;
            case R.id.controls_unlock_button:
                // The spinner starts before the dialog opens. onActivityResult stops it on
                // refusal, and update stops it once the doors report unlocked.
                unlockButton.startSpinning();
                TeslaDialog.showTwoButtonDialogForResult(
                        getTeslaActivity(),
                        R.string.dialog_unlock_confirm_title,
                        R.string.dialog_yes, R.string.dialog_no,
                        UNLOCK_YES_RESULT, UNLOCK_NO_RESULT,
                        5);
                break;
            case R.id.controls_honk_button:
                honkHorn();
                break;
            case R.id.controls_lights_button:
                // The lights button is disabled for FLASH_LIGHTS_DISABLE_TIME ms (2 s) to block
                // repeat flashes. The Handler is made on the UI thread, so the re-enable runs
                // there. An update within those 2 s can re-enable it sooner, since update sets it
                // from the shift state.
                flashLights();
                lightsButton.setEnabled(false);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightsButton.setEnabled(true);
                    }
                }, FLASH_LIGHTS_DISABLE_TIME);
                break;
            default:
                // Do nothing
        }
    }

    /**
     * Set's the sunroofButton to the desired function, changing how it is displayed accordingly
     * @param func function we want to set the sunroofButton to
     */
    private void setSunroofButtonFunction(SunroofButtonFunction func) {
        String sunroofButtonText = null;

        // The function is stored before the view changes, so a click handled after this call
        // already uses the new behaviour.
        sunroofButtonFunc = func;

        switch (func) {
            case VENT:
                sunroofButtonText = getResources().getString(R.string.controls_roof_vent);
                break;
            case CLOSE:
                sunroofButtonText = getResources().getString(R.string.controls_roof_close);
                break;
            default:
                // Do nothing
        }

        // Only VENT and CLOSE set a label; DISABLED and HIDDEN keep whatever text the button had
        // before.
        if (sunroofButtonText != null) {
            sunroofButton.setText(sunroofButtonText);
        }

        // Visibility and enabled are both set for every function. For example, DISABLED gives
        // visible and disabled, and HIDDEN gives gone and enabled.
        sunroofButton.setVisibility(func == SunroofButtonFunction.HIDDEN ? View.GONE : View.VISIBLE);
        sunroofButton.setEnabled(func != SunroofButtonFunction.DISABLED);
    }

    /**
     * Fetches four data sets for the vehicle. Only when all four exist, mobileEnabled is true and
     * the fragment is attached does it refresh the controls and call signalHasData; otherwise it
     * blanks the screen. Any exception, including one from the service, is logged and leaves the
     * views as they were.
     */
    @Override
    public void update(long vehicleId, ITeslaService.Stub service) {
        // If the view hasn't yet been created, signal that we are still waiting
        // on data.  This prevents us from trying to access parts of the view
        // (sunroof button) when onUpdate comes in too quickly after onCreate.
        if (!viewCreated) {
            signalWaitingOnData();
            return;
        }

        boolean hasData = true;
        super.update(vehicleId, service);

        try {
            if (service != null) {
                VehicleData vehicleData = service.getVehicleData(vehicleId);
                DoorData doorData = service.getDoorData(vehicleId);
                DriveData driveData = service.getDriveData(vehicleId);
                ChargeData chargeData = service.getChargeData(vehicleId);

                // mobileEnabled is a nullable Boolean, so it is null-checked before it is unboxed,
                // and null counts as not enabled. isAdded() guards the later getResources() calls.
                if (doorData != null 
                && vehicleData != null
                && chargeData != null
                && driveData != null
                && vehicleData.mobileEnabled != null
                && vehicleData.mobileEnabled
                && isAdded()) {
                    // Update images
                    vehicleImageView.setVehicleData(vehicleData, doorData, chargeData);

                    // Update lock status
                    if (doorData.locked != null) {
                        lockStatusImageView.setPureDrawable(doorData.locked ? R.drawable.lock_lock : R.drawable.lock_unlock);
                        lockStatusImageView.setVisibility(View.VISIBLE);
                    } else {
                        lockStatusImageView.setVisibility(View.GONE);
                    }

                    // Settles the lock pair. For example, after a lock tap the lock button spins;
                    // an update with locked == true stops it, disables lock and enables unlock.
                    // While a spinner runs but the state has not changed yet, the else branch only
                    // resets the enabled flags. With locked == null the buttons are left
                    // untouched.
                    if (doorData.locked != null) {
                        if (doorData.locked && lockButton.isSpinning()) {
                            lockButton.stopSpinning();
                            lockButton.setEnabled(false);
                            unlockButton.setEnabled(true);
                        } else if (!doorData.locked && unlockButton.isSpinning()) {
                            unlockButton.stopSpinning();
                            lockButton.setEnabled(true);
                            unlockButton.setEnabled(false);
                        } else {
                            lockButton.setEnabled(!doorData.locked);
                            unlockButton.setEnabled(doorData.locked);
                        }
                    }

                    lockGroupLayout.setVisibility(View.VISIBLE);

                    // Enable or disable buttons
                    boolean moving = (driveData.shiftState == DataEnums.ShiftState.DRIVE || driveData.shiftState == DataEnums.ShiftState.REVERSE || driveData.shiftState == DataEnums.ShiftState.NEUTRAL);
                    honkButton.setEnabled(!moving);
                    lightsButton.setEnabled(!moving);

                    if (vehicleData.hasSunroof()) {
                        // MOVING and CALIBRATING only keep the spinner going and leave the
                        // function unchanged, so a tap then still follows the last settled state.
                        // UNKNOWN disables the button without stopping its spinner.
                        switch (doorData.sunroofState) {
                            case MOVING:
                                sunroofButton.startSpinning();
                                break;
                            case OPEN:
                                // Far open, shows 'close'
                                sunroofButton.stopSpinning();
                                setSunroofButtonFunction(SunroofButtonFunction.CLOSE);
                                break;
                            case CLOSED:
                                // Closed, shows 'vent'
                                sunroofButton.stopSpinning();
                                setSunroofButtonFunction(SunroofButtonFunction.VENT);
                                break;
                            case VENT:
                                // Vented, shows 'close'
                                sunroofButton.stopSpinning();
                                setSunroofButtonFunction(SunroofButtonFunction.CLOSE);
                                break;
                            case CALIBRATING:
                                sunroofButton.startSpinning();
                                break;
                            case UNKNOWN:
                                // If we don't know the state, we cannot be sure
                                // what will happen to the car when we press the
                                // button.  To prevent this, we disable button
                                setSunroofButtonFunction(SunroofButtonFunction.DISABLED);
                                break;
                            default:
                                // Do nothing
                        }
                    } else {
                        // Car doesn't have a sunroof altogether
                        setSunroofButtonFunction(SunroofButtonFunction.HIDDEN);
                    }

                    vehicleImageView.setVisibility(View.VISIBLE);
                    honkButton.setVisibility(View.VISIBLE);
                    lightsButton.setVisibility(View.VISIBLE);

                    // Remote start is only offered when enabled and the car isn't moving
                    setTitleButtonBoxVisible(!vehicleData.remoteStartEnabled ? false : !moving);
                    if (vehicleData.remoteStartEnabled && !moving) {
                        showTitleButton(true);
                    }
                } else {
                    hasData = false;
                }
            } else {
                hasData = false;
            }

            // When hasData is false, the screen is blanked and reports waiting; otherwise it
            // reports having data.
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
     * Reports waiting on data and hides the data views and the sunroof button. The enabled flags
     * of the lock, horn and lights buttons, and the title button, are left as they were.
     */
    private void blankFragment() {
        signalWaitingOnData();

        lockStatusImageView.setVisibility(View.GONE);
        honkButton.setVisibility(View.GONE);
        lightsButton.setVisibility(View.GONE);
        vehicleImageView.setVisibility(View.GONE);
        lockGroupLayout.setVisibility(View.GONE);

        setSunroofButtonFunction(SunroofButtonFunction.HIDDEN);
    }

}
