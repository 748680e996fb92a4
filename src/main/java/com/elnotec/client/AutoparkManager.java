/*
 * Runs one remote-parking and HomeLink session with a vehicle over a websocket. It turns incoming
 * status, location, heartbeat, command-result and error messages into events for a state machine,
 * and uses that machine's willEnterState/didEnterState/didExitState callbacks to drive the view
 * delegate, the timers and the command bookkeeping. User actions (forward, reverse, abort,
 * HomeLink trigger, dead-man switch release) are first gated by ready checks built from the last
 * reported autopark state, the car and phone locations and the phone's accuracy. Each action is
 * then serialized to JSON and sent on a single-thread executor. Shared state includes the current
 * autopark state, at most one tracked autopark command and one HomeLink command (EMPTY when none),
 * and timers on one scheduled executor that keep the app heartbeat and the pause, stop, command
 * and status-wait timeouts. Usage metrics build up in an experience log with one entry per
 * maneuver, which sendAutoparkExperienceLog sends.
 */
package com.elnotec.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.elnotec.data.AutoparkExperienceLog;
import com.elnotec.data.AutoparkManeuverLog;
import com.elnotec.data.DataEnums;
import com.elnotec.data.LocationData;
import com.elnotec.data.VehicleData;
import com.elnotec.data.ws.AutoparkCommandAbort;
import com.elnotec.data.ws.AutoparkCommandForward;
import com.elnotec.data.ws.AutoparkCommandResult;
import com.elnotec.data.ws.AutoparkCommandReverse;
import com.elnotec.data.ws.AutoparkErrorResult;
import com.elnotec.data.ws.AutoparkHeartbeatApp;
import com.elnotec.data.ws.AutoparkHeartbeatCar;
import com.elnotec.data.ws.AutoparkStatus;
import com.elnotec.data.ws.CommandRequest;
import com.elnotec.data.ws.Goodbye;
import com.elnotec.data.ws.Hello;
import com.elnotec.data.ws.HomeLinkCommandResult;
import com.elnotec.data.ws.HomeLinkCommandTrigger;
import com.elnotec.data.ws.HomeLinkStatus;
import com.elnotec.data.ws.LocationStatus;
import com.elnotec.data.ws.Message;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.util.BuildUtils;
import com.elnotec.util.LocationUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;

/**
 * Serves as the state machine's delegate and as the phone-location listener, so both kinds of
 * callback end up reading and changing the same fields below.
 */
public class AutoparkManager implements AutoparkStateMachineDelegate, LocationUtil.LocationUtilListener {

    private static final String TAG = AutoparkManager.class.getSimpleName();
    private static final String PROD_URI = "wss://streaming.vn.vehicle-service.example/connect/%s";
    private static final String DEV_URI = "wss://streaming.dev.vehicle-service.example/connect/%s";

    /**
     * Sentinel for "no command in flight", compared by identity (== / !=) throughout. Its command
     * is null, so every instanceof test on it is false. Fields that hold it are therefore never
     * null.
     */
    private static final CommandRequest EMPTY = new CommandRequest(null, true);
    /**
     * Static and shared by every instance. Each constructor sets its naming strategy again before
     * sendAutoparkExperienceLog uses it.
     */
    private static final ObjectMapper metricsMapper = new ObjectMapper();
    /**
     * The same 150 m limits apply to both the autopark and the HomeLink checks. Distance is tested
     * before accuracy.
     */
    private static final float MAX_AUTOPARK_DISTANCE = 150; // in meters
    private static final float MAX_AUTOPARK_ACCURACY = 150; // in meters
    /**
     * Counts retries, not attempts. With 3, a session makes at most four connection attempts
     * before FailedToConnectToWebSocket is fired.
     */
    private static final int MAX_CONNECTION_RETRIES = 3;

    private final LocationUtil mLocationUtil;
    private WebsocketClient mWebsocketClient;
    private final AutoparkStateManager mAutoparkStateMachine;
    private final Context mContext;
    private final ITeslaService mService;
    private ScheduledThreadPoolExecutor mExecutor;
    private ExecutorService mCommandExecutor;
    private AutoparkManagerDelegate mAutoparkCallback;
    /**
     * Each timer field is null when its timer is not running, because the stop methods null it
     * after cancelling. receiveHeartbeat and the AutoparkResuming branch rely on that null test.
     */
    private ScheduledFuture<?> heartbeatTimer;
    private ScheduledFuture<?> autoparkPauseTimer;
    private ScheduledFuture<?> autoparkStopTimer;
    private ScheduledFuture<?> issuedCommandTimer;
    private ScheduledFuture<?> initialStatusReceiptTimer;
    private ScheduledFuture<?> nextVehicleStatusUpdateTimer;
    private long mConnectionStartedTime;
    public static final String CMD_REVERSE = "autopark:cmd_reverse";
    public static final String CMD_FORWARD = "autopark:cmd_forward";
    public static final String CMD_ABORT = "autopark:cmd_abort";
    public static final String CMD_TRIGGER = "homelink:cmd_trigger";

    /**
     * Defaults used until a hello message supplies positive values. STOP_TIMEOUT_MS also sets the
     * issued-command timeout.
     */
    private long PAUSE_TIMEOUT_MS = 2000;
    private long STOP_TIMEOUT_MS = 10000;
    private long HEARTBEAT_FREQUENCY_MS = 500;

    private final VehicleData mVehicleData;
    private final String mUsername;
    private Handler mHandler;
    /**
     * Null means no usable state is known yet, or the session was disconnected.
     * getAutoparkCheckResult maps null to AutoparkNotAvailable.
     */
    private DataEnums.AutoparkState mCurrentAutoparkState;

    /**
     * Set from the constructor's location data and replaced by each LocationStatus message. Null
     * makes both ready checks report CarLocationUnavailable.
     */
    private Location mCurrentCarLocation;
    private AutoparkExperienceLog currentExperienceLog;
    private AutoparkManeuverLog currentManeuverLog;
    private int connectionRetryAttempts = 0;

    /**
     * Only one autopark command and one HomeLink command are tracked at a time. A new request
     * replaces the old one, and results, timeouts and state changes put EMPTY back.
     */
    private CommandRequest mActiveAutoparkCommandRequest = EMPTY;
    private CommandRequest mActiveHomeLinkCommandRequest = EMPTY;
    /**
     * Set only by HomeLinkStatus messages. Until one arrives, the HomeLink check reports
     * NoHomeLinkNearby.
     */
    private boolean mIsHomeLinkNearby = false;
    private boolean isDebug = false;


    public AutoparkManager(AutoparkManagerDelegate delegate, LocationUtil locationUtil,
            VehicleData vehicleData, LocationData locationData, String username, Handler handler,
            TeslaActivity context) {
        mAutoparkCallback = delegate;
        mLocationUtil = locationUtil;
        // One thread runs every timer task, so they never overlap one another. A separate single
        // thread performs the websocket sends in the order they are queued.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mCommandExecutor = Executors.newFixedThreadPool(1);
        mHandler = handler;
        mContext = context;
        mService = context.getTeslaService();

        mVehicleData = vehicleData;
        mUsername = username;

        // Makes the metrics map use snake_case keys, so a field such as connectionTimeMs is
        // emitted as connection_time_ms.
        metricsMapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        isDebug = BuildUtils.isDebug(mContext);

        connectionRetryAttempts = 0;

        // A known state is taken over from the vehicle data unless it is one of the three ready
        // states. Those leave the field null, so starting a maneuver stays refused until a live
        // status message sets the state.
        if (vehicleData != null && context.isAutoparkStateKnown(vehicleData) && !Arrays.asList(
                DataEnums.AutoparkState.READY, DataEnums.AutoparkState.FORWARD_READY,
                DataEnums.AutoparkState.REVERSE_READY)
                .contains(vehicleData.getAutoparkState())) {
            mCurrentAutoparkState = vehicleData.getAutoparkState();
        } else {
            mCurrentAutoparkState = null;
        }

        // The car location is kept only when both coordinates are present.
        if (locationData != null && locationData.latitude != null && locationData.longitude != null) {
            mCurrentCarLocation = new Location("");
            mCurrentCarLocation.setLatitude(locationData.latitude.floatValue());
            mCurrentCarLocation.setLongitude(locationData.longitude.floatValue());
        }

        currentExperienceLog = new AutoparkExperienceLog(mUsername,
                vehicleData != null ? vehicleData.vehicleId : null);

        mAutoparkStateMachine = new AutoparkStateManager(this, mHandler);

        // The machine is activated with InitialScreenOpen before the first event is fired. A later
        // transition into InitialScreenOpen is what makes didEnterState connect.
        mAutoparkStateMachine.setInitialState(APState.InitialScreenOpen);
        mAutoparkStateMachine.activateStateMachine();

        mAutoparkStateMachine.fireEvent(APEvent.StartedScreenOpen,null);
    }

