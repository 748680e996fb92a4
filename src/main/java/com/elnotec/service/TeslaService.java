/*
 * Runs a bound Android service that hands callers a single TeslaClient through an
 * ITeslaService.Stub binder. onCreate builds the connectivity manager and the client, and onBind
 * returns the same stub to every caller. Most stub methods are asynchronous: each wraps a
 * broadcast action name and an optional vehicle id in a ServiceClientProgressHandler, and passes
 * it to the matching TeslaClient call. When that call finishes, the handler broadcasts an Intent
 * limited to this app's package. Getter methods return the client's values straight to the caller,
 * and the autopark and homelink calls report back through a listener that the caller supplies.
 */
package com.elnotec.service;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.elnotec.client.ClientProgressHandler;
import com.elnotec.client.TeslaClient;
import com.elnotec.data.CalendarData;
import com.elnotec.data.ChargeData;
import com.elnotec.data.ClimateData;
import com.elnotec.data.DoorData;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.LocationData;
import com.elnotec.data.NotificationPreferencesData;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.ReferralData;
import com.elnotec.data.VehicleData;
import com.elnotec.listeners.ICommandActionListener;
import com.elnotec.tesla.R;

import java.util.List;
import java.util.Map;

/**
 * Provides the same basic functionality as {@link com.elnotec.client.TeslaClient} but operates in an Android
 * service context.  All async results are broadcast using {@link android.content.Context#sendBroadcast(android.content.Intent)}.
 * - Result Intents for async operations contain an {@link com.elnotec.data.OperationResultData} object stored
 *   as a parcelable extra under {@link #EXTRA_RESULTDATA}.
 * - Result Intents for vehicle operations also contain the vehicle id under {@link #EXTRA_ID}.
 */
public class TeslaService extends Service {

    /**
     * Extra data for the Intent containing the product Id for the vehicle that was the target of the operation.
     */
    public static final String EXTRA_ID = "com.elnotec.service.TeslaService.extras.id";

    /**
     * Extra data for the Intent containing the {@link OperationResultData} object.
     */
    public static final String EXTRA_RESULTDATA = "com.elnotec.TeslaService.extras.resultdata";

    public static final String TAG = "TeslaService";

