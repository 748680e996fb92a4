/*
 * An Android fragment for a remote parking screen that moves a vehicle forward or in reverse from
 * the phone. onCreateView reads the vehicle and location data from the arguments and picks one of
 * two layouts: a hold-to-move (dead man) style or a tap style. onActivityCreated wires the buttons
 * and creates an AutoparkManager. From then on the manager drives the screen through the
 * delegate's transitionViewTo... callbacks, each of which sets every control for one named state.
 * Button touches and clicks turn into forward, reverse, abort, HomeLink or retry calls on the
 * manager. Most visibility changes run through fade animations whose start and end callbacks set
 * the final visibility and the show flags. Once onDestroy sets mLeaving, callbacks from the
 * manager that is being disconnected no longer touch the views.
 */
package com.elnotec.tesla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.elnotec.client.AutoparkManager;
import com.elnotec.client.AutoparkManagerDelegate;
import com.elnotec.data.DataEnums.AutoparkAction;
import com.elnotec.data.DataEnums.AutoparkCheckResult;
import com.elnotec.data.DataEnums.AutoparkError;
import com.elnotec.data.DataEnums.HomelinkError;
import com.elnotec.data.LocationData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.util.BuildUtils;
import com.elnotec.util.TypefaceUtil;
import com.elnotec.views.TeslaButton;
import com.elnotec.views.TeslaButton.ButtonColor;
import com.elnotec.views.TeslaFrameLayout;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.TeslaLinearLayout;
import com.elnotec.views.TeslaTextView;
import com.elnotec.views.TopDownVehicleImageView;

import java.util.Arrays;
import java.util.HashMap;

