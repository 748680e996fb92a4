/*
 * Shows the referral leaderboard in a WebView, with a local/global segmented control, a spinner
 * during loads and a bottom button that switches to the referral contact list. The URL needs a
 * location: onCreateView takes the device's last known fix, or else the car's location from the
 * service, and loads at once if one is found. Otherwise a five-second timer forces a load, which
 * falls back to fixed coordinates if no location arrived in the meantime, and update() can fill in
 * the car location while that timer is pending. Only startLoadingLeaderboard builds and loads the
 * URL, resetting the error flag and cancelling the timer as it does. A load error hides the page
 * and shows a connect-failed dialog.
 */
package com.elnotec.tesla.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnotec.data.LocationData;
import com.elnotec.data.ReferralData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.util.BuildUtils;
import com.elnotec.views.SpinnerView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment that contains a WebView
 */
public class ReferLeaderboardFragment extends TeslaFragment implements View.OnClickListener {

    /**
     * Coordinates sent in the lat and long parameters when referralData has no latitude or
     * longitude of its own.
     */
    public static final double DEER_CREEK_LATATITUDE = 37.394287;
    public static final double DEER_CREEK_LONGITUDE = -122.150604;
    public static final String LEADERBOARD_URL_PATH_CONTENT = "content";
    public static final String LEADERBOARD_URL_PATH_HASH = "8QqrwAs3x0AfzonjVip5qL7X";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_PAGE = "page";
    public static final String LEADERBOARD_URL_PARAMETER_VALUE_PAGE = "leaderboard";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_TOKEN = "token";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_COUNTRY = "country";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_LANGUAGE = "language";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_LAT = "lat";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_LNG = "long";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_IS_ANDROID = "is_android";
    public static final String LEADERBOARD_URL_PARAMETER_KEY_IS_GLOBAL = "is_global";
    public static final String TAG = "LeaderboardFragment";
    /**
     * Delay in milliseconds before scheduleTimer's task forces a load; 5000 is logged as 5
     * seconds.
     */
    private static long TIME_BEFORE_FORCE_LEADERBOARD_LOAD = 5000;
    public static final String DEV_LEADERBOARD_URL_SCHEME = "http";
    public static final String DEV_LEADERBOARD_URL_HOST = "dev.carmaker.example";
    public static final String PROD_LEADERBOARD_URL_SCHEME = "https";
    public static final String PROD_LEADERBOARD_URL_HOST = "www.carmaker.example";
    public static final String BUNDLE_KEY_REFERRAL_DATA =
            "com.elnotec.tesla.fragments.referleaderboardfragment.referraldata";
    /**
     * Saved-state key for the selected segment, read back in onCreateView.
     */
    private static final String BUNDLE_KEY_SEG_CONTROL_IS_LOCAL =
            "com.elnotec.tesla.fragments.referleaderboardfragment.segcontrolislocal";

    private ReferralData referralData;

    /**
     * Non-null while a forced load is scheduled. onClick uses this to leave segment loads to the
     * timer, and cancelLeaderboardTimer resets it to null.
     */
    private Timer leaderboardTimer;
    private FrameLayout segControlLocalFrameLayout;
    private FrameLayout segControlGlobalFrameLayout;
    private TextView segControlLocalTextView;
    private TextView segControlGlobalTextView;
    private SpinnerView spinnerView;
    /**
     * Set by the first load. The timer task and onCreateView check it so the page isn't loaded
     * twice, and onResume reloads the page when it is set after a recreation.
     */
    private boolean leaderboardHasStartedLoading;
    private boolean segControlIsLocal;
    /**
     * True when onCreate received saved state; onResume then reloads the page if a load has
     * already started in this instance.
     */
    private boolean isReconstructing;
    private boolean webViewReceivedError;
    private boolean dialogIsShowing;

    /**
     * The request code of the dialog that is shown if the leaderboard page fails to load.
     */
    private static int DIALOG_RETURN_CODE = 100;

    private WebView webView;

    private TeslaActivity teslaActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        leaderboardTimer = null;
        leaderboardHasStartedLoading = false;
        segControlIsLocal = true;
        webViewReceivedError = false;
        dialogIsShowing = false;

        super.onCreate(savedInstanceState);