    /**
     * Result Intent type for streamed updates.
     *
     */
    public static final String INTENT_STREAM_UPDATE = "com.elnotec.service.TeslaService.streamupdate";
    /**
     * Result Intent type for {@link TeslaClient#login}.
     */
    public static final String INTENT_LOGIN_RESULT = "com.elnotec.service.TeslaService.loginresult";
    /**
     * Result Intent type for {@link TeslaClient#logout}.
     */
	public static final String INTENT_LOGOUT_RESULT = "com.elnotec.service.TeslaService.logoutresult";
    /**
     * Result Intent type for {@link TeslaClient#changePassword}.
     */
    public static final String INTENT_CHANGE_PASSWORD_RESULT = "com.elnotec.service.TeslaService.changepasswordresult";
    /**
     * Result Intent type for {@link TeslaClient#syncChargeState}
     */
	public static final String INTENT_CHARGE_SYNC_RESULT = "com.elnotec.service.TeslaService.chargesyncresult";
    /**
     * Result Intent type for {@link TeslaClient#syncVehicleState} and {@link TeslaClient#syncAll}
     */
    public static final String INTENT_VEHICLE_STATE_SYNC_RESULT = "com.elnotec.service.TeslaService.vehiclestatesyncresult";
    /**
     * Result Intent type for {@link TeslaClient#syncClimateState}
     */
	public static final String INTENT_CLIMATE_SYNC_RESULT = "com.elnotec.service.TeslaService.climatesyncresult";
    /**
     * Result Intent type for {@link TeslaClient#syncDriveState}
     */
	public static final String INTENT_DRIVE_SYNC_RESULT = "com.elnotec.service.TeslaService.drivesyncresult";
    /**
     * Result Intent type for {@link TeslaClient#syncGUISettings}
     */
	public static final String INTENT_GUI_SETTINGS_SYNC_RESULT = "com.elnotec.service.TeslaService.guisettingssyncresult";
    /**
     * Result Intent type for {@link TeslaClient#syncMobileEnabled}
     */
	public static final String INTENT_MOBILE_ENABLED_SYNC_RESULT = "com.elnotec.service.TeslaService.mobilenabledsyncresult";
    /**
     * Result Intent type for {@link TeslaClient#syncVehicles}
     */
	public static final String INTENT_VEHICLE_SYNC_RESULT = "com.elnotec.service.TeslaService.vehiclesyncresult";
    /**
     * Result Intent type for {@link TeslaClient#lockVehicle}
     */
	public static final String INTENT_LOCK_RESULT = "com.elnotec.service.TeslaService.lockresult";
    /**
     * Result Intent type for {@link TeslaClient#setValetMode}
     */
	public static final String INTENT_SET_VALET_MODE_RESULT = "com.elnotec.service.TeslaService.setvaletmode";
    /**
     * Result Intent type for {@link TeslaClient#clearValetPIN}
     */
	public static final String INTENT_CLEAR_VALET_PIN_RESULT = "com.elnotec.service.TeslaService.clearvaletpin";
	/**
     * Result Intent type for {@link TeslaClient#unlockVehicle}
     */
    public static final String INTENT_UNLOCK_RESULT = "com.elnotec.service.TeslaService.unlockresult";
    /**
     * Result Intent type for {@link TeslaClient#openChargePort}
     */
	public static final String INTENT_OPEN_CHARGEPORT_RESULT = "com.elnotec.service.TeslaService.openchargeportresult";
    /**
     * Result Intent type for {@link TeslaClient#startCharging}
     */
	public static final String INTENT_START_CHARGING_RESULT = "com.elnotec.service.TeslaService.startchargingresult";
    /**
     * Result Intent type for {@link TeslaClient#stopCharging}
     */
	public static final String INTENT_STOP_CHARGING_RESULT = "com.elnotec.service.TeslaService.stopchargingresult";
    /**
     * Result Intent type for {@link TeslaClient#setTemps}
     */
	public static final String INTENT_SET_TEMPS_RESULT = "com.elnotec.service.TeslaService.settempsresult";
    /**
     * Result Intent type for {@link TeslaClient#startConditioning}
     */
	public static final String INTENT_START_CONDITIONING_RESULT = "com.elnotec.service.TeslaService.startconditioningresult";
    /**
     * Result Intent type for {@link TeslaClient#stopConditioning}
     */
	public static final String INTENT_STOP_CONDITIONING_RESULT = "com.elnotec.service.TeslaService.stopconditioningresult";
    /**
     * Result Intent type for {@link TeslaClient#openTrunk}
     */
    public static final String INTENT_OPEN_TRUNK_RESULT = "com.elnotec.service.TeslaService.opentrunkresult";
    /**
     * Result Intent type for {@link TeslaClient#openFrunk}
     */
    public static final String INTENT_OPEN_FRUNK_RESULT = "com.elnotec.service.TeslaService.openfrunkresult";
    /**
     * Result Intent type for {@link TeslaClient#wakeVehicle}
     */
	public static final String INTENT_WAKE_RESULT = "com.elnotec.service.TeslaService.wakeresult";
    /**
     * Result Intent type for {@link TeslaClient#setNotificationPreferences}
     */
	public static final String INTENT_SET_NOTIFICATION_PREFERENCE_RESULT = "com.elnotec.service.TeslaService.setnotificationpreferenceresult";
    /**
     * Result Intent type for {@link TeslaClient#setNotificationVehicleSubscriptions}
     */
	public static final String INTENT_SET_NOTIFICATION_SUBSCRIPTIONS_RESULT = "com.elnotec.service.TeslaService.setnotificationsubscriptionsresult";
    /**
     * Result Intent type for {@link TeslaClient#setChargeLimit}
     */
	public static final String INTENT_SET_CHARGE_LIMIT_RESULT = "com.elnotec.service.TeslaService.setchargelimit";
    /**
     * Result Intent type for {@link TeslaClient#honkHorn}
     */
	public static final String INTENT_HONK_HORN = "com.elnotec.service.TeslaService.honkhorn";
    /**
     * Result Intent type for {@link TeslaClient#flashLights}
     */
	public static final String INTENT_FLASH_LIGHTS = "com.elnotec.service.TeslaService.flashlights";
    /**
     * Result Intent type for {@link TeslaClient#openSunroof}
     */
	public static final String INTENT_OPEN_SUNROOF = "com.elnotec.service.TeslaService.opensunroof";
    /**
     * Result Intent type for {@link TeslaClient#closeSunroof}
     */
	public static final String INTENT_CLOSE_SUNROOF = "com.elnotec.service.TeslaService.closesunroof";
    /**
     * Result Intent type for {@link TeslaClient#ventSunroof}
     */
	public static final String INTENT_VENT_SUNROOF = "com.elnotec.service.TeslaService.ventsunroof";
    /**
     * Result Intent type for {@link TeslaClient#moveSunroof}
     */
	public static final String INTENT_MOVE_SUNROOF = "com.elnotec.service.TeslaService.movesunroof";
    /**
     * Result Intent type for {@link TeslaClient#stopSunroof}
     */
	public static final String INTENT_STOP_SUNROOF = "com.elnotec.service.TeslaService.stopsunroof";
	/**
	 * Result Intent type for {@link TeslaClient#syncAllReferralData}
	 */
	public static final String INTENT_REFERRAL_DATA_RESULT = "com.elnotec.service.TeslaService.referraldata";
	/**
	 * Result Intent type for {@link TeslaClient#sendStatisticLoggingEntries}
	 */
	public static final String INTENT_STATISTIC_LOGGING_RESULT = "com.elnotec.service.TeslaService.statisticloggingresult";