    /**
     * Only builds the client. connectToAutoparkService attaches connectionHandler and opens the
     * connection.
     */
    void createWebsocketConnection(){
        String uri = System.getProperty("com.elnotec.streaming.url", BuildUtils.isDebug(mContext) ? DEV_URI : PROD_URI);
        // Requires mVehicleData to be non-null. Without the property, debug builds connect to DEV_URI.
        mWebsocketClient = new WebsocketClient(uri, mVehicleData.vehicleId, mVehicleData.token, mUsername, mHandler, mContext);
    }

    /**
     * Websocket callbacks. Each one turns a connection outcome or an incoming message into a
     * state-machine event or a handler call.
     */
    private final WebsocketClient.WebsocketClientCallback connectionHandler = new WebsocketClient.WebsocketClientCallback() {

        @Override
        public void connectedWithStatus(boolean isConnected, int statusCode) {
            if (isConnected) {
                if (isDebug) {
                    Log.i(TAG, String.format("Connected to websocket in %s ms", System.currentTimeMillis() - mConnectionStartedTime));
                }
                mAutoparkStateMachine.fireEvent(APEvent.BecameConnectedToWebSocket,null);
            } else {
                // Trace with 3 retries: the first three failures raise the counter from 0 to 3 and
                // retry. The fourth finds 3 < 3 false and fails the connection. The counter is
                // reset only when the session reaches Disconnected.
                if (connectionRetryAttempts < MAX_CONNECTION_RETRIES) {
                    connectionRetryAttempts++;
                    if (isDebug) {
                        Log.i(TAG, String.format("Failed to connect with code %s. Retry %s/%s",
                                statusCode, connectionRetryAttempts, MAX_CONNECTION_RETRIES));
                    }
                    if (statusCode == 401) {
                        // unauthorized: request a fresh token and drop this client
                        mAutoparkCallback.refreshToken();
                        // After the client is dropped, nothing here reconnects. updateToken does
                        // that, and because the client is now null, the reconnect builds a new one
                        // with the refreshed token.
                        mWebsocketClient.removeCallback();
                        mWebsocketClient = null;
                    } else {
                        connectToAutoparkService(true); // pass in true, so we don't set state back to connecting.
                    }
                } else {
                    Log.i(TAG,"Connection retries exhausted to websocket URL");
                    mAutoparkStateMachine.fireEvent(APEvent.FailedToConnectToWebSocket,null);
                }
            }
        }

        @Override
        public void onReceive(Message message) {
            // Each recognised message type goes to its own handler. Any other message is logged
            // and dropped.
            if (message instanceof AutoparkStatus) {
                handleAutoparkStatus((AutoparkStatus) message);
            } else if (message instanceof AutoparkCommandResult) {
                handleCommandReceived((AutoparkCommandResult) message);
            } else if (message instanceof AutoparkHeartbeatCar) {
                receiveHeartbeat((AutoparkHeartbeatCar) message);
            } else if (message instanceof AutoparkErrorResult) {
                handleAutoparkError((AutoparkErrorResult) message);
            } else if (message instanceof HomeLinkStatus) {
                handleHomeLinkStatus((HomeLinkStatus) message);
            } else if (message instanceof HomeLinkCommandResult) {
                handleHomeLinkResult((HomeLinkCommandResult) message);
            } else if (message instanceof LocationStatus) {
                handleAutoparkLocationUpdate((LocationStatus) message);
            } else {
                Log.e(TAG, "Failed to handle unexpected message!:" + message);
            }
        }

        @Override
        public void onPongResponse(int rtt) {
            // Round-trip times of websocket pings are kept in the experience log.
            if (currentExperienceLog != null) {
                currentExperienceLog.addPingPongTime(rtt);
            }
        }

        @Override
        public void onMessageFailure(Exception e) {
            Log.e(TAG, "Message failed to send with error:" + e.getMessage());
            // A failed send is tied to whichever request is in flight. An active abort gives
            // ABORT_COMMAND_FAILED_TO_SEND, any other active autopark command gives
            // MOVING_COMMAND_FAILED_TO_SEND, and an active HomeLink command adds its own error.
            // With both active, both errors are reported.
            boolean protocolFailure = true;
            if(mActiveAutoparkCommandRequest != EMPTY){
                protocolFailure = false;
                if(mActiveAutoparkCommandRequest.command instanceof AutoparkCommandAbort){
                    mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.ABORT_COMMAND_FAILED_TO_SEND);
                }else{
                    mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.MOVING_COMMAND_FAILED_TO_SEND);
                }
                if(currentManeuverLog != null){
                    currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.command_failed_to_send;
                    resetCurrentManeuverLog();
                }
            }

            if(mActiveHomeLinkCommandRequest != EMPTY){
                protocolFailure = false;
                mAutoparkCallback.didEncounterMobileHomeLinkErrorWithType(DataEnums.HomelinkError.COMMAND_FAILED_TO_SEND);
            }

