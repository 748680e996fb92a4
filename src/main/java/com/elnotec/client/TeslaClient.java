/*
 * Wraps an HTTP request engine behind callback methods. Each public call builds a path and body
 * and passes them to send, which maps the HTTP outcome to a ResultType and hands the body's
 * "response" or "error" value to a private Reply callback. Fetched data is cached in per-car maps
 * keyed by vehicle id, and the vehicle list is replaced as a whole under vehicleLock. A session
 * counter turns replies that outlive a sign-in or sign-out into CANCELLED before they can touch
 * the caches. Telemetry runs as repeating cycles of a full state sync followed by a long streaming
 * GET; each cycle is tagged with a generation, so a newer cycle silences the older ones.
 */
package com.elnotec.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.RemoteException;
import android.util.Log;

import com.elnotec.api.ApiEngine;
import com.elnotec.api.ApiProgressHandler;
import com.elnotec.api.ApiRequestResult;
import com.elnotec.api.ApiSpec;
import com.elnotec.api.auth.AuthCredentials;
import com.elnotec.api.auth.BasicAuthModule;
import com.elnotec.api.auth.OAuthModule;
import com.elnotec.api.auth.TeslaStreamingAuthModule;
import com.elnotec.api.decoders.JsonObjectEntityDecoder;
import com.elnotec.data.CalendarData;
import com.elnotec.data.ChargeData;
import com.elnotec.data.ClimateData;
import com.elnotec.data.DataEnums.SunroofCommand;
import com.elnotec.data.DoorData;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.LocationData;
import com.elnotec.data.NotificationPreferencesData;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.OperationResultData.ResultType;
import com.elnotec.data.ReferralData;
import com.elnotec.data.VehicleData;
import com.elnotec.listeners.ICommandActionListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the owner API: signs in, keeps the token, syncs the vehicle list and each car's state,
 * sends commands and streams telemetry. Every call ends in one handleResult on its handler, on a
 * worker thread. Replies are {"response": ...}; a failure has an HTTP error status and
 * {"error": reason}, the reason being a ResultType name in lower case (README, section Start).
 */
public class TeslaClient {
    private static final String TAG = "TeslaClient";

    /**
     * When this system property is set it replaces DEFAULT_API_URL, and its scheme, host, port and
     * path become the base of all three ApiSpecs built in the constructor.
     */
    public static final String API_URL_PROPERTY = "com.elnotec.api.url";
    private static final String DEFAULT_API_URL = "https://owner-api.vn.vehicle-service.example";
    /**
     * Name of the private preferences file that holds the token and username, so a signed-in
     * session survives a restart of the app.
     */
    private static final String PREFS = "client.prefs";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_USERNAME = "username";
    /**
     * Field names asked of the stream, in the order its lines list them after their first field;
     * openStream splits this into twelve names and accepts only lines of thirteen comma-separated
     * fields.
     */
    private static final String STREAM_VALUES = "speed,odometer,soc,elevation,est_heading,est_lat,est_lng,power,shift_state,range,est_range,heading";
    /** The stream goes on while the last heartbeat is younger than this. */
    private static final long STREAM_HEARTBEAT_TIMEOUT = 5000;
    /**
     * Used in milliseconds, both as each spec's socket timeout and as the engine's two timeout
     * arguments.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    private final Context context;
    private final SharedPreferences prefs;
    private final ApiEngine engine;
    /**
     * The three specs share host, path and decoder and differ only in their auth module: one for
     * token requests, one for requests that send a user and password, one for the telemetry
     * stream.
     */
    private final ApiSpec apiSpec;
    private final ApiSpec signInSpec;
    private final ApiSpec streamSpec;

    /**
     * Null when signed out, and isAuthenticated rests on this alone. It is volatile because reply
     * callbacks on worker threads read it when they build credentials.
     */
    private volatile String token;
    private volatile String username;
    /** Counts sign-ins and sign-outs: a reply to a request of an earlier session is dropped. */
    private final AtomicInteger session = new AtomicInteger();
    /**
     * Never changed in place: syncVehicles builds a new list and assigns it under vehicleLock, so
     * a reader iterating the current list always sees one consistent snapshot.
     */
    private volatile List<VehicleData> vehicles = new ArrayList<VehicleData>();
    /**
     * Each entry is replaced whole by store with a freshly built object; only telemetry merges
     * into an existing entry in place.
     */
    private final Map<Long, ChargeData> chargeData = new ConcurrentHashMap<Long, ChargeData>();
    private final Map<Long, ClimateData> climateData = new ConcurrentHashMap<Long, ClimateData>();
    private final Map<Long, DriveData> driveData = new ConcurrentHashMap<Long, DriveData>();
    private final Map<Long, GUISettingsData> guiData = new ConcurrentHashMap<Long, GUISettingsData>();
    private final Map<Long, DoorData> doorData = new ConcurrentHashMap<Long, DoorData>();
    private final Map<Long, LocationData> locationData = new ConcurrentHashMap<Long, LocationData>();
    /** The last vehicle_state of each car, merged again into each newly listed car. */
    private final Map<Long, JSONObject> vehicleStates = new ConcurrentHashMap<Long, JSONObject>();
    /** Held while a reply is taken in, and by sign-in and sign-out. */
    private final Object vehicleLock = new Object();
    /**
     * The last calendar body sent successfully to each car, which sendCalendar compares against to
     * skip an identical resend.
     */
    private final Map<Long, String> sentCalendars = new ConcurrentHashMap<Long, String>();
    /**
     * Per-car count of requests started and not yet finished, raised and lowered by count;
     * requests sent with an id below zero are not counted.
     */
    private final Map<Long, AtomicInteger> requestCounts = new ConcurrentHashMap<Long, AtomicInteger>();
    /** Ids of the requests in flight, so a cancel reaches those and no later one. */
    private final Set<Long> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private volatile NotificationPreferencesData notificationPreferences;
    /** Preference writes sent; a fetch that a later write overtook keeps the written values. */
    private final AtomicInteger preferenceWrites = new AtomicInteger();
    private volatile ReferralData referralData;

