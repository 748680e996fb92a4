/*
 * Drives a screen that turns valet mode on or off and clears the valet PIN. Each request goes out
 * through the inherited setValetMode and clearValetPIN calls, and its reply is handled in
 * serviceCallResult. The starting state comes from the fragment arguments, update later refreshes
 * it from the service's vehicle and drive data, and updateValetModeUI redraws from those flags.
 * isSendingCommand is shared by click handling, redraws and the result handlers: it blocks new
 * clicks and freezes the buttons until a result handler clears it. Temporarily-unavailable replies
 * are resent every five seconds until a one-minute timer stops retrying, and other failures are
 * resent a few times.
 */
package com.elnotec.tesla.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnotec.data.DataEnums;
import com.elnotec.data.DriveData;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.views.TeslaButton;

import java.util.Timer;
import java.util.TimerTask;

public class ValetModeFragment extends TeslaFragment
		implements View.OnClickListener {
	public static final String TAG = "ValetModeFragment";

	/**
	 * onCreate reads these keys from the arguments Bundle without a null check, so the fragment
	 * must be created with arguments; a missing key reads as false.
	 */
	public static final String IS_CAR_IN_PARK_BUNDLE_KEY = "com.elnotec.tesla.fragments.ValetModeFragment.iscarinpark";
	public static final String IS_CAR_IN_VALET_MODE_BUNDLE_KEY = "com.elnotec.tesla.fragments.ValetModeFragment.iscarinvaletmode";
	public static final String VALET_PIN_NEEDED_BUNDLE_KEY = "com.elnotec.tesla.fragments.ValetModeFragment.valetpinneeded";
	
	/**
	 * Milliseconds to wait before asking again when update finds no vehicle or drive data.
	 */
	private static final long UPDATE_DELAY = 1000;
	/**
	 * The dialog returns 0 for No and 1 for Yes, which onActivityResult switches on.
	 */
	private static final int CLEAR_PIN_CONFIRMATION_DIALOG_REQUEST_CODE = 92;
	private static final int DIALOG_NO_RESULT = 0;
	private static final int DIALOG_YES_RESULT = 1;
	/**
	 * Resends after TEMPORARILY_UNAVAILABLE are 5000 ms apart, and 60 000 ms after the first such
	 * reply the retrying stops.
	 */
	private static final int TIME_BETWEEN_OWNER_API_RETRYS = 5000;
	private static final int MAX_OWNER_API_RETRY_TIME = (60 * 1000);
	private static final int MAX_OWNER_API_RETRYS = 3;
	
	private TextView enabledOrDisabledTextView;
	private TextView clearPINButton;
	private TeslaButton clearPINSpinnerButton;
	private TeslaButton enableButton;
	private TeslaButton disableButton;
	
	private boolean isCarInPark;
	/**
	 * Set at the end of onCreateView; update returns early until then so it never touches views
	 * that are still null.
	 */
	private boolean viewCreated = false;
	private boolean isInValetMode;
	/**
	 * Last requested state, reused by every retry and compared with isInValetMode to decide
	 * whether a failure dialog is shown.
	 */
	private boolean valetModeOnOff;
	private int clearPINRetrys = 0;
	private int setValetModeRetrys = 0;
	private boolean valetPINNeeded = false;
	private boolean isSendingCommand = false;
	/**
	 * Cleared on the car-unavailable timer's thread and set back to true by both result methods.
	 */
	private boolean keepRetryingCommand = true;
	
	/**
	 * Both timers stay null when idle, and the cancel methods null them again so the null checks
	 * in serviceCallResult mean no timer is running.
	 */
	private Timer carUnavailableTimer = null;
	private Timer commandRetryTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		isCarInPark = args.getBoolean(IS_CAR_IN_PARK_BUNDLE_KEY);
		isInValetMode = args.getBoolean(IS_CAR_IN_VALET_MODE_BUNDLE_KEY);
		valetPINNeeded = args.getBoolean(VALET_PIN_NEEDED_BUNDLE_KEY);
		setTitleText(R.string.drawer_valet);
	}
	
	@Override
	public void onDestroy() {
		cancelCarUnavailableTimer();
		cancelCommandRetryTimer();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_valet_mode, container, false);
		
		enabledOrDisabledTextView = (TextView) v.findViewById(R.id.valet_enabled_or_disabled_textview);
		
		clearPINButton = (TextView) v.findViewById(R.id.valet_clear_pin_textbutton);
		clearPINButton.setOnClickListener(this);
		clearPINSpinnerButton = (TeslaButton) v.findViewById(R.id.valet_clear_pin_spinner_button);
		
		enableButton = (TeslaButton) v.findViewById(R.id.valet_enable_button);
		enableButton.setOnClickListener(this);
		
		disableButton = (TeslaButton) v.findViewById(R.id.valet_disable_button);
		disableButton.setOnClickListener(this);
		
		updateValetModeUI();
		viewCreated = true;
		
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, not the request code, so any result of 0 or 1 delivered
		// here acts as the clear-PIN answer.
		switch (resultCode) {
		case DIALOG_NO_RESULT:
			// No: re-enables the button that onClick greyed out before showing the dialog.
			setClearPinButtonEnabled(true);
			break;
			
		case DIALOG_YES_RESULT:
			// Marked as sending before the clear starts so clicks and redraws hold off, and
			// enabling is blocked while the PIN is being cleared.
			isSendingCommand = true;
			setClearPINSpinning(true);
			enableButton.setEnabled(false);
			clearValetPIN();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		updateLastInteractionDate();

		// While a command is outstanding every click is ignored, apart from updating the
		// last-interaction date.
		if (!isSendingCommand) {
			switch (view.getId()) {
			case R.id.valet_clear_pin_textbutton:
				// Greyed out first so a second tap cannot open another confirmation dialog.
				setClearPinButtonEnabled(false);
				TeslaDialog.showTwoButtonDialogForResult(getTeslaActivity(),
						R.string.dialog_valet_clear_pin_confirmation,
						R.string.dialog_no,
						R.string.dialog_yes,
						DIALOG_NO_RESULT,
						DIALOG_YES_RESULT,
						CLEAR_PIN_CONFIRMATION_DIALOG_REQUEST_CODE);
				break;
				
			case R.id.valet_enable_button:
				if(isCarInPark) {
					// When the car reports a PIN is needed, enabling opens the PIN tab instead of
					// sending a command.
					if (!valetPINNeeded) {
						setValetMode(true);
					} else {
						getTeslaActivity().setTabValetPIN();							
					}
				} else {
					TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.valet_car_must_be_in_park, R.string.dialog_ok);						
				}
				break;
				
			case R.id.valet_disable_button:
				if(isCarInPark) {
					setValetMode(false);						
				} else {
					TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.valet_car_must_be_in_park, R.string.dialog_ok);						
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Records the target state, marks a command as sending, and spins whichever button matches the
	 * direction before sending with a null second argument.
	 */
	public void setValetMode(boolean onOff) {
		valetModeOnOff = onOff;
		isSendingCommand = true;
		
		if (onOff) {
			setEnableButtonSpinning(true);
		} else {
			setDisableButtonSpinning(true);
		}
		
		super.setValetMode(onOff, null);
	}

	private void setEnableButtonSpinning(boolean spinning) {
		if (spinning) {
			enableButton.startSpinning();
		} else {
			enableButton.stopSpinning();
		}
		// Keeps the button drawn as held down for as long as it spins.
		enableButton.setPressed(spinning);
	}
	
	private void setDisableButtonSpinning(boolean spinning) {
		if (spinning) {
			disableButton.startSpinning();
		} else {
			disableButton.stopSpinning();
		}
		disableButton.setPressed(spinning);
	}
	
	/**
	 * Ends a valet-mode command by stopping both spinners, zeroing the retry count, allowing
	 * clicks, re-arming retries and dropping both timers; it does not redraw, so callers that need
	 * a redraw do it themselves.
	 */
	private void setValetModeResult() {
		setEnableButtonSpinning(false);
		setDisableButtonSpinning(false);
		setValetModeRetrys = 0;
		isSendingCommand = false;
		keepRetryingCommand = true;
		cancelCommandRetryTimer();
		cancelCarUnavailableTimer();
	}
	
	private void clearPINResult() {
		clearPINRetrys = 0;
		isSendingCommand = false;
		setClearPINSpinning(false);
		keepRetryingCommand = true;
		cancelCommandRetryTimer();
		cancelCarUnavailableTimer();
		// Runs last because updateValetModeUI does nothing while isSendingCommand is still true.
		updateValetModeUI();
	}
	
	/**
	 * Swaps the text button for the spinner, so only one of them is visible at a time.
	 */
	private void setClearPINSpinning(boolean spinning) {
		if (spinning) {
			clearPINButton.setVisibility(View.GONE);
			clearPINSpinnerButton.startSpinning();
			clearPINSpinnerButton.setVisibility(View.VISIBLE);
		} else {
			clearPINSpinnerButton.stopSpinning();
			clearPINSpinnerButton.setVisibility(View.GONE);
			clearPINButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void setClearPinButtonEnabled(boolean enabled) {
		clearPINButton.setTextColor(getResources().getColor(enabled ? R.color.blueTextButtonColor : R.color.teslaGray));
		clearPINButton.setEnabled(enabled);
	}

	private void updateValetModeUI() {
		//Don't allow any of the valet buttons to be interacted with while a command is sending
		if (!isSendingCommand) {
			setClearPINSpinning(false);
			
			if(isInValetMode) {
				enabledOrDisabledTextView.setText(R.string.valet_enabled_title);
				
				//The PIN cannot be cleared while valet mode is enabled
				setClearPinButtonEnabled(false);
				clearPINButton.setText(R.string.valet_clear_pin_button);
				
				showDisableButton();
			} else {
				enabledOrDisabledTextView.setText(R.string.valet_disabled_title);
				showEnableButton();
				
				if (valetPINNeeded) {
					clearPINButton.setText(R.string.valet_no_pin_set);
					setClearPinButtonEnabled(false);
				} else {
					clearPINButton.setText(R.string.valet_clear_pin_button);
					setClearPinButtonEnabled(true);
				}
			}
			
			// Only the visible button is gated on park state, so leaving park disables the button
			// the user can actually press.
			if (enableButton.getVisibility() == View.VISIBLE) {
				enableButton.setEnabled(isCarInPark);
			}
			if (disableButton.getVisibility() == View.VISIBLE) {
				disableButton.setEnabled(isCarInPark);						
			}
		}
	}
	
	private void showEnableButton() {
		enableButton.setVisibility(View.VISIBLE);
		disableButton.setVisibility(View.GONE);
	}
	
	private void showDisableButton() {
		disableButton.setVisibility(View.VISIBLE);
		enableButton.setVisibility(View.GONE);
	}
	
	private void showValetFailedDialogIfNeeded() {
		// isInValetMode holds the state last read by update, so asking for on while it still reads
		// false shows the enable-failure dialog.
		if (isInValetMode != valetModeOnOff) {
			TeslaDialog.showOneButtonDialog(getTeslaActivity(), valetModeOnOff ? R.string.dialog_valet_enable_failure : R.string.dialog_valet_disable_failure, R.string.dialog_ok);
		}
		
		setValetModeResult();
	}
	
	private void cancelCarUnavailableTimer() {
		if (carUnavailableTimer != null) {
			carUnavailableTimer.cancel();
			carUnavailableTimer.purge();
		}
		carUnavailableTimer = null;
	}
	
	private void cancelCommandRetryTimer() {
		if (commandRetryTimer != null) {
			commandRetryTimer.cancel();
			commandRetryTimer.purge();
		}
		commandRetryTimer = null;
	}
	
	/**
	 * Opens the one-minute window; when it fires on the Timer thread, the next unavailable reply
	 * stops retrying instead of resending.
	 */
	private void scheduleCarUnavailableTimer() {
		cancelCarUnavailableTimer();
		carUnavailableTimer = new Timer();
		carUnavailableTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				keepRetryingCommand = false;
				cancelCarUnavailableTimer();
			}
		}, MAX_OWNER_API_RETRY_TIME);
	}
	
	/**
	 * One-shot resend after five seconds through the inherited call, so spinners and flags stay as
	 * they are; it runs on the Timer's background thread.
	 */
	private void retryValetModeWithTimer() {
		cancelCommandRetryTimer();
		commandRetryTimer = new Timer();
		commandRetryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ValetModeFragment.super.setValetMode(valetModeOnOff, null);
				cancelCommandRetryTimer();
			}
		}, TIME_BETWEEN_OWNER_API_RETRYS);
	}
	
	private void retryClearValetPINWithTimer() {
		cancelCommandRetryTimer();
		commandRetryTimer = new Timer();
		commandRetryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ValetModeFragment.super.clearValetPIN();
				cancelCommandRetryTimer();
			}
		}, TIME_BETWEEN_OWNER_API_RETRYS);
	}
	
	@Override
	public void update(long vehicleId, ITeslaService.Stub teslaService) {
		// Before the views exist, it only signals that it is waiting for data.
		if (!viewCreated) {
			signalWaitingOnData();
			return;
		}
		
		if (teslaService != null) {
			try {
				VehicleData vehicleData = teslaService.getVehicleData(vehicleId);
				DriveData driveData = teslaService.getDriveData(vehicleId);
				
				if (vehicleData != null && driveData != null) {
					// A null Boolean in the vehicle data counts as false.
					isInValetMode = (vehicleData.isInValetMode != null) && vehicleData.isInValetMode;
					valetPINNeeded = (vehicleData.valetPinNeeded != null) && vehicleData.valetPinNeeded;
					
					// By operator precedence this is (non-null and PARK) or UNKNOWN, so an unknown
					// gear counts as parked and leaves the buttons enabled.
					isCarInPark = (driveData.shiftState != null) && (driveData.shiftState == DataEnums.ShiftState.PARK) || driveData.shiftState == DataEnums.ShiftState.UNKNOWN;
					updateValetModeUI();
				} else {
					// Either object missing means another try after UPDATE_DELAY.
					scheduleUpdate(UPDATE_DELAY);
				}

			} catch (Exception e) {
				Log.e(TAG, "update", e);
			}
		}
	}
	
	@Override
	public void serviceCallResult(String action, OperationResultData resultData) {
		if ("com.elnotec.service.TeslaService.setvaletmode".equals(action)) {
			switch (resultData.resultType) {
			// All three replies count as success; the redraw uses isInValetMode as last refreshed
			// by update, because this handler does not set it.
			case OK:
			case VALET_MODE_ON:
			case VALET_MODE_OFF:
				setValetModeResult();
				
				updateValetModeUI();

				break;
				
			case CAR_NOT_IN_PARK:
				setValetModeResult();
				
				TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.valet_car_must_be_in_park, R.string.dialog_ok);
				break;
				
			case TEMPORARILY_UNAVAILABLE:
				// The first unavailable reply opens the window, and later replies reuse the
				// running timer.
				if (carUnavailableTimer == null) {
					scheduleCarUnavailableTimer();
				}
				
				if (keepRetryingCommand) {
					retryValetModeWithTimer();
				} else {
					showValetFailedDialogIfNeeded();
				}
				break;

			default:
				// With post-increment, counts 0, 1 and 2 pass, giving three resends, and none
				// while an unavailable window runs; the two-argument setValetMode is not declared
				// here, so spinners stay unchanged.
				if (setValetModeRetrys++ < MAX_OWNER_API_RETRYS && carUnavailableTimer == null) {
					Log.i(TAG, "set_valet_mode failed, retrying");
					setValetMode(valetModeOnOff, null);
				} else {
					showValetFailedDialogIfNeeded();
				}
				
				break;
			}
		} else if ("com.elnotec.service.TeslaService.clearvaletpin".equals(action)) {
			switch (resultData.resultType) {
			case OK:
				// With the PIN cleared, one is needed again, so enabling goes to the PIN tab and
				// the clear button reads as no PIN set.
				valetPINNeeded = true;
				
				TeslaActivity ta = getTeslaActivity();
				
				clearPINResult();
				
				Toast.makeText(ta.getApplicationContext(),
						ta.getString(R.string.dialog_valet_pin_cleared),
						Toast.LENGTH_SHORT).show();
				
				break;
				
			case VALET_MODE_ON:
				// The PIN cannot be cleared while valet mode is on, so both flags are set and the
				// redraw shows the disable button.
				valetPINNeeded = true;
				isInValetMode = true;
				
				clearPINResult();
				
				TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.dialog_valet_unable_to_clear_pin, R.string.dialog_ok);
				break;
				
			case TEMPORARILY_UNAVAILABLE:
				if (carUnavailableTimer == null) {
					scheduleCarUnavailableTimer();
				}
				
				if (keepRetryingCommand) {
					retryClearValetPINWithTimer();
				} else {
					clearPINResult();
					TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.dialog_connect_failed_title, R.string.dialog_ok);
				}
				break;
	
			default:
				// With post-increment and <=, counts 0 through 3 pass, giving up to four resends.
				if (clearPINRetrys++ <= MAX_OWNER_API_RETRYS && carUnavailableTimer == null) {
					Log.i(TAG, "clear PIN failed, retrying");
					clearValetPIN();
				} else {
					clearPINResult();
					TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.dialog_connect_failed_title, R.string.dialog_ok);
				}
				break;
			}
		}
	}
}