public class AutoparkFragment extends TeslaFragment implements OnClickListener,
        AnimationListener {
    private static final String TAG = "AutoparkFragment";

    /**
     * Argument keys read with getParcelable in onCreateView; a missing entry yields null, which
     * the rest of the fragment tolerates only for vehicle data (it then uses the tap style).
     */
    public static final String ARG_VEHICLEDATA = "VehicleData";
    public static final String ARG_LOCATIONDATA = "LocationData";

    /**
     * Wait between pressing a dead-man direction button and sending the first move command. A
     * press at t sends the command at t+500 ms, while a release at t+300 ms cancels it through
     * stopDeadmanTimers, so no command is sent.
     */
    private static final long DEADMAN_DELAY_MS = 500;

    /** Handler used to post code to the main thread message queue */
    private Handler mHandler = new Handler();

    private boolean deadmanTimerRunning = false;

    /**
     * Receives the vehicle data once in onCreateView, with null as the second argument.
     */
    private TopDownVehicleImageView topDownVehicleImageView;

    /** Forward and reverse autopark buttons */
    private TeslaButton forwardButton;
    private TeslaButton reverseButton;

    /**
     * Shown with texts such as connecting, communicating, preparing or stopping;
     * animateStatusLabel sets its visibility directly rather than by fading.
     */
    private TeslaTextView autoparkStatusLabel;

    /**
     * Holds the connection failure, check-result or lost-connection text, depending on the state
     * callback that shows it.
     */
    private TeslaTextView errorLabel;

    /**
     * Text comes from getScreenBottomLableTextWithAutoparkActive, so it depends on the style and
     * on whether a dead-man button is held.
     */
    private TeslaTextView bottomLabel;

    /** Arrow images that fade in and out when the forward/reverse drive command is actively sent. */
    private TeslaImageView forwardArrow;
    private TeslaImageView reverseArrow;

    /** Walls that display and hide when a direction is not possible. */
    private TeslaLinearLayout forwardWall;
    private TeslaLinearLayout reverseWall;

    /**
     * The Stop button is used as a panic button to halt movement at any time.
     */
    private TeslaButton stopButton;

    /** The Retry button is used to retry the connection to the vehicle. */
    private TeslaButton retryButton;

    /** Animations used in show/hiding the forward/reverse UI elements */
    private Animation forwardWallEnterAnim, forwardWallExitAnim;
    private Animation reverseWallEnterAnim, reverseWallExitAnim;

    /**
     * Each view has its own enter and exit Animation instance, loaded in onCreateView with this
     * fragment as listener. onAnimationStart and onAnimationEnd can then tell from the instance
     * alone which view to show or hide, so two views must never share one instance.
     */
    private Animation forwardArrowEnterAnim, forwardArrowExitAnim;
    private Animation reverseArrowEnterAnim, reverseArrowExitAnim;

    private Animation forwardButtonEnterAnim, forwardButtonExitAnim;
    private Animation reverseButtonEnterAnim, reverseButtonExitAnim;

    private Animation statusLabelEnterAnim, statusLabelExitAnim;
    private Animation bottomLabelEnterAnim, bottomLabelExitAnim;
    private Animation errorLabelEnterAnim, errorLabelExitAnim;

    private Animation stopButtonEnterAnim, stopButtonExitAnim;

    private Animation retryButtonEnterAnim, retryButtonExitAnim;

    private Animation privatePropertyMessageEnterAnim, privatePropertyMessageExitAnim;

    /**
     * Faded in and out like the walls; every state callback here passes false, which only hides
     * it.
     */
    private TeslaFrameLayout privatePropertyMessageLayout;

    /** States used to keep the last shown state of the forward/reverse, stop and retry buttons */
    private boolean showForwardReverse = false;
    /**
     * showForwardReverse is changed only in onAnimationStart and onAnimationEnd. showStop and
     * showRetry are also set at once by animateAbortAutoparkButton and animateRetryButton, so a
     * second call in the same state starts no second fade.
     */
    private boolean showStop = false;
    private boolean showRetry = false;

    /**
     * Cached in onCreate and used by showEnableBackButton and initializeAutoparkManager; other
     * code calls getTeslaActivity() each time.
     */
    private TeslaActivity teslaActivity;

    /**
     * Both come from the fragment arguments and are passed unchanged to the AutoparkManager; the
     * vehicle data also decides usesDeadManStyle.
     */
    private VehicleData currentVehicleData;
    private LocationData currentLocationData;

    /**
     * True only when vehicle data is present and its autoparkStyle is "dead_man". It selects the
     * layout, whether touches or clicks start a move, and which buttons each state shows.
     */
    private boolean usesDeadManStyle;

    /**
     * Created in onActivityCreated. onDestroy and update check it for null, but the button
     * handlers and deadManSwitchReleased assume it exists.
     */
    private AutoparkManager mAutoparkManager;

    /**
     * Set in onDestroy before the manager is disconnected. Every delegate callback and
     * animateTakeOverImmediatelyView return early while it is set, and update does too.
     */
    private boolean mLeaving;

    /**
     * Panic overlay built lazily by animateTakeOverImmediatelyView and set back to null whenever
     * it is hidden, so the next panic state builds a new one.
     */
    private View takeOverImmediatelyView;

    /**
     * Set in onCreate from BuildUtils and used only to gate Log.i calls.
     */
    private boolean isDebug = false;

    /**
     * Tracks whether the forward and reverse buttons are currently held in dead-man style.
     * onCreateView puts both keys as false, so get() never returns null for them; that matters
     * because the state callbacks unbox the values with ||. The map is null until onCreateView
     * runs.
     */
    private HashMap<TeslaButton, Boolean> mButtonDepressed;

    /**
     * Posted through mHandler, either at once in tap style or after DEADMAN_DELAY_MS in dead-man
     * style. stopDeadmanTimers removes it by this same instance, so it must not be replaced while
     * a post is pending.
     */
    private Runnable goForwardRunnable = new Runnable() {

        @Override
        public void run() {
            executeAutoparkCommandAction(AutoparkAction.ATTEMPT_START_FORWARD);
        }
    };

    private Runnable goReverseRunnable = new Runnable() {

        @Override
        public void run() {
            executeAutoparkCommandAction(AutoparkAction.ATTEMPT_START_REVERSE);
        }
    };

    /**
     * Set when an autopark or HomeLink error dialog is opened and cleared in onResume; read
     * through hasOpenDialogs.
     */
    private boolean haveOpenDialogs;

    /**
     * This is the delegate that will take in the abstracted actions taken by the {@link AutoparkManager}
     * and it will update the UI. This should provide a clean interface to how the UI is changed in this
     * class.
     */
    private AutoparkManagerDelegate mAutoparkManagerDelegate = new AutoparkManagerDelegate() {

        // Hides every control, enables the left title button and hides the HomeLink title box; no
        // retry, status or error text is shown.
        @Override
        public void transitionViewToInitialScreenOpenState() {
            // Callbacks that arrive during or after the disconnect in onDestroy are ignored here
            // and in every other transition.
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(false);
                animateForwardWall(false);
                animateReverseWall(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(false, null);
                animateMobileHomeLinkButton(false);
            }
        }

        @Override
        public void transitionViewToDisconnectedState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(true);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(false);
                animateForwardWall(false);
                animateReverseWall(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(true, getString(R.string.unable_to_connect_to_car));
                animateScreenBottomLabel(false, null);
            }
        }

        @Override
        public void transitionViewToConnectingState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(false);
                animateForwardWall(false);
                animateReverseWall(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(true, getString(R.string.connecting_to_car));
                animateErrorLabel(false, null);
                animateScreenBottomLabel(false, null);
            }
        }

        @Override
        public void transitionViewToWaitingForInitialVehicleStatusState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(false);
                animateForwardWall(false);
                animateReverseWall(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(true, getString(R.string.connecting_to_car));
                animateErrorLabel(false, null);
                animateScreenBottomLabel(false, null);
            }
        }

        @Override
        public void transitionViewToWaitingForNextVehicleStatusState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                // isTracking is true while either dead-man button is held, as recorded by
                // buttonTrackingListener; in tap style both entries stay false.
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                // In dead-man style the direction buttons stay visible while no button is held; in
                // tap style they are hidden and the Stop button is shown instead. Both direction
                // buttons are disabled until the manager reports a ready state.
                animateStartAutoparkButtons(usesDeadManStyle && !isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(true, getString(R.string.communicating_with_car));
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(false));
            }
        }

        // The vehicle can move only forward: the reverse wall appears and only the forward button
        // is enabled.
        @Override
        public void transitionViewToAutoparkForwardOnlyReadyState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                // Ready rule: tap style always shows the buttons (!false is true). Dead-man style
                // shows them only when nothing is held; with a button held, !true || !true is
                // false and they fade out.
                animateStartAutoparkButtons(!usesDeadManStyle || !isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(true);
                setUpForwardButtonAsEnabled(true);
                setUpReverseButtonAsEnabled(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(false));
            }
        }

        // Mirror of the forward-only state: the forward wall appears and only the reverse button
        // is enabled.
        @Override
        public void transitionViewToAutoparkReverseOnlyReadyState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(!usesDeadManStyle || !isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(true);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(true);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(false));
            }
        }

        // Both directions are possible, so both walls are hidden and both buttons are enabled.
        @Override
        public void transitionViewToAutoparkBidirectionalReadyState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(!usesDeadManStyle || !isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(true);
                setUpReverseButtonAsEnabled(true);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(false));
            }
        }

        // Uses the same button visibility rule as the waiting state, but shows the reason the
        // vehicle is not ready.
        @Override
        public void transitionViewToAutoparkNotReadyState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(usesDeadManStyle && !isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                // The manager's current check result is turned into text; results with no mapping
                // give an empty label that is still made visible.
                animateErrorLabel(true, getErrorLabelTextForAutoparkCheckResult(mAutoparkManager.getAutoparkCheckResult()));
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(false));
            }
        }

        @Override
        public void transitionViewToAppUpdateRequiredState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(false);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(true,
                        getErrorLabelTextForAutoparkCheckResult(AutoparkCheckResult.AutoparkAppUpdateRequired));
                animateScreenBottomLabel(false,
                        getScreenBottomLableTextWithAutoparkActive(false));
                animateMobileHomeLinkButton(false);
            }
        }

        @Override
        public void transitionViewToCarUpdateRequiredState() {
            if (!mLeaving) {
                showEnableBackButton(true);
                animateRetryButton(false);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(false);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(true,
                        getErrorLabelTextForAutoparkCheckResult(AutoparkCheckResult.AutoparkCarUpdateRequired));
                animateScreenBottomLabel(false,
                        getScreenBottomLableTextWithAutoparkActive(false));
                animateMobileHomeLinkButton(false);
            }
        }

        @Override
        public void transitionViewToAutoparkPreparingState() {
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                // Active rule, which the moving, HomeLink, paused and resuming states share. In
                // dead-man style with a button held, the direction buttons show and Stop hides. In
                // dead-man style with nothing held, the buttons hide and Stop shows. In tap style,
                // the buttons hide and Stop shows.
                animateStartAutoparkButtons(usesDeadManStyle && isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle || !isTracking);
                // Stop turns red for the active states and black again in the ready and waiting
                // states.
                setUpAbortButtonAsCritical(true);
                animateForwardWall(false);
                animateReverseWall(false);
                // Only a button that is being held stays enabled; in tap style both map entries
                // are false, so both buttons are disabled.
                setUpForwardButtonAsEnabled(mButtonDepressed.get(forwardButton));
                setUpReverseButtonAsEnabled(mButtonDepressed.get(reverseButton));
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(true, getString(R.string.preparing_to_autopark));
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(true));
            }
        }

        @Override
        public void transitionViewToAutoparkMovingForwardState() {
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(usesDeadManStyle && isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle || !isTracking);
                setUpAbortButtonAsCritical(true);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(mButtonDepressed.get(forwardButton));
                setUpReverseButtonAsEnabled(false);
                // The forward arrow fades in to mark that forward movement is in progress; the
                // reverse state below does the same with the reverse arrow.
                animateForwardArrow(true);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(true));
            }
        }

        @Override
        public void transitionViewToAutoparkMovingReverseState() {
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(usesDeadManStyle && isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle || !isTracking);
                setUpAbortButtonAsCritical(true);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(mButtonDepressed.get(reverseButton));
                animateForwardArrow(false);
                animateReverseArrow(true);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(true));
            }
        }

        @Override
        public void transitionViewToAutoparkOperatingHomeLinkStateWithForwardDirectionOfTravel(
                boolean isForwardDirectionOfTravel) {
            // The forward wall shows when isForwardDirectionOfTravel is true and the reverse wall
            // when it is false; the status label reports that a HomeLink command is being issued.
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(usesDeadManStyle && isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle || !isTracking);
                setUpAbortButtonAsCritical(true);
                animateForwardWall(isForwardDirectionOfTravel);
                animateReverseWall(!isForwardDirectionOfTravel);
                setUpForwardButtonAsEnabled(mButtonDepressed.get(forwardButton));
                setUpReverseButtonAsEnabled(mButtonDepressed.get(reverseButton));
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(true, getString(R.string.homelink_issuing_command));
                animateErrorLabel(false, null);
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(true));
            }
        }

        @Override
        public void transitionViewToAutoparkPausedState() {
            // The paused and resuming states build the same view, including the lost-connection
            // error text.
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(usesDeadManStyle && isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle || !isTracking);
                setUpAbortButtonAsCritical(true);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(mButtonDepressed.get(forwardButton));
                setUpReverseButtonAsEnabled(mButtonDepressed.get(reverseButton));
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(true,
                        getString(R.string.car_lost_connection_during_operation));
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(true));
            }
        }

        @Override
        public void transitionViewToAutoparkResumingState() {
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                boolean isTracking =
                        mButtonDepressed.get(forwardButton)
                                || mButtonDepressed.get(reverseButton);
                animateStartAutoparkButtons(usesDeadManStyle && isTracking);
                animateAbortAutoparkButton(!usesDeadManStyle || !isTracking);
                setUpAbortButtonAsCritical(true);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(mButtonDepressed.get(forwardButton));
                setUpReverseButtonAsEnabled(mButtonDepressed.get(reverseButton));
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(false, null);
                animateErrorLabel(true,
                        getString(R.string.car_lost_connection_during_operation));
                animateScreenBottomLabel(true,
                        getScreenBottomLableTextWithAutoparkActive(true));
            }
        }

        @Override
        public void transitionViewToAutoparkPanicState() {
            // Panic: Stop is hidden, the direction buttons stay visible only in dead-man style,
            // and the full-screen caution overlay appears with a vibration.
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                animateStartAutoparkButtons(usesDeadManStyle);
                animateAbortAutoparkButton(false);
                setUpAbortButtonAsCritical(false);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(false);
                setUpReverseButtonAsEnabled(false);
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(true);
                animateStatusLabel(false, null);
                animateErrorLabel(false, null);
                animateScreenBottomLabel(false, null);
            }
        }

        // Aborting: Stop is always shown in red, the direction buttons are hidden, and the bottom
        // label is shown only in tap style.
        @Override
        public void transitionViewToAutoparkAbortingState() {
            if (!mLeaving) {
                showEnableBackButton(false);
                animateRetryButton(false);
                animateStartAutoparkButtons(false);
                animateAbortAutoparkButton(true);
                setUpAbortButtonAsCritical(true);
                animateForwardWall(false);
                animateReverseWall(false);
                setUpForwardButtonAsEnabled(mButtonDepressed.get(forwardButton));
                setUpReverseButtonAsEnabled(mButtonDepressed.get(reverseButton));
                animateForwardArrow(false);
                animateReverseArrow(false);
                animatePrivatePropertyMessage(false);
                animateTakeOverImmediatelyView(false);
                animateStatusLabel(true, getString(R.string.stopping_autopark));
                animateErrorLabel(false, null);
                // In dead-man style the bottom label is hidden rather than given text that depends
                // on a held button.
                if (!usesDeadManStyle)
                    animateScreenBottomLabel(true,
                            getScreenBottomLableTextWithAutoparkActive(true));
                else
                    animateScreenBottomLabel(false, null);
            }
        }

        @Override
        public void transitionViewToMobileHomeLinkStateWithServiceAvailable(
                boolean serviceAvailable,
                boolean serviceReady, boolean serviceExecuting) {
            if (!mLeaving) {

                // Example: service available and ready but not executing shows the button without
                // the spinner; executing shows it with the spinner, whatever the other two flags
                // are.
                boolean shouldAnimateHomelinkButton =
                        serviceExecuting
                                || (serviceAvailable && serviceReady);
                animateMobileHomeLinkButton(shouldAnimateHomelinkButton);

                if (serviceExecuting) {
                    setTitleImageButtonSpinning(true);
                } else {
                    setTitleImageButtonSpinning(false);
                }
            }
        }

        // Error callbacks open a one-button dialog; see displayAutoparkError and
        // displayHomelinkError.
        @Override
        public void didEncounterAutoparkErrorWithType(AutoparkError type) {
            if (!mLeaving) {
                displayAutoparkError(type);
            }
        }

        @Override
        public void didEncounterMobileHomeLinkErrorWithType(HomelinkError type) {
            if (!mLeaving) {
                displayHomelinkError(type);
            }
        }

        // Only raises the activity flag; the next update call sees it, clears it and passes a new
        // token from the service to the manager.
        @Override
        public void refreshToken() {
            // A token refresh should occur and the fragment should get a new
            // token from the connected service.
            getTeslaActivity().setIsExecutingAutoparkCheck(true);
        }
    };

    /**
     * Clears the activity's check flag so update ignores service deliveries until the manager asks
     * for a token refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        teslaActivity = getTeslaActivity();

        getTeslaActivity().setIsExecutingAutoparkCheck(false);

        isDebug = BuildUtils.isDebug(teslaActivity);
    }

    /**
     * The title button is hidden and mLeaving set before the manager is torn down. The experience
     * log is sent before disconnecting, and both calls are skipped if the manager was never
     * created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        showTitleButton(false);
        mLeaving = true;
        if (mAutoparkManager != null) {
            mAutoparkManager.sendAutoparkExperienceLog();
            mAutoparkManager.disconnectFromAutoparkService();
        }
    }

    /**
     * getArguments() must be non-null here, because it is dereferenced without a check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Set up references to instance variables for arguments, if necessary
        Bundle arguments = getArguments();
        currentVehicleData = arguments.getParcelable(ARG_VEHICLEDATA);
        currentLocationData = arguments.getParcelable(ARG_LOCATIONDATA);
        // Example: autoparkStyle "dead_man" gives true; any other value, or missing vehicle data,
        // gives false and the tap layout.
        usesDeadManStyle =
                (currentVehicleData != null)
                        && "dead_man".equals(currentVehicleData.autoparkStyle);
        // Choose which view is displayed based on whether the dead man style should be used
        View v;
        if (usesDeadManStyle) {
            // Both layouts must define every id looked up below, since the casts and later calls
            // assume each view exists.
            v = inflater.inflate(R.layout.fragment_autopark_deadman, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_autopark, container, false);
        }

        // Store references to instance variables
        topDownVehicleImageView =
                (TopDownVehicleImageView) v.findViewById(R.id.top_down_vehicle_image_view);

        forwardButton = (TeslaButton) v.findViewById(R.id.autopark_forward_button);
        reverseButton = (TeslaButton) v.findViewById(R.id.autopark_reverse_button);
        stopButton = (TeslaButton) v.findViewById(R.id.autopark_stop_button);
        retryButton = (TeslaButton) v.findViewById(R.id.retry_button);

        forwardArrow = (TeslaImageView) v.findViewById(R.id.autopark_forward_arrow);
        reverseArrow = (TeslaImageView) v.findViewById(R.id.autopark_reverse_arrow);

        privatePropertyMessageLayout =
                (TeslaFrameLayout) v.findViewById(R.id.autopark_private_property_message_layout);

        forwardWall = (TeslaLinearLayout) v.findViewById(R.id.autopark_forward_wall);
        reverseWall = (TeslaLinearLayout) v.findViewById(R.id.autopark_reverse_wall);

        autoparkStatusLabel = (TeslaTextView) v.findViewById(R.id.autopark_status_label);
        errorLabel = (TeslaTextView) v.findViewById(R.id.error_label);
        bottomLabel = (TeslaTextView) v.findViewById(R.id.bottom_label);

        // Set up animations
        forwardArrowEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        forwardArrowExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        reverseArrowEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        reverseArrowExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        forwardArrowEnterAnim.setAnimationListener(this);
        forwardArrowExitAnim.setAnimationListener(this);

        reverseArrowEnterAnim.setAnimationListener(this);
        reverseArrowExitAnim.setAnimationListener(this);

        forwardWallEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        forwardWallExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        reverseWallEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        reverseWallExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        forwardWallEnterAnim.setAnimationListener(this);
        forwardWallExitAnim.setAnimationListener(this);

        reverseWallEnterAnim.setAnimationListener(this);
        reverseWallExitAnim.setAnimationListener(this);

        forwardButtonEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        forwardButtonExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        reverseButtonEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        reverseButtonExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        forwardButtonEnterAnim.setAnimationListener(this);
        forwardButtonExitAnim.setAnimationListener(this);

        reverseButtonEnterAnim.setAnimationListener(this);
        reverseButtonExitAnim.setAnimationListener(this);

        statusLabelEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        statusLabelExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        statusLabelEnterAnim.setAnimationListener(this);
        statusLabelExitAnim.setAnimationListener(this);

        errorLabelEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        errorLabelExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        errorLabelEnterAnim.setAnimationListener(this);
        errorLabelExitAnim.setAnimationListener(this);

        bottomLabelEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        bottomLabelExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        bottomLabelEnterAnim.setAnimationListener(this);
        bottomLabelExitAnim.setAnimationListener(this);

        stopButtonEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        stopButtonExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        stopButtonEnterAnim.setAnimationListener(this);
        stopButtonExitAnim.setAnimationListener(this);

        retryButtonEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        retryButtonExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        retryButtonEnterAnim.setAnimationListener(this);
        retryButtonExitAnim.setAnimationListener(this);

        privatePropertyMessageEnterAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_in);
        privatePropertyMessageExitAnim =
                AnimationUtils.loadAnimation(getTeslaActivity(), R.anim.view_fade_out);

        privatePropertyMessageEnterAnim.setAnimationListener(this);
        privatePropertyMessageExitAnim.setAnimationListener(this);

        // Both direction buttons are entered as not held; the state callbacks read these entries
        // from the first transition onward.
        mButtonDepressed = new HashMap<TeslaButton, Boolean>();

        mButtonDepressed.put(forwardButton, Boolean.valueOf(false));
        mButtonDepressed.put(reverseButton, Boolean.valueOf(false));

        topDownVehicleImageView.setVehicleData(currentVehicleData, null);
        // Replaces the field's Handler with one bound to the thread running onCreateView. All
        // delayed move commands are posted to and removed from this instance.
        mHandler = new Handler();
        return v;
    }

    /**
     * Runs after onCreateView, so every view reference and the held-button map already exist.
     * Direction buttons get both a click listener (tap style) and a touch listener (dead-man
     * style).
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        signalHasData();
        setTitleText(R.string.autopark_title);
        forwardButton.setButtonColor(ButtonColor.BLUE_BUTTON);
        reverseButton.setButtonColor(ButtonColor.BLUE_BUTTON);
        forwardButton.setOnClickListener(this);
        reverseButton.setOnClickListener(this);
        forwardButton.setOnTouchListener(buttonTrackingListener);
        reverseButton.setOnTouchListener(buttonTrackingListener);
        stopButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        forwardButton.requestLayout();
        reverseButton.requestLayout();

        // The title image button shows the HomeLink icon, but its box stays hidden until a
        // delegate callback reports the service usable.
        getTeslaActivity().setTitleImageButtonImage(R.drawable.homelink);

        animateMobileHomeLinkButton(false);
        // Created last so the delegate's callbacks find the buttons wired and the held-button map
        // filled.
        initializeAutoparkManager();
    }

    /**
     * Implements the dead-man hold: pressing a direction button schedules its command, and any
     * release or cancel stops it.
     */
    private OnTouchListener buttonTrackingListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In tap style touches are ignored here and handled by onClick.
            if (usesDeadManStyle) {
                updateLastInteractionDate();
                int e = event.getAction();
                TeslaButton b = (TeslaButton) v;
                // On press the button is marked held, its delayed command is scheduled and the
                // other direction button is made unclickable until release.
                if (e == MotionEvent.ACTION_DOWN) {
                    /* Activate dead man style */
                    mButtonDepressed.put(b, Boolean.valueOf(true));
                    if (v.getId() == R.id.autopark_forward_button) {
                        startForwardAutopark();
                        reverseButton.setClickable(false);
                    } else if (v.getId() == R.id.autopark_reverse_button) {
                        startReverseAutopark();
                        forwardButton.setClickable(false);
                    }
                } else if (Arrays
                        .asList(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
                                MotionEvent.ACTION_POINTER_UP,
                                MotionEvent.ACTION_POINTER_2_UP).contains(e)) {
                    /* Deactivate dead man style */
                    mButtonDepressed.put(b, Boolean.valueOf(false));
                    // deadManSwitchReleased resets both held entries and makes both buttons
                    // clickable again, not only the one released. It also cancels any pending
                    // delayed command and notifies the manager.
                    deadManSwitchReleased();
                }

            }
            // Returning false lets the button keep processing the event, so pressed states and
            // click handling still run.
            return false;
        }
    };

    /**
     * Reached from onClick when the title image button's id matches; the manager does the sending
     * and reports errors back through the delegate.
     */
    private void triggerHomelink() {
        mAutoparkManager.sendHomeLinkCommand();
    }

    /**
     * Removes both pending move commands, whichever direction was scheduled.
     */
    private void stopDeadmanTimers() {
        mHandler.removeCallbacks(goForwardRunnable);
        mHandler.removeCallbacks(goReverseRunnable);
        deadmanTimerRunning = false;
    }

    /**
     * In dead-man style the command runs after DEADMAN_DELAY_MS; in tap style it is posted to run
     * at once on the main thread.
     */
    private void startForwardAutopark() {
        if (usesDeadManStyle) {
            // Clearing both runnables first means a quick reverse-then-forward press can never
            // leave the earlier reverse command pending.
            stopDeadmanTimers();
            deadmanTimerRunning = true;
            mHandler.postDelayed(goForwardRunnable, DEADMAN_DELAY_MS);
        } else {
            mHandler.post(goForwardRunnable);
        }
    }

    private void startReverseAutopark() {
        if (usesDeadManStyle) {
            stopDeadmanTimers();
            deadmanTimerRunning = true;
            mHandler.postDelayed(goReverseRunnable, DEADMAN_DELAY_MS);
        } else {
            mHandler.post(goReverseRunnable);
        }
    }

    /**
     * Stop sends the abort at once, without any delay and in either style.
     */
    private void abortAutopark() {
        executeAutoparkCommandAction(AutoparkAction.ATTEMPT_ABORT);
    }

    /**
     * Called on a touch release and also before any error dialog opens, so it runs in tap style
     * too. Button and map resets are unconditional, the timers are stopped only in dead-man style,
     * and the manager is always notified.
     */
    private void deadManSwitchReleased() {
        if (isDebug) {
            Log.i(TAG, "DeadManSwitchReleased");
        }

        forwardButton.setClickable(true);
        reverseButton.setClickable(true);

        mButtonDepressed.put(forwardButton, Boolean.valueOf(false));
        mButtonDepressed.put(reverseButton, Boolean.valueOf(false));

        if (usesDeadManStyle) {
            stopDeadmanTimers();
        }
        mAutoparkManager.performActionOnDeadManSwitchReleased();
    }

    /**
     * Maps an action to the matching manager call; NONE and any other value send nothing. Aborts
     * always pass false.
     */
    private void executeAutoparkCommandAction(AutoparkAction action) {
        if (action != AutoparkAction.NONE) {
            if (action == AutoparkAction.ATTEMPT_START_FORWARD) {
                mAutoparkManager.sendAutoparkForwardCommand();
            } else if (action == AutoparkAction.ATTEMPT_START_REVERSE) {
                mAutoparkManager.sendAutoparkReverseCommand();
            } else if (action == AutoparkAction.ATTEMPT_ABORT) {
                mAutoparkManager.sendAutoparkAbortCommand(false);
            }
        }
    }

    private void setUpStatusLabelWithText(String text) {
        autoparkStatusLabel.setText(text);
    }

    private void setUpErrorLabelWithText(String text) {
        errorLabel.setText(text);
    }

    private void setUpScreenBottomLabelWithText(String text) {
        bottomLabel.setText(text);
    }

    /**
     * These change only the enabled state; whether the buttons are visible is handled separately
     * by animateStartAutoparkButtons.
     */
    private void setUpForwardButtonAsEnabled(boolean on) {
        forwardButton.setEnabled(on);
    }

    private void setUpReverseButtonAsEnabled(boolean on) {
        reverseButton.setEnabled(on);
    }

    /**
     * Red marks the Stop button while the vehicle is preparing, moving, paused or aborting;
     * otherwise it is black.
     */
    private void setUpAbortButtonAsCritical(boolean on) {
        stopButton.setButtonColor(on ? ButtonColor.RED_BUTTON
                : ButtonColor.BLACK_BUTTON);
    }

    /**
     * result must not be null, since switching on a null enum throws NullPointerException.
     */
    private String getErrorLabelTextForAutoparkCheckResult(AutoparkCheckResult result) {
        Integer labelID = null;
        switch (result) {
            case AutoparkNotAvailable:
                labelID = R.string.autopark_label_error_unavailable;
                break;
            case AutoparkNotReady:
                labelID = R.string.autopark_label_error_not_ready;
                break;
            case AutoparkCarUpdateRequired:
                labelID = R.string.autopark_label_error_car_update_required;
                break;
            case AutoparkAppUpdateRequired:
                labelID = R.string.autopark_label_error_app_update_required;
                break;
            case AutoparkDisabled:
                labelID = R.string.autopark_label_error_mobile_autopark_disabled;
                break;
            case LocationServicesUnavailable:
                labelID = R.string.autopark_label_error_location_services_disabled;
                break;
            case PhoneLocationUnavailable:
                labelID = R.string.autopark_label_error_location_unavailable;
                break;
            case CarLocationUnavailable:
                labelID = R.string.autopark_label_error_car_location_unavailable;
                break;
            case DistanceTooGreat:
                labelID = R.string.autopark_label_error_too_far_from_vehicle;
                break;
            default:
                break;
        }
        // Results without a case leave labelID null and yield an empty string.
        return labelID == null ? "" : getString(labelID.intValue());
    }

    /**
     * Tap style always returns the key fob text. In dead-man style, active with a button held
     * gives the release message, and inactive with nothing held gives the usage message. Any other
     * mix gives "", for example not-ready while a button is held.
     */
    String getScreenBottomLableTextWithAutoparkActive(boolean autoparkActive) {
        Integer statusLabelTextResourceID = R.string.autopark_keyfob_label;
        if (usesDeadManStyle) {
            boolean isTracking =
                    mButtonDepressed.get(forwardButton)
                            || mButtonDepressed.get(reverseButton);
            if (autoparkActive && isTracking) {
                statusLabelTextResourceID = R.string.deadman_release_message;
            } else if (!autoparkActive && !isTracking) {
                statusLabelTextResourceID = R.string.deadman_usage_message;
            } else {
                statusLabelTextResourceID = null;
            }
        }
        return statusLabelTextResourceID == null ? ""
                : getString(statusLabelTextResourceID.intValue());
    }

    /**
     * Restarts the manager's connection; the delegate then moves the view into the connecting
     * state.
     */
    private void retryConnection() {
        if (isDebug) {
            Log.i(TAG, "User initiated connection retry");
        }
        connectToAutoparkService();
    }

    /**
     * Starts a fade only when the current visibility differs from the target; the visibility
     * itself changes in onAnimationStart or onAnimationEnd.
     */
    private void animatePrivatePropertyMessage(boolean on) {
        if (on && privatePropertyMessageLayout.getVisibility() != View.VISIBLE) {
            privatePropertyMessageLayout.startAnimation(privatePropertyMessageEnterAnim);
        } else if (!on && privatePropertyMessageLayout.getVisibility() != View.GONE) {
            privatePropertyMessageLayout.startAnimation(privatePropertyMessageExitAnim);
        }
    }

    /**
     * Does nothing once leaving. Otherwise it shows or hides the activity's full-screen overlay.
     */
    private void animateTakeOverImmediatelyView(boolean on) {
        if (mLeaving)
            return;
        if (on) {
            // Built in code: a centred vertical layout with the caution image above the panic
            // text.
            if (takeOverImmediatelyView == null) {
                TeslaLinearLayout innerViewLayout =
                        new TeslaLinearLayout(getTeslaActivity());
                innerViewLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                innerViewLayout.setOrientation(LinearLayout.VERTICAL);
                innerViewLayout.setGravity(Gravity.CENTER);

                TeslaImageView imageView = new TeslaImageView(getTeslaActivity());
                imageView.setImageResource(R.drawable.caution_sign);
                innerViewLayout.addView(imageView);

                TeslaTextView panicTextView = new TeslaTextView(getTeslaActivity());
                panicTextView.setText(R.string.autopark_panic_text);
                panicTextView.setTextColor(Color.WHITE);
                // The size uses TextView's default unit, scaled pixels.
                panicTextView.setTextSize(15);
                panicTextView.setGravity(Gravity.CENTER);
                panicTextView.setTypeface(TypefaceUtil.getTypeface(getTeslaActivity()
                        .getApplicationContext(), "fonts/Gotham-Medium.otf"));

                LinearLayout.LayoutParams textViewLayoutParams =
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                // The margins are in pixels: 50 on the left, top and right.
                textViewLayoutParams.setMargins(50, 50, 50, 0);
                panicTextView.setLayoutParams(textViewLayoutParams);

                innerViewLayout.addView(panicTextView);

                takeOverImmediatelyView = innerViewLayout;
            }

            // Every call with on set shows the overlay and vibrates again, even if the overlay is
            // already up.
            getTeslaActivity().showFullScreenOverlay(takeOverImmediatelyView);

            // Vibrate for 500 milliseconds
            Vibrator v = (Vibrator) getTeslaActivity().getSystemService(
                    Context.VIBRATOR_SERVICE);
            // A 500 ms vibration; the app needs the VIBRATE permission for this call.
            v.vibrate(500);
        } else {
            // Hiding also drops the cached view, so a later panic builds a fresh one.
            getTeslaActivity().hideFullScreenOverlay();
            takeOverImmediatelyView = null;
        }
    }

    /**
     * The arrow and wall methods below follow the same rule: a fade starts only when the
     * visibility differs, and the animation callbacks apply the final visibility.
     */
    private void animateForwardArrow(boolean on) {
        if (on && forwardArrow.getVisibility() != View.VISIBLE) {
            forwardArrow.startAnimation(forwardArrowEnterAnim);
        } else if (!on && forwardArrow.getVisibility() != View.GONE) {
            forwardArrow.startAnimation(forwardArrowExitAnim);
        }
    }

    private void animateReverseArrow(boolean on) {
        if (on && reverseArrow.getVisibility() != View.VISIBLE) {
            reverseArrow.startAnimation(reverseArrowEnterAnim);
        } else if (!on && reverseArrow.getVisibility() != View.GONE) {
            reverseArrow.startAnimation(reverseArrowExitAnim);
        }
    }

    /**
     * Sets visibility directly, with no fade. The text is replaced only when showing, so callers
     * may pass null when hiding; the error and bottom labels below work the same way.
     */
    private void animateStatusLabel(boolean on, String text) {
        if (on)
            setUpStatusLabelWithText(text);
        autoparkStatusLabel.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void animateErrorLabel(boolean on, String text) {
        if (on)
            setUpErrorLabelWithText(text);
        errorLabel.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void animateScreenBottomLabel(boolean on, String text) {
        if (on)
            setUpScreenBottomLabelWithText(text);

        bottomLabel.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void animateForwardWall(boolean on) {
        if (on && forwardWall.getVisibility() != View.VISIBLE) {
            forwardWall.startAnimation(forwardWallEnterAnim);
        } else if (!on && forwardWall.getVisibility() != View.GONE) {
            forwardWall.startAnimation(forwardWallExitAnim);
        }
    }

    private void animateReverseWall(boolean on) {
        if (on && reverseWall.getVisibility() != View.VISIBLE) {
            reverseWall.startAnimation(reverseWallEnterAnim);
        } else if (!on && reverseWall.getVisibility() != View.GONE) {
            reverseWall.startAnimation(reverseWallExitAnim);
        }
    }

    /**
     * Compares with showForwardReverse, which changes only when a button fade starts or ends, so
     * both buttons always fade together.
     */
    private void animateStartAutoparkButtons(boolean on) {
        if (on != showForwardReverse) {
            if (on) {
                forwardButton.startAnimation(forwardButtonEnterAnim);
                reverseButton.startAnimation(reverseButtonEnterAnim);
            } else {
                forwardButton.startAnimation(forwardButtonExitAnim);
                reverseButton.startAnimation(reverseButtonExitAnim);
            }
        }
    }

    /**
     * The flag is updated at once, so repeated calls with the same value start nothing until the
     * state really changes.
     */
    private void animateAbortAutoparkButton(boolean on) {
        if (on != showStop) {
            if (on) {
                stopButton.startAnimation(stopButtonEnterAnim);
            } else {
                stopButton.startAnimation(stopButtonExitAnim);
            }
            showStop = on;
        }
    }

    private void animateRetryButton(boolean on) {
        if (on != showRetry) {
            if (on) {
                retryButton.startAnimation(retryButtonEnterAnim);
            } else {
                retryButton.startAnimation(retryButtonExitAnim);
            }
            showRetry = on;
        }
    }

    /**
     * On shows the title button box with its image button, set visible without a slide; off
     * hides the whole box.
     */
    private void animateMobileHomeLinkButton(boolean on) {
        if (on) {
            setTitleButtonBoxVisible(true);
            showTitleImageButton(false);
        } else {
            setTitleButtonBoxVisible(false);
        }
    }

    /**
     * Starts from a generic message and replaces it for known error types. Several types share a
     * message, for example both send failures and a lost service all use the communication-failure
     * text.
     */
    private void displayAutoparkError(AutoparkError error) {
        int alertTitleRid = R.string.autopark_error_title;
        int alertMessageRid = R.string.autopark_error_generic_message;
        int alertActionButtonRid = R.string.autopark_error_negative_action_button;
        switch (error) {
            case CAR_UPDATE_REQUIRED:
                alertMessageRid = R.string.autopark_error_car_update_required;
                break;
            case APP_UPDATE_REQUIRED:
                alertMessageRid = R.string.autopark_error_app_update_required;
                break;
            case PLUGGED_IN:
                alertMessageRid = R.string.autopark_error_plugged_in_message;
                break;
            case KEYFOB_NOT_PRESENT:
                alertMessageRid = R.string.autopark_error_keyfob_not_present;
                break;
            case TOO_FAR_FROM_VEHICLE:
                alertMessageRid = R.string.autopark_error_too_far_from_vehicle;
                break;
            case PHONE_LOCATION_UNAVAILABLE:
                alertMessageRid = R.string.autopark_error_location_unavailable;
                break;
            case CAR_LOCATION_UNAVAILABLE:
                alertMessageRid = R.string.autopark_error_car_location_unavailable;
                break;
            case LOCATION_SERVICES_DISABLED:
                alertMessageRid = R.string.autopark_error_location_services_disabled;
                break;
            case SERVICE_DISCONNECTED:
                alertMessageRid = R.string.autopark_error_communication_failure;
                break;
            case ABORT_FAILED:
                alertMessageRid = R.string.autopark_error_abort_failed;
                break;
            case STOP_TIMEOUT_EXCEEDED:
                alertMessageRid = R.string.autopark_error_abort_autopark_connection_error;
                break;
            case NOT_IN_PARK:
                alertMessageRid = R.string.autopark_error_not_in_park;
                break;
            case PUBLIC_ROAD:
                alertMessageRid = R.string.autopark_error_public_road;
                break;
            case TWELVE_VOLT_BATTERY:
                alertMessageRid = R.string.autopark_error_twelve_volt_battery;
                break;
            case PARK_SENSOR_FAULT:
                alertMessageRid = R.string.autopark_error_park_sensor_fault;
                break;
            case WAKE_UP_TIMEOUT:
            // Both timeouts fall through to the wake-up timeout message, which AUTOPARK_NOT_READY
            // below also uses.
            case NOT_STARTED_TIMEOUT:
                alertMessageRid = R.string.autopark_error_wake_up_timeout;
                break;
            case MOBILE_AUTOPARK_DISABLED:
                alertMessageRid = R.string.autopark_error_mobile_autopark_disabled;
                break;
            case KEYFOB_BATTERY_LOW:
                alertMessageRid = R.string.autopark_error_keyfob_battery_low;
                break;
            case AUTOPARK_NOT_READY:
                alertMessageRid = R.string.autopark_error_wake_up_timeout;
                break;
            case MOVING_COMMAND_FAILED_TO_SEND:
                alertMessageRid = R.string.autopark_error_communication_failure;
                break;
            case ABORT_COMMAND_FAILED_TO_SEND:
                alertMessageRid = R.string.autopark_error_abort_failed;
                break;
            case AUTOPARK_UNAVAILABLE:
                alertMessageRid = R.string.autopark_error_unavailable;
                break;
            default:
                break;
        }
        // Releases the dead-man switch and marks a dialog as open before the dialog is shown.
        resetButtonStatusAndReleaseDeadmanSwitchOnDialogOpen();
        TeslaDialog.showOneButtonDialog(getTeslaActivity(), alertTitleRid,
                alertMessageRid, alertActionButtonRid);
    }

    /**
     * Same pattern for HomeLink: generic text unless mapped; phone and car location failures share
     * one message.
     */
    private void displayHomelinkError(HomelinkError error) {
        int alertTitleRid = R.string.homelink_error_title;
        int alertMessageRid = R.string.homelink_error_generic_message;
        int alertActionButtonRid = R.string.homelink_error_negative_action_button;
        switch (error) {
            case TOO_FAR_FROM_VEHICLE:
                alertMessageRid = R.string.homelink_error_too_far_from_vehicle;
                break;
            case PHONE_LOCATION_UNAVAILABLE:
                alertMessageRid = R.string.homelink_error_location_unavailable;
                break;
            case CAR_LOCATION_UNAVAILABLE:
                alertMessageRid = R.string.homelink_error_location_unavailable;
                break;
            case LOCATION_SERVICES_DISABLED:
                alertMessageRid = R.string.homelink_error_location_services_disabled;
                break;
            case SERVICE_DISCONNECTED:
                alertMessageRid = R.string.homelink_error_communication_failure;
                break;
            case NO_HOMELINK_NEARBY:
                alertMessageRid = R.string.homelink_error_no_homelink_nearby;
                break;
            case COMMAND_FAILED_TO_SEND:
                alertMessageRid = R.string.homelink_error_communication_failure;
                break;
            case MOBILE_HOMELINK_DISABLED:
                alertMessageRid = R.string.homelink_error_mobile_homelink_disabled;
                break;
            case HOMELINK_UNAVAILABLE:
                alertMessageRid = R.string.homelink_error_mobile_homelink_unavailable;
                break;
            default:
                break;
        }
        resetButtonStatusAndReleaseDeadmanSwitchOnDialogOpen();
        TeslaDialog.showOneButtonDialog(getTeslaActivity(), alertTitleRid,
                alertMessageRid, alertActionButtonRid);
    }

    /**
     * A callback for the activity to passes us data when it becomes available
     */
    @Override
    public void update(long vehicleId, ITeslaService.Stub teslaService) {
        // The base class handles the update first, even while leaving.
        super.update(vehicleId, teslaService);

        if (mLeaving || getTeslaActivity() == null) {
            return;
        }

        // Acts only after refreshToken raised the flag. The flag is cleared before anything else,
        // so a request is served at most once, even if the service turns out to be null below.
        if (getTeslaActivity().getIsExecutingAutoparkCheck()) {
            getTeslaActivity().setIsExecutingAutoparkCheck(false);

            if (teslaService == null) {
                return;
            }

            syncRequiredAutoparkData();

            VehicleData vehicleData;
            try {
                vehicleData = teslaService.getVehicleData(getCurrentVehicleId());
                String token = vehicleData.token;
                // A null token leaves the manager's current token in place.
                if (token != null) {
                    if (mAutoparkManager != null) {
                        mAutoparkManager.updateToken(token);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to get autopark data");
            }
        }
    }

    /**
     * Handle all click events for the autopark-related elements
     * 
     * @param v The touched element.
     */
    @Override
    public void onClick(View v) {
        // Every click counts as user interaction. In dead-man style, clicks on the direction
        // buttons do nothing, because touches already started the move.
        updateLastInteractionDate();
        if (v.getId() == R.id.autopark_forward_button) {
            if (!usesDeadManStyle) {
                startForwardAutopark();
            }
        } else if (v.getId() == R.id.autopark_reverse_button) {
            if (!usesDeadManStyle) {
                startReverseAutopark();
            }
        } else if (v.getId() == R.id.autopark_stop_button) {
            abortAutopark();
        } else if (v.getId() == R.id.title_image_button) {
            triggerHomelink();
        } else if (v.getId() == R.id.retry_button) {
            retryConnection();
        }
    }

    /**
     * Enter animations make their view visible as the fade starts, so the fade-in can be seen; the
     * button and retry flags are set here too.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (animation.equals(forwardArrowEnterAnim)) {
            forwardArrow.setVisibility(View.VISIBLE);
        } else if (animation.equals(forwardWallEnterAnim)) {
            forwardWall.setVisibility(View.VISIBLE);
        } else if (animation.equals(forwardButtonEnterAnim)) {
            forwardButton.setVisibility(View.VISIBLE);
            // Either button's enter animation sets showForwardReverse, since the two fade
            // together.
            showForwardReverse = true;
        } else if (animation.equals(reverseArrowEnterAnim)) {
            reverseArrow.setVisibility(View.VISIBLE);
        } else if (animation.equals(reverseWallEnterAnim)) {
            reverseWall.setVisibility(View.VISIBLE);
        } else if (animation.equals(reverseButtonEnterAnim)) {
            reverseButton.setVisibility(View.VISIBLE);
            showForwardReverse = true;
        } else if (animation.equals(privatePropertyMessageEnterAnim)) {
            privatePropertyMessageLayout.setVisibility(View.VISIBLE);
        } else if (animation.equals(statusLabelEnterAnim)) {
            autoparkStatusLabel.setVisibility(View.VISIBLE);
        } else if (animation.equals(bottomLabelEnterAnim)) {
            bottomLabel.setVisibility(View.VISIBLE);
        } else if (animation.equals(errorLabelEnterAnim)) {
            errorLabel.setVisibility(View.VISIBLE);
        } else if (animation.equals(stopButtonEnterAnim)) {
            stopButton.setVisibility(View.VISIBLE);
            showStop = true;
        } else if (animation.equals(retryButtonEnterAnim)) {
            retryButton.setVisibility(View.VISIBLE);
            showRetry = true;
        }
    }

    /**
     * Exit animations hide their view only after the fade-out has finished, then clear the
     * matching show flag.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(forwardArrowExitAnim)) {
            forwardArrow.setVisibility(View.GONE);
        } else if (animation.equals(forwardWallExitAnim)) {
            forwardWall.setVisibility(View.GONE);
        } else if (animation.equals(forwardButtonExitAnim)) {
            forwardButton.setVisibility(View.GONE);
            showForwardReverse = false;
        } else if (animation.equals(reverseArrowExitAnim)) {
            reverseArrow.setVisibility(View.GONE);
        } else if (animation.equals(reverseWallExitAnim)) {
            reverseWall.setVisibility(View.GONE);
        } else if (animation.equals(reverseButtonExitAnim)) {
            reverseButton.setVisibility(View.GONE);
            showForwardReverse = false;
        } else if (animation.equals(privatePropertyMessageExitAnim)) {
            privatePropertyMessageLayout.setVisibility(View.GONE);
        } else if (animation.equals(statusLabelExitAnim)) {
            autoparkStatusLabel.setVisibility(View.GONE);
        } else if (animation.equals(bottomLabelExitAnim)) {
            bottomLabel.setVisibility(View.GONE);
        } else if (animation.equals(errorLabelExitAnim)) {
            errorLabel.setVisibility(View.GONE);
        } else if (animation.equals(stopButtonExitAnim)) {
            stopButton.setVisibility(View.GONE);
            showStop = false;
        } else if (animation.equals(retryButtonExitAnim)) {
            retryButton.setVisibility(View.GONE);
            showRetry = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Reads the last logged-in user from the "login.prefs" preferences, defaulting to an empty
     * string, and builds the manager with the delegate, location helper, arguments and a new
     * main-thread Handler.
     */
    void initializeAutoparkManager() {
        SharedPreferences pref = teslaActivity.getSharedPreferences(
                "login.prefs",
                Context.MODE_PRIVATE);
        String user = pref.getString("LoginActivity.lastLoggedInUserPref", "");
        mAutoparkManager = new AutoparkManager(mAutoparkManagerDelegate,
                getLocationUtil(),
                currentVehicleData, currentLocationData, user, new Handler(),
                getTeslaActivity());
    }

    private void connectToAutoparkService() {
        mAutoparkManager.connectToAutoparkService(false);
    }

    /**
     * Location updates run only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        getLocationUtil().stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the foreground assumes any earlier dialog has been dismissed.
        haveOpenDialogs = false;
        getLocationUtil().startLocationUpdates();
    }

    /**
     * The back button is always hidden; the argument only enables or disables the left title
     * button.
     */
    void showEnableBackButton(boolean enabled) {
        teslaActivity.showBackButton(false);
        teslaActivity.setLeftTitleButtonEnabled(enabled);
    }

    /**
     * Used before every error dialog, so that no direction button stays marked as held while the
     * dialog is up.
     */
    void resetButtonStatusAndReleaseDeadmanSwitchOnDialogOpen() {
        deadManSwitchReleased();
        haveOpenDialogs = true;
    }

    public boolean hasOpenDialogs() {
        return haveOpenDialogs;
    }
}