            // When no command was in flight, the failure is treated as a lost connection rather
            // than a failed command.
            if(protocolFailure) {
                mAutoparkStateMachine.fireEvent(APEvent.BecameDisconnectedFromWebSocket, null);
            }else{
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkCommandSendingFailed, null);

            }
        }

        @Override
        public void closedWithReason(String reason) {
            // the websocket was connected, but lost the connection for some reason:
            if (isDebug) {
                Log.i(TAG, "Connection closed: " + reason);
            }
            // The close reason travels to didEnterState(Disconnected). Only "user_initiated" stops
            // an in-flight command from being reported as SERVICE_DISCONNECTED there.
            mAutoparkStateMachine.fireEvent(APEvent.BecameDisconnectedFromWebSocket,reason);
        }

        @Override
        public void onHello(Hello message) {
            // A pause or stop timeout or heartbeat frequency of zero or less in the hello keeps the
            // current value. New values only take effect when a timer is next started.
            PAUSE_TIMEOUT_MS = message.autopark.autopark_pause_timeout > 0 ? message.autopark.autopark_pause_timeout : PAUSE_TIMEOUT_MS;
            STOP_TIMEOUT_MS = message.autopark.autopark_stop_timeout > 0 ? message.autopark.autopark_stop_timeout : STOP_TIMEOUT_MS;
            HEARTBEAT_FREQUENCY_MS = message.autopark.heartbeat_frequency > 0 ? message.autopark.heartbeat_frequency : HEARTBEAT_FREQUENCY_MS;

            if (isDebug) {
                Log.i(TAG, String.format("Got hello: pause %s, stop %s, freq: %s",
                        PAUSE_TIMEOUT_MS, STOP_TIMEOUT_MS, HEARTBEAT_FREQUENCY_MS));
            }
        }

        @Override
        public void onGoodbye(Goodbye message) {
            // A server goodbye is handled like a dropped connection, and its reason is passed on.
            mAutoparkStateMachine.fireEvent(APEvent.BecameDisconnectedFromWebSocket, message.reason);
        }
    };

    /**
     * Pass false for a fresh connection, which moves the machine to connecting first. Pass true
     * for retries and token refreshes, which skip that event. Each call attaches the callback,
     * connects and counts one connect in the experience log.
     */
    public void connectToAutoparkService(boolean shouldRetry) {
        if (!shouldRetry) {
            mAutoparkStateMachine.fireEvent(APEvent.StartedConnectingToWebSocket, null);
        }
        if (mWebsocketClient == null) {
            createWebsocketConnection();
        }
        mWebsocketClient.addCallback(connectionHandler);
        mWebsocketClient.connect();
        // The start time is taken after connect() and again on every retry. The connection time
        // that didExitState records is therefore measured from the last attempt.
        mConnectionStartedTime = System.currentTimeMillis();
        if (currentExperienceLog != null) currentExperienceLog.numberOfConnects++;
    }

    public void disconnectFromAutoparkService() {
        // This close reason is what didEnterState(Disconnected) recognises as user-initiated.
        if (mWebsocketClient != null) mWebsocketClient.close("user_initiated");
    }

    /**
     * Stamps the screen close time and sends the whole experience log, wrapped under the key
     * "autopark_experience", through the service. Failures are only logged. Calling it again
     * stamps a new close time and sends the log again.
     */
    public void sendAutoparkExperienceLog() {
        if (currentExperienceLog != null) {
            currentExperienceLog.setScreenCloseTime(new Date());
            try {
                // Jackson converts the log bean to a plain map using metricsMapper's snake_case
                // naming.
                Map<String,Object> loggingEntryMap = metricsMapper.convertValue(currentExperienceLog, Map.class);
                Map<String,Object> wrapper = new HashMap();
                wrapper.put("autopark_experience",loggingEntryMap);
                mService.sendStatisticLoggingEntries(wrapper);
                if (isDebug) {
                    Log.i(TAG,"Sending metrics:" + wrapper.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to send metrics", e);
            }
        }
    }

    /**
     * Starts a new maneuver entry from the last known car position. The entry reaches the
     * experience log only through resetCurrentManeuverLog.
     */
    void createManueverEntry(){
        // 91 and 181 lie outside the valid latitude (±90) and longitude (±180) ranges. They remain
        // only when no car location is known.
        double latitude = 91.0;
        double longitude = 181.0;

        if (mCurrentCarLocation !=null){
            latitude =  mCurrentCarLocation.getLatitude();
            longitude = mCurrentCarLocation.getLongitude();
        }

        currentManeuverLog = new AutoparkManeuverLog(new Date(), latitude, longitude);
    }

    public void sendAutoparkForwardCommand() {
        // The entry is created and typed before the ready check, so a refused attempt also leaves
        // an open forward entry.
        createManueverEntry();
        currentManeuverLog.type = AutoparkManeuverLog.ManeuverType.forward;
        if (vehicleCanStartForwardAutopark()) {
            AutoparkCommandForward forwardCmd = new AutoparkCommandForward();
            // Phone coordinates are attached only when a last known location exists. Otherwise the
            // command's latitude and longitude are left unset.
            Location phoneLocation = mLocationUtil.getLastKnownLocation();
            if (phoneLocation != null) {
                forwardCmd.latitude = phoneLocation.getLatitude();
                forwardCmd.longitude = phoneLocation.getLongitude();
            }
            if (isDebug) {
                Log.i(TAG, "Sending Forward Autopark Command");
            }
            // Order matters: the command becomes the active request before the timeout starts, and
            // the state-machine event comes last.
            sendAutoparkCommandRequest(forwardCmd,false);
            startIssuedCommandTimer();
            mAutoparkStateMachine.fireEvent(APEvent.ForwardAutoparkCommandExecuted,null);
        } else {
            // The refusal is reported with the error mapped from the current check result. The
            // failure event is not fired while an abort is pending, so the abort flow is not
            // disturbed.
            mAutoparkCallback.didEncounterAutoparkErrorWithType(getAutoparkErrorForCheckResult(getAutoparkCheckResult()));
            if(!abortAutoparkCommandIsActive()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkMovingCommandFailed, null);
            }
        }
    }

    public void sendAutoparkReverseCommand() {
        createManueverEntry();
        currentManeuverLog.type = AutoparkManeuverLog.ManeuverType.reverse;
        // Passes when the car reports READY or REVERSE_READY and the ready check passes or reports
        // only LowAccuracy.
        if (vehicleCanStartReverseAutopark()) {
            AutoparkCommandReverse reverseCmd = new AutoparkCommandReverse();

            Location phoneLocation = mLocationUtil.getLastKnownLocation();
            reverseCmd.latitude = phoneLocation.getLatitude();
            reverseCmd.longitude = phoneLocation.getLongitude();
            if (isDebug) {
                Log.i(TAG, "Sending Reverse Autopark Command");
            }
            sendAutoparkCommandRequest(reverseCmd,false);
            startIssuedCommandTimer();
            mAutoparkStateMachine.fireEvent(APEvent.ReverseAutoparkCommandExecuted,null);

        } else {
            mAutoparkCallback.didEncounterAutoparkErrorWithType(getAutoparkErrorForCheckResult(getAutoparkCheckResult()));
            if(!abortAutoparkCommandIsActive()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkMovingCommandFailed, null);
            }
        }
    }

    public void sendAutoparkAbortCommand(boolean shouldFailSilently) {
        AutoparkCommandAbort abortCmd = new AutoparkCommandAbort();
        if (isDebug) {
            Log.i(TAG, "Sending Abort Command");
        }
        // With shouldFailSilently true, a rejection of this abort is not shown to the user by
        // handleCommandReceived, although the state-machine failure event still fires.
        sendAutoparkCommandRequest(abortCmd,shouldFailSilently);
        startIssuedCommandTimer();
        mAutoparkStateMachine.fireEvent(APEvent.AbortAutoparkCommandExecuted,null);
    }

    public void sendHomeLinkCommand() {
        // HomeLink can be triggered only when its check passes or reports only LowAccuracy.
        if (mobileHomeLinkIsReady()) {
            HomeLinkCommandTrigger homeLinkCommand = new HomeLinkCommandTrigger();
            Location phoneLocation = mLocationUtil.getLastKnownLocation();
            homeLinkCommand.latitude = phoneLocation.getLatitude();
            homeLinkCommand.longitude = phoneLocation.getLongitude();
            if (isDebug) {
                Log.i(TAG, "Sending HomeLink Command");
            }
            sendHomeLinkCommand(homeLinkCommand,false);
            // HomeLink commands use the same issued-command timeout as autopark commands. That
            // timeout reports the HomeLink error first when both kinds are in flight.
            startIssuedCommandTimer();
        } else {
            mAutoparkCallback.didEncounterMobileHomeLinkErrorWithType(getHomeLinkErrorForCheckResult(getMobileHomeLinkCheckResult()));
        }
    }

    /**
     * Aborts a forward or reverse command in flight unless the machine is already in
     * AutoparkPanic. Otherwise it re-maps the last known autopark state to an event.
     */
    public void performActionOnDeadManSwitchReleased(){
        if(isDebug){
            Log.i(TAG,"performActionOnDeadManSwitchReleased");
        }
        if(movingAutoparkCommandIsActive() && mAutoparkStateMachine.getCurrentState()!= APState.AutoparkPanic) {
            sendAutoparkAbortCommand(false);
        }else{
            fireStateMachineEventBasedOnCurrentAutoparkState();
        }
        // The app heartbeat stops in every case once the switch is released.
        stopHeartbeatTimer();
    }

    /**
     * Returns the first failing check, in this order: autopark already in progress, state (unknown
     * or unavailable, car update, app update, disabled, standby, aborting), car location, location
     * services, phone location, distance, and finally accuracy.
     */
    public DataEnums.AutoparkCheckResult getAutoparkCheckResult() {
        DataEnums.AutoparkCheckResult result;
        Location phoneLocation = mLocationUtil.getLastKnownLocation();
        result = DataEnums.AutoparkCheckResult.Passed;
        // Active states (moving, HomeLink, paused, resuming, preparing, aborting) give
        // AutoparkInProgress before any other check runs.
        if (activeAutoparkInProgress()) {
            result = DataEnums.AutoparkCheckResult.AutoparkInProgress;
        } else {
            if ((mCurrentAutoparkState == null) || autoparkStateIsUnavailable()) {
                result = DataEnums.AutoparkCheckResult.AutoparkNotAvailable;
            } else if (autoparkStateIsCarUpdateRequired()) {
                result = DataEnums.AutoparkCheckResult.AutoparkCarUpdateRequired;
            } else if (autoparkStateIsAppUpdateRequired()) {
                result = DataEnums.AutoparkCheckResult.AutoparkAppUpdateRequired;
            } else if (autoparkStateIsDisabled()) {
                result = DataEnums.AutoparkCheckResult.AutoparkDisabled;
            } else if (autoparkStateIsStandby()) {
                result = DataEnums.AutoparkCheckResult.AutoparkNotReady;
            } else if (abortAutoparkCommandIsActive() || autoparkStateIsAborting()) {
                result = DataEnums.AutoparkCheckResult.AutoparkAborting;
            } else if (mCurrentCarLocation == null) {
                result = DataEnums.AutoparkCheckResult.CarLocationUnavailable;
            } else if (!mLocationUtil.areLocationServicesEnabled()) {
                result = DataEnums.AutoparkCheckResult.LocationServicesUnavailable;
            } else if (phoneLocation == null) {
                result = DataEnums.AutoparkCheckResult.PhoneLocationUnavailable;
            } else {
                // Example: a phone 200 m away with accuracy 300 m gives DistanceTooGreat, because
                // distance is tested first. A phone 100 m away with accuracy 300 m gives
                // LowAccuracy, which callers still accept.
                float distance = phoneLocation.distanceTo(mCurrentCarLocation);
                float accuracy = phoneLocation.getAccuracy();
                if (distance > MAX_AUTOPARK_DISTANCE) {
                    result = DataEnums.AutoparkCheckResult.DistanceTooGreat;
                } else if (accuracy > MAX_AUTOPARK_ACCURACY) {
                    result = DataEnums.AutoparkCheckResult.LowAccuracy;
                }
            }
        }
        return result;
    }

    /**
     * Same location checks as the autopark check, but a null autopark state passes here. Only
     * UNAVAILABLE, DISABLED or no HomeLink nearby fail before the location checks.
     */
    public DataEnums.MobileHomeLinkCheckResult getMobileHomeLinkCheckResult() {
        DataEnums.MobileHomeLinkCheckResult result;
        Location phoneLocation = mLocationUtil.getLastKnownLocation();
        result = DataEnums.MobileHomeLinkCheckResult.Passed;
        if (mCurrentAutoparkState == DataEnums.AutoparkState.UNAVAILABLE) {
            result = DataEnums.MobileHomeLinkCheckResult.HomelinkNotAvailable;
        } else if (mCurrentAutoparkState == DataEnums.AutoparkState.DISABLED) {
            result = DataEnums.MobileHomeLinkCheckResult.MobileHomeLinkDisabled;
        } else if (!mIsHomeLinkNearby) {
            result = DataEnums.MobileHomeLinkCheckResult.NoHomeLinkNearby;
        } else {
            if (mCurrentCarLocation == null) {
                result = DataEnums.MobileHomeLinkCheckResult.CarLocationUnavailable;
            } else if (!mLocationUtil.areLocationServicesEnabled()) {
                result = DataEnums.MobileHomeLinkCheckResult.LocationServicesUnavailable;
            } else if (phoneLocation == null){
                result = DataEnums.MobileHomeLinkCheckResult.PhoneLocationUnavailable;
            } else {
                float distance = phoneLocation.distanceTo(mCurrentCarLocation);
                float accuracy = phoneLocation.getAccuracy();
                if (distance > MAX_AUTOPARK_DISTANCE) {
                    result = DataEnums.MobileHomeLinkCheckResult.DistanceTooGreat;
                } else if (accuracy > MAX_AUTOPARK_ACCURACY) {
                    result = DataEnums.MobileHomeLinkCheckResult.LowAccuracy;
                }
            }
        }
        return result;
    }

    public boolean autoparkStateIsPaused() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.PAUSED;
    }

    public boolean autoparkStateIsResuming() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.RESUMING;
    }

    public boolean autoparkStateIsPreparing() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.PREPARING;
    }

    public boolean autoparkStateIsAborting() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.ABORTING;
    }

    public boolean autoparkStateIsActiveForward() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.ACTIVE_FORWARD;
    }

    public boolean autoparkStateIsActiveReverse() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.ACTIVE_REVERSE;
    }

    public boolean autoparkStateIsPanic() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.PANIC;
    }

    public boolean autoparkStateIsStandby() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.STANDBY;
    }

    public boolean autoparkStateIsAppUpdateRequired() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.APP_UPDATE_REQUIRED;
    }

    public boolean autoparkStateIsCarUpdateRequired() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.CAR_UPDATE_REQUIRED;
    }

    public boolean autoparkStateIsUnavailable() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.UNAVAILABLE;
    }

    public boolean autoparkStateIsDisabled() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.DISABLED;
    }

    public boolean autoparkStateIsForwardReady() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.FORWARD_READY;
    }

    public boolean autoparkStateIsReverseReady() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.REVERSE_READY;
    }

    public boolean autoparkStateIsBidirectionalReady(){
        return mCurrentAutoparkState == DataEnums.AutoparkState.READY;
    }

    public boolean autoparkStateIsOperatingHomeLink() {
        return mCurrentAutoparkState == DataEnums.AutoparkState.OPERATING_HOMELINK;
    }

    /**
     * True when HomeLink exists and is enabled and nearby, even if the location checks fail.
     * mobileHomeLinkIsReady adds those location checks.
     */
    private boolean mobileHomelinkIsAvailable() {
        DataEnums.MobileHomeLinkCheckResult checkResult = getMobileHomeLinkCheckResult();
        return (checkResult != DataEnums.MobileHomeLinkCheckResult.HomelinkNotAvailable &&
                checkResult != DataEnums.MobileHomeLinkCheckResult.MobileHomeLinkDisabled &&
                checkResult != DataEnums.MobileHomeLinkCheckResult.NoHomeLinkNearby);
    }

    private boolean mobileHomeLinkIsReady() {
        DataEnums.MobileHomeLinkCheckResult result = getMobileHomeLinkCheckResult();
        return result == DataEnums.MobileHomeLinkCheckResult.Passed || result == DataEnums.MobileHomeLinkCheckResult.LowAccuracy;
    }

    /**
     * LowAccuracy counts as a pass, so poor GPS accuracy alone never blocks a start.
     */
    private boolean vehicleCanStartAutopark() {
        DataEnums.AutoparkCheckResult result = getAutoparkCheckResult();
        return result == DataEnums.AutoparkCheckResult.Passed || result == DataEnums.AutoparkCheckResult.LowAccuracy;
    }

    /**
     * Passes for a bidirectional READY state, or for FORWARD_READY when the checks pass.
     */
    private boolean vehicleCanStartForwardAutopark() {
        return vehicleCanStartBidirectionalAutopark() ||
                (vehicleCanStartAutopark() && autoparkStateIsForwardReady());
    }

    private boolean vehicleCanStartReverseAutopark() {
        return vehicleCanStartBidirectionalAutopark() ||
                (vehicleCanStartAutopark() && autoparkStateIsReverseReady());
    }

    /**
     * Uses instanceof on the tracked command, so EMPTY (null command) is never active.
     */
    private boolean movingAutoparkCommandIsActive() {
        return (mActiveAutoparkCommandRequest.command instanceof AutoparkCommandForward ||
                mActiveAutoparkCommandRequest.command instanceof AutoparkCommandReverse );
    }

    private boolean abortAutoparkCommandIsActive() {
        return mActiveAutoparkCommandRequest.command instanceof AutoparkCommandAbort;
    }

    /**
     * Matches the states that getAutoparkCheckResult reports as AutoparkInProgress. The pause and
     * stop timers act only while this is true.
     */
    private boolean activeAutoparkInProgress() {
        return (autoparkStateIsActiveForward() ||
                autoparkStateIsActiveReverse() ||
                autoparkStateIsOperatingHomeLink() ||
                autoparkStateIsPaused() ||
                autoparkStateIsResuming() ||
                autoparkStateIsPreparing() ||
                autoparkStateIsAborting());
    }

    private boolean vehicleCanStartBidirectionalAutopark() {
        return vehicleCanStartAutopark() && autoparkStateIsBidirectionalReady();
    }

    /**
     * Results with no entry in the switch, such as Passed, LowAccuracy, AutoparkInProgress and
     * AutoparkAborting, give UNKNOWN_ERROR.
     */
    private DataEnums.AutoparkError getAutoparkErrorForCheckResult(DataEnums.AutoparkCheckResult result) {
        DataEnums.AutoparkError errorToReturn = DataEnums.AutoparkError.UNKNOWN_ERROR;

        switch (result) {
            case LocationServicesUnavailable:
                errorToReturn = DataEnums.AutoparkError.LOCATION_SERVICES_DISABLED;
                break;
            case DistanceTooGreat:
                errorToReturn = DataEnums.AutoparkError.TOO_FAR_FROM_VEHICLE;
                break;
            case PhoneLocationUnavailable:
                errorToReturn = DataEnums.AutoparkError.PHONE_LOCATION_UNAVAILABLE;
                break;
            case CarLocationUnavailable:
                errorToReturn = DataEnums.AutoparkError.CAR_LOCATION_UNAVAILABLE;
                break;
            case AutoparkDisabled:
                errorToReturn = DataEnums.AutoparkError.MOBILE_AUTOPARK_DISABLED;
                break;
            case AutoparkNotReady:
                errorToReturn = DataEnums.AutoparkError.AUTOPARK_NOT_READY;
                break;
            case AutoparkNotAvailable:
                errorToReturn = DataEnums.AutoparkError.AUTOPARK_UNAVAILABLE;
                break;
            case AutoparkAppUpdateRequired:
                errorToReturn = DataEnums.AutoparkError.APP_UPDATE_REQUIRED;
                break;
            case AutoparkCarUpdateRequired:
                errorToReturn = DataEnums.AutoparkError.CAR_UPDATE_REQUIRED;
                break;
            default:
                break;
        }
        return errorToReturn;
    }

    /**
     * Passed and LowAccuracy, and any other result without an entry in the switch, give UNKNOWN.
     */
    private DataEnums.HomelinkError getHomeLinkErrorForCheckResult(DataEnums.MobileHomeLinkCheckResult result) {
        DataEnums.HomelinkError errorToReturn = DataEnums.HomelinkError.UNKNOWN;

        switch (result) {
            case NoHomeLinkNearby:
                errorToReturn = DataEnums.HomelinkError.NO_HOMELINK_NEARBY;
                break;
            case MobileHomeLinkDisabled:
                errorToReturn = DataEnums.HomelinkError.MOBILE_HOMELINK_DISABLED;
                break;
            case HomelinkNotAvailable:
                errorToReturn = DataEnums.HomelinkError.HOMELINK_UNAVAILABLE;
                break;
            case LocationServicesUnavailable:
                errorToReturn = DataEnums.HomelinkError.LOCATION_SERVICES_DISABLED;
                break;
            case PhoneLocationUnavailable:
                errorToReturn = DataEnums.HomelinkError.PHONE_LOCATION_UNAVAILABLE;
                break;
            case CarLocationUnavailable:
                errorToReturn = DataEnums.HomelinkError.CAR_LOCATION_UNAVAILABLE;
                break;
            case DistanceTooGreat:
                errorToReturn = DataEnums.HomelinkError.TOO_FAR_FROM_VEHICLE;
                break;
            default:
                break;
        }
        return errorToReturn;
    }

    /**
     * Any status message ends both status-wait timeouts before the new state is applied.
     */
    void handleAutoparkStatus(AutoparkStatus status) {
        if (isDebug) {
            Log.i(TAG, "Got Status:" + status);
        }

        stopInitialStatusReceiptTimer();
        stopNextVehicleStatusUpdateTimer();

        // Replaces the stored state in full. The event fired next depends only on this value and
        // the machine's current state.
        mCurrentAutoparkState = DataEnums.AutoparkState.fromString(status.autopark_state);
        fireStateMachineEventBasedOnCurrentAutoparkState();
    }

    /**
     * Clean-up that runs before a transition. Entering an active, panic, disconnecting or
     * disconnected state is skipped entirely, because those states manage their own timers.
     */
    public void willEnterState(APState fromState, APState toState, APEvent event, String reason) {
        if (!Arrays.asList(APState.AutoparkMovingForward, APState.AutoparkMovingReverse,
                APState.AutoparkPreparing, APState.AutoparkPanic, APState.AutoparkPaused,
                APState.AutoparkResuming, APState.AutoparkOperatingHomeLink, APState.Disconnecting,
                APState.Disconnected) // don't stop everything here for the following states
                .contains(toState)) {

            boolean shouldStopTimers = false;

            if (Arrays.asList(APState.AutoparkMovingForward, APState.AutoparkMovingReverse,
                    APState.AutoparkPreparing, APState.AutoparkPaused, APState.AutoparkResuming,
                    APState.AutoparkOperatingHomeLink).contains(fromState)) {
                shouldStopTimers = true;

                // Leaving an active state for a ready state counts as a completed maneuver.
                if (Arrays.asList(APState.AutoparkForwardOnlyReady, APState.AutoparkReverseOnlyReady,
                        APState.AutoparkBidirectionalReady).contains(toState)) {
                    if(currentManeuverLog!=null){
                        currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.completed_successfully;
                        resetCurrentManeuverLog();
                    }
                } else if(movingAutoparkCommandIsActive() && toState != APState.AutoparkAborting && toState!=APState.AutoparkAbortRequested){
                    sendAutoparkAbortCommand(true);
                    mAutoparkCallback.didEncounterAutoparkErrorWithType(getAutoparkErrorForCheckResult(getAutoparkCheckResult()));
                }
                mActiveAutoparkCommandRequest = EMPTY;

            } else if (fromState == APState.AutoparkStartRequested) {
                shouldStopTimers = true;
            } else if ((fromState == APState.AutoparkAbortRequested || fromState == APState.AutoparkAborting)
                    && Arrays.asList(APState.AutoparkForwardOnlyReady, APState.AutoparkReverseOnlyReady, APState.AutoparkBidirectionalReady,
                    APState.AutoparkStandby, APState.AutoparkDisabled, APState.AutoparkUnavailable)
                    .contains(toState)) {
                shouldStopTimers = true;
                mActiveAutoparkCommandRequest = EMPTY;
            }

            if (shouldStopTimers) {
                stopHeartbeatTimer();
                stopAutoparkPauseTimer();
                stopAutoparkStopTimer();
                stopIssuedCommandTimer();
            }
        }
    }

    /**
     * Performs the work for each entered state: view transitions, connecting, timers, listeners
     * and maneuver logging. Several branches fire follow-up events, such as
     * FailedAutoparkReadyTest or BecameDisconnectedFromWebSocket.
     */
    public void didEnterState(APState fromState, APState toState, APEvent event, String reason) {

        if (isDebug) {
            Log.i(TAG, String.format("Did Enter State event: %s, %s > %s, context: %s", event, fromState, toState, reason));
        }
        if (toState == APState.InitialScreenOpen) {
            // When an update is required, the connection is not opened and the machine is sent
            // straight to the failed-ready path.
            if (autoparkStateIsCarUpdateRequired() || autoparkStateIsAppUpdateRequired()) {
                mAutoparkStateMachine.fireEvent(APEvent.FailedAutoparkReadyTest,null);
            } else {
                mAutoparkCallback.transitionViewToInitialScreenOpenState();
                connectToAutoparkService(false);
            }
        } else if (toState == APState.Connecting) {
            mAutoparkCallback.transitionViewToConnectingState();
        } else if (toState == APState.WaitingForInitialVehicleStatus) {
            startInitialStatusReceiptTimer();
            // Location updates are listened to from the initial status wait until Disconnected
            // removes the listener.
            mLocationUtil.addLocationListener(this);
            mAutoparkCallback.transitionViewToWaitingForInitialVehicleStatusState();
        } else if (toState == APState.Disconnecting) {
            // The close is requested and the disconnect event is fired at once, without waiting
            // for closedWithReason.
            disconnectFromAutoparkService();
            mAutoparkStateMachine.fireEvent(APEvent.BecameDisconnectedFromWebSocket,null);
        } else if (toState == APState.Disconnected) {
            // A command in flight is reported as lost only when the user did not close the
            // connection.
            if (!"user_initiated".equals(reason) &&
                    (movingAutoparkCommandIsActive() || abortAutoparkCommandIsActive())) { // if the user didn't initiate the closing
                mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.SERVICE_DISCONNECTED);
            }
            mAutoparkCallback.transitionViewToMobileHomeLinkStateWithServiceAvailable(false,false,false);

            // Resets the whole session: command requests, retry count, autopark state, every timer
            // except the next-status timer, the client and its callback, the open maneuver entry,
            // and the location listener.
            mActiveAutoparkCommandRequest = EMPTY;
            mActiveHomeLinkCommandRequest = EMPTY;
            connectionRetryAttempts = 0;
            mCurrentAutoparkState = null;
            stopHeartbeatTimer();
            stopAutoparkPauseTimer();
            stopAutoparkStopTimer();
            stopIssuedCommandTimer();
            stopInitialStatusReceiptTimer();
            if(mWebsocketClient != null) {
                mWebsocketClient.removeCallback();
                mWebsocketClient = null;
            }
            if(currentManeuverLog !=null){
                currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.web_socket_disconnected;
                currentManeuverLog.reason = reason;
                resetCurrentManeuverLog();
            }
            mLocationUtil.removeLocationListener(this);
            mAutoparkCallback.transitionViewToDisconnectedState();

        } else if (toState == APState.WaitingForNextVehicleStatus) {
            // Stops the heartbeat-driven timers while waiting. If no status arrives within 10 s,
            // the next-status timer re-maps the last known state.
            stopHeartbeatTimer();
            stopAutoparkPauseTimer();
            stopAutoparkStopTimer();

            // if the ready checks still fail, pass the failure on instead of waiting for the next status
            if (getAutoparkCheckResult() != DataEnums.AutoparkCheckResult.AutoparkInProgress &&
                    !vehicleCanStartAutopark()) {
                mAutoparkStateMachine.fireEvent(APEvent.FailedAutoparkReadyTest,null);
            } else {
                mAutoparkCallback.transitionViewToWaitingForNextVehicleStatusState();
                startNextVehicleStatusUpdateTimer();
            }
        } else if (toState == APState.AutoparkReadyCriteriaNotMet ||
                (toState == APState.AutoparkStandby ||
                        toState == APState.AutoparkDisabled ||
                        toState == APState.AutoparkUnavailable)) {

            // Reports a move that was in flight when readiness was lost.
            if (movingAutoparkCommandIsActive()) {
                mAutoparkCallback.didEncounterAutoparkErrorWithType(getAutoparkErrorForCheckResult(getAutoparkCheckResult()));
            }
            // The update-required states take priority over the generic not-ready view.
            if (autoparkStateIsAppUpdateRequired()) {
                mAutoparkCallback.transitionViewToAppUpdateRequiredState();
            } else if (autoparkStateIsCarUpdateRequired()) {
                mAutoparkCallback.transitionViewToCarUpdateRequiredState();
            } else {
                mAutoparkCallback.transitionViewToAutoparkNotReadyState();
            }

        } else if (Arrays.asList(APState.AutoparkForwardOnlyReady, APState.AutoparkReverseOnlyReady, APState.AutoparkBidirectionalReady).contains(toState)) {
            // Same ready test as in the status-wait branch. A ready state from the car is still
            // overridden when the local checks fail.
            if (getAutoparkCheckResult() != DataEnums.AutoparkCheckResult.AutoparkInProgress &&
                    !vehicleCanStartAutopark()) {
                mAutoparkStateMachine.fireEvent(APEvent.FailedAutoparkReadyTest,null);
            } else {
                if (toState == APState.AutoparkForwardOnlyReady) {
                    mAutoparkCallback.transitionViewToAutoparkForwardOnlyReadyState();
                } else if (toState == APState.AutoparkReverseOnlyReady) {
                    mAutoparkCallback.transitionViewToAutoparkReverseOnlyReadyState();
                } else if (toState == APState.AutoparkBidirectionalReady) {
                    mAutoparkCallback.transitionViewToAutoparkBidirectionalReadyState();
                }
            }
        } else if (toState == APState.AutoparkStartRequested) {

            // begin the timers and send the first heartbeat
            sendHeartbeat();

            // The fixed-rate timer first fires one period after it starts (500 ms with the
            // default), which is why one heartbeat is sent right away above.
            startHeartbeatTimer();
            startAutoparkPauseTimer();
            startAutoparkStopTimer();
            mAutoparkCallback.transitionViewToAutoparkPreparingState();

        } else if (toState == APState.AutoparkPreparing) {
            mAutoparkCallback.transitionViewToAutoparkPreparingState();
        } else if (toState == APState.AutoparkMovingForward) {
            mAutoparkCallback.transitionViewToAutoparkMovingForwardState();
        } else if (toState == APState.AutoparkMovingReverse) {
            mAutoparkCallback.transitionViewToAutoparkMovingReverseState();
        } else if (toState == APState.AutoparkOperatingHomeLink) {
            // derive the direction of travel from the previous state or the active command
            boolean isForwards = (fromState == APState.AutoparkMovingForward ||
                    (mActiveAutoparkCommandRequest != EMPTY && mActiveAutoparkCommandRequest.command instanceof AutoparkCommandForward));
            mAutoparkCallback.transitionViewToAutoparkOperatingHomeLinkStateWithForwardDirectionOfTravel(isForwards);
        } else if (toState == APState.AutoparkPanic) {
            // Panic stops every timer, clears the tracked command and closes the maneuver entry as
            // encountered_panic.
            stopHeartbeatTimer();
            stopAutoparkPauseTimer();
            stopAutoparkStopTimer();
            stopIssuedCommandTimer();
            stopInitialStatusReceiptTimer();
            mActiveAutoparkCommandRequest = EMPTY;
            if(currentManeuverLog!=null) {
                currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.encountered_panic;
                resetCurrentManeuverLog();
            }
            mAutoparkCallback.transitionViewToAutoparkPanicState();
        } else if (toState == APState.AutoparkPaused) {
            // The pause timer is cleared here, and receiveHeartbeat treats a null pause timer with
            // a running stop timer as paused. The pause counter rises only on entry from a
            // different state.
            stopAutoparkPauseTimer();
            if(fromState != APState.AutoparkPaused && currentManeuverLog != null){
                currentManeuverLog.pauseTimeoutsTriggered+=1;
            }
            mAutoparkCallback.transitionViewToAutoparkPausedState();
        } else if (toState == APState.AutoparkResuming) {
            // A null pause timer means the heartbeat timers were stopped, so they are restarted.
            // When receiveHeartbeat has already restarted them, they are left running.
            if(autoparkPauseTimer == null) {
                sendHeartbeat();
                startHeartbeatTimer();
                startAutoparkPauseTimer();
                startAutoparkStopTimer();
            }
            mAutoparkCallback.transitionViewToAutoparkResumingState();

        } else if (toState == APState.AutoparkAborting || toState == APState.AutoparkAbortRequested) {

            // The app heartbeat and the car-heartbeat timeouts stop during an abort. The
            // issued-command timer keeps running to catch an abort that gets no result.
            stopHeartbeatTimer();
            stopAutoparkPauseTimer();
            stopAutoparkStopTimer();

            mAutoparkCallback.transitionViewToAutoparkAbortingState();

        }
    }

    /**
     * Leaving the initial status wait marks the end of the connection phase. The elapsed time is
     * counted from the last connect attempt.
     */
    public void didExitState(APState fromState, APState toState, APEvent event, String reason) {
         if(fromState == APState.WaitingForInitialVehicleStatus &&
                    currentExperienceLog != null){
            long connectionTime = System.currentTimeMillis() - mConnectionStartedTime;
            currentExperienceLog.connectionTimeMs = connectionTime;
            mConnectionStartedTime = 0;
        }
    }

    /**
     * Finishes the open maneuver: stamps its end time, moves it into the experience log and clears
     * it. If either log is null, nothing changes.
     */
    void resetCurrentManeuverLog() {
        if(currentManeuverLog != null && currentExperienceLog != null) {
            currentManeuverLog.setEndTime(new Date());
            currentExperienceLog.addAutoparkManeuver(currentManeuverLog);
            currentManeuverLog = null;
        }
    }


    /**
     * Maps the stored autopark state to its event and refreshes the HomeLink view. It is called
     * from status messages, location changes, the next-status timeout and dead-man release, so the
     * same event can be fired more than once for an unchanged state.
     */
    private void fireStateMachineEventBasedOnCurrentAutoparkState(){
        // while an abort or a start request is pending, ignore status updates that would move the state machine away from it
        boolean stayingInAbortingState = ((autoparkStateIsActiveForward() ||
                autoparkStateIsActiveReverse() ||
                autoparkStateIsOperatingHomeLink() ||
                autoparkStateIsPaused() ||
                autoparkStateIsResuming() ||
                autoparkStateIsPreparing()) && mAutoparkStateMachine.getCurrentState() == APState.AutoparkAbortRequested);

        boolean stayingInStartingState = ((autoparkStateIsBidirectionalReady() ||
                autoparkStateIsForwardReady() ||
                autoparkStateIsReverseReady()) && mAutoparkStateMachine.getCurrentState() == APState.AutoparkStartRequested);

        if(!stayingInAbortingState && !stayingInStartingState) {

            // A null or unrecognised state fires no event, but the HomeLink view below is still
            // refreshed.
            if (autoparkStateIsPreparing()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecamePreparing,null);
            } else if (autoparkStateIsForwardReady()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameForwardOnlyReady,null);
            } else if (autoparkStateIsReverseReady()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameReverseOnlyReady,null);
            } else if (autoparkStateIsBidirectionalReady()){
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameBidirectionalReady,null);
            } else if (autoparkStateIsAborting()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameAborting,null);
            } else if (autoparkStateIsStandby()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameStandby,null);
            } else if (autoparkStateIsDisabled()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameDisabled,null);
            } else if (autoparkStateIsUnavailable()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameUnavailable,null);
            } else if (autoparkStateIsPaused()){
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecamePaused,null);
            } else if (autoparkStateIsResuming()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameResuming,null);
            } else if (autoparkStateIsActiveForward()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameMovingForward,null);
            } else if (autoparkStateIsActiveReverse()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameMovingReverse,null);
            } else if (autoparkStateIsOperatingHomeLink()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameOperatingHomeLink,null);
            } else if (autoparkStateIsPanic()) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecamePanic,null);
            }
            mAutoparkCallback.transitionViewToMobileHomeLinkStateWithServiceAvailable(mobileHomelinkIsAvailable(),mobileHomeLinkIsReady(),mActiveHomeLinkCommandRequest != EMPTY);
        } else{
            if(isDebug){
                Log.i(TAG,String.format("Skipping fireStateMachine - currentState: %s, stayingInAbortingState? %s, stayingInStartingState? %s"
                        ,mAutoparkStateMachine.getCurrentState(),stayingInAbortingState,stayingInStartingState));
            }
        }
    }

    /**
     * The car location is replaced with full double precision. The ready test is then re-run,
     * unless autopark is in progress.
     */
    void handleAutoparkLocationUpdate(LocationStatus vehicleLocation) {
        mCurrentCarLocation = new Location("");
        mCurrentCarLocation.setLatitude(vehicleLocation.latitude);
        mCurrentCarLocation.setLongitude(vehicleLocation.longitude);
        if (getAutoparkCheckResult() != DataEnums.AutoparkCheckResult.AutoparkInProgress &&
                !vehicleCanStartAutopark()) {
            mAutoparkStateMachine.fireEvent(APEvent.FailedAutoparkReadyTest,null);
        }
    }


    /**
     * For example, a CMD_FORWARD result matches a forward, reverse or HomeLink trigger command but
     * not an abort. A null command, as in EMPTY, matches no cmd_type.
     */
    boolean isResultForCommand(Message command, AutoparkCommandResult result) {
        // the cases fall through: a result also matches the command types listed after its own
        switch (result.cmd_type) {
            case CMD_ABORT:
                if (command instanceof AutoparkCommandAbort) {
                    return true;
                }
            case CMD_FORWARD:
                if (command instanceof AutoparkCommandForward) {
                    return true;
                }
            case CMD_REVERSE:
                if (command instanceof AutoparkCommandReverse) {
                    return true;
                }
            case CMD_TRIGGER:
                if (command instanceof HomeLinkCommandTrigger) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Handles the car's answer to an autopark command. A success keeps the tracked command, which
     * is cleared later by state transitions. A failure clears it when it matches, reports and logs
     * the rejection, and fires a failure event.
     */
    void handleCommandReceived(AutoparkCommandResult result) {
        if (isDebug) {
            Log.i(TAG, "Received command result" + result);
        }

        // A match stops the command timeout. A result that does not match leaves the timeout for
        // the tracked command running.
        boolean isResultForActiveCommand = isResultForCommand(mActiveAutoparkCommandRequest.command,result);

        if(isResultForActiveCommand){
            stopIssuedCommandTimer();
        }

        if (result.result) { // command was processed successfully
            // a successful abort ends the current maneuver in the experience log
            if(result.cmd_type.equals(CMD_ABORT) && currentManeuverLog!=null){
                currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.user_successfully_aborted;
                resetCurrentManeuverLog();
            }
        } else {
            // The flag is read before the request is cleared, because EMPTY always reports true.
            boolean shouldFailSilently = mActiveAutoparkCommandRequest.shouldFailSilently;
            if (isResultForActiveCommand) {
                mActiveAutoparkCommandRequest = EMPTY;
            }

            // report the rejection unless the active command fails silently or an abort was rejected as already set
            if (((!isResultForActiveCommand) ||
                    (isResultForActiveCommand && !shouldFailSilently)) &&
                    (!result.cmd_type.equals(CMD_ABORT) || !DataEnums.AutoparkError.ALREADY_SET.toString().equals(result.reason))) {
                mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.fromString(result.reason));
            }

            // if the active command was the command sent, we need to register that failing in the experience metrics
            if(isResultForActiveCommand && currentManeuverLog != null){
                currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.command_rejected;
                currentManeuverLog.reason = result.reason;
                resetCurrentManeuverLog();
            }
            // The event is chosen by the result's own type, whether or not it matched the tracked
            // command.
            if (result.cmd_type.equals(CMD_ABORT)) {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkAbortCommandFailed,null);
            } else {
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkMovingCommandFailed,null);
            }
        }
    }

    /**
     * Updates the pause and stop timeouts from a car heartbeat, and records the latency between
     * the local clock and the heartbeat's timestamp in the open maneuver.
     */
    private void receiveHeartbeat(AutoparkHeartbeatCar heartbeat) {

        if (isDebug) { Log.i(TAG, "Got heartbeat: " + heartbeat); }
        int rtt = (int)(System.currentTimeMillis() - heartbeat.timestamp);

        if(currentManeuverLog != null) {
            currentManeuverLog.addHeartbeat(rtt);
        }

        // The timeouts run only during a start or resume, so heartbeats outside that time only
        // record latency.
        if (autoparkPauseTimer != null || autoparkStopTimer != null) { // Specific behaviour here if timers are active:

            // A null pause timer with a running stop timer means didEnterState(AutoparkPaused) has
            // already cleared the expired pause timer. Resuming is skipped while an abort is in
            // flight.
            if (autoparkPauseTimer == null) {
                if (!abortAutoparkCommandIsActive()) {
                    // the pause timeout had expired: restart the heartbeat and the timers, and resume
                    sendHeartbeat();
                    startHeartbeatTimer();
                    startAutoparkPauseTimer();
                    startAutoparkStopTimer();
                    mAutoparkStateMachine.fireEvent(APEvent.AutoparkBecameResuming, null);
                }
            } else {
                // heartbeat arrived in time: restart the timeouts
                startAutoparkPauseTimer();
                startAutoparkStopTimer();
            }
        }
    }

    /**
     * PANIC, AUTOPARK_UNAVAILABLE and MOBILE_AUTOPARK_DISABLED errors are dropped here. Any other
     * error is reported, closes the maneuver as encountered_error and fires AutoparkErrorReceived.
     */
    void handleAutoparkError(AutoparkErrorResult errorResult) {
        if (isDebug) {
            Log.i(TAG, "Received ERROR response:" + errorResult);
        }
        if (!Arrays.asList(DataEnums.AutoparkError.PANIC,
                DataEnums.AutoparkError.AUTOPARK_UNAVAILABLE,
                DataEnums.AutoparkError.MOBILE_AUTOPARK_DISABLED)
                .contains(DataEnums.AutoparkError.fromString(errorResult.error_type))) {
            mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.fromString(errorResult.error_type));

            if(currentManeuverLog != null) {
                currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.encountered_error;
                currentManeuverLog.reason = errorResult.error_type;
                resetCurrentManeuverLog();
            }
            mAutoparkStateMachine.fireEvent(APEvent.AutoparkErrorReceived, null);
        }
    }

    void handleHomeLinkStatus(HomeLinkStatus status) {
        mIsHomeLinkNearby = status.homelink_nearby;
        if (isDebug) {
            Log.i(TAG, "Received HomeLink status response. HomeLink nearby: " + mIsHomeLinkNearby);
        }
        // Here the availability flag is the nearby flag alone. Elsewhere mobileHomelinkIsAvailable
        // also checks the autopark state.
        mAutoparkCallback.transitionViewToMobileHomeLinkStateWithServiceAvailable(mIsHomeLinkNearby,mobileHomeLinkIsReady(),mActiveHomeLinkCommandRequest != EMPTY);
    }

    void handleHomeLinkResult(HomeLinkCommandResult commandResult) {
        if (isDebug) {
            Log.i(TAG, String.format("Received HomeLink command result. Success:%s, Reason:%s"
                    , commandResult.result, commandResult.failure_reason));
        }
        // Any HomeLink result clears the in-flight HomeLink command, whatever its outcome.
        mActiveHomeLinkCommandRequest = EMPTY;
        if (!commandResult.result) {
            // we have a unique method for HomeLink Errors
            mAutoparkCallback.didEncounterMobileHomeLinkErrorWithType(DataEnums.HomelinkError.fromString(commandResult.failure_reason));
        }
        // when we get the result, regardless of success or error, we want to re-register that our mobile homelink is ready now.
        mAutoparkCallback.transitionViewToMobileHomeLinkStateWithServiceAvailable(mobileHomelinkIsAvailable(),mobileHomeLinkIsReady(),false);
    }

    /**
     * Called on the timer thread by the heartbeat timer and directly when timers start or resume.
     * The stamped send time goes out with the message.
     */
    void sendHeartbeat() {
        AutoparkHeartbeatApp heartbeatApp = new AutoparkHeartbeatApp();
        heartbeatApp.timestamp = System.currentTimeMillis();
        send(heartbeatApp);
    }

    /**
     * Queues the send on the single command thread, so sends go out in call order.
     * mWebsocketClient is read when the task runs, not when it is queued.
     */
    private void sendCommand(final String json) throws IOException {
        mCommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mWebsocketClient.send(json);
            }
        });
    }

    /**
     * The new command replaces any tracked one, which is only logged as overwritten. Results and
     * timeouts for it are then matched against the new command.
     */
    private void sendAutoparkCommandRequest(Message command, boolean shouldFailSilently) {
        if (mActiveAutoparkCommandRequest != EMPTY) {
            Log.w(TAG, String.format("Overwriting command: %s > %s", mActiveAutoparkCommandRequest.command, command));
        }
        mActiveAutoparkCommandRequest = new CommandRequest(command,shouldFailSilently);
        send(command);
    }

    /**
     * Replaces any in-flight HomeLink command without warning.
     */
    private void sendHomeLinkCommand(HomeLinkCommandTrigger command, boolean shouldFailSilently) {
        mActiveHomeLinkCommandRequest = new CommandRequest(command,shouldFailSilently);
        send(command);
        // immediately show that the command is being sent ("active"), without waiting for the vehicle to update
        mAutoparkCallback.transitionViewToMobileHomeLinkStateWithServiceAvailable(mobileHomelinkIsAvailable(),mobileHomeLinkIsReady(),true);
    }

    /**
     * A serialization failure is only logged and nothing is sent. Callers still mark the command
     * active and start its timeout.
     */
    private void send(Message msg) {
        try {
            sendCommand(WebsocketClient.MAPPER.writeValueAsString(msg));
        } catch (IOException e) {
            Log.e(TAG, "Failed to serialize message!", e);
        }
    }

    /**
     * Each stop method uses cancel(false), so a task that is already running is allowed to finish,
     * and then nulls the field to mark the timer stopped.
     */
    private void stopAutoparkStopTimer() {
        if (autoparkStopTimer != null) {
            autoparkStopTimer.cancel(false);
            autoparkStopTimer = null;
        }
    }

    private void stopAutoparkPauseTimer() {
        if (autoparkPauseTimer != null) {
            autoparkPauseTimer.cancel(false);
            autoparkPauseTimer = null;
        }
    }

    private void stopHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel(false);
            heartbeatTimer = null;
        }
    }

    private void stopIssuedCommandTimer() {
        if (issuedCommandTimer != null) {
            issuedCommandTimer.cancel(false);
            issuedCommandTimer = null;
        }
    }

    private void stopInitialStatusReceiptTimer() {
        if (initialStatusReceiptTimer != null) {
            initialStatusReceiptTimer.cancel(false);
            initialStatusReceiptTimer = null;
        }
    }

    private void stopNextVehicleStatusUpdateTimer() {
        if (nextVehicleStatusUpdateTimer != null) {
            nextVehicleStatusUpdateTimer.cancel(false);
            nextVehicleStatusUpdateTimer = null;
        }
    }

    /**
     * Stopping first keeps restarts from leaving two timers running. The period is read when the
     * timer starts, so a later hello affects only the next start.
     */
    private void startHeartbeatTimer() {
        stopHeartbeatTimer();

        heartbeatTimer = mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_FREQUENCY_MS, HEARTBEAT_FREQUENCY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A command that gets no matching result within STOP_TIMEOUT_MS (10 s by default) is reported
     * as failed to send, and its maneuver is closed as timed out or as failed to abort.
     */
    private void startIssuedCommandTimer() {
        stopIssuedCommandTimer();

        issuedCommandTimer = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (isDebug) {
                    Log.i(TAG, "Issued Command Timer Expired");
                }
                // get the "issuing" homelink command
                if (mActiveHomeLinkCommandRequest != EMPTY) {
                    mAutoparkCallback.didEncounterMobileHomeLinkErrorWithType(DataEnums.HomelinkError.COMMAND_FAILED_TO_SEND);
                } else if (mActiveAutoparkCommandRequest != EMPTY) {
                    // get the "issuing" autopark command:
                    if (abortAutoparkCommandIsActive()) {
                        mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.ABORT_COMMAND_FAILED_TO_SEND);
                    } else {
                        mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.MOVING_COMMAND_FAILED_TO_SEND);
                    }

                    if(currentManeuverLog != null) {
                        if (abortAutoparkCommandIsActive()) {
                            currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.user_failed_to_abort;
                        } else {
                            currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.command_timed_out;
                        }
                        resetCurrentManeuverLog();
                    }
                }
                // Fired whether or not a command was still tracked when the timer expired.
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkCommandSendingFailed, null);
            }
        }, STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }


    /**
     * A single runnable instance is reused for every pause timer. It fires the event only while
     * autopark is active.
     */
    private final Runnable autoparkPauseTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (activeAutoparkInProgress()) {
                if (isDebug) {
                    Log.i(TAG, "Autopark Pause Timeout triggered");
                }
                mAutoparkStateMachine.fireEvent(APEvent.AutoparkPauseTimeoutExceeded,null);
            }
        }
    };

    /**
     * Restarted on each car heartbeat. With the default of 2000 ms, two seconds without a car
     * heartbeat fires AutoparkPauseTimeoutExceeded.
     */
    private void startAutoparkPauseTimer() {
        stopAutoparkPauseTimer();

        autoparkPauseTimer = mExecutor.schedule(autoparkPauseTimeoutRunnable, PAUSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Also restarted on each car heartbeat. With the default of 10000 ms, ten seconds without one
     * during active autopark reports STOP_TIMEOUT_EXCEEDED and closes the maneuver.
     */
    private void startAutoparkStopTimer() {
        stopAutoparkStopTimer();

        autoparkStopTimer = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (activeAutoparkInProgress()) {
                    if (isDebug) {
                        Log.i(TAG, "Autopark Stop Timeout triggered");
                    }
                    mAutoparkCallback.didEncounterAutoparkErrorWithType(DataEnums.AutoparkError.STOP_TIMEOUT_EXCEEDED);

                    if(currentManeuverLog != null) {
                        currentManeuverLog.result = AutoparkManeuverLog.ManeuverResult.abort_timeout_triggered;
                        resetCurrentManeuverLog();
                    }
                    mAutoparkStateMachine.fireEvent(APEvent.AutoparkStopTimeoutExceeded,null);
                }
            }
        }, STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A fixed 10-second limit, not changed by hello, for the first status after connecting. Any
     * status message cancels it first.
     */
    private void startInitialStatusReceiptTimer() {
        stopInitialStatusReceiptTimer();

        initialStatusReceiptTimer = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                stopInitialStatusReceiptTimer();
                if (isDebug) {
                    Log.i(TAG, "Initial Status Receipt Timeout triggered");
                }
                mAutoparkStateMachine.fireEvent(APEvent.FailedToReceiveInitialVehicleStatus,null);
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * A fixed 10-second wait. When it expires, the last known state is re-mapped instead of
     * failing.
     */
    private void startNextVehicleStatusUpdateTimer() {
        stopNextVehicleStatusUpdateTimer();

        nextVehicleStatusUpdateTimer = mExecutor.schedule(new Runnable() {

            @Override
            public void run() {
                stopNextVehicleStatusUpdateTimer();
                // no new status arrived in time: re-evaluate the last known autopark state
                fireStateMachineEventBasedOnCurrentAutoparkState();
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * The phone location itself is not stored. Checks read the last known location. While autopark
     * or a command is active only the HomeLink view is refreshed. Otherwise the state is re-mapped
     * so the ready views follow the phone's distance.
     */
    public void onLocationChanged(Location location) {
        if(activeAutoparkInProgress() || movingAutoparkCommandIsActive() || abortAutoparkCommandIsActive()) {
            mAutoparkCallback.transitionViewToMobileHomeLinkStateWithServiceAvailable(mobileHomelinkIsAvailable(),mobileHomeLinkIsReady(),mActiveHomeLinkCommandRequest != EMPTY);
        } else {
            fireStateMachineEventBasedOnCurrentAutoparkState();
        }
    }

    /**
     * Provider and status changes are not acted on. Location services are checked in the ready
     * checks.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onProviderDisabled(String provider) {
    }

    /**
     * Replaces the token on the shared vehicle data and reconnects as a retry. A new client, which
     * reads the new token, is built only when the old one has been dropped, as after a 401.
     */
    public void updateToken(String newToken){
        mVehicleData.token = newToken;
        connectToAutoparkService(true);
    }

}
