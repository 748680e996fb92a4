/*
 * Hosts the main screen: a side drawer, a title bar with a left and a right button slot, a bottom
 * tab bar and three fragment containers, and setTab swaps one TeslaFragment at a time into those
 * containers. It binds to the background service; from onServiceConnected and onResume it picks
 * the current vehicle, checks mobile access and starts streaming, with a blackout spinner covering
 * the screen until a fragment calls fragmentHasData. Service results arrive as broadcasts that
 * open dialogs, start or stop sleep polling and schedule fragment refreshes, which UpdateHandler
 * runs by reading the service on the main thread. Nested Handler subclasses hold the activity
 * weakly and drive the heartbeat, the connect and sleep timeouts and the remote start countdown; a
 * new set is built in onCreate and again on every onResume. Shared flags such as the allow* dialog
 * flags, blackedOut and disableTabChanges coordinate these paths, so many methods depend on them
 * being set and reset in pairs.
 */
package com.elnotec.tesla;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DriveData;
import com.elnotec.data.LocationData;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.ReferralData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.CalendarSyncService;
import com.elnotec.service.ITeslaService;
import com.elnotec.service.TeslaService;
import com.elnotec.tesla.fragments.AutoparkFragment;
import com.elnotec.tesla.fragments.CalendarFragment;
import com.elnotec.tesla.fragments.ChargeFragment;
import com.elnotec.tesla.fragments.ClimateFragment;
import com.elnotec.tesla.fragments.ControlsFragment;
import com.elnotec.tesla.fragments.HomeFragment;
import com.elnotec.tesla.fragments.LocationFragment;
import com.elnotec.tesla.fragments.NotificationsFragment;
import com.elnotec.tesla.fragments.NotificationsVehicleSelectionFragment;
import com.elnotec.tesla.fragments.ReferContactListFragment;
import com.elnotec.tesla.fragments.ReferIntroFragment;
import com.elnotec.tesla.fragments.ReferLeaderboardFragment;
import com.elnotec.tesla.fragments.TeslaFragment;
import com.elnotec.tesla.fragments.ValetModeFragment;
import com.elnotec.tesla.fragments.ValetModePINFragment;
import com.elnotec.tesla.fragments.VehicleSelectionFragment;
import com.elnotec.util.AnimationTimer;
import com.elnotec.util.AnimationTimerListener;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.ForegroundWatcherUtil;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.PlatformUtil;
import com.elnotec.util.TMAssert;
import com.elnotec.util.TypefaceUtil;
import com.elnotec.views.SpinnerView;
import com.elnotec.views.TeslaButton;
import com.elnotec.views.TeslaFrameLayout;
import com.elnotec.views.TeslaImageButton;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.TeslaRelativeLayout;
import com.elnotec.views.TeslaTextView;
import com.elnotec.views.VehicleAccountsImageView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TeslaActivity extends Activity implements View.OnClickListener,
													   Animation.AnimationListener,
													   VehicleSelectionFragment.OnVehiclesSelectedListener,
													   AnimationTimerListener,
													   ForegroundWatcherUtil.ForegroundUtilListener
{
	/**
	 * Log tag, also used by the nested handlers and by NavTab's assertion.
	 */
	private static final String TAG = "TeslaActivity";

	/**
	 * Name of the private SharedPreferences file opened in onCreate; it holds the current vehicle
	 * id, the set of known vehicle ids and the statistics check flag.
	 */
	public static final String PREF_FILE_NAME = "tesla_client";
	/**
	 * Stores the last selected vehicle id as a long, with -1 meaning none;
	 * getVehicleDataFromCarList and handleVehicleSync fall back to it when no id is set in memory.
	 */
	public static final String PREF_CURRENT_VEHICLE_ID = "com.elnotec.tesla.teslactivity.currentvehicleid";
	/**
	 * Stores the ids from the last successful vehicle sync as decimal strings, so
	 * checkUserHasVehicle can vet an id from a notification intent before the service answers.
	 */
	public static final String PREF_VEHICLE_ID_SET = "com.elnotec.tesla.teslactivity.prefvehicleidset";

	/**
	 * Read by performSpotifyCheck; while it reads false, which is also the default when the key is
	 * absent, that method sends its statistic.
	 */
	public static final String PREF_SPOTIFY_CHECK_FLAG = "com.elnotec.tesla.teslactivity.spotifycheckflag";

	/**
	 * Log tag for the debug line about restoring the tab from saved state.
	 */
	public static final String TEST_TAG = "TestTag";

	// android boilerplate lifecycle variables
	private Map<Integer, Bitmap> bitmapResourceCache;

	// variables that persist over time
	private SharedPreferences prefs;
	/**
	 * Vehicle the screen shows and streams; -1 until handleVehicleSync or onVehiclesSelected
	 * chooses one. Every per-vehicle service broadcast is compared with it.
	 */
	private long currentVehicleId;
	/**
	 * Model of the current vehicle, refreshed from VehicleData; updateVehicleIcons uses it to pick
	 * the drawer and tab-bar artwork, and isModelX reads it.
	 */
	private DataEnums.VehicleType vehicleType;
	/**
	 * Vehicle id taken from a notification intent in onNewIntent; handleVehicleSync applies it
	 * once on service connection and then resets it to -1.
	 */
	private long notificationVehicleId;
	/**
	 * Latest referral data from the service, null until it arrives; setTitleButtonForReferral
	 * reads it for the home title button, and the leaderboard fragment receives it as an argument.
	 */
	private ReferralData referralData;

	/**
	 * Request codes passed to TeslaDialog and matched in onActivityResult; the *_RESULT_* and
	 * MOBILE_ACCESS_DISABLED_* values are the result codes the two-button dialogs report for each
	 * button.
	 */
	private static final int REQ_ACCOUNT = 1;
	private static final int REQ_CAR_UNAVAILABLE = 2;
	private static final int CAR_UNAVAILABLE_RESULT_RETRY = 100;
	private static final int CAR_UNAVAILABLE_RESULT_OK = 200;
	private static final int REQ_MOBILE_ACCESS_DISABLED = 3;
	private static final int MOBILE_ACCESS_DISABLED_RETRY = 300;
	private static final int MOBILE_ACCESS_DISABLED_OK = 400;
	private static final int REQ_ARE_YOU_THERE = 4;
	/**
	 * Public so fragments can reuse it; onActivityResult has no case for it and forwards it to the
	 * current fragment.
	 */
	public static final int REQ_UNLOCK_CONFIRM = 5;
	private static final int REQ_CLIMATE_DIALOG = 6;
	private static final int REQ_NO_CONNECTIVITY = 7;
	/**
	 * Forwarded to the current fragment by onActivityResult's default branch, like
	 * REQ_UNLOCK_CONFIRM.
	 */
	public static final int REQ_REMOTE_START_CONFIRM = 8;
	/**
	 * Shared by the purpose-specific one-button dialog and the library's own error dialog;
	 * onActivityResult has no case for it, so its result also goes to the current fragment.
	 */
	private static final int REQ_GOOGLE_PLAY_SERVICES_ERROR = 9;

	/**
	 * Bundle key under which onSaveInstanceState stores the current tab's string name, which
	 * onCreate reads back.
	 */
	private static final String SAVED_INSTANCE_STATE_CURRENT_TAB_KEY = "com.elnotec.tesla.teslaactivity.currenttab";

	/**
	 * Milliseconds, 5 minutes: once the last interaction is older than this, HeartbeatHandler
	 * stops sending heartbeats and offers the are-you-there dialog.
	 */
	private static final long HEARTBEAT_INTERACTION_THRESHOLD = 300000;
	/**
	 * Milliseconds between heartbeat ticks, so an active user produces about two heartbeats a
	 * second.
	 */
	private static final int HEARTBEAT_INTERVAL = 500;
	/**
	 * Milliseconds, 60 s: data older than this, counted from the last pause or from a vehicle
	 * timestamp, is cleared in onResume.
	 */
	private static final int EXPIRE_DATA_TIMEOUT = 60000;
	/**
	 * Delay in milliseconds before fragmentWaitingOnData rebinds or retries car communications.
	 */
	private static final int RESTART_CAR_COMMUNICATIONS_DELAY = 5000;
	/**
	 * startCarCommunications asks the service for the mobile access flag at most four times in a
	 * row; on the fifth call that still finds it unknown, it resets the count and shows the retry
	 * dialog.
	 */
	private static final int MOBILE_ACCESS_RETRY_MAX = 5;
	/**
	 * Milliseconds, 2 minutes, the connect timer waits before cancelling all requests and offering
	 * a retry.
	 */
	private static final int CONNECT_TIMEOUT = 120000;
	/**
	 * Sleep polling waits 15 s before its first vehicle sync, repeats every 5 s and is stopped by
	 * the sleep timeout at 120 s, so one round makes about 22 syncs.
	 */
	private static final int SLEEP_POLL_DELAY = 15000;
	private static final int SLEEP_POLL_INTERVAL = 5000;
	private static final int SLEEP_TIMEOUT = 120000;
	/**
	 * Milliseconds after a tab switch during which tabButtonClicked and the title button ignore
	 * further switches.
	 */
	private static final int DISABLE_TIME_BETWEEN_TAB_CHANGES = 500;
	/**
	 * Length of the remote start countdown; RemoteStartCountdownHandler subtracts whole elapsed
	 * seconds from it.
	 */
	private static final int REMOTE_START_DURATION = 120;	// seconds
	/**
	 * Scroll distance in pixels that must be exceeded in one onScroll step; distanceY is positive
	 * for an upward drag, so only upward swipes dismiss the remote start bar.
	 */
	private static final int REMOTE_START_SWIPE_THRESHOLD = 10;

	/**
	 * Width values for the title button, handed to setTitleButtonWidthAndText and from there to
	 * the button's setPercentWidth; the French about label gets a wider value.
	 */
	private static final float TITLE_BUTTON_WIDTH_ABOUT = 0.2F;
	private static final float TITLE_BUTTON_WIDTH_ABOUT_FRENCH = 0.24F;
	private static final float TITLE_BUTTON_WIDTH_FROM_ELON = 0.3F;
	private static final float TITLE_BUTTON_WIDTH_LEADERBOARD = 0.34F;

	// constants that specify the intent when checking for 
	// whether or not to launch the notifications tab
	public static final String NOTIFICATION_INTENT_ACTION = "com.elnotec.tesla.teslactivity.notificationintentaction";
	// the title is passed as a string, the message as a string resource id
	public static final String NOTIFICATION_INTENT_BROADCAST_TITLE = "com.elnotec.tesla.teslactivity.notificationintentbroadcasttitle";
	/**
	 * Read with getIntExtra, so it must carry a string resource id; -1 is passed on to the dialog
	 * when the extra is missing.
	 */
	public static final String NOTIFICATION_INTENT_BROADCAST_MESSAGE = "com.elnotec.tesla.teslactivity.notificationintentbroadcastmessage";
	// boolean for whether or not to use "ok" as the button label instead of "close"
	public static final String NOTIFICATION_INTENT_BROADCAST_POSITIVITY = "com.elnotec.tesla.teslactivity.notificationintentbroadcastpositivity";
	// intent extra for which notification tab to launch
	public static final String NOTIFICATION_INTENT_TAB_KEY = "com.elnotec.tesla.teslactivity.notificationintenttabkey";
	// vehicle id from a pending notification
	public static final String NOTIFICATION_INTENT_VEHICLE_ID = "com.elnotec.tesla.teslactivity.notificationintentvehicleid";
	
	// these strings are matched to the supplied string values in a notification intent extra
	// and indicate which tab to launch to
	public static final String NAVTAB_VALUE_HOME = "home";
	/**
	 * NavTab.fromString matches these case-insensitively, and tabButtonClicked converts a button's
	 * String tag through the same lookup.
	 */
	public static final String NAVTAB_VALUE_CONTROLS = "controls";
	public static final String NAVTAB_VALUE_CHARGE = "charge";
	public static final String NAVTAB_VALUE_CLIMATE = "climate";
	public static final String NAVTAB_VALUE_LOCATION = "location";
	public static final String NAVTAB_VALUE_NOTIFICATIONS = "notifications";
	public static final String NAVTAB_VALUE_NOTIFICATIONS_CAR_SELECT = "notificationscarselect";
	public static final String NAVTAB_VALUE_CALENDAR = "calendar";
	/**
	 * isReferralTab and allowOpenDrawer switch on these exact strings, so a rename changes those
	 * checks as well as intent parsing.
	 */
	public static final String NAVTAB_VALUE_REFER_INTRO = "referInitial";
	public static final String NAVTAB_VALUE_REFER_CONTACT_LIST = "referContactList";
	public static final String NAVTAB_VALUE_REFER_LEADERBOARD = "referLeaderboard";
	public static final String NAVTAB_VALUE_VEHICLESELECT = "vehicleselect";
	public static final String NAVTAB_VALUE_VALET_PIN = "valetpin";
	public static final String NAVTAB_VALUE_VALET = "valet";
	public static final String NAVTAB_VALUE_AUTOPARK = "autopark";

	/**
	 * Screens the activity can show, each carrying the string used in intents and saved state;
	 * TAB_NONE stands for no screen.
	 */
	private enum NavTab
	{
		TAB_HOME(NAVTAB_VALUE_HOME),
		TAB_CONTROLS(NAVTAB_VALUE_CONTROLS),
		TAB_CHARGE(NAVTAB_VALUE_CHARGE),
		TAB_CLIMATE(NAVTAB_VALUE_CLIMATE),
		TAB_LOCATION(NAVTAB_VALUE_LOCATION),
		TAB_NOTIFICATIONS(NAVTAB_VALUE_NOTIFICATIONS),
		TAB_NOTIFICATIONS_CAR_SELECT(NAVTAB_VALUE_NOTIFICATIONS_CAR_SELECT),
		TAB_CALENDAR(NAVTAB_VALUE_CALENDAR),
		TAB_REFER_INTRO(NAVTAB_VALUE_REFER_INTRO),
		TAB_REFER_CONTACT_LIST(NAVTAB_VALUE_REFER_CONTACT_LIST),
		TAB_REFER_LEADERBOARD(NAVTAB_VALUE_REFER_LEADERBOARD),
		TAB_VEHICLESELECT(NAVTAB_VALUE_VEHICLESELECT),
		TAB_VALET_PIN(NAVTAB_VALUE_VALET_PIN),
		TAB_VALET(NAVTAB_VALUE_VALET),
		TAB_AUTOPARK(NAVTAB_VALUE_AUTOPARK),
		/**
		 * fromString returns this for null or any unknown name; getParentLayoutId has no case for
		 * it and returns -1.
		 */
		TAB_NONE("none");

		private final String tabName;

		private NavTab(String tabName)
		{
			this.tabName = tabName;
		}

		/**
		 * Returns the intent string rather than the constant name, so saved state and intent
		 * extras round-trip through fromString.
		 */
		public String toString()
		{
			return this.tabName;
		}
		
		/*
		 * The main business of this method is to convert the string names
		 * that are sent through nav tab extras in notification intents into enums
		 */
		public static NavTab fromString(String tabNamePassedIn)
		{
			NavTab tabToReturn;
			
			// A missing intent extra arrives as null and maps to TAB_NONE, which onNewIntent
			// treats as no tab requested.
			if (tabNamePassedIn == null) {
				tabToReturn = TAB_NONE;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_HOME)) {
				tabToReturn = TAB_HOME;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_CONTROLS)) {
				tabToReturn = TAB_CONTROLS;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_CHARGE)) {
				tabToReturn = TAB_CHARGE;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_CLIMATE)) {
				tabToReturn = TAB_CLIMATE;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_LOCATION)) {
				tabToReturn = TAB_LOCATION;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_NOTIFICATIONS)) {
				tabToReturn = TAB_NOTIFICATIONS;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_NOTIFICATIONS_CAR_SELECT)) {
				tabToReturn = TAB_NOTIFICATIONS_CAR_SELECT;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_CALENDAR)) {
				tabToReturn = TAB_CALENDAR;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_REFER_INTRO)) {
				tabToReturn = TAB_REFER_INTRO;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_REFER_CONTACT_LIST)) {
				tabToReturn = TAB_REFER_CONTACT_LIST;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_REFER_LEADERBOARD)) {
				tabToReturn = TAB_REFER_LEADERBOARD;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_VEHICLESELECT)) {
				tabToReturn = TAB_VEHICLESELECT;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_VALET_PIN)) {
				tabToReturn = TAB_VALET_PIN;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_VALET)) {
				tabToReturn = TAB_VALET;
			}
			else if (tabNamePassedIn.equalsIgnoreCase(NAVTAB_VALUE_AUTOPARK)) {
				tabToReturn = TAB_AUTOPARK;
			}
			else {
				// Unknown names fall back to TAB_NONE instead of throwing as Enum.valueOf would.
				tabToReturn = TAB_NONE;
			}
			return tabToReturn;
		}

		/**
		 * Gives the container view id a tab's fragment is added to: the general frame for the four
		 * main tabs other than location, the location frame, or the non-tab frame for every other
		 * screen.
		 */
		private int getParentLayoutId()
		{
			// Looking the constant up by its own name returns this same constant, since each name
			// maps back to itself.
			NavTab current = this.fromString(this.tabName);
			int result = -1;
			switch(current)
			{
				case TAB_HOME:
				case TAB_CHARGE:
				case TAB_CLIMATE:
				case TAB_CONTROLS:
					result = R.id.tabGeneralContent;
					break;
				case TAB_LOCATION:
					result = R.id.tabLocationContent;
					break;
				case TAB_CALENDAR:
				case TAB_VALET:
				case TAB_VALET_PIN:
				case TAB_NOTIFICATIONS:
				case TAB_NOTIFICATIONS_CAR_SELECT:
				case TAB_VEHICLESELECT:
				case TAB_REFER_INTRO:
				case TAB_REFER_CONTACT_LIST:
				case TAB_REFER_LEADERBOARD:
				case TAB_AUTOPARK:
					result = R.id.tabNonTabContent;
					break;
			}
			// Checks that the switch produced a container id, i.e. that every screen constant has
			// a case above.
			TMAssert.assertIfDebug(result != -1, TAG, "You probably added a new tab to this enum"
					+ "and forgot to add it to the switch statement above, now you feel dumb dontcha");
			return result;
		}

		/**
		 * True for the three referral screens; used to keep the blackout spinner and its sleep
		 * text off them and to re-allow the mobile access dialog when leaving them.
		 */
		public boolean isReferralTab()
		{
			boolean isReferral = true;
			// A switch on String compares with equals, so only the exact constant spellings match
			// here.
			switch(this.tabName)
			{
				case NAVTAB_VALUE_REFER_INTRO:
				case NAVTAB_VALUE_REFER_CONTACT_LIST:
				case NAVTAB_VALUE_REFER_LEADERBOARD:
					break;
				default:
					isReferral = false;
					break;
			}
			return isReferral;
		}

		/**
		 * True for the three referral screens and the valet PIN screen, false for every other tab.
		 */
		public boolean allowOpenDrawer()
		{
			boolean allowed = true;
			switch(this.tabName)
			{
				case NAVTAB_VALUE_REFER_INTRO:
				case NAVTAB_VALUE_REFER_CONTACT_LIST:
				case NAVTAB_VALUE_REFER_LEADERBOARD:
				case NAVTAB_VALUE_VALET_PIN:
					break;
				default:
					allowed = false;
					break;
			}
			return allowed;
		}
	}

	// variables that persist over tabs
	private NavTab currentTab = NavTab.TAB_NONE;
	/**
	 * Tab shown before the current one; the back button and setTabMostRecent return to it, and
	 * setTab files the outgoing fragment's saved state under it.
	 */
	private NavTab mostRecentPage;
	/**
	 * Last of home, controls, charge, climate or location that was opened; the close button and
	 * the drawer's main controls row return here.
	 */
	private NavTab mostRecentMainTab = NavTab.TAB_NONE;
	/**
	 * Valet flags refreshed by UpdateHandler from vehicle data, or set by setTabValet, and passed
	 * as arguments when the valet fragment is built.
	 */
	private boolean isCarInValetMode;
	private boolean valetPINNeeded;
	/**
	 * True while the last drive data showed PARK or UNKNOWN shift state; passed to the valet
	 * fragment.
	 */
	private boolean isCarIsInPark;
	/**
	 * Set by fragments through setIsExecutingAutoparkCheck; while true, successful state syncs
	 * trigger a fragment refresh in the broadcast receiver.
	 */
	private boolean isExecutingAutoparkCheck = false;

	// variables that persist during state transitions such as Activity life cycle
	// and tab switches but not over the app being destroyed
	private TeslaFragment currentFragment;
	/**
	 * Saved fragment state per tab, so returning to a tab restores its views through
	 * setInitialSavedState; it lives only as long as this activity instance.
	 */
	private HashMap<NavTab, Fragment.SavedState> tabSavedStateHash;
	/**
	 * Pixel width of the current title text, measured in setTitleTextAndWidth and used by
	 * setTextViews to test overlap with the title button.
	 */
	private int textWidth;
	/**
	 * Set by showBlackoutSpinner and cleared when the spinner's fade-out ends; while true, tab
	 * switches skip the fade transition.
	 */
	private boolean blackedOut;
	/**
	 * True while the spinner's fade-out runs, so hideBlackoutSpinner does not restart it and
	 * showBlackoutSpinner can cancel it instead.
	 */
	private boolean blackoutSpinnerTransitioning;
	/**
	 * The retry and mobile access dialogs are not shown while this is true; onCreate sets it to
	 * false.
	 */
	private boolean accountActivityOpen;
	/**
	 * Each allow flag is cleared when its dialog opens and set again when onActivityResult sees
	 * that dialog's request code, so the same dialog is not stacked on itself.
	 */
	private boolean allowRetryDialog;
	private boolean allowAreYouThereDialog;
	private boolean allowMobileAccessDialog;
	private boolean allowNoConnectivityDialog;
	/**
	 * Set for DISABLE_TIME_BETWEEN_TAB_CHANGES after each switch so rapid repeat taps are ignored.
	 */
	private boolean disableTabChanges;
	/**
	 * Set in onResume when stale data could not be cleared yet; onServiceConnected then clears
	 * data for all vehicles.
	 */
	private boolean clearDataOnServiceConnect;
	/**
	 * True while sleepPollTimer has a polling task; vehicle sync results are handled differently
	 * during polling.
	 */
	private boolean isSleepPolling;
	/**
	 * Blocks a second climate error dialog until REQ_CLIMATE_DIALOG comes back through
	 * onActivityResult.
	 */
	private boolean showingClimateErrorDialog;
	/**
	 * Last sleep state given to the spinner; setTab reapplies it after a referral screen while the
	 * spinner is still up.
	 */
	private DataEnums.SleepState lastKnownSleepState;
	/**
	 * Consecutive startCarCommunications calls that found the mobile access flag unknown; compared
	 * with MOBILE_ACCESS_RETRY_MAX.
	 */
	private int mobileEnabledCheckCount;
	/**
	 * Vehicle id the connect timer was last started for; the timer restarts only when the current
	 * id differs, so repeated calls for one car do not extend the timeout.
	 */
	private long connectingToCar;
	/**
	 * Timer for the delayed retry in fragmentWaitingOnData; a cancelled Timer rejects new tasks,
	 * so cancelWaitingOnDataTimer replaces it after each cancel.
	 */
	private Timer waitingOnDataTimer;
	/**
	 * Set in onPause and compared with EXPIRE_DATA_TIMEOUT in onResume; null, before the first
	 * pause, counts as timed out.
	 */
	private Date lastPauseDate;
	/**
	 * Updated on clicks, tab taps, activity results and resume; HeartbeatHandler measures idle
	 * time from it.
	 */
	private Date lastInteractionDate;
	/**
	 * These handler fields are rebuilt by initializeHandlers in onCreate and on every onResume.
	 */
	private UpdateHandler updateHandler;
	private RemoteStartCountdownHandler remoteStartCountdownHandler;
	private HeartbeatHandler heartbeatHandler;
	private SleepTimeoutHandler sleepTimeoutHandler;
	/**
	 * True between onPause and onResume; dialogs and the deferred title placement check are
	 * skipped while it is set.
	 */
	private boolean isPaused;
	/**
	 * View.VISIBLE or View.GONE as last requested for the right button box; it starts at 0, which
	 * equals View.VISIBLE, so the box counts as visible until something hides it.
	 */
	private int titleButtonVisibility;
	/**
	 * Button currently in the left title slot: menu, back or close; the right slot has the same
	 * pair of fields for the text and image buttons.
	 */
	private View visibleLeftTitleButton;
	private View visibleRightTitleButton;
	/**
	 * Button queued to replace the visible one; onAnimationEnd starts its fade-in once the old
	 * button's fade-out ends, and clears this field when that fade-in ends.
	 */
	private View animatingLeftTitleButton;
	private View animatingRightTitleButton;
	private ConnectTimeoutHandler connectTimeoutHandler;
	private Timer sleepPollTimer;
	private boolean referralButtonIsForIntro;
	private boolean canSelectLocation;	// set once the service is connected
	/**
	 * Set by logout; it blocks notification dialogs, the statistics check and a second logout from
	 * later token errors.
	 */
	private boolean isLoggedOut;
	/**
	 * False until setTitleButtonForReferral has run once, so the first label change is applied
	 * without the width animation.
	 */
	private boolean setButtonsWithAnimations;


	// UI elements that are created or gathered from the layout during onCreate()
	// after the layout has been selected
	private DrawerLayout drawerLayout;

	/**
	 * Bottom tab buttons; setTab deselects all five, then selects the one for the new main tab.
	 */
	private Button homeButton;
	private Button controlsButton;
	private Button chargeButton;
	private Button climateButton;
	private Button locationButton;
	/**
	 * The right slot shows titleButton or titleImageButton; the left slot shows menuButton,
	 * backButton or closeButton.
	 */
	private TeslaButton titleButton;
	private TeslaImageButton titleImageButton;
	private TeslaButton backButton;
	private TeslaImageButton menuButton;
	private TeslaButton closeButton;
	/**
	 * Holds views passed to showFullScreenOverlay; its children are removed when the fade-out
	 * ends.
	 */
	private TeslaRelativeLayout fullScreenOverlay;

	/**
	 * Each drawer row and the divider below it are shown and hidden together.
	 */
	private RelativeLayout drawerSwitchVehicleButtonLayout;
	private ImageView drawerDivBelowSwitch;
	private RelativeLayout drawerValetButtonLayout;
	private ImageView drawerDivBelowValet;
	private RelativeLayout drawerNotificationsButtonLayout;
	private ImageView drawerDivBelowNotifications;
	private RelativeLayout drawerCalendarButtonLayout;
	private ImageView drawerDivBelowCalendar;
	private TeslaTextView drawerDisplayNameTextView;
	private TeslaTextView drawerVINTextView;
	private TeslaTextView drawerUsernameTextView;

	private TeslaRelativeLayout tabBar;
	private SpinnerView blackoutSpinner;
	private TeslaTextView blackoutAlwaysConnectedTextView;
	private TeslaImageView navBackgroundImageView;
	private TeslaImageView navCurveImageView;
	private TeslaImageView mainControlsImageView;
	private TeslaImageView titleBarImageView;
	private TeslaRelativeLayout titleBarLayout;
	private TeslaFrameLayout locationFragmentFrame;
	private TeslaFrameLayout generalFragmentFrame;
	private TeslaRelativeLayout remoteStartStatusLayout;
	private TeslaTextView remoteStartTimeRemainingTextView;
	private GestureDetector remoteStartGestureDetector;
	/**
	 * Two copies of the title: one centred and one placed between the side buttons; setTextViews
	 * shows exactly one of them.
	 */
	private TeslaTextView titleTextViewMiddle;
	private TeslaTextView titleTextViewBetween;
	private FrameLayout leftTitleButtonBox;
	private FrameLayout rightTitleButtonBox;

	// animations, maybe persistent too?
	private Animation titleBarEnterAnim;
	private Animation titleBarExitAnim;
	private Animation remoteStartEnterAnim;
	private Animation remoteStartExitAnim;
	private Animation blackoutSpinnerExitAnim;
	private Animation leftTitleButtonEnterAnim;
	private Animation leftTitleButtonExitAnim;
	private Animation rightTitleButtonEnterAnim;
	private Animation rightTitleButtonExitAnim;
	/**
	 * Fades the whole right box, separate from the per-button fades used when one right button
	 * replaces the other.
	 */
	private Animation rightTitleButtonBoxEnterAnim;
	private Animation rightTitleButtonBoxExitAnim;
	private Animation fullScreenOverlayEnterAnim;
	private Animation fullScreenOverlayExitAnim;
	
	/**
	 * Binder cast straight to the Stub, which works only when the service runs in this process;
	 * null before the connection and after disconnection.
	 */
	private ITeslaService.Stub teslaService;

	/**
	 * Cancels any pending retry from fragmentWaitingOnData; a fresh Timer is created because the
	 * cancelled one cannot take new tasks.
	 */
	private void cancelWaitingOnDataTimer()
	{
		this.waitingOnDataTimer.cancel();
		this.waitingOnDataTimer.purge();
		this.waitingOnDataTimer = new Timer();
	}

	// method used by tabs to show/hide the tab bar
	// if it is hidden, the curve must be shown as well
	public void setTabBarVisible(boolean visible)
	{
		this.tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.navCurveImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Utility method that sends a calendar update via intent
	 */
	public void sendCalendar()
	{
		Log.i(TAG, "Send calendar!");
		Intent intent = new Intent();
		// Sent by startCarCommunications every time mobile access is confirmed, with forceSync set
		// to true.
		intent.setAction("com.elnotec.service.TeslaService.calendarsync");
		intent.putExtra("forceSync", true);
		sendBroadcast(intent);
	}

	/**
	 * Stops polling, the connect timer and the heartbeat while the app is paused
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		this.isPaused = true;
		this.stopSleepPolling();
		stopCarConnectTimer();
		stopHeartbeat();
		// The spinner is only paused, so onResume can restart it in place if it is still visible.
		if(this.blackoutSpinner.isSpinning()){
			this.blackoutSpinner.pause();
		}
		// Lets onResume tell whether the pause lasted longer than EXPIRE_DATA_TIMEOUT.
		this.lastPauseDate = new Date();
		
	}

	/**
	 * Called when the activity is created. Assigns the Handlers and data fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.activity_tesla);
		this.prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		this.fullScreenOverlay = (TeslaRelativeLayout) findViewById(R.id.full_screen_overlay);

		this.drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawerLayout);

		this.homeButton = (Button) findViewById(R.id.tabHomeButton);
		this.controlsButton = (Button) findViewById(R.id.tabControlsButton);
		this.chargeButton = (Button) findViewById(R.id.tabChargeButton);
		this.climateButton = (Button) findViewById(R.id.tabClimateButton);
		this.locationButton = (Button) findViewById(R.id.tabLocationButton);
		this.titleButton = (TeslaButton) findViewById(R.id.title_button);
		this.titleButton.setOnClickListener(this);
		this.titleImageButton = (TeslaImageButton) findViewById(R.id.title_image_button);
		this.titleImageButton.setOnClickListener(this);
		this.backButton = (TeslaButton) findViewById(R.id.back_button);
		this.menuButton = (TeslaImageButton) findViewById(R.id.menu_button);
		this.menuButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);
		this.closeButton = (TeslaButton) findViewById(R.id.close_button);
		this.closeButton.setOnClickListener(this);

		this.drawerSwitchVehicleButtonLayout = (RelativeLayout) findViewById(R.id.drawerSwitchButtonLayout);
		this.drawerDivBelowSwitch = (ImageView) findViewById(R.id.drawerDivBelowSwitch);
		this.drawerValetButtonLayout = (RelativeLayout) findViewById(R.id.drawerValetButtonLayout);
		this.drawerDivBelowValet = (ImageView) findViewById(R.id.drawerDivBelowValet);
		this.drawerNotificationsButtonLayout = (RelativeLayout) findViewById(R.id.drawerNotificationsButtonLayout);
		this.drawerDivBelowNotifications = (ImageView) findViewById(R.id.drawerDivBelowNotifications);
		this.drawerCalendarButtonLayout = (RelativeLayout) findViewById(R.id.drawerCalendarButtonLayout);
		this.drawerDivBelowCalendar = (ImageView) findViewById(R.id.drawerdivBelowCalendar);

		this.drawerDisplayNameTextView = (TeslaTextView) findViewById(R.id.drawerDisplayNameTextView);
		this.drawerVINTextView = (TeslaTextView) findViewById(R.id.drawerVINTextView);
		this.drawerUsernameTextView = (TeslaTextView) findViewById(R.id.drawerUsernameTextView);

		this.tabBar = (TeslaRelativeLayout) findViewById(R.id.tab_bar);
		this.blackoutSpinner = (SpinnerView) findViewById(R.id.blackout_spinner);
		this.blackoutAlwaysConnectedTextView = (TeslaTextView) findViewById(R.id.alwaysconnected_textview);
		this.navBackgroundImageView = (TeslaImageView) findViewById(R.id.nav_background_image_view);
		this.navCurveImageView = (TeslaImageView) findViewById(R.id.nav_curve_image_view);
		this.titleBarImageView = (TeslaImageView) findViewById(R.id.title_bar_bg_image);
		this.mainControlsImageView = (TeslaImageView) findViewById(R.id.drawerMainControlsImageView);
		// vehicleType is still null here, so updateVehicleIcons picks the default artwork.
		updateVehicleIcons();

		this.titleBarLayout = (TeslaRelativeLayout) findViewById(R.id.title_bar);
		this.locationFragmentFrame = (TeslaFrameLayout) findViewById(R.id.tabLocationContent);
		this.generalFragmentFrame = (TeslaFrameLayout) findViewById(R.id.tabGeneralContent);
		this.remoteStartStatusLayout = (TeslaRelativeLayout) findViewById(R.id.remote_start_status_bar);
		this.remoteStartTimeRemainingTextView = (TeslaTextView) findViewById(R.id.remote_start_remaining_textview);
		// Handlers must exist before setTab further down, which schedules a fragment update
		// through updateHandler.
		initializeHandlers();
		
		// Dismisses the remote start bar when one scroll step moves upward by more than
		// REMOTE_START_SWIPE_THRESHOLD pixels.
		this.remoteStartGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
		
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				boolean consumed = false;
				if (distanceY > REMOTE_START_SWIPE_THRESHOLD) {
					hideRemoteStartStatusBar();
					consumed = true;
				}
				return consumed;
			}
		});
		this.remoteStartStatusLayout.setOnTouchListener(new View.OnTouchListener () {

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				remoteStartGestureDetector.onTouchEvent(event);
				// Returns true whether or not the touch was a swipe, so touches on the bar never
				// reach the views underneath it.
				return true;
			}
		});
		this.titleTextViewMiddle = (TeslaTextView) findViewById(R.id.title_text_middle);
		this.titleTextViewBetween = (TeslaTextView) findViewById(R.id.title_text_between);
		
		this.navBackgroundImageView.setPureDrawable(R.drawable.bg_nav);
		this.navCurveImageView.setPureDrawable(R.drawable.bg_nav_curve);
		this.titleBarImageView.setPureDrawable(R.drawable.bg_top_bar);

		// Render custom fonts
		Context appCtx = getApplicationContext();
		// Typefaces are loaded by asset path through TypefaceUtil and applied to the tab buttons,
		// drawer texts and spinner text below.
		Typeface Gotham_Bold = TypefaceUtil.getTypeface(appCtx, "fonts/Gotham-Bold.otf");
		Typeface Gotham_Medium = TypefaceUtil.getTypeface(appCtx, "fonts/Gotham-Medium.otf");
		Typeface Gotham_Book = TypefaceUtil.getTypeface(appCtx, "fonts/Gotham-Book.otf");
		// SET FONT FOR BUTTONS
		this.homeButton.setTypeface(Gotham_Bold);
		this.controlsButton.setTypeface(Gotham_Bold);
		this.chargeButton.setTypeface(Gotham_Bold);
		this.climateButton.setTypeface(Gotham_Bold);
		this.locationButton.setTypeface(Gotham_Bold);

		this.leftTitleButtonBox = (FrameLayout) findViewById(R.id.left_title_button_box);
		this.rightTitleButtonBox = (FrameLayout) findViewById(R.id.right_title_button_box);
		
		this.drawerDisplayNameTextView.setTypeface(Gotham_Medium);
		this.drawerVINTextView.setTypeface(Gotham_Medium);
		this.drawerUsernameTextView.setTypeface(Gotham_Medium);
		this.blackoutAlwaysConnectedTextView.setTypeface(Gotham_Book);

		// MORE FONTS
		TeslaTextView drawerTextView = (TeslaTextView) findViewById(R.id.drawerMainControlsTextView);
		drawerTextView.setTypeface(Gotham_Book);
		drawerTextView = (TeslaTextView) findViewById(R.id.drawerSwitchTextView);
		drawerTextView.setTypeface(Gotham_Book);
		drawerTextView = (TeslaTextView) findViewById(R.id.drawerNotificationsTextView);
		drawerTextView.setTypeface(Gotham_Book);
		drawerTextView = (TeslaTextView) findViewById(R.id.drawerCalendarTextView);
		drawerTextView.setTypeface(Gotham_Book);
		drawerTextView = (TeslaTextView) findViewById(R.id.drawerValetTextView);
		drawerTextView.setTypeface(Gotham_Book);
		drawerTextView = (TeslaTextView) findViewById(R.id.drawerSignOutTextView);
		drawerTextView.setTypeface(Gotham_Book);
		drawerTextView = (TeslaTextView) findViewById(R.id.remote_start_status_textview);
		drawerTextView.setTypeface(Gotham_Medium);
		
		// Each drawer button reports to onClick, which tells them apart by view id.
		Button drawerButton = (Button) findViewById(R.id.drawerMainControlsButton);
		drawerButton.setOnClickListener(this);
		drawerButton = (Button) findViewById(R.id.drawerSwitchButton);
		drawerButton.setOnClickListener(this);
		drawerButton = (Button) findViewById(R.id.drawerNotificationsButton);
		drawerButton.setOnClickListener(this);
		drawerButton = (Button) findViewById(R.id.drawerCalendarButton);
		drawerButton.setOnClickListener(this);
		drawerButton = (Button) findViewById(R.id.drawerValetButton);
		drawerButton.setOnClickListener(this);
		drawerButton = (Button) findViewById(R.id.drawerSignOutButton);
		drawerButton.setOnClickListener(this);

		this.currentFragment = null;

		// The title bar and remote start bar load the same slide resources into separate Animation
		// objects, because the animation listener tells them apart by identity.
		this.titleBarEnterAnim = AnimationUtils.loadAnimation(this, R.anim.title_bar_slide_in);
		this.titleBarExitAnim = AnimationUtils.loadAnimation(this, R.anim.title_bar_slide_out);
		this.remoteStartEnterAnim = AnimationUtils.loadAnimation(this, R.anim.title_bar_slide_in);
		this.remoteStartExitAnim = AnimationUtils.loadAnimation(this, R.anim.title_bar_slide_out);
		this.blackoutSpinnerExitAnim = AnimationUtils.loadAnimation(this, R.anim.blackout_fade_out);
		this.leftTitleButtonEnterAnim = AnimationUtils.loadAnimation(this, R.anim.title_button_fade_in);
		this.leftTitleButtonExitAnim = AnimationUtils.loadAnimation(this, R.anim.title_button_fade_out);
		this.rightTitleButtonEnterAnim = AnimationUtils.loadAnimation(this, R.anim.title_button_fade_in);
		this.rightTitleButtonExitAnim = AnimationUtils.loadAnimation(this, R.anim.title_button_fade_out);
		this.rightTitleButtonBoxEnterAnim = AnimationUtils.loadAnimation(this, R.anim.title_button_fade_in);
		this.rightTitleButtonBoxExitAnim = AnimationUtils.loadAnimation(this, R.anim.title_button_fade_out);
		this.fullScreenOverlayEnterAnim = AnimationUtils.loadAnimation(this, R.anim.view_fade_in);
		this.fullScreenOverlayExitAnim = AnimationUtils.loadAnimation(this, R.anim.view_fade_out);

		// Every animation reports to this activity; onAnimationStart and onAnimationEnd compare
		// the instance to decide which view to show, hide or chain next.
		this.titleBarEnterAnim.setAnimationListener(this);
		this.titleBarExitAnim.setAnimationListener(this);
		this.remoteStartEnterAnim.setAnimationListener(this);
		this.remoteStartExitAnim.setAnimationListener(this);
		this.blackoutSpinnerExitAnim.setAnimationListener(this);
		this.leftTitleButtonEnterAnim.setAnimationListener(this);
		this.leftTitleButtonExitAnim.setAnimationListener(this);
		this.rightTitleButtonEnterAnim.setAnimationListener(this);
		this.rightTitleButtonExitAnim.setAnimationListener(this);
		this.rightTitleButtonBoxEnterAnim.setAnimationListener(this);
		this.rightTitleButtonBoxExitAnim.setAnimationListener(this);
		this.fullScreenOverlayEnterAnim.setAnimationListener(this);
		this.fullScreenOverlayExitAnim.setAnimationListener(this);

		// With the menu button already recorded as visible, the first showMenuButton call from
		// setTab does nothing.
		this.visibleLeftTitleButton = this.menuButton;
		this.visibleRightTitleButton = this.titleButton;

		// The connection is reported later through serviceConnection, so teslaService stays null
		// for the rest of onCreate.
		bindTeslaService();
		this.waitingOnDataTimer = new Timer();

		// kick off calendar syncing service
		Intent calendarServiceIntent = new Intent(this, CalendarSyncService.class);
		// Started as well as bound elsewhere, so the calendar service runs independently of this
		// activity.
		startService(calendarServiceIntent);

		// initialize values that avoid null pointers
		this.tabSavedStateHash = new HashMap<NavTab, Fragment.SavedState>();
		// setTab calls isReferralTab on mostRecentPage, so it must not be null at that point.
		this.mostRecentPage = NavTab.TAB_NONE;

		// A recreated activity reopens the tab saved by onSaveInstanceState; a fresh start opens
		// home.
		NavTab tab = NavTab.TAB_HOME;
		if (savedInstanceState != null) {
			Log.d(TEST_TAG, "getting tab from savedInstanceState");
			// The default covers a bundle without the key.
			tab = NavTab.fromString(savedInstanceState.getString(SAVED_INSTANCE_STATE_CURRENT_TAB_KEY, NavTab.TAB_HOME.toString()));
		}
		setTab(tab);

		// The spinner is started before the service is bound and stays up until a fragment calls
		// fragmentHasData.
		this.showBlackoutSpinner();
		this.blackedOut = false;
		this.blackoutSpinnerTransitioning = false;
		this.accountActivityOpen = false;
		this.allowRetryDialog = true;
		this.allowAreYouThereDialog = true;
		this.allowMobileAccessDialog = true;
		this.allowNoConnectivityDialog = true;
		this.disableTabChanges = false;
		this.clearDataOnServiceConnect = false;
		this.isSleepPolling = false;
		this.showingClimateErrorDialog = false;
		this.mobileEnabledCheckCount = 0;
		// Equals the unset currentVehicleId, so startCarCommunications starts no connect timer
		// until a real vehicle id is chosen.
		this.connectingToCar = -1;
		this.lastPauseDate = null;
		this.lastInteractionDate = new Date();
		this.clearDataOnServiceConnect = false;
		this.isPaused = false;
		// Set after the setTab call above; -1 means no vehicle, which clearData and
		// startSleepPolling check for.
		currentVehicleId = -1;
		// Default model until vehicle data supplies one.
		vehicleType = DataEnums.VehicleType.MODEL_S;
		notificationVehicleId = -1;
		this.sleepPollTimer = new Timer();
		// Wrapped for synchronization; getCachedBitmap also locks the map so its lookup, load and
		// store run as one step.
		this.bitmapResourceCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
		this.canSelectLocation = false;
		this.referralData = null;
		// May open a dialog at start when the library reports a fixable problem; the returned
		// boolean is not used here.
		this.checkGooglePlayServicesForNotifications();
		this.isLoggedOut = false;
		this.setButtonsWithAnimations = false;
		// Registers for app foreground changes; onDestroy removes the listener.
		ForegroundWatcherUtil.get(this.getApplication()).addForegroundListener(this);
	}

	/**
	 * Called upon arrival of a new intent while the app remains alive.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		// -99 marks an absent extra, distinct from the -1 used elsewhere for no vehicle.
		long notificationVehicleId = intent.getLongExtra(NOTIFICATION_INTENT_VEHICLE_ID, -99);
		if (notificationVehicleId != -99 && checkUserHasVehicle(notificationVehicleId)) {
			// Kept even when the service is not bound, because setCurrentVehicleId below changes
			// nothing without it; handleVehicleSync applies the id on connection.
			this.notificationVehicleId = notificationVehicleId;
			setCurrentVehicleId(notificationVehicleId);
			VehicleData vd = getVehicleDataFromCarList();
			if (vd != null) {
				vehicleType = vd.vehicleType;
			}
			updateVehicleIcons();
		}
		// A missing or unknown tab extra leaves the screen as it is, unless no tab is shown yet.
		NavTab tab = NavTab.fromString(intent.getStringExtra(NOTIFICATION_INTENT_TAB_KEY));
		if (tab != NavTab.TAB_NONE) {
			setTab(tab);
		}
		else {
			// if we got an intent without a tab and we were on a null tab...
			if (this.currentTab == null || this.currentTab == NavTab.TAB_NONE) {
				setTab(NavTab.TAB_HOME);
			}
		}
	}

	/**
	 * Register to get broadcasts when the App starts up
	 **/
	@Override
	public void onStart()
	{
		// Paired with unregisterReceiver in onStop, so broadcasts are handled only while the
		// activity is started.
		this.registerForBroadcasts();
		super.onStart();
	}

	/**
	 * Unregister for broadcasts when the app is stopped
	 */
	@Override
	public void onStop()
	{
		unregisterReceiver(this.broadcastReceiver);
		// Drops the pending fragmentWaitingOnData retry so it does not fire while stopped.
		this.cancelWaitingOnDataTimer();
		super.onStop();
	}

	/**
	 * Save our current tab against death
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the tab name survives recreation; the per-tab fragment states in tabSavedStateHash
		// are not saved.
		outState.putString(SAVED_INSTANCE_STATE_CURRENT_TAB_KEY, this.currentTab.toString());
	}

	/**
	 * Resume functioning by reconnecting with car and reinitializing handlers.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		this.isPaused = false;

		// Builds new instances of all five handlers on every resume, after onCreate built the
		// first set.
		this.initializeHandlers();
		this.updateLastInteractionDate();

		// Restarts a spinner that onPause paused, but only if it is still on screen.
		if (this.blackoutSpinner.isPaused() && blackoutSpinner.getVisibility() == View.VISIBLE) {
			this.blackoutSpinner.start();
		}

		this.startHeartbeat();

		// Example: the first resume after onCreate has lastPauseDate null, which counts as timed
		// out, so a clear is attempted.
		if (this.dataTimedOut(lastPauseDate) || vehicleDataTimedOut(currentVehicleId)) {
			// clearData fails while no vehicle is chosen or the service is unbound; the clear is
			// then left to onServiceConnected.
			if(!clearData())
			{
				this.clearDataOnServiceConnect = true;
			}
		}
		// On later resumes the service is already bound, so vehicle and referral syncs are
		// requested here instead of in onServiceConnected.
		if (this.teslaService != null) {
			try
			{
				this.teslaService.syncVehicles();
				this.teslaService.syncAllReferralData();
			}
			catch (Exception e)
			{
				Log.e(TAG, "onResume", e);
			}
		}

		this.startCarCommunications();

		// if referral data is available, set up referral button
		if (this.referralData != null) {
			this.setTitleButtonForReferral();
		}
		this.performSpotifyCheck();
	}

	/**
	 * The countdown handler starts with a zero stamp; its start method records the real time.
	 */
	private void initializeHandlers()
	{
		this.remoteStartCountdownHandler = new RemoteStartCountdownHandler(this, 0);
		this.heartbeatHandler = new HeartbeatHandler(this);
		this.updateHandler = new UpdateHandler(this);
		this.connectTimeoutHandler = new ConnectTimeoutHandler(this);
		this.sleepTimeoutHandler = new SleepTimeoutHandler(this);
	}

	/**
	 * Binds to the teslaService.
	 */
	private void bindTeslaService()
	{
		final Intent serviceIntent = new Intent(this, TeslaService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
		// serviceConnection.onServiceConnected.
		bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Ensures that the user really has the vehicle with the given id
	 * that we are trying to connect to
	 *
	 * @param vehicleId - the id of the vehicle to check
	 * @return	- whether or not the user has the vehicle in their vehicle id set
	 */
	private boolean checkUserHasVehicle(long vehicleId)
	{
		// An empty set is the default when nothing was stored; ids are compared as decimal
		// strings, the form the vehicle sync writes.
		Set<String> ids = new HashSet<String>();
		ids = this.prefs.getStringSet(PREF_VEHICLE_ID_SET, ids);
		return ids != null && ids.contains("" + vehicleId);
	}


	/**
	 * Returns true if the data from the car has timed out
	 * Otherwise, it'll return false
	 */
	private boolean vehicleDataTimedOut(long id)
	{
		// Starts as true, so an unbound service, missing data or a failed call all count as timed
		// out.
		boolean dataTimedOut = true;
		if (this.teslaService != null) {
			try
			{
				VehicleData vd = this.teslaService.getVehicleData(id);
				if (vd != null) {
					dataTimedOut = this.dataTimedOut(vd.timestamp);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG,"vehicleDataTimedOut", e);
			}
		}
		return dataTimedOut;
	}

	/**
	 * Returns true if the data from the car has timed out
	 * Otherwise, it'll return false
	 */
	private boolean dataTimedOut(Date otherTime)
	{
			// null, e.g. before the first pause, counts as timed out.
			return otherTime == null ? true : this.dataTimedOut(otherTime.getTime());
	}

	/**
	 * Returns true if the data from the car has timed out
	 * Otherwise, it'll return false
	 */
	private boolean dataTimedOut(long otherTime)
	{
		Date currentDate = new Date();
		// Example: data stamped 61 s ago gives 61000 > 60000 and is timed out; data exactly 60 s
		// old is not.
		return (currentDate.getTime() - otherTime > EXPIRE_DATA_TIMEOUT);
	}

	/**
	 * Gets called when the app is destroyed and unbinds the service
	 */
	@Override
	public void onDestroy()
	{
		// Unbinds only once the connection has delivered a binder.
		if (this.teslaService != null)
		{
			unbindService(this.serviceConnection);
		}
		ForegroundWatcherUtil.get(this.getApplication()).removeForegroundListener(this);
		super.onDestroy();
	}

	/**
	 * Gets the data upon a result from an intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A returning dialog counts as user interaction for the heartbeat.
		this.updateLastInteractionDate();

		switch(requestCode)
		{
			case REQ_CAR_UNAVAILABLE:
				// The spinner is stopped whichever button was pressed.
				this.blackoutSpinner.stop();
				switch(resultCode)
				{
					case CAR_UNAVAILABLE_RESULT_RETRY:
						// Retry restarts communications, then re-allows the dialog so a further
						// failure can show it again.
						this.startCarCommunications();
						this.allowRetryDialog = true;
						break;
					case CAR_UNAVAILABLE_RESULT_OK:
						// OK opens the drawer instead of retrying.
						openDrawer();
						break;

				}
				break;
			case REQ_MOBILE_ACCESS_DISABLED:
				this.blackoutSpinner.stop();
				switch(resultCode)
				{
					case MOBILE_ACCESS_DISABLED_RETRY:
						// Resets the cached access flag to unknown so startCarCommunications asks
						// the service again instead of reusing the refusal.
						invalidateMobileEnabled();
						this.startCarCommunications();
						this.allowMobileAccessDialog = true;
						break;
					case MOBILE_ACCESS_DISABLED_OK:
						this.openDrawer();
						break;

				}
				break;
			case REQ_ARE_YOU_THERE:
				allowAreYouThereDialog = true;
				break;
			case REQ_CLIMATE_DIALOG:
				this.showingClimateErrorDialog = false;
				break;
			case REQ_NO_CONNECTIVITY:
				allowNoConnectivityDialog = true;
				try
				{
					// Retries only when the service reports a network; otherwise the dialog is
					// shown again, which works because its allow flag was just reset.
					if (this.teslaService != null && this.teslaService.isNetworkAvailable())
					{
						invalidateMobileEnabled();
						startCarCommunications();
					}
					else
					{
						showNoConnectivityDialog();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "onActivityResult : no connectivity", e);
				}
				break;
			default:
				// Request codes this activity does not handle, such as the unlock and remote start
				// confirmations, go to the current fragment.
				if(this.currentFragment != null)
				{
					this.currentFragment.onActivityResult(requestCode,resultCode,data);
				}
				break;
		}
	}

	/**
	 * Returns the bitmap for a drawable resource, loading it once per activity; a failed load
	 * returns null and is not cached, so the next call tries again.
	 */
	public Bitmap getCachedBitmap(int resourceId)
	{
		Integer key = resourceId;
		// Holding the lock across lookup, load and store keeps two callers from both loading the
		// same resource.
		synchronized(this.bitmapResourceCache)
		{
			Bitmap bitmap = this.bitmapResourceCache.get(key);
			if(bitmap == null)
			{
				Resources resources = this.getResources();
				bitmap = BitmapLoaderUtil.loadBitmap(resources, resourceId);
				if(bitmap != null)
				{
					this.bitmapResourceCache.put(key,bitmap);
				}
			}
			return bitmap;
		}
	}

	/**
	 * Enter animations make their view visible as they begin, while exit animations hide theirs
	 * only in onAnimationEnd, so a view stays visible for its whole fade.
	 */
	@Override
	public void onAnimationStart(Animation animation)
	{
		if (animation.equals(this.titleBarEnterAnim)) {
			this.titleBarLayout.setVisibility(View.VISIBLE);
		}
		else if (animation.equals(this.remoteStartEnterAnim)) {
			this.remoteStartStatusLayout.setVisibility(View.VISIBLE);
		}
		else if (animation.equals(this.blackoutSpinnerExitAnim)) {
			// Marks the spinner's fade-out as running so showBlackoutSpinner and
			// hideBlackoutSpinner can react to it.
			this.blackoutSpinnerTransitioning = true;
		}
		else if (animation.equals(this.leftTitleButtonEnterAnim)) {
			if (animatingLeftTitleButton != null) {
				this.animatingLeftTitleButton.setVisibility(View.VISIBLE);
				// The left slot's visible button switches as soon as the new button starts fading
				// in.
				this.visibleLeftTitleButton = animatingLeftTitleButton;
			}
		}
		else if (animation.equals(this.leftTitleButtonExitAnim)) {
			// Holds the box at the old button's width while it fades out, so the title does not
			// shift.
			leftTitleButtonBox.setMinimumWidth(this.visibleLeftTitleButton.getWidth());
		}
		else if (animation.equals(this.rightTitleButtonExitAnim)) {
			rightTitleButtonBox.setMinimumWidth(this.visibleRightTitleButton.getWidth());
		}
		else if (animation.equals(this.rightTitleButtonEnterAnim)) {
			// animatingRightTitleButton is set by showTitleButton, showTitleImageButton or the
			// exit-end chain before this animation starts.
			this.animatingRightTitleButton.setVisibility(View.VISIBLE);
			this.visibleRightTitleButton = animatingRightTitleButton;
		}
		else if (animation.equals(rightTitleButtonBoxEnterAnim)) {
			rightTitleButtonBox.setVisibility(View.VISIBLE);
		}
		else if (animation.equals(fullScreenOverlayEnterAnim)) {
			fullScreenOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finishes each animation: hides views whose exit ended and chains button swaps, where the old
	 * button's fade-out end hides the other buttons and starts the queued button's fade-in.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation.equals(this.blackoutSpinnerExitAnim)) {
			// blackedOut becomes false only here, when the spinner's fade-out completes.
			this.blackoutSpinner.stop();
			this.blackoutSpinner.clearAnimation();
			this.blackoutSpinner.setVisibility(View.GONE);
			this.blackedOut = false;
			this.blackoutSpinnerTransitioning = false;
		}
		else if (animation.equals(this.titleBarExitAnim)) {
			this.titleBarLayout.setVisibility(View.GONE);
		}
		else if (animation.equals(this.remoteStartExitAnim)) {
			this.remoteStartStatusLayout.setVisibility(View.GONE);
		}
		else if (animation.equals(this.leftTitleButtonExitAnim)) {
			// The queued left button decides which two buttons are hidden and which one fades in.
			if (this.animatingLeftTitleButton == menuButton) {
				backButton.setVisibility(View.GONE);
				closeButton.setVisibility(View.GONE);
				menuButton.startAnimation(this.leftTitleButtonEnterAnim);
			}
			else if (this.animatingLeftTitleButton == backButton) {
				menuButton.setVisibility(View.GONE);
				closeButton.setVisibility(View.GONE);
				backButton.startAnimation(this.leftTitleButtonEnterAnim);
			}
			else if (this.animatingLeftTitleButton == closeButton) {
				menuButton.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				closeButton.startAnimation(this.leftTitleButtonEnterAnim);
			}
		}
		else if (animation.equals(this.leftTitleButtonEnterAnim)) {
			if (animatingLeftTitleButton != null) {
				leftTitleButtonBox.setMinimumWidth(animatingLeftTitleButton.getWidth());
			}
			// Clearing the queued button marks the swap done; the title placement is then
			// re-checked with the new button width.
			this.animatingLeftTitleButton = null;
			setTextViews();
		}
		else if (animation.equals(this.rightTitleButtonExitAnim)) {
			if (this.animatingRightTitleButton == titleButton) {
				titleImageButton.setVisibility(View.GONE);
				this.titleButton.startAnimation(this.rightTitleButtonEnterAnim);
			}
			else if (this.animatingRightTitleButton == titleImageButton) {
				titleButton.setVisibility(View.GONE);
				this.titleImageButton.startAnimation(this.rightTitleButtonEnterAnim);
			}
			else {
				titleImageButton.setVisibility(View.GONE);
				titleButton.setVisibility(View.GONE);
				setTextViews();
			}
		}
		else if (animation.equals(this.rightTitleButtonEnterAnim)) {
			// Fixes the box width to the new button once its fade-in ends.
			rightTitleButtonBox.setMinimumWidth(this.animatingRightTitleButton.getWidth());
			this.animatingRightTitleButton = null;
		}
		else if (animation.equals(rightTitleButtonBoxExitAnim)) {
			rightTitleButtonBox.setVisibility(View.GONE);
		}
		else if (animation.equals(rightTitleButtonBoxEnterAnim)) {
			rightTitleButtonBox.setMinimumWidth(this.visibleRightTitleButton.getWidth());
			setTextViews();
		}
		else if (animation.equals(fullScreenOverlayExitAnim)) {
			// Removing the children means the next showFullScreenOverlay call starts from an empty
			// container.
			fullScreenOverlay.setVisibility(View.GONE);
			fullScreenOverlay.removeAllViews();
		}
	}

	@Override
	public void onAnimationTimerStart(AnimationTimer timer) {}

	@Override
	public void onAnimationTimerCancel(AnimationTimer timer) {}

	/**
	 * Runs when a title button width animation finishes; the placement check is posted to the UI
	 * thread and skipped while paused.
	 */
	@Override
	public void onAnimationTimerEnd(AnimationTimer timer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isPaused) {
					setTextViews();
				}
			}
		});
	}

	@Override
	public void onAnimationTimerTick(AnimationTimer timer, float value) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	/**
	 * Stops polling, tells the service to log out and replaces this activity with LoginActivity;
	 * isLoggedOut is set first, so broadcasts that arrive meanwhile no longer open dialogs or log
	 * out again.
	 */
	private void logout()
	{
		this.stopSleepPolling();
		this.isLoggedOut = true;
		try
		{
			if(this.teslaService != null)
			{
				this.teslaService.logout();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "logout", e);
		}
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		// kill this activity so hitting back button won't take the user back in
		finish();
	}

	public void setIsExecutingAutoparkCheck(boolean isExecutingAutoparkCheck)
	{
		this.isExecutingAutoparkCheck = isExecutingAutoparkCheck;
	}

	/**
	 * Returns true when the autopark check is executing
	 * @return
	 */
	public boolean getIsExecutingAutoparkCheck()
	{
		return this.isExecutingAutoparkCheck;
	}

	/**
	 * Sets the current vehicle id, stores it in the preferences and restarts
	 * communication with the car.
	 *
	 * @param vehicleId - the id of the vehicle we want to connect to
	 */
	private void setCurrentVehicleId(long vehicleId)
	{
		// A different id brings up the spinner even when the service is not bound yet.
		if(this.currentVehicleId != vehicleId)
		{
			this.showBlackoutSpinner();
		}
		// Without the service nothing else changes, not even currentVehicleId; onServiceConnected
		// later calls handleVehicleSync to make the choice.
		if (this.teslaService != null)
			if (this.currentVehicleId != vehicleId)
			{
				try
				{
					SharedPreferences.Editor pe = prefs.edit();
					pe.putLong(PREF_CURRENT_VEHICLE_ID, vehicleId);
					// commit writes synchronously, so the stored id is in place before
					// communication restarts.
					pe.commit();
					// Requests for the previous vehicle are cancelled; when the old id is -1 there
					// is nothing to cancel.
					if (currentVehicleId != -1)
					{
						this.teslaService.cancelAllRequests();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "setCurrentVehicleId", e);
				}
				// Updated even if the preference write or the cancel threw, since both are inside
				// the try.
				this.currentVehicleId = vehicleId;

				// The countdown, the polling round and the spinner's sleep text all belong to the
				// old vehicle and are reset before connecting to the new one.
				this.remoteStartCountdownHandler.stop();
				this.stopSleepPolling();
				this.startCarCommunications();
				this.setBlackoutSpinnerSleepState(null);
			}

	}

	/**
	 * Chooses the drawer and controls-tab artwork by model; null or any model other than the two
	 * listed gets the default set.
	 */
	private void updateVehicleIcons()
	{
		int menu_side_home = R.drawable.model_s_menu_side_home;
        int nav_controls = R.drawable.model_s_nav_controls_button;
        if(vehicleType != null)
        {
        	switch(vehicleType)
        	{
        		case MODEL_S_2016:
        			menu_side_home = R.drawable.model_s2_menu_side_home;
        	        nav_controls = R.drawable.model_s2_nav_controls_button;
        			break;
        		case MODEL_X:
        			menu_side_home = R.drawable.model_x_menu_side_home;
        	        nav_controls = R.drawable.model_x_nav_controls_button;
        			break;
        		default:
        			menu_side_home = R.drawable.model_s_menu_side_home;
        	        nav_controls = R.drawable.model_s_nav_controls_button;
        			break;
        	}
        }
        mainControlsImageView.setBackgroundResource(menu_side_home);
        // Sets the artwork as the button's top compound drawable.
        controlsButton.setCompoundDrawablesWithIntrinsicBounds(0, nav_controls, 0, 0);
	}

	/**
	 * Sets mobileEnabled to null on the vehicle data returned by the service, so the next
	 * startCarCommunications requests the flag again.
	 */
	private void invalidateMobileEnabled()
	{
		VehicleData vd = this.getVehicleDataFromCarList();
		if (vd != null)
		{
			vd.mobileEnabled = null;
		}
	}

	/**
	 * Starts the car communications
	 */
	private void startCarCommunications()
	{
		// Advances the connection one step per call: with no vehicle data it requests a vehicle
		// sync, with unknown access it requests the access flag, and with access granted it starts
		// streaming; the resulting broadcasts call it again.
		try
		{
			// This return leaves the method before the scheduleFragmentUpdate call at the end.
			if (this.teslaService == null) return;
			VehicleData vd = this.getVehicleDataFromCarList();
			if (vd != null)
			{
				this.vehicleType = vd.vehicleType;
				updateVehicleIcons();
			}

			// The connect timer starts only when the target vehicle changes; later calls for the
			// same vehicle leave the running timeout in place.
			if (this.connectingToCar != this.currentVehicleId)
			{
				this.connectingToCar = this.currentVehicleId;
				this.startCarConnectTimer();
			}
			if (vd == null)
			{
				this.showBlackoutSpinner();
				this.teslaService.syncVehicles();
			}
			else if (vd.mobileEnabled == null)
			{
				this.showBlackoutSpinner();
				this.mobileEnabledCheckCount++;
				// Example: calls one to four with the flag still unknown send syncMobileEnabled;
				// the fifth resets the count to 0 and shows the retry dialog.
				if (this.mobileEnabledCheckCount < MOBILE_ACCESS_RETRY_MAX)
				{
					this.teslaService.syncMobileEnabled(this.currentVehicleId);
				}
				else
				{
					this.mobileEnabledCheckCount = 0;
					this.showRetryAccountDialog();
				}
			}
			else
			{
				this.mobileEnabledCheckCount = 0;
				if (vd.mobileEnabled)
				{
					this.sendCalendar();
					// Streaming starts only if the service is not already streaming this vehicle,
					// so repeated calls do not reopen the stream.
					if(this.teslaService.getCurrentVehicleId() != this.currentVehicleId)
					{
						this.teslaService.streamUpdates(this.currentVehicleId);
					}
				}
				else if (vd.mobileEnabled == false)
				{
					this.showMobileAccessNotAllowedDialog();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "startCarCommunications", e);
		}
		// Runs even after a caught exception, so the fragment refreshes with whatever data exists.
		scheduleFragmentUpdate();
	}

	/**
	 * Cancels the pending connect timeout
	 */
	private void stopCarConnectTimer()
	{
		// what 0 is the only message this handler is sent.
		this.connectTimeoutHandler.removeMessages(0);
	}

	/**
	 * Starts a timer that prevents us from hanging indefinitely
	 * while trying to connect to the car
	 */
	private void startCarConnectTimer()
	{
		// Removing first keeps a single timeout pending.
		this.stopCarConnectTimer();
		this.connectTimeoutHandler.sendEmptyMessageDelayed(0, CONNECT_TIMEOUT);
	}

	public void setTitleFontPercent(float fraction)
	{
		this.titleTextViewMiddle.setFontPercent(fraction);
		this.titleTextViewBetween.setFontPercent(fraction);
	}
	
	// allow string id or actual string
	public void setTitleTextAndWidth(int titleTextRid, float widthPercent)
	{
		// -1 means no text and gives an empty title.
		String title = (titleTextRid != -1) ? getResources().getString(titleTextRid) : "";
		setTitleTextAndWidth(title, widthPercent);
	}

	// allow string id or actual string
	public void setTitleTextAndWidth(String title, float widthPercent)
	{
		// Both title views get the same text; setTextViews decides which one is visible.
		if (title == null) title = "";
		this.titleTextViewMiddle.setPercentWidth(widthPercent);
		this.titleTextViewMiddle.setText(title);
		this.titleTextViewBetween.setText(title);

		// Measure the title so setTextViews() can check for overlap with the title button
		Rect textSize = new Rect();
		// Measures the title's pixel bounds with the middle view's paint and keeps the right edge
		// as the text width.
		this.titleTextViewMiddle.getPaint().getTextBounds(title, 0, title.length(), textSize);
		this.textWidth = textSize.right;
		this.setTextViews();
	}
	
	public void setHomeTitleText(int titleTextRid)
	{
		String title = (titleTextRid != -1) ? getResources().getString(titleTextRid) : "";
		setHomeTitleText(title);
	}

	public void setHomeTitleText(String title)
	{
		float leftButtonWidth;
		if (visibleLeftTitleButton != null) {
			// Converts the visible left button's pixel width into the width units
			// setTitleTextAndWidth expects; the menu button stands in when none is recorded.
			leftButtonWidth = PercentLayoutUtil.getPercentWidth(this, this.visibleLeftTitleButton.getWidth());
		}
		else {
			leftButtonWidth = PercentLayoutUtil.getPercentWidth(this, this.menuButton.getWidth());
		}
		
		// available width of title = 1.0 - (2 * leftButtonWidth) - (0.6 * leftButtonWidth);
		float maxWidth = 1.0f - (2 * leftButtonWidth) - (0.6f * leftButtonWidth);
		// Example: a left button of 0.1 gives 1.0 - 0.2 - 0.06 = 0.74 for the title.
		setTitleTextAndWidth(title, maxWidth);
	}
	
	// the following methods do not offer the flexibility of setTitleTextAndWidth()
	public void setTitleText(int titleTextRid)
	{
		// Full width, 1, for screens that use the whole title bar.
		setTitleTextAndWidth(titleTextRid, 1f);
	}

	public void setTitleText(String title)
	{
		setTitleTextAndWidth(title, 1);
	}
	
	public int getMenuButtonWidth()
	{
		return menuButton.getWidth();
	}

	public void setTitleImageButtonImage(int drawableResourceId)
	{
		this.titleImageButton.setImageResource(drawableResourceId);
		// A new image can change the button's width, so the title placement is checked again.
		setTextViews();
	}

	// allow string ID or text
	public void setTitleButtonText(int buttonTextRid)
	{
		String buttonText = (buttonTextRid != -1) ? getResources().getString(buttonTextRid) : "";
		this.titleButton.setText(buttonText);
		setTextViews();
	}
	
	public void setTitleButtonWidthAndText(int textRid, float percentWidth, boolean withAnimation)
	{
		String text = (textRid != -1) ? getResources().getString(textRid) : "";
		setTitleButtonWidthAndText(text, percentWidth, withAnimation);
	}
	
	public void setTitleButtonWidthAndText(String text, float percentWidth, boolean withAnimation)
	{
		// On API 14 and later with animation requested, an AnimationTimer steps the width from the
		// button's current value to the target through this handler; the text changes at once, and
		// onAnimationTimerEnd re-checks placement when it finishes.
		if (Build.VERSION.SDK_INT >= 14 && withAnimation) {
			AnimationTimer timer = new AnimationTimer(new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					AnimationTimer.AnimationState state = (AnimationTimer.AnimationState) msg.obj;
					titleButton.setPercentWidth(state.value);
				}
			}, 60, 150, this.titleButton.getPercentWidth(), percentWidth, false);
			timer.setAnimationTimerListener(this);
			timer.start();
			titleButton.setText(text);
		}
		else {
			this.titleButton.setPercentWidth(percentWidth);
			this.titleButton.setText(text);
			setTextViews();
		}
	}

	public void setTitleButtonBoxVisible(boolean visible)
	{
		// Compares with the last request rather than the view, so a repeated request starts no
		// second fade.
		if (visible == (this.titleButtonVisibility == View.VISIBLE)) return; // nothing happens
		if (visible) {
			this.titleButtonVisibility = View.VISIBLE;
			this.rightTitleButtonBox.startAnimation(this.rightTitleButtonBoxEnterAnim);
		}
		else {
			this.titleButtonVisibility = View.GONE;
			this.rightTitleButtonBox.startAnimation(this.rightTitleButtonBoxExitAnim);
		}
	}

	/*
	 * The following code makes the text views go between left/right title buttons
	 * if they are overlapped by any of the left/right title buttons
	 */
	private void setTextViews() {
		// Window size is read into a Point here but not used below.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int[] textViewMiddlePosition = new int[2];
		int[] titleButtonPosition = new int[2];
		this.titleTextViewMiddle.getLocationOnScreen(textViewMiddlePosition);
		this.titleButton.getLocationOnScreen(titleButtonPosition);
		// Right edge of the text if centred in the middle view. Example: a view at x=0 and 1000 px
		// wide with 400 px of text gives 700; a title button starting at x=650 overlaps, so the
		// between copy is shown.
		int textRight = textViewMiddlePosition[0] + this.titleTextViewMiddle.getWidth() / 2 + this.textWidth / 2;
		int buttonLeft = titleButtonPosition[0];
		// Only the home screen moves to the between copy, and only while the right box is recorded
		// as visible.
		if (this.titleButtonVisibility == View.VISIBLE && currentTab == NavTab.TAB_HOME &&
				textRight > buttonLeft) {
			showBetweenTextView();
		}
		else {
			showMiddleTextView();
		}
	}

	private void showMiddleTextView() {
		this.titleTextViewBetween.setVisibility(View.GONE);
		this.titleTextViewMiddle.setVisibility(View.VISIBLE);
	}

	private void showBetweenTextView() {
		this.titleTextViewMiddle.setVisibility(View.GONE);
		this.titleTextViewBetween.setVisibility(View.VISIBLE);
	}

	/**
	 * Enabling also marks the right box visible and shows the text button; disabling leaves
	 * visibility unchanged.
	 */
	public void setTitleButtonEnabled(boolean enabled)
	{
		this.titleButton.setEnabled(enabled);
		if (enabled) {
			this.titleButtonVisibility = View.VISIBLE;
			this.titleButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitleButtonSpinning(boolean spinning)
	{
		if (spinning) {
			this.titleButton.startSpinning();
		}
		else {
			this.titleButton.stopSpinning();
		}
	}
	
	public void setTitleImageButtonSpinning(boolean spinning)
	{
		if (spinning) {
			this.titleImageButton.startSpinning();
		}
		else {
			this.titleImageButton.stopSpinning();
		}
	}

	public void setValetModeButtonVisible(boolean visible)
	{
		this.drawerValetButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.drawerDivBelowValet.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setSwitchVehicleButtonVisibility(boolean visible)
	{
		this.drawerSwitchVehicleButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.drawerDivBelowSwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTitleButtonColor(TeslaButton.ButtonColor color)
	{
		this.titleButton.setButtonColor(color);
	}

	private void setDrawerDivBelowNotifications(boolean visible)
	{
		this.drawerNotificationsButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.drawerDivBelowNotifications.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * On the intro and contact list the right box is hidden; on the leaderboard it becomes an
	 * about button; on home with referral data it becomes the referral button or is hidden when
	 * the feature is off. Other tabs are left unchanged.
	 */
	public void setTitleButtonForReferral()
	{
		if (this.currentTab == NavTab.TAB_REFER_INTRO || this.currentTab == NavTab.TAB_REFER_CONTACT_LIST)
		{
			this.setTitleButtonBoxVisible(false);
		}
		else if (this.currentTab == NavTab.TAB_REFER_LEADERBOARD) {
			// The text is compared with the label so the width change, animated or not, runs only
			// when the label actually changes.
			if (!this.titleButton.getText().equals(this.getString(R.string.title_button_text_about)))
			{
				// A French default locale gets the wider about width.
				float buttonWidth = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
						TeslaActivity.TITLE_BUTTON_WIDTH_ABOUT_FRENCH : TeslaActivity.TITLE_BUTTON_WIDTH_ABOUT;
				this.setTitleButtonWidthAndText(R.string.title_button_text_about, buttonWidth, this.setButtonsWithAnimations);
			}
			this.setTitleButtonColor(TeslaButton.ButtonColor.BLACK_BUTTON);
			setTitleButtonBoxVisible(true);
			this.referralButtonIsForIntro = true;
		}
		else if (this.currentTab == NavTab.TAB_HOME && this.referralData != null)
		{
			if (this.referralData.isFeatureEnabled())
			{
				if (!this.titleButton.getText().equals(this.getString(R.string.title_button_text_from_elon)))
				{
					this.setTitleButtonWidthAndText(R.string.title_button_text_from_elon, TeslaActivity.TITLE_BUTTON_WIDTH_FROM_ELON, this.setButtonsWithAnimations);
				}
				if (!this.referralData.userHasViewedAboutPage())
				{
					// Blue until the user has viewed the about page, black after that.
					this.setTitleButtonColor(TeslaButton.ButtonColor.BLUE_BUTTON);
				}
				else
				{
					this.setTitleButtonColor(TeslaButton.ButtonColor.BLACK_BUTTON);
				}
				this.referralButtonIsForIntro = true;
				this.setTitleButtonBoxVisible(true);
				this.setTitleButtonEnabled(true);
				this.setTitleButtonSpinning(false);
			}
			else
			{
				this.setTitleButtonBoxVisible(false);
			}
		}
		// From now on, label changes animate.
		this.setButtonsWithAnimations = true;
	}

	private void hideTitleBar()
	{
		// Starts the exit only while visible, since onAnimationEnd sets GONE; clearing first drops
		// any half-finished enter animation.
		if(this.titleBarLayout.getVisibility() == View.VISIBLE) {
			this.titleBarLayout.clearAnimation();
			this.titleBarLayout.startAnimation(this.titleBarExitAnim);
		}
	}

	private void showTitleBar()
	{
		// Starts the enter only while hidden; onAnimationStart makes the bar visible.
		if(this.titleBarLayout.getVisibility() != View.VISIBLE)
		{
			this.titleBarLayout.clearAnimation();
			this.titleBarLayout.startAnimation(this.titleBarEnterAnim);
		}
	}

	public void hideRemoteStartStatusBar()
	{
		// Same pattern as the title bar, with remoteStartExitAnim hiding the bar when it ends.
		if(this.remoteStartStatusLayout.getVisibility() == View.VISIBLE)
		{
			this.remoteStartStatusLayout.clearAnimation();
			this.remoteStartStatusLayout.startAnimation(this.remoteStartExitAnim);
		}
	}
	
	public void showRemoteStartStatusBar()
	{
		if(this.remoteStartStatusLayout.getVisibility() != View.VISIBLE)
		{
			this.remoteStartStatusLayout.clearAnimation();
			this.remoteStartStatusLayout.startAnimation(this.remoteStartEnterAnim);
		}
	}
	
	private void setRemoteStartRemainingText(String remainingText)
	{
		this.remoteStartTimeRemainingTextView.setText(remainingText);
	}
	
	public boolean isRemoteStartCountdownActive()
	{
		return this.remoteStartCountdownHandler.isCountingDown();
	}

	/**
	 * Available means the vehicle reports any autopark state other than UNKNOWN or UNAVAILABLE;
	 * null data is unavailable.
	 */
	public boolean isAutoparkAvailable(VehicleData currentVehicleData) {
		boolean isAutoparkAvailable = false;
		if(currentVehicleData != null) {
			DataEnums.AutoparkState autoparkState = currentVehicleData.getAutoparkState();

			if (autoparkState != DataEnums.AutoparkState.UNKNOWN
					&& autoparkState != DataEnums.AutoparkState.UNAVAILABLE) {
				isAutoparkAvailable = true;
			} else {
				isAutoparkAvailable = false;
			}
		}
		return isAutoparkAvailable;
	}

	/**
	 * Also requires the state not to be DISABLED; null data fails isAutoparkAvailable first, so
	 * getAutoparkState is not called on null.
	 */
	public boolean isAutoparkEnabled(VehicleData currentVehicleData) {
		return isAutoparkAvailable(currentVehicleData) &&
				currentVehicleData.getAutoparkState() != DataEnums.AutoparkState.DISABLED;
	}

	/**
	 * Known only means the raw field is set, whatever its value.
	 */
	public boolean isAutoparkStateKnown(VehicleData vehicleData) {
		return vehicleData != null && vehicleData.autoparkState != null;
	}

	/**
	 * Also requires the state not to be STANDBY.
	 */
	public boolean canAutoparkOperate(VehicleData currentVehicleData) {
		return currentVehicleData != null &&
				isAutoparkAvailable(currentVehicleData) &&
				isAutoparkEnabled(currentVehicleData) &&
				currentVehicleData.getAutoparkState() != DataEnums.AutoparkState.STANDBY;
	}

	public long getCurrentVehicleId() {
		return this.currentVehicleId;
	}

	/**
	 * Calls equals on the field, so vehicleType must be non-null.
	 */
	public boolean isModelX() {
		return this.vehicleType.equals(DataEnums.VehicleType.MODEL_X);
	}

	public ITeslaService.Stub getTeslaService() {
		return this.teslaService;
	}

	public void showFullScreenOverlay(View viewToShow)
	{
		// Ignored while the overlay is visible, which includes its whole fade-out because it is
		// hidden only when that ends; the view is added before the fade-in starts.
		if (this.fullScreenOverlay.getVisibility() != View.VISIBLE) {
			this.fullScreenOverlay.addView(viewToShow);
			this.fullScreenOverlay.startAnimation(this.fullScreenOverlayEnterAnim);
		}
		
	}
	
	public void hideFullScreenOverlay()
	{
		if (this.fullScreenOverlay.getVisibility() == View.VISIBLE) {
			// The overlay's children are removed when this fade-out ends.
			this.fullScreenOverlay.startAnimation(this.fullScreenOverlayExitAnim);
		}
	}

	/*
	 * Shows dialog about the user not being there
	 */
	private void showAreYouThereDialog()
	{
		// Not shown while paused or while its own dialog is out; HeartbeatHandler calls this every
		// 500 ms after five idle minutes, so the flag keeps it from stacking.
		if (this.allowAreYouThereDialog && !this.isPaused)
		{
			allowAreYouThereDialog = false;
			TeslaDialog.showOneButtonDialogForResult(this,
					R.string.dialog_are_you_there_title,
					R.string.dialog_are_you_there_message,
					R.string.dialog_are_you_there_resume, REQ_ARE_YOU_THERE);
		}
	}
	
	private boolean checkGooglePlayServicesForNotifications()
	{
		return checkGooglePlayServices(R.string.dialog_google_play_services_notification_error);
	}
	
	private boolean checkGooglePlayServicesForMaps()
	{
		return checkGooglePlayServices(R.string.dialog_google_play_services_maps_error);
	}

	/**
	 * Shows the purpose-specific one-button dialog only when the library reports a problem the
	 * user can fix; other failures just return false.
	 */
	private boolean checkGooglePlayServices(int textRidForPurpose)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean available = (resultCode == ConnectionResult.SUCCESS);
		if (!available) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				TeslaDialog.showOneButtonDialogForResult(this, textRidForPurpose,
                    	R.string.dialog_ok, REQ_GOOGLE_PLAY_SERVICES_ERROR);
			}
		}
		return available;
	}

	/**
	 * Sends one statistic, whether a fixed package is installed, through the service while the
	 * check flag is unset; nothing happens when logged out or unbound.
	 */
	private void performSpotifyCheck()
	{
		if(!this.isLoggedOut && this.teslaService != null)
		{
			boolean spotifyCheckFlag = this.prefs.getBoolean(PREF_SPOTIFY_CHECK_FLAG, false);
			if(!spotifyCheckFlag)
			{
				boolean userHasSpotifyInstalled = 
						PlatformUtil.isPackageInstalled(this, "com.spotify.music");
				Map<String, Object> spotifyCheckLogMap = new HashMap<String, Object>();
				spotifyCheckLogMap.put("spotify_installed", userHasSpotifyInstalled);
				try
				{
					this.teslaService.sendStatisticLoggingEntries(spotifyCheckLogMap);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "sendStatisticLoggingEntries");
				}
			}
		}
	}
	
	/**
	 * Prompts the user to install/update Google Play Services app, depending on circumstance.
	 * Cancelling the dialog returns to the most recent main tab.
	 */
	private void showGooglePlayServicesDialog()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean available = (resultCode == ConnectionResult.SUCCESS);
		if (!available) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Dialog gplayserversdialog =
	                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                        REQ_GOOGLE_PLAY_SERVICES_ERROR, new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                    	// Falls back to home when the last main tab is null or already
	                    	// showing.
	                    	if (mostRecentMainTab != null && currentTab != mostRecentMainTab) {
	                    		setTab(mostRecentMainTab);
	                    	}
	                    	else {
	                    		setTab(NavTab.TAB_HOME);
	                    	}
	                    }
	                });
				gplayserversdialog.show();
            }
        }
	}

	/**
	 * Shows the dialog about retrying
	 */
	private void showRetryAccountDialog()
	{
		try
		{
			// With the service reporting no network the retry dialog is not shown; connectivity
			// changes are handled by the no connectivity dialog instead.
			if (this.teslaService != null && !this.teslaService.isNetworkAvailable()) return;
		}
		catch (Exception e)
		{
			Log.e(TAG, "showRetryAccountDialog", e);
		}
		// Also not shown while paused or while this dialog is already out.
		if ((allowRetryDialog == true) && (accountActivityOpen == false) && !isPaused)
		{
			allowRetryDialog = false;
			// The dialog helper is told whether the default language is German.
			boolean isGerman = Locale.getDefault().getLanguage().equals(Locale.GERMANY.getLanguage());
			TeslaDialog.showTwoButtonDialogForResult(this, R.string.dialog_car_unavailable_title,
					R.string.dialog_retry_button,
					R.string.dialog_ok, CAR_UNAVAILABLE_RESULT_RETRY, CAR_UNAVAILABLE_RESULT_OK, REQ_CAR_UNAVAILABLE, isGerman);
		}
	}

	/**
	 * Shows the dialog about enabling mobile access.
	 */
	private void showMobileAccessNotAllowedDialog()
	{
		// Not shown while paused or while its own dialog is out; the flag is reset in
		// onActivityResult or when leaving a referral screen.
		if ((allowMobileAccessDialog == true)  && (this.accountActivityOpen == false) && !isPaused)
		{
			allowMobileAccessDialog = false;
			boolean isGerman = Locale.getDefault().getLanguage().equals(Locale.GERMANY.getLanguage());
			TeslaDialog.showTwoButtonDialogForResult(this, R.string.dialog_mobile_access_disabled_title, R.string.dialog_mobile_access_disabled_message,
					R.string.dialog_mobile_access_disabled_retry,
					R.string.dialog_ok, MOBILE_ACCESS_DISABLED_RETRY, MOBILE_ACCESS_DISABLED_OK,
					REQ_MOBILE_ACCESS_DISABLED, isGerman);
		}
	}

	/**
	 * Shows the no connectivity dialog
	 */
	private void showNoConnectivityDialog()
	{
		// Not shown while paused or while its own dialog is out; onActivityResult resets the flag
		// and may show it again.
		if ((allowNoConnectivityDialog == true) && !isPaused)
		{
			allowNoConnectivityDialog = false;
			TeslaDialog.showOneButtonDialogForResult(this, R.string.dialog_no_connectivity_title, R.string.dialog_no_connectivity_message,
					R.string.dialog_retry_button,REQ_NO_CONNECTIVITY);
		}
	}


	/**
	 * Sets the spinner's lines for a sleep state; null, a referral screen or autopark clears the
	 * text. For an asleep or unknown car with calendar or notifications enabled, the second line
	 * gives way to the always-connected note.
	 */
	private void setBlackoutSpinnerSleepState(DataEnums.SleepState sleepState)
	{
		this.lastKnownSleepState = sleepState;
		if (sleepState != null 
			&& !this.currentTab.isReferralTab()
			&& this.currentTab != NavTab.TAB_AUTOPARK)
		{
			int line2StringID = -1;
			int alwaysconnectedViewVisibility = View.GONE;
			switch(sleepState)
			{
				case UNKNOWN:
				case ASLEEP:
					line2StringID = R.string.spinner_contacting_car_line2;
					try
					{
						// A null service or failed call is logged, and the default second line
						// stays.
						VehicleData vd = this.teslaService.getVehicleData(this.currentVehicleId);
						if (vd != null && (vd.calendarEnabled || vd.notificationsEnabled))
						{
							line2StringID = -1;
							alwaysconnectedViewVisibility = View.VISIBLE;
						}
					}
					catch (Exception e) {
						Log.e(TAG, "setBlackoutSpinnerSleepState", e);
					}
					this.blackoutSpinner.setText(this.getResources(),R.string.spinner_contacting_car_line1,line2StringID);
					break;
				case WAKING:
					this.blackoutSpinner.setText(this.getResources(),R.string.spinner_establishing_connection,-1);
					break;
				case ONLINE:
					this.blackoutSpinner.setText(this.getResources(),R.string.spinner_connected,-1);
					break;
				default:
					break;
			}				
			this.blackoutAlwaysConnectedTextView.setVisibility(alwaysconnectedViewVisibility);
   		}
		else
		{
			this.blackoutSpinner.setText(null,null);
			this.blackoutAlwaysConnectedTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by a fragment once it can show data: cancels the connect timeout, fades the spinner
	 * out and ends sleep polling.
	 */
	public void fragmentHasData()
	{
		this.stopCarConnectTimer();
		this.hideBlackoutSpinner();
		this.stopSleepPolling();
	}

	/*
	 * Called by a fragment that is waiting on data from the service
	 */
	public void fragmentWaitingOnData()
	{
		VehicleData vd = this.getVehicleDataFromCarList();
		this.showBlackoutSpinner();
		// A known refusal of mobile access is reported right away.
		if(vd != null && vd.mobileEnabled != null && vd.mobileEnabled == false)
		{
			this.showMobileAccessNotAllowedDialog();
		}

		// After RESTART_CAR_COMMUNICATIONS_DELAY, on the UI thread, rebinds if the service is gone
		// or retries communications; any service broadcast before then cancels it. Each call
		// queues one more task on the same timer.
		this.waitingOnDataTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (teslaService == null)
						{
							bindTeslaService();
						}
						else
						{
							startCarCommunications();
						}
					}
				});
			}

		}, RESTART_CAR_COMMUNICATIONS_DELAY);
	}

	/**
	 * The spinner is not shown on referral screens or autopark.
	 */
	private void showBlackoutSpinner()
	{
		if (!this.currentTab.isReferralTab() && this.currentTab != NavTab.TAB_AUTOPARK) {
			// If the fade-out is running, the animation is cleared and the transition flag reset;
			// otherwise a hidden spinner is started and made visible.
			if (this.blackoutSpinnerTransitioning) {
				this.blackoutSpinner.clearAnimation();
				this.blackoutSpinnerTransitioning = false;
			}
			else if (this.blackoutSpinner.getVisibility() != View.VISIBLE) {
				this.blackoutSpinner.start();
				this.blackoutSpinner.setVisibility(View.VISIBLE);
			}
			// Set even when the spinner was already visible.
			this.blackedOut = true;
		}
	}

	public void hideBlackoutSpinner()
	{
		// Does nothing while hidden or already fading; the hide completes in onAnimationEnd.
		if (this.blackoutSpinner.getVisibility() == View.VISIBLE && !this.blackoutSpinnerTransitioning) {
			this.blackoutSpinner.startAnimation(this.blackoutSpinnerExitAnim);
		}
	}

	public void updateLastInteractionDate()
	{
		this.lastInteractionDate = new Date();
	}

	/**
	 * Registers the receiver for service, connectivity and notification broadcasts
	 */
	private void registerForBroadcasts()
	{
		// Service result actions, system connectivity changes and the in-app notification action
		// all go to the one receiver below.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elnotec.service.TeslaService.vehiclesyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.streamupdate");
		intentFilter.addAction("com.elnotec.service.TeslaService.guisettingssyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.chargesyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.climatesyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.drivesyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.vehiclestatesyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.setnotificationpreferenceresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.setnotificationsubscriptionsresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.mobilenabledsyncresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.startconditioningresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.remotestartresult");
		intentFilter.addAction("com.elnotec.service.TeslaService.setchargelimit");
		intentFilter.addAction("com.elnotec.service.TeslaService.referralincrement");
		intentFilter.addAction("com.elnotec.service.TeslaService.setvaletmode");
		intentFilter.addAction("com.elnotec.service.TeslaService.clearvaletpin");
		intentFilter.addAction("com.elnotec.service.TeslaService.referraldata");
		intentFilter.addAction("com.elnotec.service.TeslaService.statisticloggingresult");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(TeslaActivity.NOTIFICATION_INTENT_ACTION);
		// On Android 13 and later the receiver is registered as not exported, so other apps cannot
		// send it these actions; system broadcasts such as the connectivity change still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.broadcastReceiver,intentFilter);
		}
	}

	/**
	 * Handles notification popups first; for everything else it applies outcomes shared by all
	 * results, some of which return early, then per-action handling, ignoring other vehicles, and
	 * finally passes the result to the current fragment.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals(TeslaActivity.NOTIFICATION_INTENT_ACTION))
			{
				// only show the dialog if it's slated to be delivered
				if (currentTab != NavTab.TAB_AUTOPARK)
				{
					int buttonStringID = R.string.dialog_close;
					// The positivity extra swaps the button label from close to OK.
					if (intent.getBooleanExtra(TeslaActivity.NOTIFICATION_INTENT_BROADCAST_POSITIVITY, false)) {
						buttonStringID = R.string.dialog_ok;
					}
					if(!TeslaActivity.this.isLoggedOut)
					{
						if (currentTab == NavTab.TAB_HOME || currentTab == NavTab.TAB_CONTROLS ||
								currentTab == NavTab.TAB_CLIMATE || currentTab == NavTab.TAB_CHARGE ||
								currentTab == NavTab.TAB_LOCATION) {
							// if the drawer is already open, no need to show the dialog
							if(!TeslaActivity.this.isDrawerOpen()) {
								// the notification title and message id are passed in as intent extras
								TeslaDialog.showOneButtonDialog(TeslaActivity.this,
										intent.getStringExtra(TeslaActivity.NOTIFICATION_INTENT_BROADCAST_TITLE),
										intent.getIntExtra(TeslaActivity.NOTIFICATION_INTENT_BROADCAST_MESSAGE, -1),
										buttonStringID);
							}
						}
					}
				}
			}
			else {
				// -1 when the broadcast has no id extra, as with the connectivity broadcast.
				long id = intent.getLongExtra("com.elnotec.service.TeslaService.extras.id", -1);
				// Any broadcast in this branch cancels the pending fragmentWaitingOnData retry.
				TeslaActivity.this.cancelWaitingOnDataTimer();
				OperationResultData resultData = intent.getParcelableExtra("com.elnotec.TeslaService.extras.resultdata");
				// Ensure that token errors (from 401s) only kick users out to log-in screen
				// when not attempting to get stream data
				if (resultData != null) {
					// A token error on a stream update is only logged; on any other action it logs
					// the user out.
					boolean tokenErrorFromNetwork = !("com.elnotec.service.TeslaService.streamupdate".equals(action)) &&
												resultData.resultType == OperationResultData.ResultType.TOKEN_EXPIRED;
					if (resultData.resultType == OperationResultData.ResultType.MOBILE_ACCESS_DISABLED) {
						showMobileAccessNotAllowedDialog();
						return;
					}
					// An immediate update refreshes the fragment synchronously and then continues
					// with the per-action handling below; the login-error branch is skipped in
					// that case.
					if (resultData.immediateUpdateNeeded) {
						doFragmentUpdateNow();
					}
					else if(resultData.resultType == OperationResultData.ResultType.TOKEN_EXPIRED ||
						    resultData.resultType == OperationResultData.ResultType.PASSWORD_CHANGED ||
						    resultData.resultType == OperationResultData.ResultType.LOGIN_FAILED) {
							if (tokenErrorFromNetwork) {
								Log.d(TAG, "LDBG Got a 401, kicking user back to login activity");
								if (!TeslaActivity.this.isLoggedOut) {
									TeslaActivity.this.logout();
								}
							}
							else {
								Log.d(TAG, "LDBG Got a 401 during stream update, NOT kicking user back to login activity");
							}
						// Login-type errors end handling here, so the fragment does not receive
						// them.
						return;
					}
				}

				if ("com.elnotec.service.TeslaService.vehiclesyncresult".equals(action)) { // deals with all cars
					Log.i(TAG, "Vehicles synced result " + resultData.resultType.toString());
					if (resultData.resultType == OperationResultData.ResultType.OK)
					{
						if (TeslaActivity.this.teslaService != null) {
							try
							{
								List<VehicleData> vehicles = TeslaActivity.this.teslaService.getVehicles();
								// Vehicle switching is offered only with more than one vehicle.
								setSwitchVehicleButtonVisibility(vehicles.size() > 1);
								boolean showCalendarButton = false;

								VehicleData currentVehicle = null;
								Set<String> ids = new HashSet<String>();
								for (VehicleData vd : vehicles)
								{
									ids.add("" + vd.id);
									// The calendar row is shown if any vehicle has calendar
									// enabled.
									if (vd.calendarEnabled || showCalendarButton) {
										showCalendarButton = true;
									}
									if (vd.id == TeslaActivity.this.currentVehicleId)
									{
										currentVehicle = vd;
									}
								}

								// Replaces the stored id set with this sync's vehicles;
								// checkUserHasVehicle reads it.
								TeslaActivity.this.prefs.edit().putStringSet(PREF_VEHICLE_ID_SET, ids).commit();
								VehicleAccountsImageView.checkSideBodyColorsRendered(vehicles, TeslaActivity.this);

								if (currentVehicle != null)
								{
									// During polling each sync updates the spinner text and
									// reconnects once the car reports ONLINE; outside polling a
									// car that is not ONLINE gets its data cleared and polling
									// started.
									if (TeslaActivity.this.isSleepPolling)
									{
										TeslaActivity.this.setBlackoutSpinnerSleepState(currentVehicle.sleepState);
										if(currentVehicle.sleepState == DataEnums.SleepState.ONLINE)
										{
											TeslaActivity.this.startCarCommunications();
										}
									}
									else if(currentVehicle.sleepState != DataEnums.SleepState.ONLINE)
									{
										TeslaActivity.this.clearData();
										TeslaActivity.this.startSleepPolling();
									}
								}
								else
								{
									// The current vehicle is not in the list, so the spinner text
									// is cleared.
									TeslaActivity.this.setBlackoutSpinnerSleepState(null);
								}
								setCalendarButtonVisibility(showCalendarButton);
							}
							catch (Exception e)
							{
								Log.e(TAG,"broadcastReceiver vehicle sync",e);
							}
						}
						// Runs even when the service is unbound or the block above threw.
						TeslaActivity.this.scheduleFragmentUpdate();
					}
				}
				else if ("com.elnotec.service.TeslaService.referraldata".equals(action)) {
					try
					{
						TeslaActivity.this.referralData = TeslaActivity.this.teslaService.getReferralData();
						// Reconfigures the title button with the new referral data.
						TeslaActivity.this.setTitleButtonForReferral();
					}
					catch (RemoteException e)
					{
						Log.e(TAG, "remoteException broadcastReceiver getReferralData()");
					}
				}
				else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
				{
					try
					{
						if (TeslaActivity.this.teslaService != null && !TeslaActivity.this.teslaService.isNetworkAvailable())
						{
							// Only a lost network is reported here; a restored network triggers
							// nothing.
							TeslaActivity.this.showNoConnectivityDialog();
						}
					}
					catch(Exception e)
					{
						Log.e(TAG, "connectivity action", e);
					}
					
				}
				else if (id != currentVehicleId) {
					// results for other vehicles are not handled here
				}
				else if ("com.elnotec.service.TeslaService.streamupdate".equals(action)) {
					if (resultData != null) {
						// OK refreshes the fragment; VEHICLE_UNAVAILABLE cancels all requests and
						// offers retry; ASLEEP clears data and starts polling.
						switch (resultData.resultType)
						{
						case OK:
							TeslaActivity.this.scheduleFragmentUpdate();
							break;
						case VEHICLE_UNAVAILABLE:
							if (TeslaActivity.this.teslaService != null) {
								try
								{
									TeslaActivity.this.teslaService.cancelAllRequests();
								}
								catch (Exception e)
								{
									Log.e(TAG,"broadcastReceiver vehicle unavailable",e);
								}
							}
							TeslaActivity.this.showRetryAccountDialog();
							break;
						case ASLEEP:
							TeslaActivity.this.clearData();
							TeslaActivity.this.startSleepPolling();
							break;
						default:
							break;
						}
					}
					else
					{
						TeslaActivity.this.scheduleFragmentUpdate();
					}
				}
				else if ("com.elnotec.service.TeslaService.mobilenabledsyncresult".equals(action)) {
					// OK calls startCarCommunications again, which now finds the flag known and
					// streams or shows the access dialog.
					switch (resultData.resultType) {
					case OK:
						TeslaActivity.this.startCarCommunications();
						break;
					case VEHICLE_UNAVAILABLE:
						TeslaActivity.this.showRetryAccountDialog();
						break;
					case ASLEEP:
						TeslaActivity.this.clearData();
						TeslaActivity.this.startSleepPolling();
						break;
					default:
						break;
					}
				}
				else if ("com.elnotec.service.TeslaService.startconditioningresult".equals(action)) {
					// Only one climate error dialog at a time; onActivityResult resets the flag.
					if (!TeslaActivity.this.showingClimateErrorDialog)
					{
						switch(resultData.resultType)
						{
						case VEHICLE_UNAVAILABLE:
							TeslaActivity.this.showRetryAccountDialog();
							break;
						case DOOR_OPEN:
							TeslaActivity.this.showingClimateErrorDialog = true;
							TeslaDialog.showOneButtonDialogForResult(TeslaActivity.this, R.string.dialog_climate_unavailable_title,
									R.string.dialog_climate_doors_open_message, R.string.dialog_ok,
									TeslaActivity.REQ_CLIMATE_DIALOG);
							break;
						case LOW_SOC:
							TeslaActivity.this.showingClimateErrorDialog = true;
							TeslaDialog.showOneButtonDialogForResult(TeslaActivity.this, R.string.dialog_climate_unavailable_title,
									R.string.dialog_climate_low_soc_message, R.string.dialog_ok,
									TeslaActivity.REQ_CLIMATE_DIALOG);
							break;
						default:
							break;
						}
					}
				}
				else if ("com.elnotec.service.TeslaService.remotestartresult".equals(action))
				{
					switch(resultData.resultType)
					{
					// Success shows the status bar and starts the countdown; any other result
					// shows the failure dialog. The title button stops spinning either way.
					case OK:
						TeslaActivity.this.showRemoteStartStatusBar();
						TeslaActivity.this.remoteStartCountdownHandler.start();
						break;
					default:
						TeslaDialog.showOneButtonDialog(TeslaActivity.this, R.string.dialog_remote_start_password_fail_title,
								R.string.dialog_remote_start_password_fail_message, R.string.dialog_ok);
					}
					TeslaActivity.this.setTitleButtonSpinning(false);
				}
				else if ("com.elnotec.service.TeslaService.guisettingssyncresult".equals(action) ||
						"com.elnotec.service.TeslaService.chargesyncresult".equals(action) ||
						"com.elnotec.service.TeslaService.climatesyncresult".equals(action) ||
						"com.elnotec.service.TeslaService.drivesyncresult".equals(action) ||
						"com.elnotec.service.TeslaService.vehiclestatesyncresult".equals(action)) {
					switch (resultData.resultType) {
					case OK:
						// Successful state syncs refresh the fragment here only during an autopark
						// check.
						if (TeslaActivity.this.isExecutingAutoparkCheck) {
							TeslaActivity.this.scheduleFragmentUpdate();
						}
						break;
					case VEHICLE_UNAVAILABLE:
						TeslaActivity.this.showRetryAccountDialog();
						break;
					case ASLEEP:
						TeslaActivity.this.clearData();
						TeslaActivity.this.startSleepPolling();
						break;
					default:
						break;
					}
				}
				
				// Every result that did not return early above reaches the current fragment,
				// including results for other vehicles.
				if (TeslaActivity.this.currentFragment != null) {
					TeslaActivity.this.currentFragment.serviceCallResult(action,resultData);
				}	
			}
		}
	};

	/**
	 * Schedule an immediate update for the current fragment
	 */
	public void scheduleFragmentUpdate()
	{
		// Removing before posting collapses bursts of calls into one pending update; delayed
		// updates posted by the other overload are removed too, since they share what 0.
		this.updateHandler.removeMessages(0);
		this.updateHandler.sendEmptyMessage(0);
	}

	public void scheduleFragmentUpdate(long delay)
	{
		// Does not remove earlier messages, so several delayed updates can be pending until the
		// next immediate call removes them.
		this.updateHandler.sendEmptyMessageDelayed(0, delay);
	}

	public void doFragmentUpdateNow()
	{
		this.updateHandler.removeMessages(0);
		// force immediate update of the screen fragment
		this.updateHandler.handleMessage(this.updateHandler.obtainMessage(0));
	}

	private void startHeartbeat()
	{
		// The handler reposts itself every HEARTBEAT_INTERVAL, so one message starts the loop;
		// each call adds one more loop, so calls must be paired with stopHeartbeat.
		this.heartbeatHandler.sendEmptyMessage(0);
	}

	private void stopHeartbeat()
	{
		// Removing the pending message ends the repost chain.
		this.heartbeatHandler.removeMessages(0);
	}
	
	public void setTabReferContactList() {
		this.setTab(NavTab.TAB_REFER_CONTACT_LIST);
	}
	
	public void setTabReferInitial() {
		this.setTab(NavTab.TAB_REFER_INTRO);
	}
	
	public void setTabLeaderboard() {
		this.setTab(NavTab.TAB_REFER_LEADERBOARD);
	}
	
	public void setAutoparkTab() {
		this.setTab(NavTab.TAB_AUTOPARK);
	}
	
	public void setTabMostRecent() {
		// Returns to the previous page, whatever it was.
		this.setTab(this.mostRecentPage);
	}
	
	public void setTabMostRecentMainTab() {
		this.setTab(this.mostRecentMainTab);
	}
	
	/**
	 * Screens are switched here: the title bar and left button are set for the new tab, its
	 * fragment is built, the outgoing fragment's state is saved under the previous tab, both
	 * fragments are swapped in one transaction and an update is scheduled. Selecting the tab
	 * already shown only updates the flag below.
	 */
	private void setTab(NavTab newTab) {
		// Runs even when the tab does not change; the flag is false only while autopark is the
		// requested tab.
		TeslaBroadcastReceiver.SHOULD_PROCESS_NOTIFICATIONS = newTab != NavTab.TAB_AUTOPARK;

		if(newTab != this.currentTab)
		{
			this.homeButton.setSelected(false);
			this.controlsButton.setSelected(false);
			this.chargeButton.setSelected(false);
			this.climateButton.setSelected(false);
			this.locationButton.setSelected(false);

			TeslaFragment frag = null;

			// Reapplies the last sleep text when the recorded previous page is a referral screen
			// and the spinner is still up, since referral screens clear that text.
			if ((this.mostRecentPage == NavTab.TAB_REFER_CONTACT_LIST ||
					this.mostRecentPage == NavTab.TAB_REFER_LEADERBOARD ||
					this.mostRecentPage == NavTab.TAB_REFER_INTRO) &&
					this.lastKnownSleepState != null && this.blackedOut) {
				this.setBlackoutSpinnerSleepState(this.lastKnownSleepState);
			}
			// Order matters: the outgoing tab becomes mostRecentPage before currentTab changes,
			// and the switch below reads both.
			this.mostRecentPage = this.currentTab;
			this.currentTab = newTab;

			switch(newTab) {
			case TAB_HOME:
				setTabBarVisible(true);
				showMenuButton();
				frag = new HomeFragment();
				this.homeButton.setSelected(true);
				showTitleBar();
				// Runs after currentTab is set, so the home case of the referral setup applies.
				this.setTitleButtonForReferral();
				this.mostRecentMainTab = NavTab.TAB_HOME;
				// On home, the title button opens the referral intro through onClick; on the other
				// main tabs the fragment receives its clicks.
				this.titleButton.setOnClickListener(this);
				break;
			case TAB_CONTROLS:
				setTabBarVisible(true);
				showMenuButton();
				frag = new ControlsFragment();
				this.controlsButton.setSelected(true);
				showTitleBar();
				this.mostRecentMainTab = NavTab.TAB_CONTROLS;
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_CHARGE:
				setTabBarVisible(true);
				showMenuButton();
				frag = new ChargeFragment();
				this.chargeButton.setSelected(true);
				showTitleBar();
				this.mostRecentMainTab = NavTab.TAB_CHARGE;
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_CLIMATE:
				setTabBarVisible(true);
				showMenuButton();
				frag = new ClimateFragment();
				this.climateButton.setSelected(true);
				showTitleBar();
				this.mostRecentMainTab = NavTab.TAB_CLIMATE;
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_LOCATION:
				setTabBarVisible(true);
				showMenuButton();
				Bundle args = new Bundle();
				// Gives the map the vehicle data it starts with; null before the service binds.
				args.putParcelable("VehicleData", getVehicleDataFromCarList());
				frag = new LocationFragment();
				frag.setArguments(args);
				this.locationButton.setSelected(true);
				hideTitleBar();
				this.mostRecentMainTab = NavTab.TAB_LOCATION;
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_VALET:
				setTabBarVisible(false);
				frag = new ValetModeFragment();
				args = new Bundle();
				// Valet flags come from the last UpdateHandler run or from setTabValet.
				args.putBoolean("com.elnotec.tesla.fragments.ValetModeFragment.iscarinvaletmode", this.isCarInValetMode);
				args.putBoolean("com.elnotec.tesla.fragments.ValetModeFragment.valetpinneeded", this.valetPINNeeded);
				args.putBoolean("com.elnotec.tesla.fragments.ValetModeFragment.iscarinpark", this.isCarIsInPark);
				frag.setArguments(args);
				showTitleBar();
				showMenuButton();
				setTitleButtonBoxVisible(false);
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_VALET_PIN:
				setTabBarVisible(false);
				frag = new ValetModePINFragment();
				showTitleBar();
				showBackButton();
				setTitleButtonBoxVisible(false);
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_CALENDAR:
				frag = new CalendarFragment();
				showMenuButton();
				showTitleBar();
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_NOTIFICATIONS:
				showMenuButton();
				frag = new NotificationsFragment();
				showTitleBar();
				mostRecentPage = NavTab.TAB_NOTIFICATIONS;
				break;
			case TAB_NOTIFICATIONS_CAR_SELECT:
				showBackButton();
				frag = new NotificationsVehicleSelectionFragment();
				showTitleBar();
				break;
			case TAB_VEHICLESELECT:
				showMenuButton();
				VehicleSelectionFragment vsf = new VehicleSelectionFragment();
				vsf.setOnVehiclesSelectedListener(this);
				frag = vsf;
				showTitleBar();
				this.titleButton.setOnClickListener(frag);
				break;
			case TAB_REFER_INTRO:
				setTabBarVisible(false);
				showTitleBar();
				showCloseButton();
				this.setTitleButtonForReferral();
				frag = new ReferIntroFragment();
				this.titleButton.setOnClickListener(this);
				setBlackoutSpinnerSleepState(null);
				break;
			case TAB_REFER_CONTACT_LIST:
				setTabBarVisible(false);
				showTitleBar();
				showBackButton();
				this.setTitleButtonForReferral();
				frag = new ReferContactListFragment();
				this.titleButton.setOnClickListener(this);
				setBlackoutSpinnerSleepState(null);
				break;
			case TAB_REFER_LEADERBOARD:
				setTabBarVisible(false);
				showTitleBar();
				showCloseButton();
				this.setTitleButtonForReferral();
				frag = new ReferLeaderboardFragment();
				args = new Bundle();
				args.putParcelable("com.elnotec.tesla.fragments.referleaderboardfragment.referraldata", this.referralData);
				frag.setArguments(args);
				this.titleButton.setOnClickListener(this);
				setBlackoutSpinnerSleepState(null);
				break;
			case TAB_AUTOPARK:
				args = new Bundle();
				args.putParcelable("VehicleData", getVehicleDataFromCarList());
				args.putParcelable("LocationData", getLocationDataFromCarList());
				frag = new AutoparkFragment();
				frag.setArguments(args);
				showTitleBar();
				showBackButton();
				setTabBarVisible(false);
				// Autopark uses the image button in the right slot, not the text button.
				this.titleImageButton.setOnClickListener(frag);
				break;
			case TAB_NONE:
				break;
			}
			// Leaving the referral screens re-allows the mobile access dialog.
			if (this.mostRecentPage.isReferralTab() && !this.currentTab.isReferralTab())
			{
				this.allowMobileAccessDialog = true;
			}

			FragmentManager fragMan = getFragmentManager();
			FragmentTransaction fragTran = fragMan.beginTransaction();

			// Fade transitions are skipped while the spinner covers the screen.
			if(!TeslaActivity.this.blackedOut)
			{
				fragTran.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
			}

			if (this.currentFragment != null) {
				// State is saved only if the fragment is still found under its tag, and it is
				// filed under the tab being left.
				if (this.currentFragment == fragMan.findFragmentByTag(this.currentFragment.getFragmentName())) {
					Fragment.SavedState savedState = fragMan.saveFragmentInstanceState(this.currentFragment);
					this.tabSavedStateHash.put(this.mostRecentPage, savedState);
				}
				fragTran.remove(this.currentFragment);
			}
			if (frag != null) {
				Fragment.SavedState savedState = this.tabSavedStateHash.get(newTab);
				// A null saved state means the fragment starts fresh.
				frag.setInitialSavedState(savedState);
				this.navCurveImageView.setPureDrawable(R.drawable.bg_nav_curve);
				int parentLayoutId = newTab.getParentLayoutId();
				// Shows the new tab's container; hideLastTab hides the previous one when it
				// differs.
				this.setParentLayoutVisible(true, parentLayoutId);
				fragTran.add(parentLayoutId,frag,frag.getFragmentName());
			}
			// The map tab has its own curve artwork and container, raised above the general one.
			if (newTab == NavTab.TAB_LOCATION) {
				this.navCurveImageView.setPureDrawable(R.drawable.bg_nav_curve_map);
				this.locationFragmentFrame.bringToFront();
			} else {
				this.generalFragmentFrame.bringToFront();
			}

			// Blocks tab taps and the referral title button for DISABLE_TIME_BETWEEN_TAB_CHANGES
			// milliseconds.
			this.disableTabChanges = true;
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					TeslaActivity.this.disableTabChanges = false;
				}
			},DISABLE_TIME_BETWEEN_TAB_CHANGES);
			// Home and autopark commit with state loss allowed, so switching to them after
			// onSaveInstanceState does not throw; commit for the other tabs throws in that case.
			if (newTab == NavTab.TAB_AUTOPARK || newTab == NavTab.TAB_HOME) {
				fragTran.commitAllowingStateLoss();
			}
			else {
				fragTran.commit();
			}
			// TAB_NONE leaves currentFragment null after removing the old one.
			this.currentFragment = frag;
			this.scheduleFragmentUpdate();
		}
	}

	/**
	 * Sets the current tab to the new one when we click
	 */
	public void tabButtonClicked(View v)
	{
		this.updateLastInteractionDate();
		// Ignored during the lock-out after a switch, or when the tag is not a String.
		if (!this.disableTabChanges && v.getTag() instanceof String)
		{
			NavTab tab = NavTab.fromString((String) v.getTag());
			if (tab == NavTab.TAB_LOCATION) {
				// the location tab can only be selected once the service is connected
				if (this.canSelectLocation) {
					// outside China the map needs google play services
					boolean locationRequiresGooglePlayServices = false;
					try {
						// The map needs Play services unless the vehicle's country config is
						// CHINA; if the lookup throws, the requirement stays false and the tab
						// opens.
						locationRequiresGooglePlayServices = this.teslaService.getVehicleData(currentVehicleId).getCountryConfig() != DataEnums.CountryConfig.CHINA;
					} catch (Exception e) {
						Log.e(TAG, "teslaService.getVehicleData", e);
					}
					if (PlatformUtil.isGooglePlayAvailable(this) || !locationRequiresGooglePlayServices) {
						setTab(tab);
					}
					else {
						// Otherwise only the maps dialog is shown and the tab stays where it is.
						this.checkGooglePlayServicesForMaps();
					}
				}
			}
			else {
				setTab(tab);
			}
		}
	}

	// given a boolean and an id fetch and operate a view.
	public void setParentLayoutVisible(boolean visible, int id)
	{
		// Missing ids are ignored.
		View v = this.findViewById(id);
		if (v != null)
		{
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void hideLastTab()
	{
		// Example: leaving location for home compares the location frame with the general frame
		// and hides the location frame.
		int mostRecentParentLayoutID = this.mostRecentPage.getParentLayoutId();
		int currentParentLayoutID = this.currentTab.getParentLayoutId();
		if(mostRecentParentLayoutID != currentParentLayoutID)
		{
			NavTab tab = this.mostRecentPage;
			View v = this.findViewById(tab.getParentLayoutId());
			if(v != null)
			{
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the synchronized area of current data in memory
	 * @return whether the data was cleared
	 */
	private boolean clearData()
	{
		// Returns true only when a vehicle is chosen, the service is bound and the clear call did
		// not throw.
		boolean result = false;
		if (this.currentVehicleId != -1)
		{
			if (this.teslaService != null)
			{
				try
				{
					this.teslaService.clearSynchedVehicleData(this.currentVehicleId);
					result = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "broadcastReceiver clearSynchedVehicleData", e);
				}
			}
		}
		return result;
	}

	/**
	 * Begins polling the vehicle list while the car is asleep
	 */
	private void startSleepPolling()
	{
		// Starts one polling round for a chosen vehicle unless one is already running: periodic
		// vehicle syncs on a background timer plus a sleep timeout, with the connect timeout
		// cancelled in its place.
		if (this.currentVehicleId != -1 && !this.isSleepPolling)
		{
			// Also clears the spinner text and any pending sleep timeout.
			this.stopSleepPolling();
			// A new Timer is needed because stopSleepPolling cancelled the old one.
			this.sleepPollTimer = new Timer();
			this.sleepPollTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer's thread, not the UI thread; the results come back as
					// vehicle sync broadcasts.
					if (TeslaActivity.this.teslaService != null)
					{
						try
						{
							TeslaActivity.this.teslaService.syncVehicles();
						}
						catch (Exception e)
						{
							Log.e(TAG, "sleepPollTimer", e);
						}
					}
				}
			}, SLEEP_POLL_DELAY, SLEEP_POLL_INTERVAL);
			this.isSleepPolling = true;

			//Stop the poll after the sleep timeout
			android.os.Message m = new android.os.Message();
			// what 0 matches the removeMessages(0) in stopSleepPolling.
			m.what = 0;
			this.stopCarConnectTimer();
			this.sleepTimeoutHandler.sendMessageDelayed(m, SLEEP_TIMEOUT);
		}
	}

	/**
	 * Stops the timer used for polling for the car to wake up
	 */
	private void stopSleepPolling()
	{
		// Cancelling an already cancelled Timer does nothing, so this can run when no round is
		// active.
		this.sleepPollTimer.cancel();
		this.sleepPollTimer.purge();
		this.isSleepPolling = false;
		this.setBlackoutSpinnerSleepState(null);
		this.sleepTimeoutHandler.removeMessages(0);
	}

	/**
	 * Called when the service is connected 
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Stores the binder, clears stale data if onResume asked for it, requests vehicle and
		// referral syncs, then picks the vehicle and starts communications from whatever vehicle
		// list the service already holds.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The location tab stays selectable from here on, also after a disconnection.
			TeslaActivity.this.canSelectLocation = true;
			TeslaActivity.this.teslaService = (ITeslaService.Stub) binder;
			try
			{
				if(TeslaActivity.this.clearDataOnServiceConnect)
				{
					TeslaActivity.this.teslaService.clearAllSynchedVehicleData();
				}
				TeslaActivity.this.teslaService.syncVehicles();
				TeslaActivity.this.teslaService.syncAllReferralData();
				// Reads referral data the service already holds; the sync just requested answers
				// later with a referral data broadcast.
				TeslaActivity.this.referralData = teslaService.getReferralData();
				TeslaActivity.this.setTitleButtonForReferral();
				TeslaActivity.this.performSpotifyCheck();
			}
			catch (Exception e)
			{
				Log.e(TAG,"onServiceConnected",e);
			}
			// Outside the try, so these run even if a service call above threw.
			TeslaActivity.this.handleVehicleSync();
			TeslaActivity.this.startCarCommunications();
			TeslaActivity.this.scheduleFragmentUpdate();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the field is cleared; the binding itself remains.
			TeslaActivity.this.teslaService = null;
	    }
	};

	/**
	 * Returns the data from the vehicle list contained in the teslaService
	 */
	private VehicleData getVehicleDataFromCarList()
	{
		VehicleData vd = null;
		try
		{
			if (this.teslaService != null)
			{
				List<VehicleData> vehicles = this.teslaService.getVehicles();
				if (vehicles != null && vehicles.size() > 0)
				{
					// The in-memory id wins, then the stored preference id, then the first vehicle
					// in the list; null when unbound, the list is empty or a call throws.
					if (currentVehicleId >= 0)
					{
						vd = this.teslaService.getVehicleData(currentVehicleId);
					}
					else
					{
						long storedVid = prefs.getLong(PREF_CURRENT_VEHICLE_ID, -1);
						if (storedVid >= 0)
						{
							vd = this.teslaService.getVehicleData(storedVid);
						}
					}
					if (vd == null)
					{
						vd = vehicles.get(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getVehicleDataFromCarList", e);
		}
		return vd;
	}

	/**
	 * Returns the location data of the current vehicle from the teslaService
	 */
	private LocationData getLocationDataFromCarList()
	{
		LocationData ld = null;
		if (this.teslaService != null) {
			try {
				// Uses the current id as it stands, even -1.
				ld = this.teslaService.getLocationData(getCurrentVehicleId());
			} catch (Exception e) {
				Log.e(TAG, "getLocationDataFromCarList", e);
			}
		}
		return ld;
	}

	/**
	 * Resolves notification vehicle id vs. last selected vehicle id.
	 */
	private void handleVehicleSync()
	{
		try {
			VehicleData vd = this.getVehicleDataFromCarList();
			// if we have a notification-specified vehicle id (i.e. from a pending notification),
			// it should activate itself
			if (notificationVehicleId != -1) {
				// A pending notification vehicle is applied once, then forgotten.
				this.setCurrentVehicleId(notificationVehicleId);
				notificationVehicleId = -1;
			}
			// otherwise use the vehicle from the car list, or the last selected
			// id if there is none
			else {
				// vd already follows the current or stored id with a fallback to the first
				// vehicle, so the stored id is used directly only when no data exists. Example: a
				// stored id missing from the list selects the first vehicle.
				this.setCurrentVehicleId(vd == null ? this.prefs.getLong(PREF_CURRENT_VEHICLE_ID, -1) : vd.id);
			}
			if (vd != null) {
				this.vehicleType = vd.vehicleType;
				updateVehicleIcons();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "handleVehicleSync", e);
		}
	}

	/**
	 * Routes clicks from the title-bar buttons and the drawer rows by view id; every click counts
	 * as interaction.
	 */
	@Override
	public void onClick(View view)
	{
		this.updateLastInteractionDate();
		switch(view.getId())
		{
			case R.id.menu_button:
				this.openDrawer();
				break;
			case R.id.back_button:
				this.hideKeyboard();
				// Back returns to the previous page, whatever it was.
				setTab(this.mostRecentPage);
				break;
			case R.id.close_button:
				// Close leaves the referral intro for the last main tab, or home if that is null;
				// elsewhere it prefers the last main tab, then the previous page.
				if (this.currentTab == NavTab.TAB_REFER_INTRO) {
					if (this.mostRecentMainTab != null) {
						setTab(this.mostRecentMainTab);
					}
					else {
						setTab(NavTab.TAB_HOME);
					}
				}
				else if (this.mostRecentMainTab != null && mostRecentMainTab != NavTab.TAB_NONE) {
					setTab(this.mostRecentMainTab);
				}
				else if (this.mostRecentMainTab != null && mostRecentPage != NavTab.TAB_NONE) {
					setTab(mostRecentPage);
				}
				this.hideKeyboard();
				break;
			case R.id.title_button:
				// Reached only on tabs where setTab made this activity the title button's
				// listener; the lock-out after a switch applies here too.
				if (!this.disableTabChanges)
				{
					setTab(NavTab.TAB_REFER_INTRO);
				}
				break;
			case R.id.drawerMainControlsButton:
				if (this.mostRecentMainTab != null && mostRecentMainTab != NavTab.TAB_NONE)
				{
					setTab(this.mostRecentMainTab);
				}
				this.closeDrawer();
				break;
			case R.id.drawerSwitchButton:
				setTab(NavTab.TAB_VEHICLESELECT);
				this.closeDrawer();
				break;
			case R.id.drawerValetButton:
				setTab(NavTab.TAB_VALET);
				this.closeDrawer();
				break;
			case R.id.drawerNotificationsButton:
				setTab(NavTab.TAB_NOTIFICATIONS);
				this.closeDrawer();
				break;
			case R.id.drawerCalendarButton:
				setTab(NavTab.TAB_CALENDAR);
				this.closeDrawer();
				break;
			case R.id.drawerSignOutButton:
				// The drawer is closed before logout finishes the activity.
				this.closeDrawer();
				logout();
				break;
			default:
				break;
		}
	}

	/**
	 * Hides the keyboard
	 */
	private void hideKeyboard()
	{
		// Needs the focused view's window token; with nothing focused nothing is hidden.
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),0);
		}
	}

	public void setTabValetPIN() {
		setTab(NavTab.TAB_VALET_PIN);
	}

	public void setTabNotificationsCarSelect() {
		setTab(NavTab.TAB_NOTIFICATIONS_CAR_SELECT);
	}

	/**
	 * Stores the flags before setTab reads them into the valet fragment's arguments.
	 */
	public void setTabValet(boolean isCarInValetMode, boolean valetPINNeeded) {
		this.isCarInValetMode = isCarInValetMode;
		this.valetPINNeeded = valetPINNeeded;
		setTab(NavTab.TAB_VALET);
	}

	public void setLeftTitleButtonEnabled(boolean enabled)
	{
		this.visibleLeftTitleButton.setEnabled(enabled);
	}

	public void showBackButton() {
		this.showBackButton(true);
	}

	/**
	 * With slide, fades the current left button out and queues the back button; without it, swaps
	 * visibility at once. Either way the drawer is locked closed.
	 */
	public void showBackButton(boolean slide) {
		if (slide && (this.visibleLeftTitleButton != this.backButton) ||
				!slide && (this.backButton.getVisibility() != View.VISIBLE)) {
			this.closeButton.clearAnimation();
			this.menuButton.clearAnimation();
			this.backButton.clearAnimation();
			if (slide) {
				this.animatingLeftTitleButton = this.backButton;
				if (this.visibleLeftTitleButton != null) {
					this.visibleLeftTitleButton.startAnimation(this.leftTitleButtonExitAnim);
				}
			}
			else {
				this.closeButton.setVisibility(View.GONE);
				this.menuButton.setVisibility(View.GONE);
				this.backButton.setVisibility(View.VISIBLE);
				this.visibleLeftTitleButton = this.backButton;
			}
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	
	/**
	 * Always slides, and unlocks the drawer so it can be swiped open.
	 */
	private void showMenuButton() {
		if (this.visibleLeftTitleButton != this.menuButton) {
			this.backButton.clearAnimation();
			this.closeButton.clearAnimation();
			this.menuButton.clearAnimation();
			this.animatingLeftTitleButton = this.menuButton;
			if (this.visibleLeftTitleButton != null) {
				this.visibleLeftTitleButton.startAnimation(this.leftTitleButtonExitAnim);
			}
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}
	
	public void showCloseButton() {
		this.showCloseButton(true);
	}
	
	/**
	 * Same pattern as showBackButton for the close button; with no visible button it fades the
	 * close button in directly.
	 */
	public void showCloseButton(boolean slide) {
		if (slide && (this.visibleLeftTitleButton != this.closeButton) || !slide && (this.closeButton.getVisibility() != View.VISIBLE)) {
			this.backButton.clearAnimation();
			this.menuButton.clearAnimation();
			this.closeButton.clearAnimation();
			if (slide) {
				this.animatingLeftTitleButton = this.closeButton;
				if (this.visibleLeftTitleButton != null) {
					this.visibleLeftTitleButton.startAnimation(this.leftTitleButtonExitAnim);
				}
				else {
					this.closeButton.startAnimation(this.leftTitleButtonEnterAnim);
				}
			}
			else {
				this.backButton.setVisibility(View.GONE);
				this.menuButton.setVisibility(View.GONE);
				this.closeButton.setVisibility(View.VISIBLE);
				this.visibleLeftTitleButton = this.closeButton;
			}
			this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	
	public void showTitleButton() {
		this.showTitleButton(true);
	}
	
	/**
	 * Right-slot counterpart: fades the image button out and the text button in, or switches at
	 * once; either way the box is recorded as visible.
	 */
	public void showTitleButton(boolean slide) {
		if (slide && (this.visibleRightTitleButton != this.titleButton) || !slide && (this.titleButton.getVisibility() != View.VISIBLE)) {
			this.titleImageButton.clearAnimation();
			this.titleButton.clearAnimation();
			if (slide) {
				this.animatingRightTitleButton = this.titleButton;
				if (this.visibleRightTitleButton != null) {
					this.visibleRightTitleButton.startAnimation(this.rightTitleButtonExitAnim);
				}
				else {
					this.titleButton.startAnimation(this.rightTitleButtonEnterAnim);
				}
			}
			else {
				this.titleImageButton.setVisibility(View.GONE);
				this.titleButton.setVisibility(View.VISIBLE);
				this.visibleRightTitleButton = this.titleButton;
				// Fixes the box width right away, as the fade-in would do when it ends.
				rightTitleButtonBox.setMinimumWidth(this.visibleRightTitleButton.getWidth());
			}
			this.titleButtonVisibility = View.VISIBLE;
		}
	}
	
	public void showTitleImageButton() {
		this.showTitleImageButton(true);
	}
	
	/**
	 * Mirror of showTitleButton with the image button as the target.
	 */
	public void showTitleImageButton(boolean slide) {
		if (slide && (this.visibleRightTitleButton != this.titleImageButton) || !slide && (this.titleImageButton.getVisibility() != View.VISIBLE)) {
			this.titleImageButton.clearAnimation();
			this.titleButton.clearAnimation();
			if (slide) {
				this.animatingRightTitleButton = this.titleImageButton;
				if (this.visibleRightTitleButton != null) {
					this.visibleRightTitleButton.startAnimation(this.rightTitleButtonExitAnim);
				}
				else {
					this.titleImageButton.startAnimation(this.rightTitleButtonEnterAnim);
				}
			}
			else {
				this.titleButton.setVisibility(View.GONE);
				this.titleImageButton.setVisibility(View.VISIBLE);
				this.visibleRightTitleButton = this.titleImageButton;
				rightTitleButtonBox.setMinimumWidth(this.visibleRightTitleButton.getWidth());
			}
			this.titleButtonVisibility = View.VISIBLE;
		}
	}

	private void setCalendarButtonVisibility(boolean visible) {
		this.drawerCalendarButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.drawerDivBelowCalendar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isDrawerOpen()
	{
		// The drawer is the one attached to the start edge.
		return (this.drawerLayout.isDrawerOpen(Gravity.START));
	}

	public void closeDrawer()
	{
		if (isDrawerOpen())
		{
			this.drawerLayout.closeDrawer(Gravity.START);
		}
	}
	
	public void openDrawer()
	{
		if (!isDrawerOpen())
		{
			this.drawerLayout.openDrawer(Gravity.START);
		}
	}

	/**
	 * Only the first selected vehicle is used, and an empty list changes nothing.
	 */
	@Override
	/**
	 * Listener for when vehicles are selected
	 */
	public void onVehiclesSelected(List<VehicleData> vehicleList)
	{
		if (vehicleList.size() > 0) {
			VehicleData vd = vehicleList.get(0);
			this.setCurrentVehicleId(vd.id);
			this.vehicleType = vd.vehicleType;
			updateVehicleIcons();
			setTab(NavTab.TAB_HOME);
		}
	}

	/**
	 * Refreshes the fragment on every foreground change; leaving the foreground on autopark
	 * returns to home unless the autopark screen has a dialog open.
	 */
	@Override
	public void onAppChangedForegroundStatus(boolean movedIntoForeground)
	{
		TeslaFragment frag = this.currentFragment;
		if (frag != null) {
			frag.update(this.currentVehicleId, this.teslaService);
		}
		if (!movedIntoForeground && this.currentTab == NavTab.TAB_AUTOPARK &&
				frag instanceof AutoparkFragment) {
			if (!((AutoparkFragment) frag).hasOpenDialogs()) {
				setTab(NavTab.TAB_HOME);
			}
		}
	}
	
	/**
	 * Stops sleep polling once the sleep timeout passes and offers a retry
	 */
	private static class SleepTimeoutHandler extends Handler
	{
		/**
		 * The weak reference lets the activity be collected while a message is still queued; a
		 * cleared reference only logs.
		 */
		private WeakReference<TeslaActivity> teslaActivityRef;
		
		public SleepTimeoutHandler(TeslaActivity ta)
		{
			this.teslaActivityRef = new WeakReference<TeslaActivity>(ta);
		}
		
		/**
		 * Fires SLEEP_TIMEOUT after polling started unless stopSleepPolling removed the message
		 * first.
		 */
		@Override
		public void handleMessage(android.os.Message msg)
		{
			TeslaActivity ta = teslaActivityRef.get();
			if (ta != null) {
				ta.stopSleepPolling();
				ta.showRetryAccountDialog();
			}
			else {
				Log.e(TAG, "SleepTimeoutHandler handleMessage: teslaActivity was null");
			}
		}
	}

	/**
	 * Triggers after the connection to the vehicle times out
	 */
	private static class ConnectTimeoutHandler extends Handler
	{
		/**
		 * Weak reference as in SleepTimeoutHandler.
		 */
		private WeakReference<TeslaActivity> teslaActivityRef;
		
		public ConnectTimeoutHandler(TeslaActivity ta)
		{
			this.teslaActivityRef = new WeakReference<TeslaActivity>(ta);
		}
		
		@Override
		public void handleMessage(android.os.Message msg)
		{
			TeslaActivity ta = teslaActivityRef.get();
			if (ta != null) {
				try
				{
					// Cancels everything queued for the car before offering a retry.
					ta.teslaService.cancelAllRequests();
				}
				catch (RemoteException e)
				{
					Log.e(TAG,"connectTimeoutHandler",e);
				}
				ta.showRetryAccountDialog();
			}
			else {
				Log.e(TAG, "ConnectTimeoutHandler handleMessage: teslaActivity was null");
			}
		}
	}

	/**
	 * Refreshes the drawer info and the current fragment from the service
	 */
	private static class UpdateHandler extends Handler
	{
		/**
		 * Weak reference as in SleepTimeoutHandler.
		 */
		private WeakReference<TeslaActivity> teslaActivityRef;
		
		public UpdateHandler(TeslaActivity ta)
		{
			teslaActivityRef = new WeakReference<TeslaActivity>(ta);
		}
		
		@Override
		public void handleMessage(android.os.Message msg)
		{
			TeslaActivity ta = teslaActivityRef.get();
			if (ta != null) {
				try
				{
					// Reads vehicle, drive and referral data synchronously on the main thread; if
					// any read or field access throws, the rest of the drawer update is skipped,
					// but the fragment still updates.
					VehicleData vd = ta.teslaService.getVehicleData(ta.currentVehicleId);
					String displayName = vd.displayName;
					String shortVIN = vd.getShortVIN();
					String username = ta.teslaService.getUsername();
					// Unknown valet flags count as false.
					ta.valetPINNeeded = vd.valetPinNeeded != null? vd.valetPinNeeded.booleanValue():false;
					ta.isCarInValetMode = vd.isInValetMode != null? vd.isInValetMode.booleanValue():false;
					ta.setValetModeButtonVisible(vd.isValetModeAvailable());

					// Without a name, the short VIN takes the name line and the VIN line is
					// emptied; with a name, the VIN line is set only when it differs from the
					// name, ignoring case.
					if (displayName.isEmpty()) {
						ta.drawerDisplayNameTextView.setText(shortVIN);
						ta.drawerVINTextView.setText("");
					}
					else {
						ta.drawerDisplayNameTextView.setText(displayName);
						if (!shortVIN.equalsIgnoreCase(displayName)) {
							ta.drawerVINTextView.setText(shortVIN);
						}
					}
					ta.drawerUsernameTextView.setText(username);

					DriveData dd = ta.teslaService.getDriveData(ta.currentVehicleId);

					if (dd != null) {
						// DRIVE, REVERSE or NEUTRAL ends a running remote start countdown and
						// hides its bar; PARK or UNKNOWN marks the car as parked for the valet
						// screen.
						boolean isCarInMotion = dd.shiftState == DataEnums.ShiftState.DRIVE ||
								dd.shiftState == DataEnums.ShiftState.REVERSE || dd.shiftState == DataEnums.ShiftState.NEUTRAL;
						ta.isCarIsInPark = dd.shiftState == DataEnums.ShiftState.PARK || dd.shiftState == DataEnums.ShiftState.UNKNOWN;
						if (isCarInMotion && ta.isRemoteStartCountdownActive()) {
							ta.remoteStartCountdownHandler.stop();
							ta.hideRemoteStartStatusBar();
						}
					}

					ta.referralData = ta.teslaService.getReferralData();
				}
				catch (Exception e)
				{
					Log.e(TAG, "updateHandler", e);
				}

				TeslaFragment frag = ta.currentFragment;
				if (frag != null) {
					frag.update(ta.currentVehicleId,ta.teslaService);
				}
			}
			else {
				Log.e(TAG, "updateHandler handleMessage: teslaActivity was null");
			}
		}
	}

	/**
	 * Sends heartbeats while the user interacts, otherwise asks if they are still there.
	 */
	private static class HeartbeatHandler extends Handler
	{
		/**
		 * Weak reference as in SleepTimeoutHandler; once it is cleared the repost chain ends.
		 */
		private WeakReference<TeslaActivity> teslaActivityRef;
		
		public HeartbeatHandler(TeslaActivity teslaActivity)
		{
			teslaActivityRef = new WeakReference<TeslaActivity>(teslaActivity);
		}
		
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// While the last interaction is under five minutes old a heartbeat goes to the service
			// for the current vehicle; past that the are-you-there dialog is offered, only while
			// the screen is on. Either way the handler reposts itself after HEARTBEAT_INTERVAL.
			TeslaActivity ta = teslaActivityRef.get();
			if (ta != null) {
				Date now = new Date();
				if (now.getTime() - ta.lastInteractionDate.getTime() < HEARTBEAT_INTERACTION_THRESHOLD) {
					if (ta.teslaService != null) {
						try
						{
							ta.teslaService.heartbeat(ta.currentVehicleId);
						}
						catch (Exception e)
						{
							Log.e(TAG,"heartbeat handler",e);
						}
					}
				}
				else {
					// Only display the "are you there" dialog while the screen is on
					PowerManager pm = (PowerManager) ta.getSystemService(Context.POWER_SERVICE);
					if (pm.isScreenOn()) {
						ta.showAreYouThereDialog();
					}
				}
				// repost a new handler in intervals
				this.sendEmptyMessageDelayed(0,HEARTBEAT_INTERVAL);
			}
			else {
				Log.e(TAG, "HeartbeatHandler handleMessage: teslaActivity was null");
			}
		}
	}

	/**
	 * Starts the countdown for remote start remaining time
	 */
	private static class RemoteStartCountdownHandler extends Handler
	{
		private WeakReference<TeslaActivity> teslaActivityRef;
		/**
		 * Time in milliseconds when the countdown began; 0 until start is called.
		 */
		private long startStamp;
		/**
		 * True from the first tick with time left until stop is called or the time runs out.
		 */
		private boolean countingDown;
		
		public RemoteStartCountdownHandler(TeslaActivity teslaActivity, long time) {
			this.teslaActivityRef = new WeakReference<TeslaActivity>(teslaActivity);
			this.startStamp = time;
			this.countingDown = false;
		}

		public void setStartStamp(long time) {
			this.startStamp = time;
		}

		public boolean isCountingDown() {
			return this.countingDown;
		}

		/**
		 * Ignored while already counting; otherwise it records now and ticks immediately, and the
		 * tick sets countingDown.
		 */
		public void start() {
			if(!this.isCountingDown()) {
				this.stop();
				this.setStartStamp(System.currentTimeMillis());
				this.sendEmptyMessage(0);
			}
		}

		public void stop() {
			this.removeMessages(0);
			this.countingDown = false;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			TeslaActivity teslaActivity = teslaActivityRef.get();
			if (teslaActivity != null) {
				long nowStamp = System.currentTimeMillis();

				// Integer division floors the elapsed seconds. Example: 45.3 s elapsed gives 120 -
				// 45 = 75 s remaining.
				long secondsRemaining = REMOTE_START_DURATION - (nowStamp - this.startStamp) / 1000;

				if (secondsRemaining > 0) {
					this.countingDown = true;

					String remainingFormatStr =
							teslaActivity.getResources().getString(R.string.remote_start_remaining);

					String timeFormatStr =
							teslaActivity.getResources().getString(R.string.remote_start_remaining_time_format);

					SimpleDateFormat sdf = new SimpleDateFormat(timeFormatStr, Locale.getDefault());

					// The remaining seconds are formatted as a Date that many milliseconds after
					// the epoch, using the pattern from resources.
					Date d = new Date(secondsRemaining * 1000);

					String remainingString =
							String.format(remainingFormatStr, sdf.format(d));

					teslaActivity.setRemoteStartRemainingText(remainingString);

					// The next tick lands on the next whole second since start. Example: 45.3 s
					// elapsed gives 45300 % 1000 = 300, so it waits 700 ms.
					this.sendEmptyMessageDelayed(0, 1000 - (nowStamp - this.startStamp) % 1000);
				} else {
					// At zero or below the bar slides away and no further tick is posted.
					this.countingDown = false;
					teslaActivity.hideRemoteStartStatusBar();
				}
			}
			else {
				Log.e(TAG, "RemoteStartCountdownHandler handleMessage: teslaActivity was null");
			}
		}
	}
}
