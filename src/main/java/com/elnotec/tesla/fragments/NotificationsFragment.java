/*
 * Shows notification preference toggles and the vehicle count, and sends changed preferences to
 * the Tesla service. onCreateView wires every toggle and the vehicle-selection button to onClick,
 * and onStart fills the toggles through updateCheckBoxes. A toggle click sends all eight current
 * states at once, starts that button spinning and disables every toggle. The commandSending flag
 * then stays set until the preference result arrives in serviceCallResult, which reloads the
 * toggles, stops the spinner and re-enables them. Vehicle state sync results also reload the
 * toggles, but only while no preference request is pending.
 */
package com.elnotec.tesla.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elnotec.data.NotificationPreferencesData;
import com.elnotec.data.OperationResultData;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.util.TypefaceUtil;
import com.elnotec.views.TeslaFieldButton;
import com.elnotec.views.TeslaTextView;

public class NotificationsFragment extends TeslaFragment implements View.OnClickListener {

	private final static String TAG = "NotificationsFragment";
	
	private Button selectedVehiclesButton;
	/**
	 * The eight toggles match the Boolean fields of NotificationPreferencesData read in
	 * updateCheckBoxes, and the argument order of setNotificationPreferencesData in onClick.
	 */
	private TeslaFieldButton securityAlarmButton, chargingStartButton, chargingInterruptedButton, chargingCompleteButton,
											softwareUpdateButton, autoparkStartButton, autoparkCompleteButton, autoparkFailedButton;

	/**
	 * Last preferences read from the service, kept between calls. It stays null until a read
	 * succeeds, and a failed read leaves the previous values in place.
	 */
	private NotificationPreferencesData notificationData;
	/**
	 * True from a toggle click until the preference result arrives. While it is set, vehicle sync
	 * results do not reload the toggles.
	 */
	private boolean commandSending;

