/*
 * Shows the referral introduction page in a WebView, with a spinner until the page finishes
 * loading and a bottom button that switches to the referral contact list. Referral data comes from
 * saved state or from getReferralData(). On a first show, onActivityCreated requests a sync. When
 * serviceCallResult receives the referral-data call, it re-reads the data and either builds the
 * intro URL with the user's token or shows a connect-failed dialog. The lifecycle methods, the
 * WebViewClient callbacks and onActivityResult share the flags webViewStartedLoading,
 * webviewReceivedError and dialogIsShowing.
 */
package com.elnotec.tesla.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnotec.data.OperationResultData;
import com.elnotec.data.ReferralData;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.util.BuildUtils;
import com.elnotec.views.SpinnerView;
import com.elnotec.views.TeslaButton;

import java.util.Locale;

public class ReferIntroFragment extends TeslaFragment implements View.OnClickListener {


    public static final String TAG = "ReferIntroFragment";

    public static final String DEV_INTRO_URL_SCHEME = "http";
    public static final String DEV_INTRO_URL_HOST = "dev.carmaker.example";
    public static final String PROD_INTRO_URL_SCHEME = "https";
    public static final String PROD_INTRO_URL_HOST = "www.carmaker.example";
    public static final String INTRO_URL_PATH_CONTENT = "content";
    public static final String INTRO_URL_PATH_HASH = "8QqrwAs3x0AfzonjVip5qL7X";
    public static final String INTRO_URL_PATH_REDIRECT = "redirect";
    public static final String INTRO_URL_PARAMETER_KEY_PAGE = "page";
    public static final String INTRO_URL_PARAMETER_VALUE_PAGE = "introduction";
    public static final String INTRO_URL_PARAMETER_KEY_TOKEN = "token";
    public static final String INTRO_URL_PARAMETER_KEY_COUNTRY = "country";
    public static final String INTRO_URL_PARAMETER_KEY_LANGUAGE = "language";
    public static final String INTRO_URL_PARAMETER_KEY_IS_ANDROID = "is_android";

    /**
     * Set while the connect-failed dialog from loadPageOrShowDialog is up, so that repeated
     * referral-data results don't stack dialogs; onActivityResult clears it.
     */
    private boolean dialogIsShowing;

    /**
     * Saved-state key for webViewStartedLoading; together with the saved referral data it lets a
     * recreated fragment reload the page directly instead of syncing again.
     */
    private static final String WEB_VIEW_STARTED_LOADING_KEY
            = "com.elnotec.tesla.fragments.referintrofragment.webviewhasstartedloading";

    private static final String REFERRAL_DATA_KEY
            = "com.elnotec.tesla.fragments.referintrofragment.referraldata";

    /**
     * Request code for the connect-failed dialog; onActivityResult ignores it and reacts the same
     * way to any result.
     */
    private static final int DIALOG_RETURN_CODE = 700;


    private ReferralData referralData;
    /**
     * Becomes true once the WebView reports a load error, which keeps onPageFinished from
     * revealing a failed page; loadPageOrShowDialog clears it when it starts a new load.
     */
    private boolean webviewReceivedError;
    private boolean webViewStartedLoading;

    private WebView webView;
    private SpinnerView spinner;

    private TeslaActivity teslaActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        teslaActivity = getTeslaActivity();
        this.webViewStartedLoading = false;
        this.dialogIsShowing = false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Restoring before the fallback below means a recreated fragment keeps the data it already
        // had instead of re-reading it.
        if (savedInstanceState != null) {
            webViewStartedLoading = savedInstanceState
                    .getBoolean(WEB_VIEW_STARTED_LOADING_KEY);
            referralData = savedInstanceState.getParcelable(REFERRAL_DATA_KEY);
        }

        if (referralData == null) {
            referralData = this.getReferralData();
        }
        final View view = layoutInflater.inflate(R.layout.fragment_refer_intro, container, false);
        final TeslaButton button = (TeslaButton) view
                .findViewById(R.id.refer_intro_bottom_button);
        button.setOnClickListener(this);
        // If the user has already referred, then change the button text
        if ((referralData != null) && (referralData.userHasSentReferral())) {
            button.setText(getString(R.string.refer_refer_more_friends_button_text));
        } else {
            button.setText(getString(R.string.refer_choose_friends_button_text));
        }

        spinner = (SpinnerView) view.findViewById(R.id.refer_intro_spinner);

