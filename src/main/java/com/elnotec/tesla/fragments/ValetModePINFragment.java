/*
 * Collects a four-digit PIN on a ten-button keypad, shows it masked with only the newest digit
 * briefly visible, then asks the base fragment to turn valet mode on with that PIN. update() keeps
 * vehicleIsInPark current from the service's drive data, and serviceCallResult handles the outcome
 * of each send. While the car reports it is temporarily unavailable, the send is repeated every 5
 * seconds inside a 60-second window; other unexpected results trigger a limited number of fresh
 * sends. isSendingCommand blocks all keypad input from dispatch until a final result arrives.
 * Three java.util.Timer instances run off the UI thread, and onDestroy cancels all of them.
 */
package com.elnotec.tesla.fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnotec.data.DataEnums;
import com.elnotec.data.DriveData;
import com.elnotec.data.OperationResultData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.views.TeslaButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ValetModePINFragment extends TeslaFragment implements View.OnClickListener {
    public static final String TAG = "ValetModeFragment";
    /**
     * Caps the resends made in serviceCallResult's default branch; being static and not final, a
     * change here affects every instance.
     */
    public static int MAX_OWNER_API_RETRYS = 3;
    /**
     * Length of the retry window, counted from the first TEMPORARILY_UNAVAILABLE result; when it
     * ends, keepRetryingCommand is cleared.
     */
    private static final int MAX_OWNER_API_RETRY_TIME = 1000 * 60; // 60 seconds
    /**
     * Delay before each retry, so the 60-second window allows roughly twelve retries.
     */
    private static final int TIME_BETWEEN_OWNER_API_RETRYS = 1000 * 5;

    private ImageButton deleteButton;
    private TeslaButton enableButton;

    /**Private Instance Fields **/
    //Holds the valet PIN

    private ArrayList<Integer> code = new ArrayList<Integer>();
    // indicates of the vehicle is in park or not
    private Boolean vehicleIsInPark = true;
    private TextView pinTextView;
    private boolean viewCreated = false;
    /**
     * Set when a command is dispatched and cleared on each final result; while true, onClick
     * ignores every button.
     */
    private boolean isSendingCommand = false;
    /**
     * Keyed by view id; the digit itself comes from each button's tag, not from this key.
     */
    private Map<Integer, Button> buttons = new HashMap<Integer, Button>();
    //Timer that is used to clear the password chars
    private Timer passcodeTimer;
    //Timer that limits how long retries continue while the car is temporarily unavailable
    private Timer carUnavailableTimer = null;
    //Timer used when the car is temporarily unavailable
    private Timer commandRetryTimer = null;
    //The latest valet pin String will only be set after sending.
    private String valetPINString;
    //When true, this action will keep retrying
    private boolean keepRetryingCommand = true;
    /**
     * Incremented on each unexpected result and compared with MAX_OWNER_API_RETRYS before
     * resending.
     */
    private int setValetModeRetrys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_valet_mode_pin, container, false);
        //initialize data objects
        buttons.put(R.id.valet_zero_button, (Button) v.findViewById(R.id.valet_zero_button));
        buttons.put(R.id.valet_one_button, (Button) v.findViewById(R.id.valet_one_button));
        buttons.put(R.id.valet_two_button, (Button) v.findViewById(R.id.valet_two_button));
        buttons.put(R.id.valet_three_button, (Button) v.findViewById(R.id.valet_three_button));
        buttons.put(R.id.valet_four_button, (Button) v.findViewById(R.id.valet_four_button));
        buttons.put(R.id.valet_five_button, (Button) v.findViewById(R.id.valet_five_button));
        buttons.put(R.id.valet_six_button, (Button) v.findViewById(R.id.valet_six_button));
        buttons.put(R.id.valet_seven_button, (Button) v.findViewById(R.id.valet_seven_button));
        buttons.put(R.id.valet_eight_button, (Button) v.findViewById(R.id.valet_eight_button));
        buttons.put(R.id.valet_nine_button, (Button) v.findViewById(R.id.valet_nine_button));

        // One listener serves all ten digit buttons; onClick tells them apart by view id.
        for (int id : buttons.keySet()) {
            buttons.get(id).setOnClickListener(this);
        }

        enableButton = (TeslaButton) v.findViewById(R.id.valet_pin_enable_button);
        enableButton.setOnClickListener(this);
        deleteButton = (ImageButton) v.findViewById(R.id.valet_delete_button);
        deleteButton.setOnClickListener(this);
        pinTextView = (TextView) v.findViewById(R.id.valet_pin_textview);
        // Stays hidden until a digit exists; setButtons toggles it from then on.
        deleteButton.setVisibility(View.GONE);
        // A recreated view starts with an empty PIN.
        code = new ArrayList<Integer>();
        viewCreated = true;
        return v;
    }

    /**
     * Shows bullets for all digits but the newest, which appears in plain text: for code [1,2,3]
     * the loop adds one extra bullet and the text becomes "•  •   3"; a single digit shows as "1".
     */
    private void addToCurrentCode(int n) {
        code.add(n);
        String displayString = "";
        if (code.size() == 1) {
            displayString = displayString + String.valueOf(code.get(0));
        } else {
            displayString = "\u2022";
            int i = 1;
            while (i < code.size() - 1) {
                displayString = displayString + "  \u2022";
                i++;
            }
            displayString = displayString + "   " + String.valueOf(code.get(i));
        }
        // After 2000 ms the newest digit is masked; the task runs on the timer thread, so it posts
        // the text change to the UI thread. onClick replaces passcodeTimer on the next click,
        // which drops a pending mask.
        passcodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getTeslaActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDisplayToPasswordCharOrHint();
                    }
                });
            }
        }, 2000);
        pinTextView.setText(displayString);
    }

    /**
     * Every digit becomes a bullet separated by two spaces; an empty PIN shows the hint string
     * instead.
     */
    private void setDisplayToPasswordCharOrHint() {
        if (code.size() >= 1) {
            String displayString = "\u2022";
            int i = 1;
            while (i < code.size()) {
                displayString = displayString + "  \u2022";
                i++;
            }
            pinTextView.setText(displayString);
        } else {
            pinTextView.setText(getResources().getText(R.string.valet_create_pin_edittext));
        }
    }

    /**
     * Requires at least one digit; the delete button is only visible when code is non-empty, and
     * removing from an empty list would throw IndexOutOfBoundsException.
     */
    private void delete() {
        code.remove(code.size() - 1);
        setDisplayToPasswordCharOrHint();
    }


    @Override
    public void onClick(View v) {
        // Counted as interaction even when the click is then ignored.
        updateLastInteractionDate();
        if (isSendingCommand == false) {
            // Each accepted click gets a fresh Timer, because a cancelled Timer cannot schedule
            // further tasks.
            if (passcodeTimer != null) {
                passcodeTimer.cancel();
            }
            passcodeTimer = new Timer();

            int id = v.getId();
            //if entering pin digit
            if (buttons.containsKey(id)) {
                // The tag must be a numeric string; otherwise parseInt throws
                // NumberFormatException.
                addToCurrentCode(Integer.parseInt((String) buttons.get(id).getTag()));
                // Once four digits are entered, setButtons disables the keypad, so the PIN cannot
                // grow past four.
                setButtons();
            } else {
                //other view items
                switch (id) {
                    case R.id.valet_delete_button:
                        delete();
                        setButtons();
                        break;
                    case R.id.valet_pin_enable_button:
                        //double check that the display is correct
                        setDisplayToPasswordCharOrHint();
                        sendValetCommand();
                        break;
                }
            }
        }
    }


    /**
     * Attempts to send the valet command to the vehicle.
     * @return True if the command is sent. False, if the vehicle state is not valid.
     */
    private boolean sendValetCommand() {
        boolean isValetCommandSent = true;
        // A null park state counts as not in park and shows the dialog instead of sending.
        if (vehicleIsInPark != null && vehicleIsInPark) {
            // Digits are concatenated as text, so [0,4,2,7] becomes "0427" and a leading zero is
            // kept.
            valetPINString = "";
            for (int i = 0; i < code.size(); i++) {
                valetPINString += String.valueOf(code.get(i));
            }
            enableButton.setEnabled(false);
            enableButton.startSpinning();
            isSendingCommand = true;
            // The result arrives later through serviceCallResult, which clears isSendingCommand.
            setValetMode(true, valetPINString);
        } else {
            isSendingCommand = false;
            TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.valet_car_must_be_in_park, R.string.dialog_ok);
            isValetCommandSent = false;
        }
        return isValetCommandSent;
    }

    private boolean isValidPinEntered() {
        return code.size() == 4;
    }

    private void setButtons() {
        setKeypadEnabled(!isValidPinEntered());
        // Needs a full PIN and a non-null park state; whether the car is actually in park is
        // checked again in sendValetCommand.
        enableButton.setEnabled(isValidPinEntered() && vehicleIsInPark != null);
        deleteButton.setVisibility(code.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    private void setKeypadEnabled(boolean enabled) {
        for (int id : buttons.keySet()) {
            buttons.get(id).setEnabled(enabled);
        }
    }

    @Override
    public void update(long vehicleID, ITeslaService.Stub service) {
        //make sure drive data has been set before enabling Valet commands
        if (!viewCreated) {
            // Before the view exists, the base fragment is told data is still awaited, and the
            // buttons are left untouched.
            signalWaitingOnData();
        } else if (service != null) {
            try {
                DriveData drive = service.getDriveData(vehicleID);
                // Missing drive data and an UNKNOWN shift state both count as in park, so the send
                // is allowed and the service result decides.
                vehicleIsInPark = (drive == null || drive.shiftState == DataEnums.ShiftState.PARK ||
                                   drive.shiftState == DataEnums.ShiftState.UNKNOWN);
                // Same as isValidPinEntered() && vehicleIsInPark.
                enableButton.setEnabled(!vehicleIsInPark || !isValidPinEntered() ? false : true);
            } catch (RemoteException e) {
                Log.e("ValetModeFragment", "update", e);
            }
        }
    }

    /**
     * Cancels the timer that masks the last pin digit.
     */
    private void cancelPasscodeTimer() {
        if (passcodeTimer != null) {
            passcodeTimer.cancel();
            passcodeTimer.purge();
        }
        passcodeTimer = null;
    }

    /**
     * Cancels the timer that tracks how long the car has been unavailable
     */
    private void cancelCarUnavailableTimer() {
        if (carUnavailableTimer != null) {
            carUnavailableTimer.cancel();
            carUnavailableTimer.purge();
        }
        carUnavailableTimer = null;
    }

    /**
     * Cancels the timer that triggers retry of valetCommands (when the car is temp unavailable)
     */
    private void cancelCommandRetryTimer() {
        if (commandRetryTimer != null) {
            commandRetryTimer.cancel();
            commandRetryTimer.purge();
        }
        commandRetryTimer = null;
    }

    /**
     * Counts up to the time allowed for retry of the temporarily unavailable scenario.
     * This is so that the timer doesn't count up forever if the carUnavailability could not be fixed.
     */
    private void scheduleCarUnavailableTimer() {
        // Restarts the window rather than stacking a second countdown.
        cancelCarUnavailableTimer();
        carUnavailableTimer = new Timer();
        carUnavailableTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; the next TEMPORARILY_UNAVAILABLE result sees false and
                // gives up.
                keepRetryingCommand = false;
                cancelCarUnavailableTimer();
            }
        }, MAX_OWNER_API_RETRY_TIME);
    }

    /**
     * Triggers retry of a valet command after a delay.
     */
    private void retrySetValetModeWithTimer() {
        cancelCommandRetryTimer();
        commandRetryTimer = new Timer();
        commandRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Calls the base implementation with the stored PIN, skipping sendValetCommand's
                // park check and button changes; this runs on the timer thread.
                ValetModePINFragment.super.setValetMode(true, valetPINString);
                cancelCommandRetryTimer();
            }
        }, TIME_BETWEEN_OWNER_API_RETRYS);
    }

    /**
     * Callback from setValetMode
     * @param action
     * @param resultData
     */
    @Override
    public void serviceCallResult(String action, OperationResultData resultData) {
        // Results for any other action are ignored here.
        if ("com.elnotec.service.TeslaService.setvaletmode".equals(action)) {
            switch (resultData.resultType) {
                case VALET_MODE_ON:
                case OK:
                    // Reset so the next send starts with retries allowed.
                    keepRetryingCommand = true;
                    isSendingCommand = false;
                    getTeslaActivity().setTabValet(true, false);
                    break;
                case CAR_NOT_IN_PARK:
                    keepRetryingCommand = true;
                    isSendingCommand = false;
                    TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.valet_car_must_be_in_park,
                            R.string.dialog_ok);
                    break;
                case TEMPORARILY_UNAVAILABLE:
                    // The window starts only at the first unavailable result of a stretch, and
                    // later results do not extend it.
                    if (carUnavailableTimer == null) {
                        scheduleCarUnavailableTimer();
                    }
                    if (keepRetryingCommand) {
                        retrySetValetModeWithTimer();
                    } else {
                        // Window expired: the flags are reset for a later attempt and the failure
                        // is shown.
                        cancelCarUnavailableTimer();
                        keepRetryingCommand = true;
                        isSendingCommand = false;
                        TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.dialog_valet_enable_failure, R.string
                                .dialog_ok);
                    }
                    break;
                // Also shows the must-be-in-park dialog after clearing the valet tab.
                case VALET_MODE_OFF:
                    keepRetryingCommand = true;
                    isSendingCommand = false;
                    getTeslaActivity().setTabValet(false, false);
                    TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.valet_car_must_be_in_park,
                            R.string.dialog_ok);
                    break;
                default:
                    //try to send the command again, successful api, but not the right results.
                    if (setValetModeRetrys++ < MAX_OWNER_API_RETRYS && carUnavailableTimer == null) {
                        // Rebuilds the PIN and rechecks park; if the car is not in park this shows
                        // the dialog and clears isSendingCommand.
                        sendValetCommand();
                    } else {
                        isSendingCommand = false;
                        TeslaDialog.showOneButtonDialog(getTeslaActivity(), R.string.dialog_valet_enable_failure, R.string
                                .dialog_ok);
                    }
            }
        }
    }

    @Override
    public void onDestroy() {
        // All three timers are cancelled so no pending task touches the fragment after it is
        // destroyed.
        cancelCommandRetryTimer();
        cancelCarUnavailableTimer();
        cancelPasscodeTimer();
        super.onDestroy();
    }
}
