/*
 * Wraps one ITeslaService.Stub so callers can make account, sync, vehicle-command and query calls
 * without handling RemoteException. Each public method passes its arguments unchanged to the
 * same-named method on the held stub. If that call throws RemoteException, the wrapper logs it
 * under TAG with the method name and returns a fallback value instead. Command methods return true
 * when the call returned and false when it threw. Getters return the stub's result, or null, -1 or
 * false on failure. The only shared state is the stub reference, which the constructor sets and
 * cleanup clears, so cleanup must come after the last call.
 */
package com.elnotec.service;

import android.os.RemoteException;
import android.util.Log;

import com.elnotec.data.ChargeData;
import com.elnotec.data.ClimateData;
import com.elnotec.data.DoorData;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.LocationData;
import com.elnotec.data.ReferralData;
import com.elnotec.data.VehicleData;
import com.elnotec.listeners.ICommandActionListener;

import java.util.List;
import java.util.Map;

public class TeslaServiceWrapper {

	/**
	 * Log tag for every failure logged here. Each entry's message is the name of the method that
	 * failed, so this one tag covers the whole wrapper.
	 */
	private static final String TAG = "TeslaServiceWrapper";

	/**
	 * The target of every forwarded call. No method checks it for null, so it must stay non-null
	 * from construction until cleanup runs.
	 */
	private ITeslaService.Stub service = null;

	/**
	 * No null check happens here. A null stub is accepted, and the first forwarded call then
	 * throws NullPointerException, which the catch blocks do not absorb because they catch only
	 * RemoteException.
	 */
	public TeslaServiceWrapper(ITeslaService.Stub service) {
		this.service = service;
	}

	/**
	 * Drops the stub reference. Any method called after this throws NullPointerException instead
	 * of returning its fallback, because only RemoteException is caught.
	 */
	public void cleanup() {
		service = null;
	}