    /**
     * Result Intent type for {@link TeslaClient#incrementReferralCount}
     */
    public static final String INTENT_REFERRAL_INCREMENT_RESULT = "com.elnotec.service.TeslaService.referralincrement";

    /**
     * Result Intent type for {@link TeslaClient#sendCalendar}
     */
    public static final String INTENT_SEND_CALENDAR = "com.elnotec.service.TeslaService.sendcalendar";

    /**
     * Result Intent type for {@link TeslaClient#remoteStart}
     */
    public static final String INTENT_REMOTE_START_RESULT = "com.elnotec.service.TeslaService.remotestartresult";

    /**
     * Connectivity system service, set in onCreate and read only by isNetworkAvailable; it stays
     * null until onCreate has run.
     */
    protected ConnectivityManager connMan;

    /**
     * Android calls onCreate before onBind, so both fields are set before any binder method can
     * run; the stub methods dereference teslaClient and connMan without checking for null.
     */
    @Override
    public void onCreate() {
        // The superclass call comes first, as Service subclasses require, before any state is
        // built.
        super.onCreate();

        // getSystemService returns Object, so the cast is needed; CONNECTIVITY_SERVICE is
        // inherited from Context.
        connMan = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

        // One client per service instance, given this service as its context; all bound callers
        // share it, so state such as login and current vehicle is shared too.
        teslaClient = new TeslaClient(this);
    }

    /**
     * The intent is ignored, and every binding receives the same stub instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Declared after onCreate uses it, which Java allows for instance fields; it is assigned only
     * in onCreate, so it is null before that.
     */
    protected TeslaClient teslaClient;

