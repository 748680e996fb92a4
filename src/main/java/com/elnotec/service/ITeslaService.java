/*
 * Declares every call TeslaService serves: sign-in and vehicle sync, vehicle commands, getters for
 * cached state, and calendar upload. Clients bind to the service, cast the returned binder to Stub
 * and call these methods directly in the same process; a concrete subclass of Stub supplies the
 * bodies. Every method still declares RemoteException, so callers such as CalendarSyncService
 * catch it even though no process boundary is crossed.
 */
package com.elnotec.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elnotec.data.CalendarData;
import com.elnotec.data.ChargeData;
import com.elnotec.data.ClimateData;
import com.elnotec.data.DoorData;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.LocationData;
import com.elnotec.data.NotificationPreferencesData;
import com.elnotec.data.ReferralData;
import com.elnotec.data.VehicleData;
import com.elnotec.listeners.ICommandActionListener;

import java.util.List;
import java.util.Map;

/**
 * The calls {@link TeslaService} offers its bound clients. The service runs in the app's own
 * process, so clients get the local {@link Stub} itself.
 */
public interface ITeslaService extends IInterface {

	/**
	 * Abstract because it implements none of the calls. It only ties the Binder to the interface,
	 * and the concrete service binder extends it and fills in the methods.
	 */
	public abstract class Stub extends Binder implements ITeslaService {

		/**
		 * Key under which attachInterface registers the stub. Binder.queryLocalInterface given
		 * this string returns the stub itself.
		 */
		private static final String DESCRIPTOR = "com.elnotec.service.ITeslaService";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// attachInterface stores this object with the descriptor.
			// queryLocalInterface(DESCRIPTOR) then answers with the stub instead of null, and
			// getInterfaceDescriptor reports DESCRIPTOR.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			// The stub is its own binder, which is what lets a client cast the binder it receives
			// straight back to Stub.
			return this;
		}
	}

    public boolean isNetworkAvailable() throws RemoteException;
    public boolean isAuthenticated() throws RemoteException;
    public void cancelAllRequests() throws RemoteException;
    public void changePassword(String username, String oldPassword, String newPassword) throws RemoteException;
    /**
     * Per TeslaClientTest, the client call of the same name answers -1 after cancelAllRequests and
     * the streamed vehicle's id while a stream is open.
     */
    public long getCurrentVehicleId() throws RemoteException;
    public int getVehicleRequestCount(long requestId) throws RemoteException;
    public void heartbeat(long id) throws RemoteException;
    public void login(String username, String password) throws RemoteException;
    public void logout() throws RemoteException;
    public ReferralData getReferralData() throws RemoteException;
    public void userSentReferral() throws RemoteException;
    public void userViewedAboutPage() throws RemoteException;
    public void syncAllReferralData() throws RemoteException;
    public void incrementReferralCount(int incrementCount) throws RemoteException;
    public void syncChargeData(long requestId) throws RemoteException;
    public void syncClimateState(long requestId) throws RemoteException;
    public void syncVehicles() throws RemoteException;
    public void syncMobileEnabled(long requestId) throws RemoteException;
    public void syncGUISettings(long requestId) throws RemoteException;
    public void syncDriveState(long requestId) throws RemoteException;
    public void syncVehicleState(long requestId) throws RemoteException;
    public void syncAll(long requestId) throws RemoteException;
    public void lockVehicle(long requestId) throws RemoteException;
    public void setValetMode(long requestId, boolean on, String password) throws RemoteException;
    public void clearValetPIN(long requestId) throws RemoteException;
    public void unlockVehicle(long requestId) throws RemoteException;
    public void openChargePort(long requestId) throws RemoteException;
    public void startCharging(long requestId) throws RemoteException;
    public void stopCharging(long requestId) throws RemoteException;
    public void setTemps(long requestId, float leftTemp, float rightTemp) throws RemoteException;
    public void startConditioning(long requestId) throws RemoteException;
    public void stopConditioning(long requestId) throws RemoteException;
    public void openTrunk(long requestId) throws RemoteException;
    public void openFrunk(long requestId) throws RemoteException;
    /**
     * Eight flags in a fixed order. Swapping two arguments still compiles but sets the wrong
     * preference, so callers must follow the parameter names exactly.
     */
    public void setNotificationPreferencesData(boolean alarmEnabled, boolean chargingStartedEnabled, boolean chargingInterruptedEnabled, boolean chargingCompleteEnabled, boolean softwareUpdateEnabled, boolean parkingStartEnabled, boolean parkingCompleteEnabled, boolean parkingFailureEnabled) throws RemoteException;
    public void setNotificationVehicleSubscriptions(long[] identifiers) throws RemoteException;
    public void wakeVehicle(long requestId) throws RemoteException;
    public void setChargeLimit(long requestId, int limitPercent) throws RemoteException;
    public void honkHorn(long requestId) throws RemoteException;
    public void flashLights(long requestId) throws RemoteException;
    public void openSunroof(long requestId) throws RemoteException;
    public void closeSunroof(long requestId) throws RemoteException;
    public void ventSunroof(long requestId) throws RemoteException;
    public void moveSunroof(long requestId, int percent) throws RemoteException;
    public void stopSunroof(long requestId) throws RemoteException;
    public ChargeData getChargeData(long requestId) throws RemoteException;
    public ClimateData getClimateData(long requestId) throws RemoteException;
    public LocationData getLocationData(long requestId) throws RemoteException;
    public GUISettingsData getGUISettingsData(long requestId) throws RemoteException;
    public DriveData getDriveData(long requestId) throws RemoteException;
    public DoorData getDoorData(long requestId) throws RemoteException;
    public List<VehicleData> getVehicles() throws RemoteException;
    public VehicleData getVehicleData(long requestId) throws RemoteException;
    public NotificationPreferencesData getNotificationPreferencesData() throws RemoteException;
    public void clearSynchedVehicleData(long requestId) throws RemoteException;
    public void clearAllSynchedVehicleData() throws RemoteException;
    /**
     * Delivers results over time instead of returning them. Per TeslaClientTest, on the client
     * side they reach the handler's stream callback until cancelAllRequests ends the stream with a
     * CANCELLED result.
     */
    public void streamUpdates(long requestId) throws RemoteException;
    public String getUsername() throws RemoteException;
    public void sendStatisticLoggingEntries(Map stats) throws RemoteException;
    /**
     * This call, reverse autopark, abortAutopark and triggerHomelink report through the listener
     * instead of a return value. onCommandResult gets a success flag and a reason, which in
     * TeslaClientTest is empty on success.
     */
    public void startForwardAutopark(long id, double latitude, double longitude, String verificationString, ICommandActionListener commandActionListener) throws RemoteException;
    public void startReverseAutopark(long id, double latitude, double longitude, String verificationString, ICommandActionListener commandActionListener) throws RemoteException;
    public void abortAutopark(long id, ICommandActionListener commandActionListener) throws RemoteException;
    public void triggerHomelink(long id, double latitude, double longitude, String verificationString, ICommandActionListener commandActionListener) throws RemoteException;
    /**
     * useCache true allows the send to be skipped when the calendar matches the last one sent;
     * CalendarSyncService passes false only for a forced sync. In TeslaClientTest, two identical
     * sends with caching on reach the car as a single command.
     */
    public void sendCalendar(long id, CalendarData data, boolean useCache) throws RemoteException;
    public void remoteStart(long id, String password) throws RemoteException;
}
