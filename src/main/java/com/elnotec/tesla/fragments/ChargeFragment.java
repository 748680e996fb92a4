/*
 * Shows charging status for one vehicle and drives the title button and a charge-limit slider from
 * it. update() fetches charge, drive, GUI-settings and vehicle data from ITeslaService, blanks the
 * screen when any of them is missing, and otherwise picks up to three status lines, the
 * info-section numbers and a ChargeButtonFunction from shift state and charging state. onClick
 * runs the action stored in buttonFunction by the last update and then refreshes at once. Slider
 * moves are debounced for one second through SetChargeLimitHandler, which spins the limit button
 * and sends the limit. serviceCallResult stops the spinner when the setchargelimit result arrives.
 * update() does nothing until onCreateView has found all views.
 */
package com.elnotec.tesla.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnotec.data.ChargeData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DataUtil;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.util.ConversionUtil;
import com.elnotec.util.GUIUtil;
import com.elnotec.views.ChargeStateBarView;
import com.elnotec.views.TeslaButton;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.TeslaLinearLayout;
import com.elnotec.views.TeslaRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ChargeFragment extends TeslaFragment implements View.OnClickListener, ChargeStateBarView.OnChargeStateBarLimitChangedListener {

	private static final String TAG = "ChargeFragment";

    private ChargeStateBarView chargeStateBarView;
    private TeslaLinearLayout chargeLimitShieldLayout;
    private TeslaRelativeLayout chargeLimitBackgroundLayout;
    private TeslaButton chargeLimitButton;
    private ImageButton chargeLimitXButton;
    private ViewGroup chargeInfoSection;
    private View chargeLimitXTouchPadding;
    private TextView chargeRateTextView;
    private TextView chargeRateUnitsTextView;
    private TextView chargeVoltageTextView;
    private TextView chargeAmpsTextView;
    private TextView chargeAmpsMaxTextView;

    private TextView chargeStatusTextView;
    private TextView chargeStatusSecondLineTextView;
    private TextView chargeStatusThirdLineTextView;
    
    private TeslaImageView charge3phaseImage;
    
	/**
	 * Action the title button performs on click; only setChargeButtonFunction changes it, so it
	 * reflects the state seen by the most recent update.
	 */
	private ChargeButtonFunction buttonFunction;
    /**
     * Set to true only at the end of onCreateView; until then the view fields are null, and
     * update() just signals that it is waiting for data.
     */
    private boolean viewCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_charge, container, false);
        
    	chargeStateBarView = (ChargeStateBarView) v.findViewById(R.id.charge_state_bar_view);
        chargeLimitShieldLayout = (TeslaLinearLayout) v.findViewById(R.id.charge_limit_shield_layout);
        chargeLimitBackgroundLayout = (TeslaRelativeLayout) v.findViewById(R.id.charge_limit_bg);
        chargeLimitButton = (TeslaButton) v.findViewById(R.id.charge_set_limit_button);
        chargeLimitXButton = (ImageButton) v.findViewById(R.id.charge_limit_x_button);
        chargeLimitXTouchPadding = v.findViewById(R.id.charge_limit_x_touchpadding);
        chargeInfoSection = (ViewGroup) v.findViewById(R.id.charge_info_section);
        chargeRateTextView = (TextView) v.findViewById(R.id.charge_rate_text);
        chargeRateUnitsTextView = (TextView) v.findViewById(R.id.charge_rate_units_text);
        chargeVoltageTextView = (TextView) v.findViewById(R.id.charge_voltage_text);
        chargeAmpsTextView = (TextView) v.findViewById(R.id.charge_amps_text);
        chargeAmpsMaxTextView = (TextView) v.findViewById(R.id.charge_amps_max_text);
        chargeStatusTextView = (TextView) v.findViewById(R.id.charge_status_text_view);
        chargeStatusSecondLineTextView = (TextView) v.findViewById(R.id.charge_status_second_line_text_view);
        chargeStatusSecondLineTextView.setText(getResourceIdentifier("car"));
        chargeStatusThirdLineTextView = (TextView) v.findViewById(R.id.charge_status_third_line_text_view);
        charge3phaseImage = (TeslaImageView) v.findViewById(R.id.charge_3phase_image);
        
        chargeLimitShieldLayout.setOnClickListener(this);
        // The shield takes clicks only while slider mode is on; onClick turns clickability on when
        // slider mode starts and off when it ends.
        chargeLimitShieldLayout.setClickable(false); //initially disabled
        chargeLimitBackgroundLayout.setOnClickListener(this);
        chargeLimitButton.setOnClickListener(this);
        chargeLimitXButton.setOnClickListener(this);
        chargeLimitXTouchPadding.setOnClickListener(this);
        
        buttonFunction = ChargeButtonFunction.NONE;
        setTitleText(R.string.charge_title);
        setTitleButtonColor(TeslaButton.ButtonColor.BLACK_BUTTON);
        setChargeButtonFunction(ChargeButtonFunction.NONE);
        setTitleButtonSpinning(false);
        showTitleButton(true);
        
        //signal that we can handle data now
        viewCreated = true;
        
        // The no-argument Handler constructor binds to the looper of the thread calling
        // onCreateView, so the delayed set-limit messages run on that same thread.
        setChargeLimitHandler = new SetChargeLimitHandler(this);
        chargeStateBarView.setOnChargeStateBarLimitChangedListener(this);
        
        return v;
    }
    
    /**
     * Stores func and maps it to a string resource and a title-button width fraction. OPEN_DOOR,
     * UNLOCK_PORT, STOP and START show a static button, for example STOP at 0.32, or at 0.35 under
     * a German locale. SPINNING shows the start text at width 0.391 with a spinner. NONE hides the
     * button box.
     */
    private void setChargeButtonFunction(ChargeButtonFunction func) {
        buttonFunction = func;
        int textRid = -1;
        float width = 0.32f;
        //kludge to deal with longer titles in other languages
        final Locale country = getResources().getConfiguration().locale;
        // Locale.equals compares language and country, so only fr_FR and de_DE get the wider
        // button; fr_CA or de_AT keep 0.32.
        if (country.equals(Locale.FRANCE) || country.equals(Locale.GERMANY)) {
            width = 0.35f;
        }
        switch (func) {
            case OPEN_DOOR:
                textRid = R.string.charge_button_open_port;
                break;
            case UNLOCK_PORT:
                textRid = R.string.charge_button_unlock_port;
                break;
            case STOP:
                textRid = R.string.charge_button_stop;
                break;
            case START:
                textRid = R.string.charge_button_start;
                break;
            // Returns early so the setTitleButtonSpinning(false) below does not cancel the spinner
            // that was just started.
            case SPINNING:
                setTitleButtonWidthAndText(R.string.charge_button_start, 0.391f);
                setTitleButtonSpinning(true);
                setTitleButtonBoxVisible(true);
                showTitleButton(false);
                return;
            // Reached by NONE; textRid stays -1, so the branch below hides the button box instead
            // of setting text.
            default:
                width = -1;
                textRid = -1;
        }
        setTitleButtonSpinning(false);
        if (textRid != -1) {
            setTitleButtonWidthAndText(textRid, width);
            setTitleButtonBoxVisible(true);
            showTitleButton(false);
        } else {
            setTitleButtonBoxVisible(false);
        }
    }
    
    @Override
    public void update(final long vehicleId, final ITeslaService.Stub teslaService) {
        // Early calls, before onCreateView, only signal waiting, because every view field used
        // below would still be null.
        if (!viewCreated) {
            //don't do anything if our main view hasn't been created yet
            signalWaitingOnData();
            return;
        }
        
        super.update(vehicleId, teslaService);

        try {
            //if no teslaService, just blank the fragment out
            if (teslaService == null) {
                blankFragment();
                return;
            }
            
            final ChargeData chargeData = teslaService.getChargeData(vehicleId);
            final DriveData driveData = teslaService.getDriveData(vehicleId);
            final GUISettingsData guiSettings = teslaService.getGUISettingsData(vehicleId);
            final VehicleData vehicleData = teslaService.getVehicleData(vehicleId);
            // mobileEnabled is a nullable Boolean, so it is checked for null before unboxing.
            // Missing data, mobile access that is not explicitly true, or a fragment that is not
            // attached all blank the screen instead of showing partial data.
            if (chargeData == null || driveData == null || guiSettings == null || vehicleData == null
                    || vehicleData.mobileEnabled == null || !vehicleData.mobileEnabled || !isAdded()) {
                //blank out the fragment
                blankFragment();
                return;
            }
            
            final Resources r = getResources();
            String statusFirstLine;
            String statusSecondLine = null;
            String statusThirdLine = null;
            
            boolean showInfoSection = false;
            // Shift state is checked before charging state, so a car in drive or reverse shows the
            // moving message and no button even if its charge data says charging.
            if (driveData.shiftState == DataEnums.ShiftState.DRIVE || driveData.shiftState == DataEnums.ShiftState.REVERSE) {
                // car is moving, disable charge button
                statusFirstLine = r.getString(R.string.charge_status_car_moving);
                setChargeButtonFunction(ChargeButtonFunction.NONE);
            } else {
                // car is parked
                if (chargeData.chargingState == DataEnums.ChargeState.CHARGING ||
                        chargeData.chargingState == DataEnums.ChargeState.SUPERCHARGING) {
                    statusFirstLine = chargeData.chargingState.toGUIString(r);
                    statusSecondLine = chargeData.generateTimeToChargeString(r);
                    // A null rate becomes 0 and still opens the info section, but the text stays
                    // null because of the null check below; only a negative rate keeps the section
                    // hidden.
                    float chargeRate = DataUtil.defaultFloat(chargeData.chargeRate, 0f);
                    if (chargeRate >= 0) {
                        showInfoSection = true;
                        
	                    boolean isMiles = (DataEnums.DistanceUnits.defaultDistanceUnits(guiSettings.distanceUnits) == DataEnums.DistanceUnits.MILES);
	                    
	                    // The rate is converted before rounding, so the rounding is done in the
	                    // unit shown next to it.
	                    if (!isMiles) {
	                    	chargeRate = ConversionUtil.milesToKilometers(chargeRate);
	                    }
	                    String chargeRateText = null;
	                    if (chargeData.chargeRate != null) {
	                    	// Math.round on a float returns an int, so a rate of 31.6 displays as
	                    	// "32".
	                    	chargeRateText = "" + Math.round(chargeRate);
	                    }
	                    
	                    String chargeVoltageText = null;
	                    if (chargeData.chargerVoltage != null) {
	                        chargeVoltageText = "" + chargeData.chargerVoltage;
	                    }
	                    
	                    GUIUtil.setTextView(chargeRateTextView, chargeRateText);
	                    GUIUtil.setTextView(chargeRateUnitsTextView, getResources().getString( (isMiles) ? R.string.charge_rate_mihr : R.string.charge_rate_kmhr ));
	                    GUIUtil.setTextView(chargeVoltageTextView, chargeVoltageText);
	                    
	                    // A null fastChargerPresent is treated as fast charging here, so no stop
	                    // button is offered. The amps branch below needs an explicit true, so null
	                    // takes the pilot-current display.
	                    if (chargeData.fastChargerPresent == null || chargeData.fastChargerPresent) {
	                    	setChargeButtonFunction(ChargeButtonFunction.NONE);
	                    } else {
	                    	//we can manually stop regular non supercharging
	                    	setChargeButtonFunction(ChargeButtonFunction.STOP);
	                    }  
	                    
	                    if (chargeData.fastChargerPresent != null && chargeData.fastChargerPresent) {
	                        //supercharging on older API versions, remove message
	                        if (vehicleData.apiVersion == null || vehicleData.apiVersion < 2) {
	                            statusSecondLine = null;
	                        }
	                        
	                        
	                        String chargeAmpsMax = null;
	                        if (chargeData.batteryCurrent != null) {
	                            
	                            // Battery current is shown alone, for example 124.6 as "125" and
	                            // -3.2 as "0", and the "/max" view is hidden.
	                            chargeAmpsMax = "" + clampAndRoundCurrent(chargeData.batteryCurrent.floatValue());
	                        }
	                        GUIUtil.setTextView(chargeAmpsTextView, chargeAmpsMax);
                            chargeAmpsMaxTextView.setVisibility(View.GONE);
                            
	                    } else {                    
	                        //show current allowed / maximum allowed
	                        String chargeAmpsAllowedText = null;
	                        if (chargeData.chargerActualCurrent != null) {
	                        	// intValue drops any fraction before clamping, so a fractional
	                        	// current is truncated rather than rounded, and a negative one
	                        	// shows 0.
	                        	chargeAmpsAllowedText = ""+ clampAndRoundCurrent(chargeData.chargerActualCurrent.intValue());
	                        }
	                        
	                        String chargeAmpsMax = null;
	                        if (chargeData.chargerPilotCurrent != null) {
	                        	// The pilot current shows as a suffix, so 16 actual and 32 pilot
	                        	// read as "16" followed by "/32".
	                        	chargeAmpsMax = "/" + chargeData.chargerPilotCurrent;
	                        }
	                        GUIUtil.setTextView(chargeAmpsTextView, chargeAmpsAllowedText);
	                        GUIUtil.setTextView(chargeAmpsMaxTextView, chargeAmpsMax);
                            chargeAmpsMaxTextView.setVisibility(View.VISIBLE);
                            
	                    }
	                    
	                    
	                    boolean is3Phase = false;
	                    // Only a phase count of exactly 3 shows the three-phase image; null or any
	                    // other count hides it.
	                    if (chargeData.chargerPhases != null && chargeData.chargerPhases.intValue() == 3) {
	                    	is3Phase = true;
	                    }
	                    charge3phaseImage.setVisibility(is3Phase ? View.VISIBLE : View.GONE);
                    }
                    
                } else if (chargeData.chargingState == DataEnums.ChargeState.COMPLETE) {
                    statusFirstLine = r.getString(R.string.charge_status_complete);
                    setChargeButtonFunction(ChargeButtonFunction.NONE);
                    
                } else if (chargeData.isChargeScheduled()) {
                    statusFirstLine = r.getString(R.string.charge_status_scheduled);
                    setChargeButtonFunction(ChargeButtonFunction.START);
                    statusSecondLine = r.getString(R.string.charge_scheduled_message, chargeData.generateScheduledTimeString(r));
                    
                } else if (chargeData.chargingState == DataEnums.ChargeState.STOPPED) {
                    statusFirstLine = r.getString(R.string.charge_status_stopped);
                    setChargeButtonFunction(ChargeButtonFunction.START);
                    
                } else if (chargeData.chargingState == DataEnums.ChargeState.PENDING || chargeData.chargingState == DataEnums.ChargeState.STARTING) {
                    //just show spinning animation when pending
                    statusFirstLine = r.getString(R.string.charge_status_starting);
                    // SPINNING leaves buttonFunction without a click action, so taps are ignored
                    // while charging is starting.
                    setChargeButtonFunction(ChargeButtonFunction.SPINNING);
                    
                } else {
                    //NOT CHARGING
                    if (chargeData.chargePortOpen != null && chargeData.chargePortOpen) {
                        //if charge port open (we don't know anything about the charge cable yet)
                        statusFirstLine = r.getString(R.string.charge_status_port_open);
                        statusSecondLine = r.getString(R.string.charge_status_connect_cable);
                        setChargeButtonFunction(ChargeButtonFunction.UNLOCK_PORT);
                    } else {
                        //not charging, charge port configuration unknown
                        statusFirstLine = r.getString(R.string.charge_status_not_charging);
                        setChargeButtonFunction(ChargeButtonFunction.OPEN_DOOR);
                    }
                }
            }
            
            //update charge bar and info section
            chargeStateBarView.setData(chargeData, guiSettings);
            chargeInfoSection.setVisibility((showInfoSection) ? View.VISIBLE : View.GONE);
            chargeStateBarView.setVisibility(View.VISIBLE);
            
            //These status messages go in the center area next to the charging bar
            GUIUtil.setTextView(chargeStatusTextView, statusFirstLine);
            GUIUtil.setTextView(chargeStatusSecondLineTextView, statusSecondLine);
            GUIUtil.setTextView(chargeStatusThirdLineTextView, statusThirdLine);
            
            // Reached only on a full pass; every return before this point goes through
            // blankFragment, which signals waiting instead.
            signalHasData();
            
        } catch (Exception e) {
            // Any exception, including one from the service calls, is logged and dropped, so the
            // views keep whatever this pass had already set.
            Log.e(TAG, "update", e);
        }
    }
    
    /**
     * Hides the bar and info section and clears all three status lines. It leaves buttonFunction
     * and the title button as the last full update set them.
     */
    private void blankFragment() {
        signalWaitingOnData();
        chargeInfoSection.setVisibility(View.GONE);
        chargeStateBarView.setVisibility(View.GONE);
        GUIUtil.setTextView(chargeStatusTextView, null);
        GUIUtil.setTextView(chargeStatusSecondLineTextView, null);
        GUIUtil.setTextView(chargeStatusThirdLineTextView, null);
        
    }
    
    /**
     * Negative values, and NaN because the comparison is false, give 0; otherwise the value is
     * rounded half up, so 15.5 gives 16.
     */
    private int clampAndRoundCurrent(float current) {
        int actualCurrent = 0;
    	if (current >= 0.0) {
        	actualCurrent = Math.round(current);
        } 
    	return actualCurrent;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.title_button:
                // OPEN_DOOR and UNLOCK_PORT make the same call; SPINNING and NONE fall to default
                // and do nothing.
                switch (buttonFunction) {
                    case OPEN_DOOR:
                        openUnlockChargePortDoor();
                        break;
                    case UNLOCK_PORT:
                        openUnlockChargePortDoor();
                        break;
                    case STOP:
                        stopCharging();
                        break;
                    case START:
                        startCharging();
                        break;
                    default:
                        break;
                }
                break;
            // Enters slider mode: the shield becomes clickable so a tap outside the slider, like
            // the X button, leaves the mode.
            case R.id.charge_set_limit_button:
                //enable slider mode
                chargeLimitShieldLayout.setClickable(true);
                chargeStateBarView.setSliderMode(true);
                chargeLimitBackgroundLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.charge_limit_shield_layout:
            case R.id.charge_limit_x_touchpadding:
            case R.id.charge_limit_x_button:
                //exit slider mode
                chargeLimitShieldLayout.setClickable(false);
                chargeStateBarView.setSliderMode(false);
                // INVISIBLE rather than GONE keeps the background's space in the layout when
                // slider mode ends.
                chargeLimitBackgroundLayout.setVisibility(View.INVISIBLE);
                break;
        }

        //forces immediate view update after a charge button click,
        //but not after charge limit slider clicks
        if (v.getId() == R.id.title_button) {
            // Only title-button clicks refresh at once, so the button and status reflect the
            // command's effect without waiting for the next scheduled update.
            update(getCurrentVehicleId(), getTeslaService());
        }
    }
	
	@Override
	public void serviceCallResult(String intent, OperationResultData data) {
	    // Only the set-limit result is handled; it stops the spinner that handleMessage started on
	    // the limit button.
	    if ("com.elnotec.service.TeslaService.setchargelimit".equals(intent)) {
            chargeLimitButton.stopSpinning();

	    }
	}
	
	/**
	 * Static, and it holds the fragment only through a WeakReference, so a pending delayed message
	 * does not keep a destroyed fragment reachable.
	 */
	private static class SetChargeLimitHandler extends Handler {
	    
	    WeakReference<ChargeFragment> chargeFragmentRef;
	    
	    public SetChargeLimitHandler(ChargeFragment chargeFragment) {
	        chargeFragmentRef = new WeakReference<ChargeFragment>(chargeFragment);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	        ChargeFragment chargeFragment = chargeFragmentRef.get();
	        if (chargeFragment != null) {
                chargeFragment.chargeLimitButton.startSpinning();
	            // The limit is read from the slider when the message fires, not taken from the
	            // callback, so the request carries the slider's final position after the debounce.
	            int soePercent = chargeFragment.chargeStateBarView.sliderSOELimitPercent();
	            chargeFragment.setChargeLimit(soePercent);
	        } else {
	            Log.e(TAG, "SetChargeLimitHandler handleMessage: chargeFragment was null");
	        }
	    }
	    
	}
	
	private SetChargeLimitHandler setChargeLimitHandler;
	
	@Override
    public void onChargeStateBarLimitChanged(ChargeStateBarView chargeStateBarView, int newSOELimit) {
        Log.d(TAG, "onChargeStateBarLimitChanged: " + newSOELimit);
        //if we get another change in 1 sec, debounce the last request
        setChargeLimitHandler.removeMessages(0);
        setChargeLimitHandler.sendEmptyMessageDelayed(0, 1000);
    }

	/**
	 * START and STOP send commands, OPEN_DOOR and UNLOCK_PORT share one port command, SPINNING
	 * shows progress, and NONE hides the title button box.
	 */
	private enum ChargeButtonFunction {
		OPEN_DOOR,
		UNLOCK_PORT,
		STOP,
		SPINNING,
		START,
		NONE
	}

    
}