    /**
     * The stub is created when the service object is constructed, before onCreate, but its methods
     * read teslaClient and connMan only at call time through the enclosing instance, so the order
     * is safe once onCreate has run.
     */
    protected final ITeslaService.Stub serviceBinder = new ITeslaService.Stub() {

        // Returns false when there is no active network; otherwise it returns the network's
        // connected flag. Example: a Wi-Fi network that is still connecting gives a non-null
        // NetworkInfo, yet isConnected is false, so the result is false.
        public boolean isNetworkAvailable() throws RemoteException {
            boolean result = false;
            NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
            if (networkInfo != null) {
                result = networkInfo.isConnected();
            }
            return result;
        }

        @Override
        public boolean isAuthenticated() {
            // Reports the shared client's login state; it makes no network call here.
            return teslaClient.isAuthenticated();
        }


        // Applies to the one shared client, so it cancels requests started by any bound caller,
        // not just this one.
        public void cancelAllRequests() throws RemoteException {
            teslaClient.cancelAllRequests();
        }

        // A null id means the result broadcast carries no EXTRA_ID, because the operation is
        // account-wide.
        public void changePassword(String username, String oldPassword, String newPassword) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_CHANGE_PASSWORD_RESULT, null);
            teslaClient.changePassword(username, oldPassword, newPassword, clientProgressHandler);
        }

        public long getCurrentVehicleId() {
            return teslaClient.getCurrentVehicleId();
        }

        // The requestId is passed straight through; what the count means is up to the client.
        public int getVehicleRequestCount(long requestId) throws RemoteException {
            return teslaClient.getVehicleRequestCount(requestId);
        }

        // The id argument is not used; the client's heartbeat takes no arguments.
        public void heartbeat(long id) throws RemoteException {
            teslaClient.heartbeat();
        }

        // The credentials go straight to the client; the outcome arrives later as an
        // INTENT_LOGIN_RESULT broadcast without a vehicle id.
        public void login(String username, String password) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_LOGIN_RESULT, null);
            teslaClient.login(username, password, clientProgressHandler);
        }

	    // Like login, the result comes back asynchronously under INTENT_LOGOUT_RESULT with no
	    // EXTRA_ID.
	    public void logout() throws RemoteException{
		    ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_LOGOUT_RESULT, null);
		    teslaClient.logout(clientProgressHandler);
	    }

	    @Override
	    public ReferralData getReferralData() {
		    // Synchronous; it returns the client's referral data directly, with no broadcast.
		    return teslaClient.getReferralData();
	    }

	    @Override
	    public void userSentReferral() {
		    teslaClient.userSentReferral();
	    }

	    @Override
	    public void userViewedAboutPage() {
		    teslaClient.userViewedAboutPage();
	    }

	    // getResources resolves to the enclosing service, because the stub is not a Context; the
	    // language string therefore follows the device's current locale resources at call time.
	    public void syncAllReferralData() {
		    teslaClient.syncAllReferralData(getResources().getString(R.string.refer_language_string), new ServiceClientProgressHandler(INTENT_REFERRAL_DATA_RESULT, null));
	    }

        @Override
        public void incrementReferralCount(int incrementCount) {
            // The count is passed unchanged, and the result is broadcast under
            // INTENT_REFERRAL_INCREMENT_RESULT without a vehicle id.
            teslaClient.incrementReferralCount(incrementCount, new ServiceClientProgressHandler(INTENT_REFERRAL_INCREMENT_RESULT, null));
        }

        // The primitive requestId is autoboxed to a non-null Long, so the charge result broadcast
        // includes EXTRA_ID; the client method here is named syncChargeState.
        public void syncChargeData(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_CHARGE_SYNC_RESULT, requestId);
            teslaClient.syncChargeState(requestId, clientProgressHandler);
        }

        public void syncClimateState(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_CLIMATE_SYNC_RESULT, requestId);
            teslaClient.syncClimateState(requestId, clientProgressHandler);
        }

        // A vehicle list sync is not tied to one vehicle, so the handler id is null and no
        // EXTRA_ID is sent.
        public void syncVehicles() throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_VEHICLE_SYNC_RESULT, null);
            teslaClient.syncVehicles(clientProgressHandler);
        }

        // Follows the same pattern as the other per-vehicle syncs: the action constant names the
        // data set, and the requestId doubles as the broadcast vehicle id.
        public void syncMobileEnabled(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_MOBILE_ENABLED_SYNC_RESULT, requestId);
            teslaClient.syncMobileEnabled(requestId, clientProgressHandler);
        }

        public void syncGUISettings(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_GUI_SETTINGS_SYNC_RESULT, requestId);
            teslaClient.syncGUISettings(requestId, clientProgressHandler);
        }

        public void syncDriveState(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_DRIVE_SYNC_RESULT, requestId);
            teslaClient.syncDriveState(requestId, clientProgressHandler);
        }

        public void syncVehicleState(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_VEHICLE_STATE_SYNC_RESULT, requestId);
            teslaClient.syncVehicleState(requestId, clientProgressHandler);
        }

        // This uses the same action as syncVehicleState, so receivers see both full and
        // vehicle-state syncs as INTENT_VEHICLE_STATE_SYNC_RESULT and can tell them apart only by
        // context.
        public void syncAll(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_VEHICLE_STATE_SYNC_RESULT, requestId);
            teslaClient.syncAll(requestId, clientProgressHandler);
        }

        // Lock, unlock and the other vehicle commands below each get their own action constant and
        // carry the requestId as EXTRA_ID.
        public void lockVehicle(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_LOCK_RESULT, requestId);
            teslaClient.lockVehicle(requestId, clientProgressHandler);
        }

        @Override
        public void setValetMode(long requestId, boolean on, String password) throws RemoteException {
            // The handler is built inline instead of in a local variable; it behaves the same as
            // in the other command methods.
            teslaClient.setValetMode(requestId, on, password, new ServiceClientProgressHandler(INTENT_SET_VALET_MODE_RESULT, requestId));
        }

        @Override
        public void clearValetPIN(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler= new ServiceClientProgressHandler(INTENT_CLEAR_VALET_PIN_RESULT, requestId);
            teslaClient.clearValetPIN(requestId, clientProgressHandler);
        }

        public void unlockVehicle(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_UNLOCK_RESULT, requestId);
            teslaClient.unlockVehicle(requestId, clientProgressHandler);
        }

        public void openChargePort(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_OPEN_CHARGEPORT_RESULT, requestId);
            teslaClient.openChargePort(requestId, clientProgressHandler);
        }

        public void startCharging(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_START_CHARGING_RESULT, requestId);
            teslaClient.startCharging(requestId, clientProgressHandler);
        }

        public void stopCharging(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_STOP_CHARGING_RESULT, requestId);
            teslaClient.stopCharging(requestId, clientProgressHandler);
        }

        // Both temperatures are forwarded as given; no range or unit check is done here.
        public void setTemps(long requestId, float leftTemp, float rightTemp) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_SET_TEMPS_RESULT, requestId);
            teslaClient.setTemps(requestId, leftTemp, rightTemp, clientProgressHandler);
        }

        public void startConditioning(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_START_CONDITIONING_RESULT, requestId);
            teslaClient.startConditioning(requestId, clientProgressHandler);
        }

        public void stopConditioning(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_STOP_CONDITIONING_RESULT, requestId);
            teslaClient.stopConditioning(requestId, clientProgressHandler);
        }

        public void openTrunk(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_OPEN_TRUNK_RESULT, requestId);
            teslaClient.openTrunk(requestId, clientProgressHandler);
        }

        public void openFrunk(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_OPEN_FRUNK_RESULT, requestId);
            teslaClient.openFrunk(requestId, clientProgressHandler);
        }

        // The eight flags are forwarded in the same order to the client; the settings are
        // account-level, so the broadcast has no vehicle id.
        @Override
        public void setNotificationPreferencesData(boolean alarmEnabled, boolean chargingStartedEnabled, boolean chargingInterruptedEnabled, boolean chargingCompleteEnabled, boolean softwareUpdateEnabled, boolean parkingStartEnabled, boolean parkingCompleteEnabled, boolean parkingFailureEnabled) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_SET_NOTIFICATION_PREFERENCE_RESULT, null);
            teslaClient.setNotificationPreferences(alarmEnabled, chargingStartedEnabled, chargingInterruptedEnabled, chargingCompleteEnabled, softwareUpdateEnabled, parkingStartEnabled, parkingCompleteEnabled, parkingFailureEnabled, clientProgressHandler);
        }

        @Override
        public void setNotificationVehicleSubscriptions(long[] identifiers) throws RemoteException {
            // The identifiers array is passed through unchanged, and the result broadcast omits
            // EXTRA_ID because it covers several vehicles.
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_SET_NOTIFICATION_SUBSCRIPTIONS_RESULT, null);
            teslaClient.setNotificationVehicleSubscriptions(identifiers, clientProgressHandler);
        }

        // The wake result arrives asynchronously like other commands; nothing here waits for the
        // vehicle to come online.
        public void wakeVehicle(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_WAKE_RESULT, requestId);
            teslaClient.wakeVehicle(requestId, clientProgressHandler);
        }

        // limitPercent is passed unchanged; any range check belongs to the client or the server.
        public void setChargeLimit(long requestId, int limitPercent) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_SET_CHARGE_LIMIT_RESULT, requestId);
            teslaClient.setChargeLimit(requestId, limitPercent, clientProgressHandler);
        }

        public void honkHorn(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_HONK_HORN, requestId);
            teslaClient.honkHorn(requestId, clientProgressHandler);
        }

        public void flashLights(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_FLASH_LIGHTS, requestId);
            teslaClient.flashLights(requestId, clientProgressHandler);
        }

        public void openSunroof(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_OPEN_SUNROOF, requestId);
            teslaClient.openSunroof(requestId, clientProgressHandler);
        }

        public void closeSunroof(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_CLOSE_SUNROOF, requestId);
            teslaClient.closeSunroof(requestId, clientProgressHandler);
        }

        public void ventSunroof(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_VENT_SUNROOF, requestId);
            teslaClient.ventSunroof(requestId, clientProgressHandler);
        }

        // percent is forwarded as given, while the action is the same INTENT_MOVE_SUNROOF for
        // every percentage.
        public void moveSunroof(long requestId, int percent) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_MOVE_SUNROOF, requestId);
            teslaClient.moveSunroof(requestId, percent, clientProgressHandler);
        }

        public void stopSunroof(long requestId) throws RemoteException {
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_STOP_SUNROOF, requestId);
            teslaClient.stopSunroof(requestId, clientProgressHandler);
        }

        // The getters from here on are synchronous: they return the client's current value on the
        // calling thread and send no broadcast.
        public ChargeData getChargeData(long requestId) throws RemoteException {
            return teslaClient.getChargeState(requestId);
        }

        public ClimateData getClimateData(long requestId) throws RemoteException {
            return teslaClient.getClimateState(requestId);
        }

        public LocationData getLocationData(long requestId) throws RemoteException {
            return teslaClient.getLocationData(requestId);
        }

        public GUISettingsData getGUISettingsData(long requestId) throws RemoteException {
            return teslaClient.getGUISettingsData(requestId);
        }

        public DriveData getDriveData(long requestId) throws RemoteException {
            return teslaClient.getDriveData(requestId);
        }

        public DoorData getDoorData(long requestId) throws RemoteException {
            return teslaClient.getDoorData(requestId);
        }

        public List<VehicleData> getVehicles() throws RemoteException {
            return teslaClient.getVehicles();
        }

        // Unlike the neighbouring getters, this one declares no RemoteException.
        public VehicleData getVehicleData(long requestId) {
            return teslaClient.getVehicleData(requestId);
        }

        public NotificationPreferencesData getNotificationPreferencesData() throws RemoteException {
            return teslaClient.getNotificationPreferences();
        }

        // Clears data for one vehicle only, while clearAllSynchedVehicleData below clears every
        // vehicle's data.
        public void clearSynchedVehicleData(long requestId) throws RemoteException {
            teslaClient.clearSynchedVehicleData(requestId);
        }

        public void clearAllSynchedVehicleData() throws RemoteException {
            teslaClient.clearAllSynchedVehicleData();
        }

        // This uses its own anonymous handler instead of ServiceClientProgressHandler because it
        // must also override handleStreamUpdate; final results and stream updates both go out
        // under INTENT_STREAM_UPDATE.
        public void streamUpdates(long requestId) throws RemoteException {
            teslaClient.streamUpdates(requestId, new ClientProgressHandler() {

                @Override
                public void handleResult(OperationResultData resultData, Object responseObject) {
                    handleResultData(resultData);
                }

                @Override
                public void handleStreamUpdate(OperationResultData resultData) {
                    handleResultData(resultData);
                }

                // EXTRA_ID is always set here from the captured requestId, while EXTRA_RESULTDATA
                // is added only when resultData is non-null; receivers must therefore allow for a
                // stream Intent without result data.
                private void handleResultData(OperationResultData resultData) {
                    Intent intent = new Intent(INTENT_STREAM_UPDATE);
                    // setPackage limits delivery to receivers inside this app's package, so other
                    // apps do not get these broadcasts.
                    intent.setPackage(TeslaService.this.getPackageName());
                    intent.putExtra(EXTRA_ID, requestId);

                    if (resultData != null) {
                        intent.putExtra(EXTRA_RESULTDATA, resultData);
                    }

                    // sendBroadcast resolves to the enclosing service, the only Context in scope.
                    sendBroadcast(intent);
                }

            });
        }

        @Override
        public String getUsername() {
            return teslaClient.getUsername();
        }

		// The raw Map is handed to the client unchanged, and the result broadcast carries no
		// vehicle id.
		public void sendStatisticLoggingEntries(Map stats) throws RemoteException {
			ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_STATISTIC_LOGGING_RESULT, null);
			teslaClient.sendStatisticLoggingEntries(stats, clientProgressHandler);
		}

        // The autopark and homelink calls send no broadcasts; their results go straight to the
        // listener the caller passes in.
        @Override
        public void startForwardAutopark(long id, double latitude, double longitude, String verificationString, ICommandActionListener commandActionListener) throws RemoteException {
            teslaClient.startForwardAutopark(id, latitude, longitude, verificationString, commandActionListener);
        }

        @Override
        public void startReverseAutopark(long id, double latitude, double longitude, String verificationString, ICommandActionListener commandActionListener) throws RemoteException {
            teslaClient.startReverseAutopark(id, latitude, longitude, verificationString, commandActionListener);
        }

        @Override
        public void abortAutopark(long id, ICommandActionListener commandActionListener) throws RemoteException {
            // Aborting uses the same listener style as starting, so the caller can route the abort
            // outcome to the same listener.
            teslaClient.abortAutopark(id, commandActionListener);
        }

        @Override
        public void triggerHomelink(long id, double latitude, double longitude, String verificationString, ICommandActionListener commandActionListener) throws RemoteException {
            // Location and verification string are forwarded unchanged to the client.
            teslaClient.triggerHomelink(id, latitude, longitude, verificationString, commandActionListener);
        }

        @Override
        public void sendCalendar(long id, CalendarData data, boolean useCache) throws RemoteException {
            // Here the vehicle id is named id rather than requestId, but it still becomes EXTRA_ID
            // in the broadcast.
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_SEND_CALENDAR, id);
            teslaClient.sendCalendar(id, data, useCache, clientProgressHandler);
        }

        @Override
        public void remoteStart(long id, String password) throws RemoteException {
            // The password is passed to the client, and only the operation result is broadcast
            // under INTENT_REMOTE_START_RESULT.
            ClientProgressHandler clientProgressHandler = new ServiceClientProgressHandler(INTENT_REMOTE_START_RESULT, id);
            teslaClient.remoteStart(id, password, clientProgressHandler);
        }

        // Turns a client callback into a package-limited broadcast. It overrides only
        // handleResult, so stream updates are not handled by this class.
        class ServiceClientProgressHandler extends ClientProgressHandler {

            /**
             * The broadcast action used as the Intent action for the result.
             */
            private String resultIntent;
            /**
             * Boxed so that null can mean no vehicle; with null, the broadcast omits EXTRA_ID.
             */
            private Long id;

            public ServiceClientProgressHandler(String resultIntent, Long id) {
                this.resultIntent = resultIntent;
                this.id = id;
            }

            @Override
            public void handleResult(OperationResultData resultData, Object responseObject) {
                Intent intent = new Intent(resultIntent);
                intent.setPackage(TeslaService.this.getPackageName());

                // resultData is put on the Intent in every case, whereas the streaming handler
                // skips it when null.
                intent.putExtra(EXTRA_RESULTDATA, resultData);

                // Example: login passes null, so no EXTRA_ID is added; lockVehicle(42) passes 42L,
                // so the Intent carries EXTRA_ID = 42.
                if(id != null) {
                    // It is stored as a primitive long, matching the streaming path, so receivers
                    // can read EXTRA_ID with getLongExtra in both cases.
                    intent.putExtra(EXTRA_ID, id.longValue());
                }

                sendBroadcast(intent);
            }
        }
    };

    /**
     * Type of sunroof operation to perform.
     */
    public static enum SunroofCommand {
        /**
         * Each constant holds a lowercase word, which toString returns in place of the constant
         * name.
         */
        OPEN("open"),
        CLOSE("close"),
        VENT("vent"),
        MOVE("move"),
        STOP("stop");

        /**
         * The text that toString returns for this constant.
         */
        private final String state;

        private SunroofCommand(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return this.state;
        }

    }
}
