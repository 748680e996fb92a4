/*
 * Drives TeslaClient against an owner API stub started by AppHost. It checks the ResultType each
 * call produces, the data the client caches afterwards, and the answers command listeners receive.
 * Each test gets a fresh host and client in setUp, signs in where needed, and changes fields on
 * the server's car 1001 to provoke a result. Calls are asynchronous, so every assertion on a
 * result first blocks on a queue in Results.
 */
package com.elnotec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnotec.data.CalendarData;
import com.elnotec.data.DataEnums.ShiftState;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.OperationResultData.ResultType;
import com.elnotec.host.AppHost;
import com.elnotec.listeners.ICommandActionListener;
import com.elnotec.stubs.server.Car;
import com.elnotec.stubs.server.OwnerApiServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The result types and caches the screens rest on, straight through the client. */
@RunWith(RobolectricTestRunner.class)
public class TeslaClientTest {
    private AppHost host;
    private TeslaClient client;
    private Car s;

    /** Collects the results (and counts the stream updates) a handler gets. */
    static class Results extends ClientProgressHandler {
        /**
         * LinkedBlockingQueue hands results from the callback thread to the test thread in arrival
         * order.
         */
        final BlockingQueue<OperationResultData> results = new LinkedBlockingQueue<OperationResultData>();
        /**
         * Stream updates are only counted, never queued, so next never returns one.
         */
        final AtomicInteger updates = new AtomicInteger();

        @Override
        public void handleResult(OperationResultData result, Object entity) {
            results.add(result);
        }

        @Override
        public void handleStreamUpdate(OperationResultData response) {
            updates.incrementAndGet();
        }

        /**
         * Waits up to 20 seconds, then fails with "no result" instead of returning null, so a call
         * that never answers fails the test rather than stalling it.
         */
        OperationResultData next() throws InterruptedException {
            OperationResultData r = results.poll(20, TimeUnit.SECONDS);
            assertTrue("no result", r != null);
            return r;
        }
    }

    interface Call {
        void run(ClientProgressHandler handler);
    }

    /**
     * Runs one call with a fresh handler and returns only the first result's type; any later
     * results for that handler are ignored.
     */
    private ResultType type(Call call) throws InterruptedException {
        Results r = new Results();
        call.run(r);
        return r.next().resultType;
    }

