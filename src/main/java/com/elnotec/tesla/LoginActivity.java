/*
 * Drives the sign-in screen as a small state machine. Lifecycle callbacks, editor actions, the
 * cancel button and result broadcasts from the bound TeslaService all become LoginEvent values.
 * processEvent maps each event to a LoginState, and processStateChange stores that state and runs
 * its handler, which issues the next service call or updates the UI. A successful login saves the
 * username, fetches referral data, then syncs vehicles and opens TeslaActivity when at least one
 * vehicle exists. loginState is shared by every path; while it is PAUSED, dialogs and broadcasts
 * are held back. The splash, login and change-password layouts are swapped by shared fade
 * animations.
 */
package com.elnotec.tesla;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.elnotec.data.OperationResultData;
import com.elnotec.service.ITeslaService;
import com.elnotec.service.TeslaService;
import com.elnotec.service.TeslaServiceWrapper;
import com.elnotec.util.BuildUtils;
import com.elnotec.util.TMAssert;
import com.elnotec.views.SpinnerView;
import com.elnotec.views.TeslaEditText;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.TeslaTextView;

/**
 * Listens to its own animations to show and hide layouts, and to editor actions on the password
 * fields to submit forms.
 */
public class LoginActivity extends Activity implements Animation.AnimationListener,
		TextView.OnEditorActionListener {
	/**
	 * States of the sign-in flow. The WAITING_ states wait for user input; the others wait on a
	 * service reply or on the lifecycle.
	 */
	private enum LoginState {
		STARTED, PAUSED, SYNCING_VEHICLES, GETTING_REFERRAL_DATA, WAITING_FOR_USER_LOGIN_SUBMIT, AUTHENTICATING, WAITING_FOR_USER_PASSWORD_CHANGE_SUBMIT, CHANGING_PASSWORD;
	}

	/**
	 * Inputs to processEvent. Each comes from a lifecycle callback, a user action, a service
	 * result broadcast or the no-connectivity dialog.
	 */
	private enum LoginEvent {
		APP_STARTED, APP_PAUSED, VEHICLE_SYNC_FAILURE, VEHICLE_SYNC_SUCCESS, VEHICLE_SYNC_ERROR, REFERRAL_DATA_SUCCESS, REFERRAL_DATA_ERROR, REFERRAL_DATA_FAILURE, USER_SUBMIT_LOGIN, USER_SUBMIT_PASSWORD_CHANGE, AUTHENTICATION_SUCCESS, AUTHENTICATION_FAILURE, AUTHENTICATION_ERROR, AUTHENTICATION_LOCKOUT, PASSWORD_CHANGE_SUCCESS, PASSWORD_CHANGE_FAILURE, PASSWORD_CHANGE_ERROR, PASSWORD_CHANGE_CANCEL, RETRY_CONNECTIVITY;
	}

	public static String TAG = "LoginActivity";
	public static final String LAST_LOGGED_IN_USER_PREF = "LoginActivity.lastLoggedInUserPref";
	public static final String LOGIN_PREFS = "login.prefs";
	private static final String FIRST_RUN_EXTRA = "firstRun";
	private static final String KEYBOARD_WAS_OPEN_EXTRA = "lastKeyboardState";
	/**
	 * Retry limits are compared against a post-incremented counter. A limit of 2 allows two extra
	 * requests, three in all; a limit of 0 allows none.
	 */
	private static final int VEHICLE_SYNC_RETRY_COUNT = 2;
	private static final int REFERRAL_DATA_RETRY_COUNT = 2;
	private static final int AUTH_RETRY_COUNT = 0;
	/**
	 * Request code that routes the no-connectivity dialog's result back to onActivityResult.
	 */
	private static final int NO_CONNECTIVITY_REQ = 1;
	private ViewGroup loginLayout;
	private ViewGroup changePasswordLayout;
	private ViewGroup splashLayout;
	private TeslaEditText loginEmailEditText;
	private TeslaEditText loginPasswordEditText;
	private TeslaEditText newPasswordEditText;
	private TeslaEditText confirmNewPasswordEditText;
	private TeslaTextView signInPromptText;
	private SpinnerView spinnerView;
	private TeslaServiceWrapper teslaService;
	private Button cancelButton;
	private TeslaImageView changePasswordTitleBarImage;
	private Animation layoutEnterAnimation;
	private Animation layoutExitAnimation;
	private Animation splashFadeOutAnimation;
	/**
	 * Tells the shared enter and exit animations which layout they belong to. It is true while the
	 * login layout is leaving for the password-change layout.
	 */
	private boolean loginLayoutExiting = false;
	/**
	 * Counts failed attempts of the current request. It is reset to zero on every final outcome,
	 * so the next request starts fresh.
	 */
	private int vehicleSyncRetrys;
	private int referralDataRetrys;
	private int authRetrys;
	/**
	 * True only for a launch without saved state. It is cleared on the first pause and saved as
	 * false, so the splash shows once.
	 */
	private boolean firstRun = false;
	private boolean hardKeyboardOpen = false;
	private boolean hardKeyboardWasOpen = false;
	/**
	 * Set when the last username was restored, so the keyboard runnable taps the password field
	 * instead of the email field.
	 */
	private boolean usernamePrefilled = false;
	/**
	 * Stops a second no-connectivity dialog from opening while one is shown; onActivityResult
	 * clears it.
	 */
	private boolean showingNoConnectivityDialog = false;
	/**
	 * Credentials from the last login submit, reused for an authentication retry and for the
	 * password change call.
	 */
	private String currentEmail = null;
	private String currentPassword = null;
	private String newPassword = null;
	private LoginState loginState = LoginState.STARTED;
	/**
	 * The state that was current when the activity last paused; started() and RETRY_CONNECTIVITY
	 * use it to resume the flow.
	 */
	private LoginState loginStateBeforePause = LoginState.PAUSED;
	private Handler openKeyboardHandler = new Handler();
	/**
	 * Runs on the main thread through openKeyboardHandler. The down/up pair at (0,0) acts as a tap
	 * that focuses the field.
	 */
	private Runnable openKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			// simulate a tap on the field to bring up the soft keyboard
			TeslaEditText textToFocus = usernamePrefilled ? loginPasswordEditText
					: loginEmailEditText;
			textToFocus.dispatchTouchEvent(MotionEvent.obtain(SystemClock
					.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN, 0, 0, 0));
			textToFocus.dispatchTouchEvent(MotionEvent.obtain(SystemClock
					.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_UP, 0, 0, 0));
		}
	};
	/**
	 * Results that arrive while PAUSED are ignored. On resume, started() checks authentication
	 * again unless the user was filling in a form.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (loginState != LoginState.PAUSED) {
				String action = intent.getAction();
				// Read for every action but only dereferenced in the service result branches,
				// because connectivity broadcasts do not carry it.
				OperationResultData resultData = intent
						.getParcelableExtra("com.elnotec.TeslaService.extras.resultdata");

				if ("com.elnotec.service.TeslaService.vehiclesyncresult".equals(action)) {
					// OK and LOGIN_FAILED are final; any other result type is treated as transient
					// and retried. With limit 2, errors seen at counter 0 and 1 resend
					// syncVehicles, and the third (counter 2) raises VEHICLE_SYNC_ERROR.
					switch (resultData.resultType) {
					case OK:
						vehicleSyncRetrys = 0;
						processEvent(LoginEvent.VEHICLE_SYNC_SUCCESS);
						break;
					case LOGIN_FAILED:
						vehicleSyncRetrys = 0;
						processEvent(LoginEvent.VEHICLE_SYNC_FAILURE);
						break;
					default:
						if (vehicleSyncRetrys++ < VEHICLE_SYNC_RETRY_COUNT) {
							teslaService.syncVehicles();
						} else {
							vehicleSyncRetrys = 0;
							processEvent(LoginEvent.VEHICLE_SYNC_ERROR);
						}
						break;
					}
				} else if ("com.elnotec.service.TeslaService.referraldata".equals(action)) {
					switch (resultData.resultType) {
					case OK:
						referralDataRetrys = 0;
						processEvent(LoginEvent.REFERRAL_DATA_SUCCESS);
						break;
					case LOGIN_FAILED:
						referralDataRetrys = 0;
						processEvent(LoginEvent.REFERRAL_DATA_FAILURE);
						break;
					default:
						if (referralDataRetrys++ < REFERRAL_DATA_RETRY_COUNT) {
							teslaService.syncAllReferralData();
						} else {
							referralDataRetrys = 0;
							processEvent(LoginEvent.REFERRAL_DATA_ERROR);
						}
						break;
					}
				} else if ("com.elnotec.service.TeslaService.loginresult".equals(action)) {
					// ACCOUNT_LOCKOUT is a final outcome of its own. With AUTH_RETRY_COUNT at 0
					// the check 0 < 0 fails at once, so a transient error goes straight to
					// AUTHENTICATION_ERROR.
					switch (resultData.resultType) {
					case OK:
						authRetrys = 0;
						processEvent(LoginEvent.AUTHENTICATION_SUCCESS);
						break;
					case LOGIN_FAILED:
						authRetrys = 0;
						processEvent(LoginEvent.AUTHENTICATION_FAILURE);
						break;
					case ACCOUNT_LOCKOUT:
						authRetrys = 0;
						processEvent(LoginEvent.AUTHENTICATION_LOCKOUT);
						break;
					default:
						if (authRetrys++ < AUTH_RETRY_COUNT) {
							teslaService.login(currentEmail, currentPassword);
						} else {
							authRetrys = 0;
							processEvent(LoginEvent.AUTHENTICATION_ERROR);
						}
						break;
					}
				} else if ("com.elnotec.service.TeslaService.changepasswordresult".equals(action)) {
					// Password changes are never retried; any result other than OK or LOGIN_FAILED
					// becomes PASSWORD_CHANGE_ERROR.
					switch (resultData.resultType) {
					case OK:
						processEvent(LoginEvent.PASSWORD_CHANGE_SUCCESS);
						break;
					case LOGIN_FAILED:
						processEvent(LoginEvent.PASSWORD_CHANGE_FAILURE);
						break;
					default:
						processEvent(LoginEvent.PASSWORD_CHANGE_ERROR);
						break;
					}
				}
				else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// if a new connectivity action comes in, and service is
					// still connected, check connectivity.
					if (teslaService != null) {
						checkConnectivity();
					}
				}
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder teslaServiceBinder) {
			// A reconnect replaces the wrapper, so the old one is cleaned up first.
			if (teslaService != null) {
				teslaService.cleanup();
			}
			teslaService = new TeslaServiceWrapper(
					(ITeslaService.Stub) teslaServiceBinder);
			// Both checks run on every connection. checkAuthentication runs even when connectivity
			// failed, and moves either to the login form or straight into the referral step.
			checkConnectivity();
			checkAuthentication();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Null marks the service as unbound; checkConnectivity and started() test for it.
			teslaService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		loginLayout = (ViewGroup) findViewById(R.id.login_layout);
		splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
		changePasswordLayout = (ViewGroup) findViewById(R.id.change_password_layout);
		cancelButton = (Button) findViewById(R.id.login_cancel_button);
		loginEmailEditText = (TeslaEditText) findViewById(R.id.loginEmailEditText);
		loginPasswordEditText = (TeslaEditText) findViewById(R.id.loginPasswordEditText);
		newPasswordEditText = (TeslaEditText) findViewById(R.id.login_new_password_edit_text);
		confirmNewPasswordEditText = (TeslaEditText) findViewById(R.id.login_confirm_new_password_edit_text);
		signInPromptText = (TeslaTextView) findViewById(R.id.signInPromptTextView);
		spinnerView = (SpinnerView) findViewById(R.id.login_spinner_view);
		changePasswordTitleBarImage = (TeslaImageView) findViewById(R.id.title_bar_bg_image);

		changePasswordTitleBarImage
				.setPureDrawable(R.drawable.bg_top_bar);
		signInPromptText
				.setText(BuildUtils.isDebug(this) ? R.string.login_sign_in_dev_prompt
						: R.string.login_sign_in_prod_prompt);

		// Read from the bundle written in onSaveInstanceState. A fresh launch has no bundle, so
		// the keyboard flag defaults to false and firstRun to true.
		hardKeyboardWasOpen = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEYBOARD_WAS_OPEN_EXTRA) : false;
		firstRun = savedInstanceState != null ? savedInstanceState
				.getBoolean(FIRST_RUN_EXTRA) : true;
		SharedPreferences prefs = getSharedPreferences(LOGIN_PREFS, 0);
		String lastUser = prefs.getString(LAST_LOGGED_IN_USER_PREF, null);

		// A remembered user prefills the email and enables both fields; otherwise they are enabled
		// when the splash fade ends.
		if (lastUser != null) {
			loginEmailEditText.setText(lastUser);
			loginEmailEditText.setEnabled(true);
			loginPasswordEditText.setEnabled(true);
			usernamePrefilled = true;
		}

		// After a recreation the splash is hidden at once instead of fading out.
		if (!firstRun) {
			splashLayout.setVisibility(View.GONE);
		}

		loginPasswordEditText.setOnEditorActionListener(this);
		confirmNewPasswordEditText.setOnEditorActionListener(this);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				processEvent(LoginEvent.PASSWORD_CHANGE_CANCEL);
			}
		});

		// The login and password-change layouts share the enter and exit animations;
		// onAnimationStart and onAnimationEnd use loginLayoutExiting to pick the view.
		layoutEnterAnimation = AnimationUtils.loadAnimation(this,
				R.anim.view_fade_in);
		layoutExitAnimation = AnimationUtils.loadAnimation(this,
				R.anim.view_fade_out);
		splashFadeOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.splash_fade_out);
		layoutEnterAnimation.setAnimationListener(this);
		layoutExitAnimation.setAnimationListener(this);
		splashFadeOutAnimation.setAnimationListener(this);

		authRetrys = 0;
		vehicleSyncRetrys = 0;
		referralDataRetrys = 0;

		// Registration comes before binding so that replies to the requests issued from
		// onServiceConnected reach the receiver.
		registerForBroadcasts();
		bindTeslaService();
	}

	private void bindTeslaService() {
		Intent serviceIntent = new Intent(this, TeslaService.class);
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives later in
		// onServiceConnected, which runs the connectivity and authentication checks.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		if (teslaService != null) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume re-enters STARTED, which reopens the keyboard and resumes the flow.
		processEvent(LoginEvent.APP_STARTED);
	}

	@Override
	public void onPause() {
		// Records the current state in loginStateBeforePause and cancels any pending keyboard tap.
		processEvent(LoginEvent.APP_PAUSED);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any saved instance marks later creations as not first run, so the splash is skipped.
		outState.putBoolean(FIRST_RUN_EXTRA, false);
		outState.putBoolean(KEYBOARD_WAS_OPEN_EXTRA, hardKeyboardOpen);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This arrives before onResume, while loginState is still PAUSED, so the dialog is shown
		// again with showWhilePaused set if the network is still down. A retry with the network
		// back resumes through RETRY_CONNECTIVITY; any other result closes the activity.
		if (requestCode == NO_CONNECTIVITY_REQ) {
			showingNoConnectivityDialog = false;
			if (resultCode == RESULT_OK) {
				if (!(teslaService == null || !teslaService
						.isNetworkAvailable())) {
					processEvent(LoginEvent.RETRY_CONNECTIVITY);
				} else {
					showNoConnectivityDialog(true);
				}
			} else {
				finish();
			}
		}
	}

	// Called when editor action is performed on displayed text fields.
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the last field of each form submits; returning false for other fields keeps the
		// default editor handling.
		boolean handled = true;
		switch (v.getId()) {
		case R.id.loginPasswordEditText:
			processEvent(LoginEvent.USER_SUBMIT_LOGIN);
			break;
		case R.id.login_confirm_new_password_edit_text:
			processEvent(LoginEvent.USER_SUBMIT_PASSWORD_CHANGE);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	public void onAnimationStart(Animation animation) {
		// An entering layout is made visible when its fade-in starts, so the animation can be
		// seen.
		if (animation.equals(layoutEnterAnimation) && loginLayoutExiting) {
			changePasswordLayout.setVisibility(View.VISIBLE);
		} else if (animation.equals(layoutEnterAnimation)
				&& !loginLayoutExiting) {
			loginLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onAnimationRepeat(Animation animation) {
		// do nothing
	}

	public void onAnimationEnd(Animation animation) {
		// An exiting layout is hidden only after its fade-out ends.
		if (animation.equals(layoutExitAnimation) && loginLayoutExiting) {
			loginLayout.setVisibility(View.GONE);
		} else if (animation.equals(layoutExitAnimation) && !loginLayoutExiting) {
			changePasswordLayout.setVisibility(View.GONE);
		} else if (animation.equals(splashFadeOutAnimation)) {
			// When the splash ends, the fields are enabled and the keyboard tap is scheduled 300
			// ms later.
			splashLayout.setVisibility(View.GONE);

			loginEmailEditText.setEnabled(true);
			loginPasswordEditText.setEnabled(true);

			openSoftKeyboard(300);
		}
	}

	/**
	 * This and the dialog helpers below show nothing while PAUSED, so no dialog opens over a
	 * backgrounded screen.
	 */
	private void showPasswordsDifferentDialog() {
		if (loginState != LoginState.PAUSED) {
			TeslaDialog.showOneButtonDialog(this,
					R.string.dialog_different_passwords, R.string.dialog_ok);
		}
	}

	private void showInsecurePasswordDialog() {
		if (loginState != LoginState.PAUSED) {
			TeslaDialog.showOneButtonDialog(this,
					R.string.dialog_insecure_password, R.string.dialog_ok);
		}
	}

	private void showIncorrectLoginDialog() {
		if (loginState != LoginState.PAUSED) {
			TeslaDialog
					.showOneButtonDialog(this, R.string.dialog_login_incorrect_title,
							R.string.dialog_login_incorrect_message,
							R.string.dialog_ok);
		}
	}

	private void showConnectFailedDialog() {
		if (loginState != LoginState.PAUSED) {
			TeslaDialog.showOneButtonDialog(this,
					R.string.dialog_connect_failed_title, R.string.dialog_ok);
		}
	}

	private void showAccountLockoutDialog() {
		if (loginState != LoginState.PAUSED) {
			TeslaDialog.showOneButtonDialog(this,
					R.string.dialog_account_lockout_title, R.string.dialog_ok);
		}
	}

	private void showNoCarsDialog() {
		if (loginState != LoginState.PAUSED) {
			TeslaDialog.showOneButtonDialog(this,
					R.string.dialog_no_cars_title,
					R.string.dialog_no_cars_message, R.string.dialog_ok);
		}
	}

	private void showNoConnectivityDialog() {
		showNoConnectivityDialog(false);
	}

	/**
	 * Shows at most one dialog at a time, and while paused only when showWhilePaused is set. Its
	 * Retry result comes back to onActivityResult under NO_CONNECTIVITY_REQ.
	 */
	private void showNoConnectivityDialog(boolean showWhilePaused) {
		if (!(loginState == LoginState.PAUSED && !showWhilePaused)
				&& !showingNoConnectivityDialog) {
			showingNoConnectivityDialog = true;
			TeslaDialog.showOneButtonDialogForResult(this,
					R.string.dialog_no_connectivity_title,
					R.string.dialog_no_connectivity_message,
					R.string.dialog_retry_button, NO_CONNECTIVITY_REQ);
		}
	}

	private void showLoginLayout() {
		// Skipped when the login layout is already visible, so a repeated wait does not restart
		// the fade.
		if (loginLayout.getVisibility() != View.VISIBLE) {
			loginLayoutExiting = false;
			loginLayout.startAnimation(layoutEnterAnimation);
			changePasswordLayout.startAnimation(layoutExitAnimation);
		}
	}

	private void showPasswordChangeLayout() {
		if (changePasswordLayout.getVisibility() != View.VISIBLE) {
			loginLayoutExiting = true;
			loginLayout.startAnimation(layoutExitAnimation);
			changePasswordLayout.startAnimation(layoutEnterAnimation);
		}
	}

	/**
	 * Only the first move out of the splash animates; later calls find it GONE and do nothing.
	 */
	private void splashFadeOut() {
		if (splashLayout.getVisibility() == View.VISIBLE) {
			splashLayout.startAnimation(splashFadeOutAnimation);
		}
	}

	private void showLoginSpinner() {
		spinnerView.start();
		spinnerView.setVisibility(View.VISIBLE);
	}

	private void hideLoginSpinner() {
		spinnerView.setVisibility(View.GONE);
		spinnerView.stop();
	}

	private void startTeslaActivity() {
		Intent teslaIntent = new Intent(LoginActivity.this, TeslaActivity.class);
		startActivity(teslaIntent);
		// Finishing removes the login screen from the back stack, so Back from TeslaActivity does
		// not return here.
		LoginActivity.this.finish();
	}

	/**
	 * Must be at least 8 characters, differ from the user name and contain
	 * both a letter and a number. Any password is accepted in debug builds.
	 */
	private boolean isPasswordSecure(String newPassword) {
		if (BuildUtils.isDebug(this)) {
			return true;
		}
		boolean isLongEnough = newPassword != null
				&& newPassword.length() >= 8;
		String userName = loginEmailEditText.getText().toString();
		// The comparison ignores case, so a password equal to the email in a different case still
		// fails.
		boolean atLeastUserNameDoesntMatch = userName != null
				&& !userName.equalsIgnoreCase(newPassword);

		boolean result = isLongEnough && atLeastUserNameDoesntMatch;

		if (result) {
			// matches must cover the whole string, hence .* on both sides. Example: "abcdefg1" has
			// 8 characters, a letter and a digit, and passes; "abcdefgh" has no digit and fails.
			boolean containsNumber = newPassword.matches(".*[0-9].*");
			boolean containsLetter = newPassword.matches(".*[a-zA-Z].*");
			result = containsNumber && containsLetter;
		}

		return result;
	}

	private boolean checkNewPasswords() {
		boolean isPasswordValid = true;

		String first = newPasswordEditText.getText().toString();
		String second = confirmNewPasswordEditText.getText().toString();

		// A mismatch is reported before strength, so each submit shows at most one dialog.
		if (first.equals(second)) {
			if (!isPasswordSecure(first)) {
				isPasswordValid = false;
				showInsecurePasswordDialog();
			}
		} else {
			isPasswordValid = false;
			showPasswordsDifferentDialog();
		}

		return isPasswordValid;
	}

	/**
	 * Maps each event to the next state. Dialogs and saving the user happen here; the service
	 * requests are made in the state handlers.
	 */
	private void processEvent(LoginEvent event) {
		switch (event) {
		case APP_STARTED:
			processStateChange(LoginState.STARTED);
			break;
		case APP_PAUSED:
			processStateChange(LoginState.PAUSED);
			break;
		case VEHICLE_SYNC_FAILURE:
			processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			break;
		case VEHICLE_SYNC_SUCCESS:
			// Acted on only while still syncing, so a success that arrives after the flow moved
			// elsewhere is ignored.
			if (loginState == LoginState.SYNCING_VEHICLES) {
				// An account with zero vehicles cannot go on: a dialog is shown and the login form
				// returns.
				if (teslaService.getVehicles().size() > 0) {
					startTeslaActivity();
				} else {
					showNoCarsDialog();
					processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
				}
			}
			break;
		case VEHICLE_SYNC_ERROR:
			showConnectFailedDialog();
			processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			break;
		case REFERRAL_DATA_SUCCESS:
			processStateChange(LoginState.SYNCING_VEHICLES);
			break;
		case REFERRAL_DATA_ERROR:
			Log.i(TAG, "error getting referral data");
			//Even though we failed on referral data, go ahead and sync vehicles. 
			processStateChange(LoginState.SYNCING_VEHICLES);
			break;
		case REFERRAL_DATA_FAILURE:
			Log.i(TAG, "error getting referral data");
			//Even though we failed on referral data, go ahead and sync vehicles. 
			processStateChange(LoginState.SYNCING_VEHICLES);
			break;
		case USER_SUBMIT_LOGIN:
			processStateChange(LoginState.AUTHENTICATING);
			break;
		case USER_SUBMIT_PASSWORD_CHANGE:
			processStateChange(LoginState.CHANGING_PASSWORD);
			break;
		case AUTHENTICATION_SUCCESS:
			// The username comes from the service rather than the form, because this path also
			// runs when checkAuthentication finds an existing session.
			SharedPreferences prefs = getSharedPreferences(LOGIN_PREFS, 0);
			SharedPreferences.Editor e = prefs.edit();
			e.putString(LAST_LOGGED_IN_USER_PREF, teslaService.getUsername());
			// commit writes synchronously, so the prefill is stored before the referral step
			// starts.
			e.commit();
			processStateChange(LoginState.GETTING_REFERRAL_DATA);
			break;
		case AUTHENTICATION_FAILURE:
			showIncorrectLoginDialog();
			processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			break;
		case AUTHENTICATION_ERROR:
			showConnectFailedDialog();
			processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			break;
		case AUTHENTICATION_LOCKOUT:
			showAccountLockoutDialog();
			processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			break;
		case PASSWORD_CHANGE_SUCCESS:
			processStateChange(LoginState.SYNCING_VEHICLES);
			break;
		case PASSWORD_CHANGE_FAILURE:
			// A LOGIN_FAILED reply to a password change is reported with the insecure-password
			// dialog.
			showInsecurePasswordDialog();
			processStateChange(LoginState.WAITING_FOR_USER_PASSWORD_CHANGE_SUBMIT);
			break;
		case PASSWORD_CHANGE_ERROR:
			showConnectFailedDialog();
			processStateChange(LoginState.WAITING_FOR_USER_PASSWORD_CHANGE_SUBMIT);
			break;
		case PASSWORD_CHANGE_CANCEL:
			// Logging out first means a later checkAuthentication will not find the session and
			// skip the login form.
			teslaService.logout();
			processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			break;
		case RETRY_CONNECTIVITY:
			// A pause straight from STARTED goes on to syncing vehicles. Any other state is
			// re-entered, which repeats its request or shows its form again.
			if (loginStateBeforePause == LoginState.STARTED) {
				processStateChange(LoginState.SYNCING_VEHICLES);
			} else {
				processStateChange(loginStateBeforePause);
			}
			break;
		}
	}

	/**
	 * loginState is set before the handler runs, so nested events and state changes inside it see
	 * the new state. Handlers may chain further changes; for example, changingPassword falls back
	 * to the waiting state.
	 */
	private void processStateChange(LoginState newState) {
		LoginState previousState = loginState;
		loginState = newState;

		switch (newState) {
		case STARTED:
			started(previousState);
			break;
		case PAUSED:
			loginStateBeforePause = previousState;
			paused(previousState);
			break;
		case SYNCING_VEHICLES:
			syncingVehicles(previousState);
			break;
		case GETTING_REFERRAL_DATA:
			gettingReferralData(previousState);
			break;
		case WAITING_FOR_USER_LOGIN_SUBMIT:
			waitingForUserLoginSubmit(previousState);
			break;
		case AUTHENTICATING:
			authenticating(previousState);
			break;
		case WAITING_FOR_USER_PASSWORD_CHANGE_SUBMIT:
			waitingForUserPasswordChangeSubmit(previousState);
			break;
		case CHANGING_PASSWORD:
			changingPassword(previousState);
			break;
		}
	}

	private void started(LoginState previousState) {
		Configuration config = getResources().getConfiguration();
		// KEYBOARD_NOKEYS means no hardware keyboard is present.
		boolean hasHardKeyboard = config.keyboard != Configuration.KEYBOARD_NOKEYS;

		// Reopens the keyboard only after the first run and once the splash is gone; on the first
		// run the splash fade end does it instead. A hardware keyboard that was open gets no
		// delay; otherwise the delay is 300 ms.
		if (!hardKeyboardOpen && !firstRun
				&& splashLayout.getVisibility() != View.VISIBLE) {
			loginEmailEditText.requestFocus();
			openSoftKeyboard(hardKeyboardWasOpen && hasHardKeyboard ? 0
					: 300);
		}

		// While the service is unbound, these checks wait for onServiceConnected. A pause from a
		// waiting-for-input state skips the authentication check, so the form the user was filling
		// in stays as it was.
		if (teslaService != null && checkConnectivity()) {
			if (loginStateBeforePause != LoginState.WAITING_FOR_USER_LOGIN_SUBMIT
					&& loginStateBeforePause != LoginState.WAITING_FOR_USER_PASSWORD_CHANGE_SUBMIT) {
				checkAuthentication();
			}
		}
	}

	private boolean checkConnectivity() {
		// Debug builds assert here; release builds go on and report no connectivity.
		TMAssert.assertIfDebug(teslaService != null, TAG,
				new IllegalStateException(
						"TeslaService cannot be null when checkConnectivity() is called"));

		boolean connectivityAvailable = teslaService != null
				&& teslaService.isNetworkAvailable();

		if (!connectivityAvailable) {
			showNoConnectivityDialog();
		}

		return connectivityAvailable;
	}

	private boolean checkAuthentication() {
		boolean returnCode = false;

		TMAssert.assertIfDebug(teslaService != null, TAG,
				new IllegalStateException(
						"TeslaService cannot be null when checkAuthentication() is called"));
		if (teslaService != null) {
			// An existing session takes the same path as a fresh successful login; true is
			// returned only in that case.
			if (teslaService.isAuthenticated()) {
				processEvent(LoginEvent.AUTHENTICATION_SUCCESS);
				returnCode = true;
			} else {
				processStateChange(LoginState.WAITING_FOR_USER_LOGIN_SUBMIT);
			}
		}

		return returnCode;
	}

	private void paused(LoginState previousState) {
		// Any later resume is no longer a first run.
		firstRun = false;
		cancelSoftKeyboardOpen();
	}

	private void syncingVehicles(LoginState previousState) {
		teslaService.syncVehicles();
	}

	private void gettingReferralData(LoginState previousState) {
		teslaService.syncAllReferralData();
	}

	private void waitingForUserLoginSubmit(LoginState previousState) {
		showLoginLayout();
		hideLoginSpinner();
		splashFadeOut();
	}

	private void authenticating(LoginState previousState) {
		// The text read here is kept for retries and for the password change.
		currentEmail = loginEmailEditText.getText().toString();
		currentPassword = loginPasswordEditText.getText().toString();
		showLoginSpinner();

		teslaService.login(currentEmail, currentPassword);
	}

	private void waitingForUserPasswordChangeSubmit(LoginState previousState) {
		showPasswordChangeLayout();
		hideLoginSpinner();
		splashFadeOut();
	}

	private void changingPassword(LoginState previousState) {
		// Invalid input returns to the form, with a dialog already shown, and makes no service
		// call.
		if (checkNewPasswords()) {
			newPassword = newPasswordEditText.getText().toString();
			// The old credentials come from the last login submit, not from the form.
			teslaService
					.changePassword(currentEmail, currentPassword, newPassword);
			showLoginSpinner();
		} else {
			processStateChange(LoginState.WAITING_FOR_USER_PASSWORD_CHANGE_SUBMIT);
		}
	}

	private void openSoftKeyboard(int msDelay) {
		// Posting the same runnable again adds another pending tap; cancelSoftKeyboardOpen removes
		// every pending one.
		openKeyboardHandler.postDelayed(openKeyboardRunnable, msDelay);
	}

	private void cancelSoftKeyboardOpen() {
		openKeyboardHandler.removeCallbacks(openKeyboardRunnable);
	}

	private void registerForBroadcasts() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.elnotec.service.TeslaService.vehiclesyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.loginresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.changepasswordresult");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("com.elnotec.service.TeslaService.referraldata");

		// From API 33 the receiver is registered as not exported, so other apps cannot send these
		// actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}
}
