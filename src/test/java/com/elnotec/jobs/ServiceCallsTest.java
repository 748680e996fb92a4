/*
 * Calls the service's binder methods directly, with no screen, and checks both the result the
 * service reports and the server's car and owner records. setUp registers one receiver for the
 * result actions, which keeps the last result type for each action. It then signs in through the
 * login activity until two vehicles are known. Most calls report by broadcast and are awaited with
 * waitForResult; the summon and HomeLink calls answer a listener instead.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elnotec.data.OperationResultData;
import com.elnotec.data.OperationResultData.ResultType;
import com.elnotec.host.AppHost;
import com.elnotec.listeners.ICommandActionListener;
import com.elnotec.service.TeslaService;
import com.elnotec.stubs.server.Car;
import com.elnotec.stubs.server.OwnerApiServer;
import com.elnotec.tesla.LoginActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J37: the service calls no screen uses, each through the service's binder to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {
    private AppHost host;
    /**
     * Server records for cars 1001 and 1002.
     */
    private Car s, x;
    /** The result type of the last broadcast of each action. */
    private final Map<String, ResultType> results = new ConcurrentHashMap<String, ResultType>();

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        s = host.server.car(1001);
        x = host.server.car(1002);
        IntentFilter filter = new IntentFilter();
        // Only these actions are caught; the sunroof ones are used as named, without a RESULT
        // suffix.
        for (String action : new String[] {TeslaService.INTENT_OPEN_TRUNK_RESULT, TeslaService.INTENT_OPEN_FRUNK_RESULT,
                TeslaService.INTENT_OPEN_SUNROOF, TeslaService.INTENT_MOVE_SUNROOF, TeslaService.INTENT_STOP_SUNROOF,
                TeslaService.INTENT_WAKE_RESULT, TeslaService.INTENT_VEHICLE_STATE_SYNC_RESULT,
                TeslaService.INTENT_REFERRAL_INCREMENT_RESULT, TeslaService.INTENT_STATISTIC_LOGGING_RESULT}) {
            filter.addAction(action);
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every action caught here is expected to carry OperationResultData under
                // EXTRA_RESULTDATA.
                OperationResultData r = intent.getParcelableExtra(TeslaService.EXTRA_RESULTDATA);
                results.put(intent.getAction(), r.resultType);
            }
        }, filter);
        // the app's start: the sign-in form, up to the synced car list
        host.submit(host.launch(LoginActivity.class), OwnerApiServer.DEFAULT_EMAIL, OwnerApiServer.DEFAULT_PASSWORD);
        // The first test call runs only once the binder is authenticated and lists both cars.
        host.waitFor("signed in with two cars", () -> host.binder.isAuthenticated() && host.binder.getVehicles().size() == 2);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void waitForResult(String action, ResultType type) {
        // remove reads and clears the entry in one step, so an earlier result cannot satisfy a
        // later wait; a result of another type is discarded and the wait goes on.
        host.waitFor(action, () -> results.remove(action) == type);
    }

    @Test
    public void j37_trunkFrunkAndSunroof() throws Exception {
        host.binder.openTrunk(1001);
        waitForResult(TeslaService.INTENT_OPEN_TRUNK_RESULT, ResultType.OK);
        host.binder.openFrunk(1001);
        waitForResult(TeslaService.INTENT_OPEN_FRUNK_RESULT, ResultType.OK);
        // rt and ft are each counted once on the server.
        assertTrue(s.rt == 1 && s.ft == 1);
        assertTrue(host.binder.getDoorData(1001).trunkOpen && host.binder.getDoorData(1001).frunkOpen);

        host.binder.openSunroof(1001);
        waitForResult(TeslaService.INTENT_OPEN_SUNROOF, ResultType.OK);
        // Open sets 100 percent, move sets 40, and stop must leave the server at 40.
        assertEquals(100, (int) host.binder.getDoorData(1001).sunroofPercentOpen);
        host.binder.moveSunroof(1001, 40);
        waitForResult(TeslaService.INTENT_MOVE_SUNROOF, ResultType.OK);
        assertEquals(40, (int) host.binder.getDoorData(1001).sunroofPercentOpen);
        host.binder.stopSunroof(1001);
        waitForResult(TeslaService.INTENT_STOP_SUNROOF, ResultType.OK);
        assertEquals(40, s.sunroofPercent);
        // Adds validation_error to the car's refusals; the following stop must then report
        // VALIDATION_ERROR.
        s.refusals.add("validation_error");
        host.binder.stopSunroof(1001);
        waitForResult(TeslaService.INTENT_STOP_SUNROOF, ResultType.VALIDATION_ERROR);
    }

    @Test
    public void j37_wakeAndSyncAll() throws Exception {
        // Asleep on the server until the wake call; the car must come back online.
        s.state = "asleep";
        host.binder.wakeVehicle(1001);
        waitForResult(TeslaService.INTENT_WAKE_RESULT, ResultType.OK);
        host.waitFor("car awake", () -> s.state.equals("online"));

        // Changed on the server only; syncAll must carry each one into the service's cached data.
        s.batteryLevel = 42;
        s.driverTemp = 19.5f;
        s.locked = false;
        host.binder.syncAll(1001);
        waitForResult(TeslaService.INTENT_VEHICLE_STATE_SYNC_RESULT, ResultType.OK);
        assertEquals(42, (int) host.binder.getChargeData(1001).batteryLevel);
        assertEquals(19.5f, host.binder.getClimateData(1001).tempDriver, 0.01f);
        assertEquals(false, host.binder.getDoorData(1001).locked);
        assertTrue(host.binder.getDriveData(1001) != null && host.binder.getGUISettingsData(1001) != null);

        // With the car unreachable, the same sync reports VEHICLE_UNAVAILABLE.
        s.reachable = false;
        host.binder.syncAll(1001);
        waitForResult(TeslaService.INTENT_VEHICLE_STATE_SYNC_RESULT, ResultType.VEHICLE_UNAVAILABLE);
    }

    @Test
    public void j37_referralCountAndUsageStatistics() throws Exception {
        host.binder.incrementReferralCount(3);
        waitForResult(TeslaService.INTENT_REFERRAL_INCREMENT_RESULT, ResultType.OK);
        assertEquals(3, host.server.owner.referralCount);

        host.binder.sendStatisticLoggingEntries(Collections.singletonMap("screen_home_views", 7));
        waitForResult(TeslaService.INTENT_STATISTIC_LOGGING_RESULT, ResultType.OK);
        // The log list is read while holding its monitor; on failure the message shows the whole
        // list.
        synchronized (host.server.owner.logs) {
            assertTrue(host.server.owner.logs.toString(), host.server.owner.logs.get(0).contains("\"screen_home_views\":7"));
        }
    }

    /** The listener the REST summon and HomeLink calls answer; it keeps each answer. */
    private static class Answers extends ICommandActionListener.Stub {
        /**
         * A blocking queue lets next wait, with a time limit, for an answer that arrives later.
         */
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();

        @Override
        public void onCommandResult(boolean success, String reason) {
            // Kept as success:reason; true with an empty reason gives "true:".
            answers.add(success + ":" + reason);
        }

        String next() throws InterruptedException {
            // Returns null if nothing arrives within AppHost.TIMEOUT_MS, and a null fails the
            // equality checks.
            return answers.poll(AppHost.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void j37_restSummonAndHomeLink() throws Exception {
        Answers listener = new Answers();
        // Car 1002 accepts summon: a forward start sets its state to active_forward and records
        // the coordinates.
        host.binder.startForwardAutopark(1002, 31.5, 121.5, "v", listener);
        assertEquals("true:", listener.next());
        assertEquals("active_forward", x.autoparkState);
        assertEquals(Arrays.asList(31.5, 121.5), x.lastAutopark);
        host.binder.abortAutopark(1002, listener);
        assertEquals("true:", listener.next());
        assertEquals("ready", x.autoparkState);
        host.binder.startReverseAutopark(1002, 31.5, 121.5, "v", listener);
        assertEquals("true:", listener.next());
        assertEquals("active_reverse", x.autoparkState);
        host.binder.triggerHomelink(1002, 31.5, 121.5, "v", listener);
        assertEquals("true:", listener.next());
        assertTrue(x.commands.contains("trigger_homelink"));

        // Car 1001 refuses both calls, and each refusal comes back as false followed by the
        // reason.
        host.binder.startForwardAutopark(1001, 37.4, -122.1, "v", listener);
        assertEquals("false:autopark_unavailable", listener.next());
        host.binder.triggerHomelink(1001, 37.4, -122.1, "v", listener);
        assertEquals("false:no_homelink_nearby", listener.next());
    }
}