    @Before
    public void setUp() throws Exception {
        // A new host per test keeps server changes, such as expired tokens or a stopped server,
        // from carrying into the next test.
        host = AppHost.start();
        s = host.server.car(1001);
        // The client is built on the host's app, where its sign-in state also persists; the
        // restart test relies on that.
        client = new TeslaClient(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Logs in and then fetches the vehicle list, expecting both to succeed, before a test works
     * with car 1001.
     */
    private void signIn() throws InterruptedException {
        assertEquals(ResultType.OK, type(h -> client.login(OwnerApiServer.DEFAULT_EMAIL, OwnerApiServer.DEFAULT_PASSWORD, h)));
        assertEquals(ResultType.OK, type(h -> client.syncVehicles(h)));
    }

    @Test
    public void signInResultsAndTheTokenKeptAcrossRestarts() throws Exception {
        // A wrong password gives LOGIN_FAILED and the locked account gives ACCOUNT_LOCKOUT.
        // Syncing with no token also reports LOGIN_FAILED.
        assertEquals(ResultType.LOGIN_FAILED, type(h -> client.login(OwnerApiServer.DEFAULT_EMAIL, "wrong", h)));
        assertEquals(ResultType.ACCOUNT_LOCKOUT, type(h -> client.login(OwnerApiServer.LOCKED_EMAIL, OwnerApiServer.DEFAULT_PASSWORD, h)));
        assertEquals(ResultType.LOGIN_FAILED, type(h -> client.syncVehicles(h)));
        signIn();
        // A second client over the same app must find the saved token and username. After syncing,
        // it must also find the subscription flags (1001 on, 1002 off) and the notification
        // preferences.
        TeslaClient restarted = new TeslaClient(host.app);
        assertTrue(restarted.isAuthenticated());
        assertEquals(OwnerApiServer.DEFAULT_EMAIL, restarted.getUsername());
        assertEquals(ResultType.OK, type(h -> restarted.syncVehicles(h)));
        assertTrue(restarted.getVehicleData(1001).isSubscribed);
        assertFalse(restarted.getVehicleData(1002).isSubscribed);
        assertTrue(restarted.getNotificationPreferences().alarm);
    }

    @Test
    public void carResultTypes() throws Exception {
        signIn();
        assertEquals(ResultType.OK, type(h -> client.syncMobileEnabled(1001, h)));
        assertTrue(client.getVehicleData(1001).mobileEnabled);
        // Each change to the car is undone before the next check, so one error cannot hide the
        // next. Mobile access off gives MOBILE_ACCESS_DISABLED, asleep gives ASLEEP, unreachable
        // gives VEHICLE_UNAVAILABLE, and expired tokens give TOKEN_EXPIRED.
        s.mobileEnabled = false;
        assertEquals(ResultType.MOBILE_ACCESS_DISABLED, type(h -> client.syncChargeState(1001, h)));
        s.mobileEnabled = true;
        s.state = "asleep";
        assertEquals(ResultType.ASLEEP, type(h -> client.syncMobileEnabled(1001, h)));
        // After ASLEEP the client is expected to wake the car on its own; waitFor polls until the
        // server reports it online.
        host.waitFor("woken by the client", () -> s.state.equals("online"));
        s.reachable = false;
        assertEquals(ResultType.VEHICLE_UNAVAILABLE, type(h -> client.syncAll(1001, h)));
        s.reachable = true;
        host.server.expireTokens();
        assertEquals(ResultType.TOKEN_EXPIRED, type(h -> client.syncVehicleState(1001, h)));
    }

    @Test
    public void commandsChangeTheCarAndRefreshItsState() throws Exception {
        signIn();
        s.locked = false;
        Results lock = new Results();
        client.lockVehicle(1001, lock);
        OperationResultData locked = lock.next();
        assertEquals(ResultType.OK, locked.resultType);
        // A successful command asks for an immediate refresh, and the client's cached door data
        // already shows the lock.
        assertTrue(locked.immediateUpdateNeeded);
        assertTrue(s.locked && client.getDoorData(1001).locked);
        // The first check expects DOOR_OPEN. Restoring that field before the second check lets a
        // battery level of 10 produce LOW_SOC instead.
        s.df = 1;
        assertEquals(ResultType.DOOR_OPEN, type(h -> client.startConditioning(1001, h)));
        s.df = 0;
        s.batteryLevel = 10;
        assertEquals(ResultType.LOW_SOC, type(h -> client.startConditioning(1001, h)));
        // In shift state D, valet mode is refused with CAR_NOT_IN_PARK. A wrong password for
        // remoteStart gives VALIDATION_ERROR.
        s.shiftState = "D";
        assertEquals(ResultType.CAR_NOT_IN_PARK, type(h -> client.setValetMode(1001, true, "1234", h)));
        assertEquals(ResultType.VALIDATION_ERROR, type(h -> client.remoteStart(1001, "wrong", h)));
    }

    @Test
    public void cancelledAndConnectionErrors() throws Exception {
        signIn();
        // A 5000 ms interval keeps the stream open long enough to be cancelled while still active.
        host.server.streamIntervalMs = 5000;
        Results stream = new Results();
        client.streamUpdates(1001, stream);
        // Waits for both a delivered update and a registered request, so the cancel below reaches
        // a live stream.
        host.waitFor("stream open", () -> stream.updates.get() > 0 && client.getVehicleRequestCount(1001) > 0);
        client.cancelAllRequests();
        // Cancelling ends the stream with a CANCELLED result and resets the current vehicle to -1.
        assertEquals(ResultType.CANCELLED, stream.next().resultType);
        assertEquals(-1, client.getCurrentVehicleId());
        host.server.stop();
        // With the server stopped, no HTTP answer arrives and the call reports NO_HTTP_RESPONSE.
        assertEquals(ResultType.NO_HTTP_RESPONSE, type(h -> client.syncVehicles(h)));
    }

    @Test
    public void telemetryMergesIntoDriveLocationAndCharge() throws Exception {
        signIn();
        // Holds the car object's lock while setting all three fields, so code synchronizing on the
        // same object sees them change together.
        synchronized (s) {
            s.shiftState = "R";
            s.latitude = 37.5;
            s.batteryLevel = 61;
        }
        Results stream = new Results();
        client.streamUpdates(1001, stream);
        // Drive data with power set shows that a telemetry update has been merged into the cache.
        host.waitFor("telemetry", () -> client.getDriveData(1001) != null && client.getDriveData(1001).power != null);
        // R maps to ShiftState.REVERSE. Latitude is compared as a float within 1e-4.
        assertEquals(ShiftState.REVERSE, client.getDriveData(1001).shiftState);
        assertEquals(37.5f, client.getLocationData(1001).latitude, 1e-4f);
        assertEquals(61, (int) client.getChargeState(1001).batteryLevel);
        assertEquals(1001, client.getCurrentVehicleId());
        // Updates reach only handleStreamUpdate, so nothing has been queued as a result.
        assertTrue(stream.results.isEmpty());
    }

    @Test
    public void signOutDropsTokenCachesAndCookies() throws Exception {
        signIn();
        assertEquals(ResultType.OK, type(h -> client.syncAll(1001, h)));
        assertEquals(ResultType.OK, type(h -> client.logout(h)));
        // After logout neither this client nor a fresh one is authenticated, the username, vehicle
        // list and charge state for 1001 are gone, and syncing again gives LOGIN_FAILED.
        assertFalse(client.isAuthenticated() || new TeslaClient(host.app).isAuthenticated());
        assertNull(client.getUsername());
        assertTrue(client.getVehicles().isEmpty());
        assertNull(client.getChargeState(1001));
        assertEquals(ResultType.LOGIN_FAILED, type(h -> client.syncVehicles(h)));
    }

    @Test
    public void unchangedCalendarIsNotSentAgain() throws Exception {
        signIn();
        CalendarData calendar = new CalendarData();
        calendar.addCalendar(1, "Home", "#ff0000");
        // The second send with useCache true is skipped, so the car records one command. useCache
        // false sends again, giving two commands, and the stored payload's first calendar is named
        // Home.
        assertEquals(ResultType.OK, type(h -> client.sendCalendar(1001, calendar, true, h)));
        assertEquals(ResultType.OK, type(h -> client.sendCalendar(1001, calendar, true, h)));
        assertEquals(1, s.commands.size());
        assertEquals(ResultType.OK, type(h -> client.sendCalendar(1001, calendar, false, h)));
        assertEquals(2, s.commands.size());
        assertEquals("Home", s.calendar.getJSONArray("calendars").getJSONObject(0).getString("name"));
    }

    @Test
    public void restSummonAndHomelinkAnswerTheListener() throws Exception {
        signIn();
        BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        // Records each answer as success:reason, so a success with an empty reason reads "true:".
        ICommandActionListener listener = new ICommandActionListener.Stub() {
            public void onCommandResult(boolean success, String reason) {
                answers.add(success + ":" + reason);
            }
        };
        client.startForwardAutopark(1001, 37.4, -122.1, "v", listener);
        // Autopark is refused until the car's state is set to ready. A reverse start then succeeds
        // and moves the state to active_reverse, and aborting also succeeds.
        assertEquals("false:autopark_unavailable", answers.poll(20, TimeUnit.SECONDS));
        s.autoparkState = "ready";
        client.startReverseAutopark(1001, 37.4, -122.1, "v", listener);
        assertEquals("true:", answers.poll(20, TimeUnit.SECONDS));
        assertEquals("active_reverse", s.autoparkState);
        client.abortAutopark(1001, listener);
        assertEquals("true:", answers.poll(20, TimeUnit.SECONDS));
        // Homelink is refused with the reason no_homelink_nearby.
        client.triggerHomelink(1001, 37.4, -122.1, "v", listener);
        assertEquals("false:no_homelink_nearby", answers.poll(20, TimeUnit.SECONDS));
    }
}