        webView = (WebView) view.findViewById(R.id.refer_intro_webview);
        // Set the webview to be invisible until the page has been loaded
        webView.setVisibility(View.INVISIBLE);
        // onReceivedError sets the flag that onPageFinished checks, so a page that reported an
        // error stays hidden behind the spinner.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i(TAG, "finished loading intro page");
                // The page is revealed only if user data is also present; otherwise the spinner
                // stays up.
                if ((referralData != null) && (referralData.isUserDataAvailable())
                        && !webviewReceivedError) {
                    performContentReadyActions();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                webviewReceivedError = true;
                Log.e(TAG, "error loading intro page, error code: " + errorCode
                        + " description: " + description);
                Log.e(TAG, "failing url: " + failingUrl);
                webView.stopLoading();
                // Uses the same request code as loadPageOrShowDialog, so dismissing this dialog
                // also goes through onActivityResult.
                TeslaDialog.showOneButtonDialogForResult(teslaActivity,
                        R.string.dialog_connect_failed_title, R.string.dialog_ok, DIALOG_RETURN_CODE);

            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setInitialScale(100);
        webView.setBackgroundColor(Color.BLACK);

        // Show the spinner while the intro page is being loaded
        showSpinner();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setTitleText("");
        this.userViewedAboutPage();
        signalHasData();
        teslaActivity.setTitleButtonForReferral();
        // showBackButton gets true only when there is no saved state, that is, on a first show
        // rather than a recreation.
        teslaActivity.showBackButton((savedInstanceState == null));

        // A page that had already started before recreation is reloaded with the restored data;
        // otherwise a sync is requested, and the page is loaded later from serviceCallResult
        // through loadPageOrShowDialog.
        if (webViewStartedLoading && (referralData != null)) {
            loadIntroPage();
        } else {
            syncAllReferralData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(WEB_VIEW_STARTED_LOADING_KEY, webViewStartedLoading);
        outState.putParcelable(REFERRAL_DATA_KEY, referralData);
    }

    private void loadIntroPage() {
        // The flag is set before the URL is built, so onSaveInstanceState records that a load was
        // attempted even if the load later fails.
        webViewStartedLoading = true;

        // Debug builds use the dev scheme and host, other builds the prod ones. The path is
        // content, then the fixed hash segment, then redirect. The query carries
        // page=introduction, the default locale's country code (for example US), the language from
        // a localized string resource, is_android=true and the user's token, so referralData must
        // be non-null here.
        final Uri uri = new Uri.Builder()
                .scheme(BuildUtils.isDebug(getTeslaActivity()) ? DEV_INTRO_URL_SCHEME
                        : PROD_INTRO_URL_SCHEME)
                .authority(BuildUtils.isDebug(getTeslaActivity()) ? DEV_INTRO_URL_HOST
                        : PROD_INTRO_URL_HOST)
                .appendPath(INTRO_URL_PATH_CONTENT)
                .appendPath(INTRO_URL_PATH_HASH)
                .appendPath(INTRO_URL_PATH_REDIRECT)
                .appendQueryParameter(INTRO_URL_PARAMETER_KEY_PAGE, INTRO_URL_PARAMETER_VALUE_PAGE)
                .appendQueryParameter(INTRO_URL_PARAMETER_KEY_COUNTRY, Locale.getDefault()
                        .getCountry())
                .appendQueryParameter(INTRO_URL_PARAMETER_KEY_LANGUAGE,
                        getString(R.string.refer_language_string))
                .appendQueryParameter(INTRO_URL_PARAMETER_KEY_IS_ANDROID, Boolean.toString(true))
                .appendQueryParameter(INTRO_URL_PARAMETER_KEY_TOKEN, referralData.token)
                .build();
        webView.loadUrl(uri.toString());
    }

    private void performContentReadyActions() {
        showWebView();
    }

    private void showWebView() {
        setSpinnerVisible(false);
        webView.setVisibility(View.VISIBLE);
    }

    private void showSpinner() {
        // Hides the page completely while the spinner runs; showWebView reverses both steps.
        webView.setVisibility(View.GONE);
        setSpinnerVisible(true);
    }

    private void setSpinnerVisible(boolean visible) {
        if (visible) {
            // The spinner starts before it is shown and is hidden before it stops, so it is never
            // visible while stopped.
            spinner.start();
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
            spinner.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any dialog result ends the dialog, so loadPageOrShowDialog may show one again.
        dialogIsShowing = false;
        if (teslaActivity != null) {
            // After a dialog is clicked, just show the most recent tab, or default to main tab
            teslaActivity.setTabMostRecentMainTab();
        }
    }

    @Override
    public void onClick(View view) {
        updateLastInteractionDate();
        switch (view.getId()) {
            case R.id.refer_intro_bottom_button:
                teslaActivity.setTabReferContactList();
                break;
            default:
                break;
        }
    }

    private void loadPageOrShowDialog() {
        // If the required referral data is there then the webview refer intro page is loaded,
        // otherwise a connection failed dialog is shown.
        if (referralData != null && referralData.isAllDataAvailable()) {
            loadIntroPage();
            // loadUrl returns before this load's callbacks run, so clearing the error flag here
            // still lets onPageFinished show the new page.
            webviewReceivedError = false;
        } else if (!dialogIsShowing) {
            dialogIsShowing = true;
            TeslaDialog.showOneButtonDialogForResult(getTeslaActivity(),
                    R.string.dialog_connect_failed_title, R.string.dialog_ok, DIALOG_RETURN_CODE);
        }
    }

    @Override
    public void serviceCallResult(String callType, OperationResultData result) {
        if (callType.equals("com.elnotec.service.TeslaService.referraldata")) {
            Log.d(TAG, "referralData broadcast received. result Type is: " + result.resultType);
            // The data is re-read after every referral-data result, whether it succeeded or not.
            // Both switch branches then call loadPageOrShowDialog, so the result type only changes
            // the log; whether the page loads depends on the data itself.
            referralData = this.getReferralData();
            // Determine what type of result was gotten
            switch (result.resultType) {
                case OK:
                    loadPageOrShowDialog();
                    break;
                default:
                    Log.e(TAG, "referral Data result was no good");
                    loadPageOrShowDialog();
                    break;
            }
        }
    }
}