    // Telemetry stream: the car streamed (-1 for none), the car whose stream waits for the user
    // to come back, whether a stream cycle runs, its generation (a new cycle makes older ones
    // stop), and when the user was last seen.
    private long streamVehicleId = -1;
    private long pausedVehicleId = -1;
    private boolean streamRunning;
    private int streamGeneration;
    /**
     * The stream fields are guarded by this object's monitor; lastHeartbeat alone is volatile,
     * because heartbeat writes it outside the lock.
     */
    private ClientProgressHandler streamHandler;
    private volatile long lastHeartbeat;

    /**
     * Called once a request's reply is in, with its result and the reply's "response" value, or
     * on a failure the server's reason.
     */
    private interface Reply {
        void done(OperationResultData result, Object response);
    }

    public TeslaClient(Context context) {
        // Restores the saved token and username, so a client built after a restart is already
        // signed in without calling login.
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        token = prefs.getString(PREF_TOKEN, null);
        username = prefs.getString(PREF_USERNAME, null);
        referralData = new ReferralData(prefs);

        URI base = URI.create(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL));
        // Strips trailing slashes so that request paths starting with one join cleanly: a base
        // path "/v1//" becomes "/v1".
        String basePath = base.getPath() == null ? "" : base.getPath().replaceAll("/+$", "");
        JsonObjectEntityDecoder decoder = new JsonObjectEntityDecoder();
        // URI.getPort gives -1 when the URL names no port, and that value is passed on as it is.
        apiSpec = new ApiSpec(base.getScheme(), base.getHost(), base.getPort(), basePath, SOCKET_TIMEOUT, new OAuthModule(), decoder);
        signInSpec = new ApiSpec(base.getScheme(), base.getHost(), base.getPort(), basePath, SOCKET_TIMEOUT, new BasicAuthModule(), decoder);
        streamSpec = new ApiSpec(base.getScheme(), base.getHost(), base.getPort(), basePath, SOCKET_TIMEOUT, new TeslaStreamingAuthModule(), decoder);
        engine = new ApiEngine(null, context.getFilesDir(), 20, 10, SOCKET_TIMEOUT, SOCKET_TIMEOUT, "CarOwnerApp/1.0");
    }

    // ---------------------------------------------------------------- account

    public boolean isAuthenticated() {
        return token != null;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Posts a password grant through signInSpec, with the user and password as credentials. Only
     * an OK reply that carries an access_token starts a new session; any other outcome leaves the
     * current token in place.
     */
    public void login(final String user, String password, final ClientProgressHandler handler) {
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("grant_type", "password");
        send(signInSpec, "POST", -1, "/oauth/token", form, new AuthCredentials(user, password), new Reply() {
            public void done(OperationResultData result, Object response) {
                // The null fallback of optString keeps a missing access_token null, rather than
                // turning it into an empty string.
                String newToken = response instanceof JSONObject ? ((JSONObject) response).optString("access_token", null) : null;
                if (result.resultType == ResultType.OK && newToken != null) {
                    // This runs inside send's reply handler, which holds vehicleLock. Raising the
                    // session here means any reply still in flight from the old account sees a
                    // different number and becomes CANCELLED, so it cannot fill the freshly
                    // cleared caches.
                    session.incrementAndGet();
                    clearCaches();
                    token = newToken;
                    username = user;
                    prefs.edit().putString(PREF_TOKEN, newToken).putString(PREF_USERNAME, user).apply();
                } else if (result.resultType == ResultType.OK) {
                    // A 2xx reply without a token is reported as LOGIN_FAILED rather than OK;
                    // failures pass through unchanged, for example a 401 with no known reason
                    // arrives as UNAUTHORIZED.
                    result = new OperationResultData(ResultType.LOGIN_FAILED);
                }
                handler.handleResult(result, null);
            }
        });
    }

    /**
     * Signs out locally without sending a request, and always reports OK.
     */
    public void logout(ClientProgressHandler handler) {
        synchronized (vehicleLock) {
            // Under vehicleLock, raising the session, dropping the token and clearing the caches
            // form one step as seen by replies, because send checks the session under the same
            // lock.
            session.incrementAndGet();
            token = null;
            username = null;
            prefs.edit().remove(PREF_TOKEN).remove(PREF_USERNAME).apply();
            // Clearing streamRunning and streamHandler makes streamHandlerFor return null, so a
            // running stream cycle drops its next update and stops.
            synchronized (this) {
                streamVehicleId = -1;
                pausedVehicleId = -1;
                streamRunning = false;
                streamHandler = null;
            }
            // Cancels only the ids already in flight. Replies that still arrive carry the older
            // session number and are turned into CANCELLED.
            cancelAllRequests();
            clearCaches();
        }
        engine.getCookieStore().clear();
        engine.saveState();
        handler.handleResult(new OperationResultData(ResultType.OK), null);
    }

    /**
     * Authenticates with the user and the old password through signInSpec; the stored token is
     * left as it is, and only the result is forwarded.
     */
    public void changePassword(String user, String oldPassword, String newPassword, final ClientProgressHandler handler) {
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("new_password", newPassword);
        send(signInSpec, "POST", -1, "/api/1/users/change_password", form, new AuthCredentials(user, oldPassword), forward(handler));
    }

    // ---------------------------------------------------------------- vehicle list and state

    public List<VehicleData> getVehicles() {
        // Returns a copy, so callers cannot alter the published list.
        return new ArrayList<VehicleData>(vehicles);
    }

    /**
     * A linear search of the current snapshot. It returns the very object in the list, so fields
     * set on it stay visible until the next syncVehicles replaces the list.
     */
    public VehicleData getVehicleData(long id) {
        for (VehicleData vd : vehicles) {
            // vd.id is a Long that may be null; comparing it with a long unboxes it, which is why
            // the null check must come first.
            if (vd.id != null && vd.id == id) {
                return vd;
            }
        }
        return null;
    }

    /** The car whose telemetry is streamed, or -1. */
    public synchronized long getCurrentVehicleId() {
        return streamVehicleId;
    }

    public int getVehicleRequestCount(long id) {
        // Zero for a car that was never counted.
        AtomicInteger count = requestCounts.get(id);
        return count == null ? 0 : count.get();
    }

    /** The vehicle list, then the notification subscriptions and preferences of the account. */
    public void syncVehicles(final ClientProgressHandler handler) {
        get(-1, "/api/1/vehicles", new Reply() {
            public void done(final OperationResultData result, Object response) {
                // A failure, or a response that is not an array, ends the chain here; the
                // subscription and preference requests are then never sent.
                if (result.resultType != ResultType.OK || !(response instanceof JSONArray)) {
                    handler.handleResult(result, null);
                    return;
                }
                // Each car is parsed into a new object, published with the list, so the screens
                // never read one half parsed; what the client set on the old one is carried over.
                JSONArray list = (JSONArray) response;
                synchronized (vehicleLock) {
                    List<VehicleData> synced = new ArrayList<VehicleData>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.optJSONObject(i);
                        long id = VehicleData.getVehicleIDFromJSON(json);
                        // Each car keeps its own preferences file named after its id, for example
                        // "vehicle.12" for car 12.
                        VehicleData vd = new VehicleData(context.getSharedPreferences("vehicle." + id, Context.MODE_PRIVATE));
                        vd.setValuesFromJSON(json);
                        // The list entry is overlaid with the last vehicle_state fetched for that
                        // car, so a resync does not lose state that store merged earlier.
                        JSONObject state = vehicleStates.get(id);
                        if (state != null) {
                            vd.mergeJSON(state);
                        }
                        // This still reads the old list, because vehicles is only reassigned after
                        // the loop ends.
                        VehicleData old = getVehicleData(id);
                        if (old != null) {
                            vd.mobileEnabled = old.mobileEnabled;
                            vd.isSubscribed = old.isSubscribed;
                            vd.timestamp = old.timestamp;
                        }
                        synced.add(vd);
                    }
                    // One assignment publishes the whole list. Cars no longer listed drop out, but
                    // their per-car caches stay until they are cleared.
                    vehicles = synced;
                }
                get(-1, "/api/1/subscriptions", new Reply() {
                    public void done(OperationResultData subscriptionResult, Object ids) {
                        // Runs after the new list is published, so setSubscriptions marks the new
                        // objects; a failure of this request is ignored and the chain goes on.
                        if (ids instanceof JSONArray) {
                            setSubscriptions((JSONArray) ids);
                        }
                        // Taken before the fetch. If setNotificationPreferences runs while the
                        // fetch is out, the counter moves (3 here, 4 at the reply) and the fetched
                        // values are discarded in favour of the written ones.
                        final int writes = preferenceWrites.get();
                        get(-1, "/api/1/notification_preferences", new Reply() {
                            public void done(OperationResultData preferencesResult, Object preferences) {
                                if (preferences instanceof JSONObject && writes == preferenceWrites.get()) {
                                    notificationPreferences = new NotificationPreferencesData((JSONObject) preferences);
                                }
                                // Always reports the vehicle list's result; failures of the two
                                // later requests are not passed on.
                                handler.handleResult(result, null);
                            }
                        });
                    }
                });
            }
        });
    }

    public void syncMobileEnabled(final long id, final ClientProgressHandler handler) {
        get(id, vehiclePath(id, "mobile_enabled"), new Reply() {
            public void done(OperationResultData result, Object response) {
                // Only a Boolean response is stored, written under vehicleLock into the object the
                // list holds at that moment.
                if (result.resultType == ResultType.OK && response instanceof Boolean) {
                    synchronized (vehicleLock) {
                        VehicleData vd = getVehicleData(id);
                        if (vd != null) {
                            vd.mobileEnabled = (Boolean) response;
                        }
                    }
                } else if (result.resultType == ResultType.ASLEEP) {
                    // the car is asleep: ask it to wake, the screen polls the list until it is online
                    send(apiSpec, "JSON", id, vehiclePath(id, "wake_up"), new JSONObject(), credentials(), null);
                }
                handler.handleResult(result, null);
            }
        });
    }

    public void wakeVehicle(long id, ClientProgressHandler handler) {
        // The "JSON" method posts an empty JSON object as the body.
        send(apiSpec, "JSON", id, vehiclePath(id, "wake_up"), new JSONObject(), credentials(), forward(handler));
    }

    public void syncChargeState(long id, ClientProgressHandler handler) {
        // On success the part is stored in its cache and only the result is forwarded; callers
        // then read the data through the matching getter.
        syncState(id, "charge_state", forward(handler));
    }

    public void syncClimateState(long id, ClientProgressHandler handler) {
        syncState(id, "climate_state", forward(handler));
    }

    public void syncDriveState(long id, ClientProgressHandler handler) {
        syncState(id, "drive_state", forward(handler));
    }

    public void syncGUISettings(long id, ClientProgressHandler handler) {
        syncState(id, "gui_settings", forward(handler));
    }

    public void syncVehicleState(long id, ClientProgressHandler handler) {
        syncState(id, "vehicle_state", forward(handler));
    }

    public void syncAll(long id, ClientProgressHandler handler) {
        // Forwards a single result for all five parts: OK, or the first failure that arrives.
        syncAll(id, forward(handler));
    }

    public ChargeData getChargeState(long id) {
        // Null until this part has been fetched for the car, and again after a clear or a new
        // sign-in.
        return chargeData.get(id);
    }

    public ClimateData getClimateState(long id) {
        return climateData.get(id);
    }

    public DriveData getDriveData(long id) {
        return driveData.get(id);
    }

    public GUISettingsData getGUISettingsData(long id) {
        return guiData.get(id);
    }

    public DoorData getDoorData(long id) {
        return doorData.get(id);
    }

    public LocationData getLocationData(long id) {
        return locationData.get(id);
    }

    /**
     * Leaves vehicleStates untouched, so the next syncVehicles still merges the last vehicle_state
     * into the car.
     */
    public void clearSynchedVehicleData(long id) {
        chargeData.remove(id);
        climateData.remove(id);
        driveData.remove(id);
        guiData.remove(id);
        doorData.remove(id);
        locationData.remove(id);
    }

    public void clearAllSynchedVehicleData() {
        chargeData.clear();
        climateData.clear();
        driveData.clear();
        guiData.clear();
        doorData.clear();
        locationData.clear();
    }

    public void cancelAllRequests() {
        // The set is copied first because replies remove their ids from it concurrently; requests
        // started after this line are not cancelled.
        engine.cancelRequests(new ArrayList<Long>(inFlight));
    }

    // ---------------------------------------------------------------- telemetry stream

    /**
     * Syncs all of the car's state, then reads its telemetry lines, each merged into the drive,
     * location and charge data and reported by handleStreamUpdate. Repeats while heartbeats come;
     * an error or a cancel ends it with handleResult.
     */
    public void streamUpdates(long id, ClientProgressHandler handler) {
        // A value of -1 means no new cycle is started: a repeated call for the car already
        // streaming only swaps the handler and refreshes the heartbeat, so parallel streams never
        // pile up.
        int generation = -1;
        synchronized (this) {
            if (!streamRunning || streamVehicleId != id) {
                // Raising the generation makes the old cycle's checks in streamHandlerFor and
                // endStream fail, so it stops at its next step.
                generation = ++streamGeneration;
            }
            streamVehicleId = id;
            pausedVehicleId = -1;
            streamHandler = handler;
            lastHeartbeat = System.currentTimeMillis();
            streamRunning = true;
        }
        // Started outside the lock, because the cycle sends requests whose callbacks take this
        // same monitor.
        if (generation != -1) {
            streamCycle(id, generation);
        }
    }

    /** The user is active: keeps the stream going, and resumes one that stopped for lack of it. */
    public void heartbeat() {
        // Written before the lock, so a running stream sees it even when this method returns
        // early.
        lastHeartbeat = System.currentTimeMillis();
        long resume;
        int generation;
        synchronized (this) {
            // Does nothing while a stream runs, when no car is paused, or after logout has cleared
            // the handler.
            if (streamRunning || pausedVehicleId == -1 || streamHandler == null) {
                return;
            }
            streamRunning = true;
            // The paused car becomes the streamed car again under a new generation, so any late
            // callback from the paused cycle stays ignored.
            resume = streamVehicleId = pausedVehicleId;
            pausedVehicleId = -1;
            generation = ++streamGeneration;
        }
        streamCycle(resume, generation);
    }

    /**
     * One cycle is a full syncAll followed by a streaming read; when the stream closes, its
     * handleResult either starts the next cycle or ends the stream.
     */
    private void streamCycle(final long id, final int generation) {
        syncAll(id, new Reply() {
            public void done(OperationResultData result, Object response) {
                // Null once a newer cycle has started or the stream ended while the sync was
                // running; this cycle then stops without reporting anything.
                ClientProgressHandler handler = streamHandlerFor(generation);
                if (handler == null) {
                    return;
                }
                if (result.resultType != ResultType.OK) {
                    // A failed sync ends the stream for good (forget is true), so a later
                    // heartbeat will not resume it.
                    endStream(generation, result, true);
                    return;
                }
                // The sync result goes to handleStreamUpdate rather than handleResult, because the
                // stream carries on.
                handler.handleStreamUpdate(result);
                openStream(id, generation);
            }
        });
    }

    /** The handler while this cycle is the current one, else null. */
    private synchronized ClientProgressHandler streamHandlerFor(int generation) {
        return generation == streamGeneration && streamRunning ? streamHandler : null;
    }

    /** Ends the current cycle; unless forget, the next heartbeat resumes it. */
    private void endStream(int generation, OperationResultData result, boolean forget) {
        ClientProgressHandler handler;
        synchronized (this) {
            // A stale cycle, or a stream that already ended, returns without calling any handler,
            // so each stream gets exactly one handleResult.
            if (generation != streamGeneration || !streamRunning) {
                return;
            }
            handler = streamHandler;
            streamRunning = false;
            // For example, with forget false and streamVehicleId 7, pausedVehicleId becomes 7 and
            // the next heartbeat restarts car 7.
            pausedVehicleId = forget ? -1 : streamVehicleId;
            streamVehicleId = -1;
        }
        // Called outside the lock, so the handler is free to call back into the client.
        handler.handleResult(result, null);
    }

    private void openStream(final long id, final int generation) {
        VehicleData vd = getVehicleData(id);
        // The stream path uses the car's vehicleId field rather than the list id, and the car's
        // own token; a car missing from the list ends the stream as INVALID_RESOURCE.
        if (vd == null || vd.vehicleId == null) {
            endStream(generation, new OperationResultData(ResultType.INVALID_RESOURCE), true);
            return;
        }
        final String[] names = STREAM_VALUES.split(",");
        HashMap<String, String> query = new HashMap<String, String>();
        query.put("values", STREAM_VALUES);
        // Counted like any other request; handleResult below lowers the count again.
        count(id, 1);
        // Dispatched straight to the engine rather than through send, so no session check applies;
        // the generation checks stand in its place.
        engine.dispatchGetRequest(streamSpec, "/stream/" + vd.vehicleId, query, new AuthCredentials(username, vd.token),
                new ApiProgressHandler() {
            @Override
            public void setRequestId(long requestId) {
                super.setRequestId(requestId);
                inFlight.add(requestId);
            }

            @Override
            public boolean handlesResponseAsStream() {
                // handleResult below parses resultObject as a String, which matches the text that
                // handleResponseStream returns.
                return true;
            }

            @Override
            public Object handleResponseStream(InputStream in, String charset) {
                StringBuilder other = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The -1 limit keeps trailing empty fields, so a line whose last values
                        // are empty still counts thirteen fields. The first field is skipped: for
                        // a line "a,b,c,…", speed is b and odometer is c.
                        String[] fields = line.split(",", -1);
                        if (fields.length != names.length + 1) {
                            // Lines with any other field count are collected, so a JSON error body
                            // ends up in the returned text.
                            other.append(line);
                            continue;
                        }
                        HashMap<String, String> values = new HashMap<String, String>();
                        for (int i = 0; i < names.length; i++) {
                            values.put(names[i], fields[i + 1]);
                        }
                        // Merged before the generation check, so the one line read just after the
                        // stream ended still updates the caches.
                        mergeTelemetry(id, values);
                        ClientProgressHandler handler = streamHandlerFor(generation);
                        if (handler == null) {
                            // Stops reading once the cycle is stale or the stream has ended.
                            break;
                        }
                        handler.handleStreamUpdate(new OperationResultData(ResultType.OK));
                    }
                } catch (Exception e) {
                    // A read error is logged, and the text collected so far is still returned.
                    Log.e(TAG, "stream", e);
                }
                return other.toString();
            }

            @Override
            public void handleResult(ApiRequestResult r) {
                inFlight.remove(requestId);
                // Balances the count(id, 1) made before dispatch.
                count(id, -1);
                JSONObject json = null;
                try {
                    // The collected non-telemetry text is parsed so that resultFor can read its
                    // "error" reason; when the parse fails, json stays null and the HTTP status
                    // decides.
                    json = new JSONObject((String) r.resultObject);
                } catch (Exception e) {
                    // telemetry only, or no body
                }
                OperationResultData result = resultFor(r, json);
                if (result.resultType != ResultType.OK) {
                    endStream(generation, result, true);
                } else if (System.currentTimeMillis() - lastHeartbeat >= STREAM_HEARTBEAT_TIMEOUT) {
                    // the user is away: stop until the next heartbeat
                    endStream(generation, result, false);
                } else if (streamHandlerFor(generation) != null) {
                    // Otherwise the stream starts over with a fresh full sync. The loop stops only
                    // on a failure, a missed heartbeat, or a newer cycle.
                    streamCycle(id, generation);
                }
            }
        });
    }

    /**
     * Merges only into data already fetched: a car with no drive, location or charge entry yet
     * gets nothing. streamCycle fetches all five parts before it opens the stream.
     */
    private void mergeTelemetry(long id, HashMap<String, String> values) {
        DriveData drive = driveData.get(id);
        if (drive != null) {
            drive.mergeValues(values);
        }
        LocationData location = locationData.get(id);
        if (location != null) {
            location.mergeValues(values);
        }
        ChargeData charge = chargeData.get(id);
        if (charge != null) {
            charge.mergeValues(values);
        }
    }

    // ---------------------------------------------------------------- commands

    public void lockVehicle(long id, ClientProgressHandler handler) {
        // Each command names the state part to refetch once it succeeds, so the cache shows its
        // effect; null skips the refresh.
        command(id, "door_lock", null, "vehicle_state", handler);
    }

    public void unlockVehicle(long id, ClientProgressHandler handler) {
        command(id, "door_unlock", null, "vehicle_state", handler);
    }

    public void setValetMode(long id, boolean on, String password, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "on", on);
        // The password is only sent when one is given.
        if (password != null) {
            put(params, "password", password);
        }
        command(id, "set_valet_mode", params, "vehicle_state", handler);
    }

    public void clearValetPIN(long id, ClientProgressHandler handler) {
        command(id, "reset_valet_pin", null, "vehicle_state", handler);
    }

    public void openChargePort(long id, ClientProgressHandler handler) {
        command(id, "charge_port_door_open", null, "charge_state", handler);
    }

    public void startCharging(long id, ClientProgressHandler handler) {
        command(id, "charge_start", null, "charge_state", handler);
    }

    public void stopCharging(long id, ClientProgressHandler handler) {
        command(id, "charge_stop", null, "charge_state", handler);
    }

    public void setChargeLimit(long id, int percent, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "percent", percent);
        command(id, "set_charge_limit", params, "charge_state", handler);
    }

    public void setTemps(long id, float driverTemp, float passengerTemp, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "driver_temp", driverTemp);
        put(params, "passenger_temp", passengerTemp);
        command(id, "set_temps", params, "climate_state", handler);
    }

    public void startConditioning(long id, ClientProgressHandler handler) {
        command(id, "auto_conditioning_start", null, "climate_state", handler);
    }

    public void stopConditioning(long id, ClientProgressHandler handler) {
        command(id, "auto_conditioning_stop", null, "climate_state", handler);
    }

    public void openTrunk(long id, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "which_trunk", "rear");
        command(id, "trunk_open", params, "vehicle_state", handler);
    }

    public void openFrunk(long id, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "which_trunk", "front");
        command(id, "trunk_open", params, "vehicle_state", handler);
    }

    public void honkHorn(long id, ClientProgressHandler handler) {
        // The horn changes no cached state, so no refresh follows.
        command(id, "honk_horn", null, null, handler);
    }

    public void flashLights(long id, ClientProgressHandler handler) {
        command(id, "flash_lights", null, null, handler);
    }

    public void openSunroof(long id, ClientProgressHandler handler) {
        sunroof(id, SunroofCommand.OPEN, 0, handler);
    }

    public void closeSunroof(long id, ClientProgressHandler handler) {
        sunroof(id, SunroofCommand.CLOSE, 0, handler);
    }

    public void ventSunroof(long id, ClientProgressHandler handler) {
        sunroof(id, SunroofCommand.VENT, 0, handler);
    }

    public void moveSunroof(long id, int percent, ClientProgressHandler handler) {
        sunroof(id, SunroofCommand.MOVE, percent, handler);
    }

    public void stopSunroof(long id, ClientProgressHandler handler) {
        sunroof(id, SunroofCommand.STOP, 0, handler);
    }

    private void sunroof(long id, SunroofCommand state, int percent, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        // state.toString() supplies the state value. percent is sent as 0 for every command except
        // MOVE.
        put(params, "state", state.toString());
        put(params, "percent", percent);
        command(id, "sun_roof_control", params, "vehicle_state", handler);
    }

    public void remoteStart(long id, String password, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "password", password);
        command(id, "remote_start_drive", params, null, handler);
    }

    /** Sends the car its calendar; with useCache an unchanged calendar is not sent again. */
    public void sendCalendar(final long id, CalendarData data, boolean useCache, final ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        // A null calendar is sent as an empty object.
        put(params, "calendar_data", data == null ? new JSONObject() : data.toJSON());
        final String body = params.toString();
        // The serialized body serves as the cache key: only an identical string for the same car
        // counts as unchanged, and the handler then gets OK with no request sent.
        if (useCache && body.equals(sentCalendars.get(id))) {
            handler.handleResult(new OperationResultData(ResultType.OK), null);
            return;
        }
        send(apiSpec, "JSON", id, vehiclePath(id, "command/upcoming_calendar_entries"), params, credentials(), new Reply() {
            public void done(OperationResultData result, Object response) {
                if (result.resultType == ResultType.OK) {
                    // Recorded only on success, so a failed send is retried even when useCache is
                    // set.
                    sentCalendars.put(id, body);
                }
                handler.handleResult(result, null);
            }
        });
    }

    public void startForwardAutopark(long id, double latitude, double longitude, String verification, ICommandActionListener listener) {
        actionCommand(id, "autopark_forward", latitude, longitude, verification, listener);
    }

    public void startReverseAutopark(long id, double latitude, double longitude, String verification, ICommandActionListener listener) {
        actionCommand(id, "autopark_reverse", latitude, longitude, verification, listener);
    }

    public void triggerHomelink(long id, double latitude, double longitude, String verification, ICommandActionListener listener) {
        actionCommand(id, "trigger_homelink", latitude, longitude, verification, listener);
    }

    public void abortAutopark(long id, final ICommandActionListener listener) {
        send(apiSpec, "JSON", id, vehiclePath(id, "command/autopark_abort"), new JSONObject(), credentials(), listenerReply(listener));
    }

    /**
     * Posts lat, lon and verification to command/<name>; the outcome goes to the listener rather
     * than to a progress handler.
     */
    private void actionCommand(long id, String name, double latitude, double longitude, String verification, ICommandActionListener listener) {
        JSONObject params = new JSONObject();
        put(params, "lat", latitude);
        put(params, "lon", longitude);
        put(params, "verification", verification);
        send(apiSpec, "JSON", id, vehiclePath(id, "command/" + name), params, credentials(), listenerReply(listener));
    }

    private Reply listenerReply(final ICommandActionListener listener) {
        return new Reply() {
            public void done(OperationResultData result, Object response) {
                boolean ok = result.resultType == ResultType.OK;
                try {
                    // The message is empty on success. On failure it is the server's reason when
                    // the response is a string, otherwise the ResultType as text, for example for
                    // a 404 with no reason.
                    listener.onCommandResult(ok, ok ? "" : (response instanceof String ? (String) response : result.resultType.toString()));
                } catch (RemoteException e) {
                    // A RemoteException from the listener is logged rather than rethrown, because
                    // this runs on a worker thread with no caller to receive it.
                    Log.e(TAG, "onCommandResult", e);
                }
            }
        };
    }

    // ---------------------------------------------------------------- account settings

    public NotificationPreferencesData getNotificationPreferences() {
        return notificationPreferences;
    }

    public void setNotificationPreferences(boolean alarm, boolean chargingStarted, boolean chargingInterrupted,
                                           boolean chargingComplete, boolean softwareUpdate, boolean autoparkStarted,
                                           boolean autoparkCompleted, boolean autoparkFailed, final ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "alarm", alarm);
        put(params, "charging_started", chargingStarted);
        put(params, "charging_interrupted", chargingInterrupted);
        put(params, "charging_complete", chargingComplete);
        put(params, "update_available", softwareUpdate);
        put(params, "autopark_forward_started", autoparkStarted);
        put(params, "autopark_completed_success", autoparkCompleted);
        put(params, "autopark_unavailable_plugged_in", autoparkFailed);
        // Raised before sending, so a syncVehicles fetch already out, which captured the older
        // count, discards its outdated values.
        preferenceWrites.incrementAndGet();
        send(apiSpec, "JSON", -1, "/api/1/notification_preferences", params, credentials(), new Reply() {
            public void done(OperationResultData result, Object response) {
                // On failure the response holds the error reason rather than an object, so the
                // cached preferences keep their old values.
                if (response instanceof JSONObject) {
                    notificationPreferences = new NotificationPreferencesData((JSONObject) response);
                }
                handler.handleResult(result, null);
            }
        });
    }

    public void setNotificationVehicleSubscriptions(long[] ids, final ClientProgressHandler handler) {
        JSONArray list = new JSONArray();
        // A null array sends an empty vehicle_ids list.
        for (int i = 0; ids != null && i < ids.length; i++) {
            list.put(ids[i]);
        }
        JSONObject params = new JSONObject();
        put(params, "vehicle_ids", list);
        send(apiSpec, "JSON", -1, "/api/1/subscriptions", params, credentials(), new Reply() {
            public void done(OperationResultData result, Object response) {
                if (response instanceof JSONArray) {
                    // The reply's list of ids replaces every listed car's isSubscribed flag.
                    setSubscriptions((JSONArray) response);
                }
                handler.handleResult(result, null);
            }
        });
    }

    public void sendStatisticLoggingEntries(Map stats, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        // A null map is sent as an empty object; otherwise the raw Map is wrapped in a JSONObject.
        put(params, "entries", stats == null ? new JSONObject() : new JSONObject(stats));
        send(apiSpec, "JSON", -1, "/api/1/logs", params, credentials(), forward(handler));
    }

    // ---------------------------------------------------------------- referral

    public ReferralData getReferralData() {
        return referralData;
    }

    public void userSentReferral() {
        referralData.setUserHasSentReferral(true);
    }

    public void userViewedAboutPage() {
        referralData.setUserHasViewedAboutPage(true);
    }

    /** The user's referral data, then the e-mail text in the given language. */
    public void syncAllReferralData(final String language, final ClientProgressHandler handler) {
        get(-1, "/api/1/users/referral_data", new Reply() {
            public void done(OperationResultData result, Object response) {
                // A failure of the first request ends the chain. Otherwise the handler gets the
                // result of the email request, not of this one.
                if (result.resultType != ResultType.OK || !(response instanceof JSONObject)) {
                    handler.handleResult(result, null);
                    return;
                }
                referralData.mergeUserData((JSONObject) response);
                HashMap<String, String> query = new HashMap<String, String>();
                query.put("language", language);
                // Sent as a GET with the language as its one query value.
                send(apiSpec, "GET", -1, "/api/1/users/referral_email", query, credentials(), new Reply() {
                    public void done(OperationResultData emailResult, Object email) {
                        if (email instanceof JSONObject) {
                            referralData.getEmailContentFromJSON((JSONObject) email);
                        }
                        handler.handleResult(emailResult, null);
                    }
                });
            }
        });
    }

    public void incrementReferralCount(int count, ClientProgressHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "count", count);
        send(apiSpec, "JSON", -1, "/api/1/users/referral_count", params, credentials(), forward(handler));
    }

    // ---------------------------------------------------------------- requests

    private static String vehiclePath(long id, String rest) {
        // For example, id 42 and "wake_up" give "/api/1/vehicles/42/wake_up".
        return "/api/1/vehicles/" + id + "/" + rest;
    }

    private AuthCredentials credentials() {
        // Read at call time, so a request built after logout carries a null token.
        return new AuthCredentials(username, token);
    }

    private static Reply forward(final ClientProgressHandler handler) {
        // Drops the response value; the caller learns only the result.
        return new Reply() {
            public void done(OperationResultData result, Object response) {
                handler.handleResult(result, null);
            }
        };
    }

    private void get(long id, String path, Reply reply) {
        // A GET with no query, sent on apiSpec with the current credentials.
        send(apiSpec, "GET", id, path, null, credentials(), reply);
    }

    /** Sends a command; once done, refreshes the state it changes (if any) before reporting. */
    private void command(final long id, String name, JSONObject params, final String refresh, final ClientProgressHandler handler) {
        // A null params is sent as an empty JSON object.
        send(apiSpec, "JSON", id, vehiclePath(id, "command/" + name), params == null ? new JSONObject() : params, credentials(), new Reply() {
            public void done(final OperationResultData result, Object response) {
                if (result.resultType != ResultType.OK || refresh == null) {
                    handler.handleResult(result, null);
                    return;
                }
                syncState(id, refresh, new Reply() {
                    public void done(OperationResultData refreshed, Object state) {
                        // The command's own OK result is reported either way;
                        // immediateUpdateNeeded is set true only when the refresh succeeded and
                        // the new state was cached.
                        result.immediateUpdateNeeded = refreshed.resultType == ResultType.OK;
                        handler.handleResult(result, null);
                    }
                });
            }
        });
    }

    /** The five parts of the car's state; the result is OK or the first failure. */
    private void syncAll(long id, final Reply reply) {
        // All five requests go out at once, and their replies may arrive in any order.
        final String[] parts = {"charge_state", "climate_state", "drive_state", "vehicle_state", "gui_settings"};
        // Counts down as replies arrive; the reply that brings it to zero calls reply exactly
        // once.
        final AtomicInteger left = new AtomicInteger(parts.length);
        final OperationResultData[] failure = new OperationResultData[1];
        for (String part : parts) {
            syncState(id, part, new Reply() {
                public void done(OperationResultData result, Object response) {
                    // Synchronizing on the array means that when two failures race, only the first
                    // is recorded: ASLEEP followed by UNAUTHORIZED reports ASLEEP.
                    synchronized (failure) {
                        if (result.resultType != ResultType.OK && failure[0] == null) {
                            failure[0] = result;
                        }
                    }
                    if (left.decrementAndGet() == 0) {
                        // The response value is always null here, because the data already sits in
                        // the caches.
                        reply.done(failure[0] != null ? failure[0] : new OperationResultData(ResultType.OK), null);
                    }
                }
            });
        }
    }

    private void syncState(final long id, final String part, final Reply reply) {
        get(id, vehiclePath(id, "data_request/" + part), new Reply() {
            public void done(OperationResultData result, Object response) {
                // Caches only an OK JSON object; the reply is forwarded in every case, along with
                // its response.
                if (result.resultType == ResultType.OK && response instanceof JSONObject) {
                    store(id, part, (JSONObject) response);
                }
                reply.done(result, response);
            }
        });
    }

    private void store(long id, String part, JSONObject json) {
        // Every object built here shares one timestamp; location is the exception, since it is
        // merged rather than rebuilt.
        Long now = System.currentTimeMillis();
        VehicleData vd = getVehicleData(id);
        if (vd != null) {
            // The car's own timestamp is refreshed whatever part arrives.
            vd.updateTimestamp();
        }
        switch (part) {
            case "charge_state":
                chargeData.put(id, new ChargeData(now, json));
                break;
            case "climate_state":
                climateData.put(id, new ClimateData(now, json));
                break;
            case "gui_settings":
                guiData.put(id, new GUISettingsData(now, json));
                break;
            case "vehicle_state":
                doorData.put(id, new DoorData(now, json));
                // vehicle_state is also kept raw and merged into the listed car under vehicleLock,
                // so it cannot race with syncVehicles building its new list.
                synchronized (vehicleLock) {
                    vehicleStates.put(id, json);
                    // Looked up again inside the lock, because the list may have been replaced
                    // since the lookup above.
                    vd = getVehicleData(id);
                    if (vd != null) {
                        vd.mergeJSON(json);
                    }
                }
                break;
            case "drive_state":
                driveData.put(id, new DriveData(now, json));
                // Unlike the other parts, location is merged into the existing object, so fields
                // from earlier drive_state replies or telemetry persist.
                LocationData location = locationData.get(id);
                if (location == null) {
                    location = new LocationData();
                }
                location.mergeJSON(json);
                JSONObject address = json.optJSONObject("address");
                // An address in the reply replaces the stored one with a platform Address in the
                // default locale, stamped with the same time.
                if (address != null) {
                    Address a = new Address(Locale.getDefault());
                    a.setAddressLine(0, address.optString("line1"));
                    a.setAddressLine(1, address.optString("line2"));
                    a.setPostalCode(address.optString("postal_code"));
                    location.address = a;
                    location.addressTimestamp = now;
                }
                // The put is needed for the case where a new LocationData was just created above.
                locationData.put(id, location);
                break;
        }
    }

    private void setSubscriptions(JSONArray ids) {
        Set<Long> subscribed = new HashSet<Long>();
        for (int i = 0; i < ids.length(); i++) {
            // optLong gives 0 for an entry that is not a number.
            subscribed.add(ids.optLong(i));
        }
        synchronized (vehicleLock) {
            for (VehicleData vd : vehicles) {
                // contains matches by Long value; a null id never matches, so that car is marked
                // unsubscribed.
                vd.isSubscribed = subscribed.contains(vd.id);
            }
        }
    }

    /**
     * Leaves requestCounts, inFlight and the stream fields alone; logout resets the stream fields
     * itself.
     */
    private void clearCaches() {
        vehicles = new ArrayList<VehicleData>();
        vehicleStates.clear();
        clearAllSynchedVehicleData();
        sentCalendars.clear();
        notificationPreferences = null;
        referralData = new ReferralData(prefs);
    }

    private void count(long id, int delta) {
        // Account-wide requests use id -1 and are not counted.
        if (id < 0) {
            return;
        }
        // putIfAbsent followed by get keeps a single counter per id, even when two threads start
        // counting the same car at once.
        requestCounts.putIfAbsent(id, new AtomicInteger());
        requestCounts.get(id).addAndGet(delta);
    }

    /**
     * method: "GET" (body = query), "POST" (body = form) or "JSON" (body = JSONObject). A null
     * reply is allowed for requests whose outcome nobody waits for.
     */
    @SuppressWarnings("unchecked")
    private void send(ApiSpec spec, String method, final long id, String path, Object body, AuthCredentials creds, final Reply reply) {
        // Counted before dispatch and lowered in the finally below, so the count drops even when
        // reply throws.
        count(id, 1);
        // The session at send time. A login or logout before the reply arrives makes the reply
        // CANCELLED.
        final int sentIn = session.get();
        ApiProgressHandler handler = new ApiProgressHandler() {
            @Override
            public void setRequestId(long requestId) {
                super.setRequestId(requestId);
                // The id is only known once the engine assigns it; from then on cancelAllRequests
                // can reach this request.
                inFlight.add(requestId);
            }

            @Override
            public void handleResult(ApiRequestResult r) {
                inFlight.remove(requestId);
                // Anything other than a JSONObject body leaves json null, so the HTTP status alone
                // decides the result.
                JSONObject json = r.resultObject instanceof JSONObject ? (JSONObject) r.resultObject : null;
                OperationResultData result = resultFor(r, json);
                // under the lock a sign-out cannot come between the check and the caching
                synchronized (vehicleLock) {
                    // For example, a request sent in session 3 whose reply arrives after logout
                    // raised the count to 4 is reported as CANCELLED with no response, so no cache
                    // is filled for the signed-out user.
                    if (sentIn != session.get()) {
                        result = new OperationResultData(ResultType.CANCELLED);
                        json = null;
                    }
                    // The value comes from "response" on OK and from "error" otherwise:
                    // {"error":"asleep"} yields "asleep".
                    Object response = json == null ? null : json.opt(result.resultType == ResultType.OK ? "response" : "error");
                    try {
                        if (reply != null) {
                            // A JSON null value arrives as JSONObject.NULL and is passed on as
                            // Java null.
                            reply.done(result, response == JSONObject.NULL ? null : response);
                        }
                    } finally {
                        count(id, -1);
                    }
                }
            }
        };
        // Any method other than GET or POST is sent as a JSON post, so "JSON" works only as a
        // label.
        if (method.equals("GET")) {
            engine.dispatchGetRequest(spec, path, (HashMap<String, String>) body, creds, handler);
        } else if (method.equals("POST")) {
            engine.dispatchPostRequest(spec, path, (HashMap<String, String>) body, creds, handler);
        } else {
            engine.dispatchJSONPostRequest(spec, path, (JSONObject) body, creds, handler);
        }
    }

    /**
     * The ResultType of a reply: cancelled and connection errors first, then 2xx as OK, then the
     * server's reason (a ResultType name), then the HTTP status.
     */
    private static OperationResultData resultFor(ApiRequestResult r, JSONObject json) {
        ResultType type;
        // The reason is read up front but is used only for replies outside the 2xx range.
        String reason = json == null ? null : json.optString("error", null);
        if (r.cancelled) {
            type = ResultType.CANCELLED;
        } else if (r.connectionError != ApiRequestResult.ConnectionError.NONE) {
            // A connection error is turned into a ResultType through its text.
            type = ResultType.fromString(r.connectionError.toString());
        } else if (r.httpStatus < 0) {
            // A negative status means no HTTP response was read.
            type = ResultType.NO_HTTP_RESPONSE;
        } else if (r.httpStatus >= 200 && r.httpStatus < 300) {
            type = ResultType.OK;
        } else {
            // When fromString yields UNKNOWN for a missing or unmatched reason, the status decides
            // instead: a 408 then becomes VEHICLE_UNAVAILABLE.
            type = ResultType.fromString(reason);
            if (type == ResultType.UNKNOWN) {
                type = typeForStatus(r.httpStatus);
            }
        }
        return new OperationResultData(type);
    }

    private static ResultType typeForStatus(int status) {
        // Statuses not listed here, such as 502, stay UNKNOWN.
        switch (status) {
            case 400: return ResultType.VALIDATION_ERROR;
            case 401: case 403: return ResultType.UNAUTHORIZED;
            case 404: return ResultType.INVALID_RESOURCE;
            case 406: case 409: return ResultType.NOT_ACCEPTABLE;
            case 408: return ResultType.VEHICLE_UNAVAILABLE;
            case 426: return ResultType.CLIENT_TOO_OLD;
            case 500: return ResultType.INTERNAL_SERVER_ERROR;
            case 503: return ResultType.TEMPORARILY_UNAVAILABLE;
            default: return ResultType.UNKNOWN;
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        // A failing put, such as a non-finite double, is logged rather than thrown, so building
        // params never fails; the key is then left out of the body.
        try {
            json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "put " + key, e);
        }
    }
}