	/**
	 * This is the pattern for every boolean command below. True means only that the forwarded call
	 * returned without RemoteException, not that the service accepted the change. The wrapper's
	 * own log line carries just the method name and the exception, not the password arguments.
	 */
	public boolean changePassword(String username, String oldPassword, String newPassword) {
		try {
			service.changePassword(username, oldPassword, newPassword);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "changePassword", e);
		}
		return false;
	}

	/**
	 * A true result says only that the login call returned. isAuthenticated is the getter here
	 * that reports authentication state.
	 */
	public boolean login(String username, String password) {
		try {
			service.login(username, password);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "login", e);
		}
		return false;
	}

	public boolean logout() {
		try {
			service.logout();
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "logout", e);
		}
		return false;
	}

	/**
	 * The result starts as null, so a RemoteException leaves null in place. A caller therefore
	 * cannot tell a failed call from a service that itself returned null. Every object getter
	 * further down uses the same pattern.
	 */
	public ReferralData getReferralData() {
		ReferralData result = null;
		try {
			result = service.getReferralData();
		} catch (RemoteException e) {
			Log.e(TAG, "getReferralData", e);
		}
		return result;
	}

	public boolean syncAllReferralData() {
		try {
			service.syncAllReferralData();
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncAllReferralData", e);
		}
		return false;
	}

	/**
	 * The count is passed on as given. Nothing here checks its range, so zero or negative values
	 * reach the service unchanged.
	 */
	public boolean incrementReferralCount(int count) {
		try {
			service.incrementReferralCount(count);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "incrementReferralCount", e);
		}
		return false;
	}

	/**
	 * The sync methods from here to syncAll pass the vehicle id without checking it and return no
	 * data. They report only whether the request call went through.
	 */
	public boolean syncChargeData(long vehicleId) {
		try {
			service.syncChargeData(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncChargeData", e);
		}
		return false;
	}

	public boolean syncClimateState(long vehicleId) {
		try {
			service.syncClimateState(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncClimateState", e);
		}
		return false;
	}

	public boolean syncVehicles() {
		try {
			service.syncVehicles();
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncVehicles", e);
		}
		return false;
	}

	public boolean syncMobileEnabled(long vehicleId) {
		try {
			service.syncMobileEnabled(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncMobileEnabled", e);
		}
		return false;
	}

	public boolean syncGUISettings(long vehicleId) {
		try {
			service.syncGUISettings(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncGUISettings", e);
		}
		return false;
	}

	public boolean syncDriveState(long vehicleId) {
		try {
			service.syncDriveState(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncDriveState", e);
		}
		return false;
	}

	public boolean syncVehicleState(long vehicleId) {
		try {
			service.syncVehicleState(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncVehicleState", e);
		}
		return false;
	}

	public boolean syncAll(long vehicleId) {
		try {
			service.syncAll(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "syncAll", e);
		}
		return false;
	}

	/**
	 * The vehicle commands from here to stopSunroof share one shape. The id and any parameters go
	 * to the service untouched. False means a RemoteException was caught and logged. True says
	 * nothing about whether the command took effect.
	 */
	public boolean lockVehicle(long vehicleId) {
		try {
			service.lockVehicle(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "lockVehicle", e);
		}
		return false;
	}

	public boolean unlockVehicle(long vehicleId) {
		try {
			service.unlockVehicle(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "unlockVehicle", e);
		}
		return false;
	}

	public boolean openChargePort(long vehicleId) {
		try {
			service.openChargePort(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "openChargePort", e);
		}
		return false;
	}

	public boolean startCharging(long vehicleId) {
		try {
			service.startCharging(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "startCharging", e);
		}
		return false;
	}

	public boolean stopCharging(long vehicleId) {
		try {
			service.stopCharging(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "stopCharging", e);
		}
		return false;
	}

	/**
	 * Temperatures are passed on as raw floats, with no unit conversion or clamping, so the
	 * wrapper enforces no range.
	 */
	public boolean setTemps(long vehicleId, float driverTemp, float passengerTemp) {
		try {
			service.setTemps(vehicleId, driverTemp, passengerTemp);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "setTemps", e);
		}
		return false;
	}

	public boolean startConditioning(long vehicleId) {
		try {
			service.startConditioning(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "startConditioning", e);
		}
		return false;
	}

	public boolean stopConditioning(long vehicleId) {
		try {
			service.stopConditioning(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "stopConditioning", e);
		}
		return false;
	}

	public boolean openTrunk(long vehicleId) {
		try {
			service.openTrunk(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "openTrunk", e);
		}
		return false;
	}

	public boolean openFrunk(long vehicleId) {
		try {
			service.openFrunk(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "openFrunk", e);
		}
		return false;
	}

	public boolean wakeVehicle(long vehicleId) {
		try {
			service.wakeVehicle(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "wakeVehicle", e);
		}
		return false;
	}

	/**
	 * The limit is passed as an int without clamping. For example, 120 reaches the service as 120.
	 */
	public boolean setChargeLimit(long vehicleId, int chargeLimit) {
		try {
			service.setChargeLimit(vehicleId, chargeLimit);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "setChargeLimit", e);
		}
		return false;
	}

	public boolean honkHorn(long vehicleId) {
		try {
			service.honkHorn(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "honkHorn", e);
		}
		return false;
	}

	public boolean flashLights(long vehicleId) {
		try {
			service.flashLights(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "flashLights", e);
		}
		return false;
	}

	public boolean openSunroof(long vehicleId) {
		try {
			service.openSunroof(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "openSunroof", e);
		}
		return false;
	}

	public boolean closeSunroof(long vehicleId) {
		try {
			service.closeSunroof(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "closeSunroof", e);
		}
		return false;
	}

	public boolean ventSunroof(long vehicleId) {
		try {
			service.ventSunroof(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "ventSunroof", e);
		}
		return false;
	}

	/**
	 * percent is not checked against 0 to 100 here. A value such as 150 or -5 is passed on as is.
	 */
	public boolean moveSunroof(long vehicleId, int percent) {
		try {
			service.moveSunroof(vehicleId, percent);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "moveSunroof", e);
		}
		return false;
	}

	public boolean stopSunroof(long vehicleId) {
		try {
			service.stopSunroof(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "stopSunroof", e);
		}
		return false;
	}

	/**
	 * Coordinates, address and listener are handed to the service unchanged, and a null address or
	 * listener is not rejected here. The boolean only says whether the call itself threw
	 * RemoteException.
	 */
	public boolean startForwardAutopark(long vehicleId, float latitude, float longitude, String address, ICommandActionListener autoparkActionListener) {
		try {
			service.startForwardAutopark(vehicleId, latitude, longitude, address, autoparkActionListener);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "startForwardAutopark", e);
		}
		return false;
	}

	public boolean startReverseAutopark(long vehicleId, float latitude, float longitude, String address, ICommandActionListener autoparkActionListener) {
		try {
			service.startReverseAutopark(vehicleId, latitude, longitude, address, autoparkActionListener);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "startReverseAutopark", e);
		}
		return false;
	}

	/**
	 * Takes the same kind of listener as the two start methods. It is passed through just as they
	 * pass theirs.
	 */
	public boolean abortAutopark(long vehicleId, ICommandActionListener autoparkActionListener) {
		try {
			service.abortAutopark(vehicleId, autoparkActionListener);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "abortAutopark", e);
		}
		return false;
	}

	/**
	 * Follows the autopark calls: location, address and listener are passed through, and false
	 * marks only a caught RemoteException.
	 */
	public boolean triggerHomelink(long vehicleId, float latitude, float longitude, String address, ICommandActionListener homelinkActionListener) {
		try {
			service.triggerHomelink(vehicleId, latitude, longitude, address, homelinkActionListener);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "triggerHomelink", e);
		}
		return false;
	}

	public boolean streamUpdates(long vehicleId) {
		try {
			service.streamUpdates(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "streamUpdates", e);
		}
		return false;
	}

	/**
	 * Takes no vehicle id, so this single call goes to the service as a whole.
	 */
	public boolean cancelAllRequests() {
		try {
			service.cancelAllRequests();
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "cancelAllRequests", e);
		}
		return false;
	}
	
	/**
	 * The service's count is returned directly from inside the try, and -1 marks a
	 * RemoteException. Callers should test for -1 before using the value as a count. For example,
	 * adding it to a running total of 5 would give 4.
	 */
	public int getVehicleRequestCount(long vehicleId) {
		try {
			return service.getVehicleRequestCount(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getVehicleRequestCount", e);
		}
		return -1;
	}

	public ChargeData getChargeData(long vehicleId) {
		ChargeData result = null;
		try {
			result = service.getChargeData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getChargeData", e);
		}
		return result;
	}

	public ClimateData getClimateData(long vehicleId) {
		ClimateData result = null;
		try {
			result = service.getClimateData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getClimateData", e);
		}
		return result;
	}

	public LocationData getLocationData(long vehicleId) {
		LocationData result = null;
		try {
			result = service.getLocationData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getLocationData", e);
		}
		return result;
	}

	public GUISettingsData getGUISettingsData(long vehicleId) {
		GUISettingsData result = null;
		try {
			result = service.getGUISettingsData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getGUISettingsData", e);
		}
		return result;
	}

	public DriveData getDriveData(long vehicleId) {
		DriveData result = null;
		try {
			result = service.getDriveData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getDriveData", e);
		}
		return result;
	}

	public DoorData getDoorData(long vehicleId) {
		DoorData result = null;
		try {
			result = service.getDoorData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getDoorData", e);
		}
		return result;
	}

	/**
	 * Returns the list exactly as the service gave it, or null on failure. Null differs from an
	 * empty list: an empty list means the call succeeded and the service returned no vehicles.
	 */
	public List<VehicleData> getVehicles() {
		List<VehicleData> result = null;
		try {
			result = service.getVehicles();
		} catch (RemoteException e) {
			Log.e(TAG, "getVehicles", e);
		}
		return result;
	}

	public VehicleData getVehicleData(long vehicleId) {
		VehicleData result = null;
		try {
			result = service.getVehicleData(vehicleId);
		} catch (RemoteException e) {
			Log.e(TAG, "getVehicleData", e);
		}
		return result;
	}

	/**
	 * Clears data for one id. clearAllSynchedVehicleData below forwards the matching request with
	 * no id.
	 */
	public boolean clearSynchedVehicleData(long vehicleId) {
		try {
			service.clearSynchedVehicleData(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "clearSynchedVehicleData", e);
		}
		return false;
	}

	public boolean clearAllSynchedVehicleData() {
		try {
			service.clearAllSynchedVehicleData();
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "clearAllSynchedVehicleData", e);
		}
		return false;
	}

	/**
	 * The raw Map is passed straight through, so the raw-type warning is suppressed rather than
	 * the map being checked or converted here.
	 */
	@SuppressWarnings("rawtypes")
	public boolean sendStatisticLoggingEntries(Map entries) {
		try {
			service.sendStatisticLoggingEntries(entries);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "sendStatisticLoggingEntries", e);
		}
		return false;
	}

	/**
	 * Returns null both when the call fails and when the service returns null.
	 */
	public String getUsername() {
		String result = null;
		try {
			result = service.getUsername();
		} catch (RemoteException e) {
			Log.e(TAG, "getUsername", e);
		}
		return result;
	}

	public boolean heartbeat(long vehicleId) {
		try {
			service.heartbeat(vehicleId);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "heartbeat", e);
		}
		return false;
	}

	/**
	 * The result starts at -1, so a RemoteException yields -1, the same marker
	 * getVehicleRequestCount uses. If a caller passes it on to the sync or command methods, -1 is
	 * forwarded unchecked.
	 */
	public long getCurrentVehicleId() {
		long result = -1;
		try {
			result = service.getCurrentVehicleId();
		} catch (RemoteException e) {
			Log.e(TAG, "getCurrentVehicleId", e);
		}
		return result;
	}

	/**
	 * Defaults to false, so a RemoteException reads the same as the service answering no.
	 */
	public boolean isNetworkAvailable() {
		boolean result = false;
		try {
			result = service.isNetworkAvailable();
		} catch (RemoteException e) {
			Log.e(TAG, "isNetworkAvailable", e);
		}
		return result;
	}

	/**
	 * Also defaults to false, so a failed call looks the same as not being authenticated.
	 */
	public boolean isAuthenticated() {
		boolean result = false;
		try {
			result = service.isAuthenticated();
		} catch (RemoteException e) {
			Log.e(TAG, "isAuthenticated", e);
		}
		return result;
	}
}