	public NotificationsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_notifications, container, false);

		selectedVehiclesButton = (Button) v.findViewById(R.id.notifications_button_selected_vehicles);
		securityAlarmButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_security_alarm);
		chargingStartButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_charging_start);
		chargingInterruptedButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_charging_interrupted);
		chargingCompleteButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_charging_complete);
		softwareUpdateButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_application_software_update);
		autoparkStartButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_autopark_start);
		autoparkCompleteButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_autopark_complete);
		autoparkFailedButton = (TeslaFieldButton) v.findViewById(R.id.notifications_button_autopark_failed);

		selectedVehiclesButton.setOnClickListener(this);
		securityAlarmButton.setOnClickListener(this);
		chargingStartButton.setOnClickListener(this);
		chargingInterruptedButton.setOnClickListener(this);
		chargingCompleteButton.setOnClickListener(this);
		softwareUpdateButton.setOnClickListener(this);
		autoparkStartButton.setOnClickListener(this);
		autoparkCompleteButton.setOnClickListener(this);
		autoparkFailedButton.setOnClickListener(this);

		final Context appCtx = getActivity().getApplicationContext();
		// Light is applied to the headers and titles, Medium to the message texts and the vehicle
		// count.
		final Typeface gothamLight = TypefaceUtil.getTypeface(appCtx, "fonts/Gotham-Light.otf");
		final Typeface gothamMedium = TypefaceUtil.getTypeface(appCtx, "fonts/Gotham-Medium.otf");

		TeslaTextView updateTitleText = (TeslaTextView) v.findViewById(R.id.notifications_update_title_textview);
		updateTitleText.setTypeface(gothamLight);

		TeslaTextView updateMessageText = (TeslaTextView) v.findViewById(R.id.notifications_update_message_textview);
		updateMessageText.setTypeface(gothamMedium);

		TeslaTextView vehicleSelectionHeader = (TeslaTextView) v.findViewById(R.id.notifications_vehicle_selection_header);
		vehicleSelectionHeader.setTypeface(gothamLight);

		TeslaTextView notificationsSecurityHeader = (TeslaTextView) v.findViewById(R.id.notifications_security_header);
		notificationsSecurityHeader.setTypeface(gothamLight);

		TeslaTextView notificationsAutoparkHeader = (TeslaTextView) v.findViewById(R.id.notifications_autopark_header);
		notificationsAutoparkHeader.setTypeface(gothamLight);

		TeslaTextView notificationsAutoparkUrgentText = (TeslaTextView) v.findViewById(R.id.notifications_autopark_urgent_textview);
		notificationsAutoparkUrgentText.setTypeface(gothamMedium);

		TeslaTextView notificationsChargingHeader = (TeslaTextView) v.findViewById(R.id.notifications_charging_header);
		notificationsChargingHeader.setTypeface(gothamLight);

		TeslaTextView notificationsSuperchargeText = (TeslaTextView) v.findViewById(R.id.notifications_charging_supercharge_textview);
		notificationsSuperchargeText.setTypeface(gothamMedium);

		TeslaTextView notificationsAppHeader = (TeslaTextView) v.findViewById(R.id.notifications_application_header);
		notificationsAppHeader.setTypeface(gothamLight);

		TeslaTextView selectedVehiclesHeader = (TeslaTextView) v.findViewById(R.id.notifications_vehicle_selection_textview);
		selectedVehiclesHeader.setTypeface(gothamLight);

		TeslaTextView numberOfVehicles = (TeslaTextView) v.findViewById(R.id.notifications_number_vehicles_available);
		numberOfVehicles.setTypeface(gothamMedium);

		// If the remote call fails, the error is only logged and the count text keeps whatever the
		// layout gives it.
		try {
			final int vehiclesSize = getTeslaService().getVehicles().size();
			numberOfVehicles.setText(String.valueOf(vehiclesSize));
		} catch (RemoteException err) {
			Log.e(TAG, "notificationsFragmentOnCreateView", err);
		}

		setTitleText(R.string.notifications_title);
		setTitleButtonBoxVisible(false);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on each start, so returning to this screen rereads the preferences from the service
		// instead of keeping the previous toggle states.
		updateCheckBoxes();
	}

	/**
	 * Resets the toggles to the service's stored preferences. It stops every spinner, copies each
	 * non-null Boolean onto its button and re-enables all buttons. A null field leaves that
	 * button's checked state as it is, and so does a failed read, which is logged without the
	 * exception.
	 */
	private void updateCheckBoxes() {
		securityAlarmButton.stopSpinning();
		chargingStartButton.stopSpinning();
		chargingInterruptedButton.stopSpinning();
		chargingCompleteButton.stopSpinning();
		softwareUpdateButton.stopSpinning();
		autoparkStartButton.stopSpinning();
		autoparkCompleteButton.stopSpinning();
		autoparkFailedButton.stopSpinning();
		try {
			notificationData = getTeslaService().getNotificationPreferencesData();
		} catch (RemoteException err) {
			Log.e(TAG, "NotificationsFragmentDataFailed");
		}
		if (notificationData != null) {
			if (notificationData.alarm != null) {
				securityAlarmButton.setChecked(notificationData.alarm);
			}
			if (notificationData.chargingStarted != null) {
				chargingStartButton.setChecked(notificationData.chargingStarted);
			}
			if (notificationData.chargingInterrupted != null) {
				chargingInterruptedButton.setChecked(notificationData.chargingInterrupted);
			}
			if (notificationData.chargingComplete != null) {
				chargingCompleteButton.setChecked(notificationData.chargingComplete);
			}
			if (notificationData.updateAvailable != null) {
				softwareUpdateButton.setChecked(notificationData.updateAvailable);
			}
			if (notificationData.autoparkStarted != null) {
				autoparkStartButton.setChecked(notificationData.autoparkStarted);
			}
			if (notificationData.autoparkCompleted != null) {
				autoparkCompleteButton.setChecked(notificationData.autoparkCompleted);
			}
			if (notificationData.autoparkFailed != null) {
				autoparkFailedButton.setChecked(notificationData.autoparkFailed);
			}
		}
		// Runs even when no data was read, so the toggles are not left disabled after a reload.
		setButtonsEnabled(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Opens the per-vehicle selection screen through the hosting activity, and the cast
			// requires that activity to be a TeslaActivity.
			case R.id.notifications_button_selected_vehicles: {
				((TeslaActivity) getActivity()).setTabNotificationsCarSelect();
				break;
			}
			// Every toggle sends the full set of eight states, not just the clicked one, so the
			// request reflects each button's isChecked value at the moment of the click.
			case R.id.notifications_button_security_alarm:
			case R.id.notifications_button_autopark_start:
			case R.id.notifications_button_autopark_complete:
			case R.id.notifications_button_autopark_failed:
			case R.id.notifications_button_charging_start:
			case R.id.notifications_button_charging_interrupted:
			case R.id.notifications_button_charging_complete:
			case R.id.notifications_button_application_software_update: {
				commandSending = true;
				// The classes are compared exactly, so a subclass of TeslaFieldButton would not
				// spin.
				if (view.getClass() == TeslaFieldButton.class) {
					((TeslaFieldButton) view).startSpinning();
				}
				setNotificationPreferencesData(
						securityAlarmButton.isChecked(),
						chargingStartButton.isChecked(),
						chargingInterruptedButton.isChecked(),
						chargingCompleteButton.isChecked(),
						softwareUpdateButton.isChecked(),
						autoparkStartButton.isChecked(),
						autoparkCompleteButton.isChecked(),
						autoparkFailedButton.isChecked());
				// Disabling all toggles blocks a second request until serviceCallResult reloads
				// the toggles and re-enables them.
				setButtonsEnabled(false);
				break;
			}
		}
	}

	@Override
	public void serviceCallResult(String action, OperationResultData resultData) {
		// The preference result clears the flag and reloads from the service whatever its outcome,
		// so the toggles end up showing what the service returns rather than what was clicked.
		if ("com.elnotec.service.TeslaService.setnotificationpreferenceresult".equals(action)) {
			commandSending = false;
			updateCheckBoxes();
		} else if (!commandSending && "com.elnotec.service.TeslaService.vehiclestatesyncresult".equals(action)) {
			updateCheckBoxes();
		}
	}

	/**
	 * Covers only the eight toggles, so the vehicle-selection button stays clickable while a
	 * request is pending.
	 */
	private void setButtonsEnabled(boolean enabled) {
		securityAlarmButton.setEnabled(enabled);
		chargingStartButton.setEnabled(enabled);
		chargingInterruptedButton.setEnabled(enabled);
		chargingCompleteButton.setEnabled(enabled);
		softwareUpdateButton.setEnabled(enabled);
		autoparkStartButton.setEnabled(enabled);
		autoparkCompleteButton.setEnabled(enabled);
		autoparkFailedButton.setEnabled(enabled);
	}

}