        teslaActivity = getTeslaActivity();
        isReconstructing = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refer_leaderboard, container, false);
        Bundle extras = getArguments();
        // Referral data is taken from the fragment arguments under BUNDLE_KEY_REFERRAL_DATA, which
        // whoever creates this fragment supplies.
        referralData = (ReferralData) extras.getParcelable(BUNDLE_KEY_REFERRAL_DATA);

        segControlLocalFrameLayout = (FrameLayout) view
                .findViewById(R.id.leaderboard_segmented_control_local_background);
        segControlGlobalFrameLayout = (FrameLayout) view
                .findViewById(R.id.leaderboard_segmented_control_global_background);
        segControlLocalTextView = (TextView) view.findViewById(R.id.leaderboard_segmented_control_text_left);
        segControlGlobalTextView = (TextView) view.findViewById(R.id.leaderboard_segmented_control_text_right);
        segControlLocalFrameLayout.setOnClickListener(this);
        segControlGlobalFrameLayout.setOnClickListener(this);

        // Defaults to the local segment unless saved state recorded a choice.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(BUNDLE_KEY_SEG_CONTROL_IS_LOCAL)) {
            segControlIsLocal = savedInstanceState.getBoolean(BUNDLE_KEY_SEG_CONTROL_IS_LOCAL);
        } else {
            segControlIsLocal = true;
        }
        // force is needed because segControlIsLocal already equals the value passed; without it,
        // setSegControl would skip styling the freshly inflated views.
        setSegControl(segControlIsLocal, true);

        spinnerView = (SpinnerView) view.findViewById(R.id.leaderboard_spinner);

        webView = (WebView) view.findViewById(R.id.refer_leaderboard_webview);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The error flag is reset at the start of each load, so only an error from the
                // current load keeps the page hidden.
                if (!webViewReceivedError) {
                    Log.i(TAG, "finished leaderboard");
                    performContentReadyActions();
                } else {
                    // don't show a webview half loaded
                    webView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                webView.setVisibility(View.GONE);
                webViewReceivedError = true;
                Log.e(TAG, "error loading leaderboard page, error code: " + errorCode
                        + " description: "
                        + description);
                Log.e(TAG, "failing url: " + failingUrl);
                webView.stopLoading();
                // Marks the dialog as up; onActivityResult clears the flag and sends the user back
                // to the most recent tab.
                dialogIsShowing = true;
                TeslaDialog.showOneButtonDialogForResult(teslaActivity,
                        R.string.dialog_connect_failed_title, R.string.dialog_ok, DIALOG_RETURN_CODE);

            }

        });
        webView.setInitialScale(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.BLACK);


        // The location is chosen in order: first the device's last known fix, then the car's
        // location from the service. Either one lets the page load right away without the timer.
        Location gpsLocation = getLastKnownLocation();
        boolean needTimer = true;

        if (referralData != null) {
            // GPS coordinates are passed as doubles, while the car's coordinates are converted
            // with floatValue before setLocation.
            if (gpsLocation != null) {
                referralData.setLocation(gpsLocation.getLatitude(),
                        gpsLocation.getLongitude());
            } else {
                LocationData location = getCarLocation();
                if (location != null && location.latitude != null && location.longitude != null) {
                    referralData.setLocation(location.latitude.floatValue(),
                            location.longitude.floatValue());
                }
            }

            // If we have the location info and we have not started loading the leaderboard,
            // lets go ahead and load the leaderboard
            if (referralData.isLocationAvailable() && !leaderboardHasStartedLoading) {
                startLoadingLeaderboard(segControlIsLocal);
                needTimer = false;
            }

        }

        // With no referral data or no location yet, the timer forces a load later, by which time
        // update() may have supplied the car location.
        if (needTimer) {
            scheduleTimer();
        }

        View btn = view.findViewById(R.id.refer_leaderboard_bottom_button);
        btn.setOnClickListener(this);

        // The spinner stays up until performContentReadyActions hides it after a load finishes
        // without error.
        showSpinner();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setTitleText(R.string.leaderboard_title);
        teslaActivity.setTitleButtonForReferral();
        teslaActivity.showCloseButton(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a recreation, the page is loaded again with the current segment. Otherwise a
        // forced load is scheduled if none is pending, and scheduleTimer itself also does nothing
        // when a timer already exists.
        if (isReconstructing && leaderboardHasStartedLoading) {
            startLoadingLeaderboard(segControlIsLocal);
        } else if (leaderboardTimer == null) {
            scheduleTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_KEY_REFERRAL_DATA, referralData);
        outState.putBoolean(BUNDLE_KEY_SEG_CONTROL_IS_LOCAL, segControlIsLocal);
    }

    public void showSpinner() {
        spinnerView.start();
        spinnerView.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        spinnerView.stop();
        spinnerView.setVisibility(View.GONE);
    }

    /**
     * Start loading the leaderboard
     * 
     * @param local Use the location info to get the users 'local' rankings
     */
    public void startLoadingLeaderboard(boolean local) {
        // Without referral data there is no token, so nothing loads and the spinner and timer are
        // left as they are.
        if (referralData == null) {
            Log.e(TAG, "referralData was null when trying to load leaderboard");
        } else {
            showSpinner();
            // Marking the load as started and cancelling the timer up front keeps the pending task
            // and onCreateView from starting a second load.
            leaderboardHasStartedLoading = true;
            webViewReceivedError = false;
            cancelLeaderboardTimer();

            String token = referralData.token;

            // One more attempt at the car location before the URL falls back to the fixed
            // coordinates.
            if (!referralData.isLocationAvailable()) {
                LocationData location = getCarLocation();
                if (location != null && location.latitude != null && location.longitude != null) {
                    referralData.setLocation(location.latitude.floatValue(),
                            location.longitude.floatValue());
                }
            }

            // Example for a local request with no location: the query is page=leaderboard, then
            // the locale country, the language string, the token, lat=37.394287, long=-122.150604,
            // is_android=true and is_global=0; choosing global sends is_global=1. A stored
            // location is sent as its float value instead, and debug builds swap in the dev scheme
            // and host.
            Uri uri = new Uri.Builder().scheme(BuildUtils.isDebug(teslaActivity) ? DEV_LEADERBOARD_URL_SCHEME
                    : PROD_LEADERBOARD_URL_SCHEME)
                    .authority(BuildUtils.isDebug(teslaActivity) ? DEV_LEADERBOARD_URL_HOST
                    : PROD_LEADERBOARD_URL_HOST)
                    .appendPath(LEADERBOARD_URL_PATH_CONTENT)
                    .appendPath(LEADERBOARD_URL_PATH_HASH)
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_PAGE,
                            LEADERBOARD_URL_PARAMETER_VALUE_PAGE)
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_COUNTRY,
                            Locale.getDefault().getCountry())
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_LANGUAGE,
                            getString(R.string.refer_language_string))
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_TOKEN, token)
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_LAT,
                            "" + (referralData.latitude == null ? DEER_CREEK_LATATITUDE
                                    : referralData.latitude.floatValue()))
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_LNG,
                            "" + (referralData.longitude == null ? DEER_CREEK_LONGITUDE
                                    : referralData.longitude.floatValue()))
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_IS_ANDROID,
                            Boolean.toString(true))
                    .appendQueryParameter(LEADERBOARD_URL_PARAMETER_KEY_IS_GLOBAL, "" + (local ? 0 : 1))
                    .build();
            // Only the path is logged so the token stays out of the log
            Log.i(TAG, "Leaderboard webView Loading url: " + uri.getPath());
            webView.loadUrl(uri.toString());
        }
    }

    /**
     * Gets the location of the car. If there is an error in getting the location the
     * location info will be null.
     * 
     * @return the car's location, or null
     */
    public LocationData getCarLocation() {
        // Any exception from the service is logged and turned into a null result, so callers only
        // need the null check.
        LocationData location = null;
        try {
            location = getTeslaService().getLocationData(getCurrentVehicleId());
        } catch (Exception e) {
            Log.e(TAG, "getting location in onCreateView", e);
        }
        return location;
    }

    public void performContentReadyActions() {
        hideSpinner();
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the first non-null last known fix, in the order getProviders lists the enabled
     * providers, not the newest or most accurate one; returns null when no provider has a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager)
                teslaActivity.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                bestLocation = l;
                break;
            }
        }
        return bestLocation;
    }

    public void scheduleTimer() {
        // Only one timer exists at a time; calling this while one is pending does nothing.
        if (leaderboardTimer == null) {
            Log.i(TAG, "setting timer to force load leaderboard in "
                    + TIME_BEFORE_FORCE_LEADERBOARD_LOAD / 1000 + " seconds");
            leaderboardTimer = new Timer();
            leaderboardTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // java.util.Timer runs its task on a background thread, so the load is posted
                    // to the UI thread, where the WebView may be touched.
                    teslaActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The load is skipped if one has already started. The task does not
                            // clear leaderboardTimer itself; startLoadingLeaderboard does that
                            // through cancelLeaderboardTimer.
                            if (!leaderboardHasStartedLoading) {
                                Log.i(TAG, "forcing leaderboard load");
                                // Uses the segment selected when the timer fires, so taps made
                                // while the timer was pending are honoured.
                                startLoadingLeaderboard(segControlIsLocal);
                            }
                        }
                    });
                }
            }, TIME_BEFORE_FORCE_LEADERBOARD_LOAD);
        }
    }

    @Override
    public void onClick(View view) {
        updateLastInteractionDate();
        switch (view.getId()) {
            // Tapping the segment that is already selected reloads it too, because the load sits
            // outside the selection check.
            case R.id.leaderboard_segmented_control_local_background:
                if (!segControlIsLocal) {
                    setSegControl(true);
                }
                // Load right away unless a forced load is still pending
                if (leaderboardTimer == null) {
                    startLoadingLeaderboard(true);
                }
                break;
            case R.id.leaderboard_segmented_control_global_background:
                if (segControlIsLocal) {
                    setSegControl(false);
                }
                // Load right away unless a forced load is still pending
                if (leaderboardTimer == null) {
                    startLoadingLeaderboard(false);
                }
                break;
            case R.id.refer_leaderboard_bottom_button:
                // Cancelling here keeps a forced load from starting after the user has moved to
                // the contact list.
                cancelLeaderboardTimer();
                teslaActivity.setTabReferContactList();
                break;
            default:
                break;
        }
    }

    private void setSegControl(boolean local) {
        setSegControl(local, false);
    }

    private void setSegControl(boolean local, boolean force) {
        // Restyles only when the selection changes, unless forced. The selected side gets the
        // pressed drawable and white text, the other side the unpressed drawable and grey text.
        if (segControlIsLocal != local || force) {
            Resources r = getResources();
            if (local) {
                segControlLocalFrameLayout.setBackgroundResource(
                        R.drawable.segmented_control_pressed_left);
                segControlLocalTextView.setTextColor(r.getColor(android.R.color.white));
                segControlGlobalFrameLayout.setBackgroundResource(
                        R.drawable.segmented_control_unpressed_right);
                segControlGlobalTextView.setTextColor(r.getColor(R.color.segmentedControlGreyFontColor));
            } else {
                segControlLocalFrameLayout.setBackgroundResource(
                        R.drawable.segmented_control_unpressed_left);
                segControlLocalTextView.setTextColor(r.getColor(R.color.segmentedControlGreyFontColor));
                segControlGlobalFrameLayout.setBackgroundResource(
                        R.drawable.segmented_control_pressed_right);
                segControlGlobalTextView.setTextColor(r.getColor(android.R.color.white));
            }
            segControlIsLocal = local;
        }
    }

    private void cancelLeaderboardTimer() {
        if (leaderboardTimer != null) {
            // cancel stops the scheduled task, purge drops it from the timer's queue, and setting
            // the field to null lets scheduleTimer and onClick see that nothing is pending.
            leaderboardTimer.cancel();
            leaderboardTimer.purge();
            leaderboardTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled before teardown so the task can't start a load on this fragment's views after
        // it is destroyed.
        cancelLeaderboardTimer();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int rsultCode, Intent data) {
        dialogIsShowing = false;
        // The request code and result are ignored; any dismissal returns to the most recent tab.
        teslaActivity.setTabMostRecent();
    }

    @Override
    public void update(long vehicleId, ITeslaService.Stub teslaService) {
        // Only acts while the location is still missing. It re-reads the referral data and stores
        // the car location but does not load the page; that is left to the pending timer or a
        // later load.
        if (referralData != null && !referralData.isLocationAvailable()) {
            try {
                referralData = this.getReferralData();
                LocationData location = teslaService.getLocationData(vehicleId);
                if (location != null && location.latitude != null && location.longitude != null) {
                    referralData.setLocation(location.latitude.floatValue(),
                            location.longitude.floatValue());
                }
            } catch (RemoteException e) {
                Log.e(TAG, "update", e);
            }
        }
    }

}
