/*
 * Tests the link to a car: connecting, a disabled mobile access dialog, waking an asleep car, a
 * car that stays asleep, streamed telemetry, the inactivity prompt, and picking the other car.
 * setUp starts a new host and keeps the server's car 1001 in s. Tests change its fields before or
 * during sign-in, then wait on binder state and on the texts shown on screen.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Date;

import com.elnotec.data.DataEnums.ShiftState;
import com.elnotec.data.DriveData;
import com.elnotec.host.AppHost;
import com.elnotec.stubs.server.Car;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6-J10: connect, asleep car, telemetry stream, inactivity, pick another car. */
@RunWith(RobolectricTestRunner.class)
public class CarLinkJobsTest {
    private AppHost host;
    /**
     * The server's own car object, so a change here shows up in what the server answers next.
     */
    private Car s;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        s = host.server.car(1001);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private TeslaActivity signIn() {
        return host.signInOwner();
    }

    /**
     * All four checks must hold in the same poll. The null check matters because a condition that
     * throws fails waitFor at once instead of being polled again.
     */
    private void waitForHome(TeslaActivity main, long id, String name) {
        host.waitFor(name + " streamed and shown", () -> host.binder.getCurrentVehicleId() == id
                && main.findViewById(R.id.homeVehicleImageView) != null
                && main.findViewById(R.id.homeVehicleImageView).isShown()
                && AppHost.visibleTexts(main).contains(name));
    }

    @Test
    public void j6_connectShowsTheFirstCar() throws Exception {
        TeslaActivity main = signIn();
        waitForHome(main, 1001, "Red Arrow");
        assertTrue(host.binder.getVehicleData(1001).mobileEnabled);
        // 64 is the battery level the server's car reports when nothing has changed it.
        assertEquals(64, (int) host.binder.getChargeData(1001).batteryLevel);
    }

    @Test
    public void j6_mobileAccessDisabledGivesItsDialog() throws Exception {
        // Set before sign-in, so the very first vehicle answer reports access as disabled.
        s.mobileEnabled = false;
        TeslaActivity main = signIn();
        Intent dialog = host.dialog(main);
        assertEquals(R.string.dialog_mobile_access_disabled_title, AppHost.dialogTitle(dialog));
        s.mobileEnabled = true;
        // replies sent before the change may still be on their way; each would ask again
        host.waitFor("replies in", () -> host.binder.getVehicleRequestCount(1001) == 0);
        host.answer(main, dialog, 300); // Retry
        waitForHome(main, 1001, "Red Arrow");
    }

    @Test
    public void j7_asleepCarIsWokenAndPolledUntilOnline() throws Exception {
        s.state = "asleep";
        TeslaActivity main = signIn();
        waitForHome(main, 1001, "Red Arrow");
        // After the wake, the car must be online and its command list empty.
        assertTrue(s.commands.isEmpty() && s.state.equals("online"));
    }

    @Test
    public void j7_carThatStaysAsleepGivesCarUnavailable() throws Exception {
        s.state = "asleep";
        s.wakes = false;
        TeslaActivity main = signIn();
        // Waits until the service holds vehicle data while the car still reports asleep.
        host.waitFor("wake asked", () -> host.binder.getVehicleData(1001) != null && host.server.car(1001).state.equals("asleep"));
        // Moves the looper 121 s ahead, plus the real time since the last idle, so the app's
        // delayed polls run out without a real wait.
        host.idle(121000);
        assertEquals(R.string.dialog_car_unavailable_title, AppHost.dialogTitle(host.dialog(main)));
    }

    @Test
    public void j8_telemetryLinesReachTheHomeScreen() throws Exception {
        TeslaActivity main = signIn();
        waitForHome(main, 1001, "Red Arrow");
        // Locking the car makes the four changes one step for any code that also locks it.
        synchronized (s) {
            s.shiftState = "D";
            s.speed = 30;
            s.chargingState = "Disconnected";
            s.batteryLevel = 63;
        }
        host.waitFor("streamed drive state", () -> {
            DriveData d = host.binder.getDriveData(1001);
            // Both a power value and the DRIVE shift state must have come in through the stream.
            return d.power != null && d.shiftState == ShiftState.DRIVE;
        });
        assertEquals(63, (int) host.binder.getChargeData(1001).batteryLevel);
        String driving = main.getString(R.string.shift_driving);
        host.waitFor("driving shown", () -> driving.equals(((TextView) main.findViewById(R.id.home_status)).getText().toString()));
    }

    @Test
    public void j9_inactiveUserIsAskedAndStreamResumes() throws Exception {
        TeslaActivity main = signIn();
        waitForHome(main, 1001, "Red Arrow");
        // the activity reads the wall clock (java.util.Date), which the looper's clock leaves alone
        Field last = TeslaActivity.class.getDeclaredField("lastInteractionDate");
        last.setAccessible(true);
        // The last interaction is moved 301 seconds into the past.
        last.set(main, new Date(System.currentTimeMillis() - 301000));
        Intent dialog = host.dialog(main);
        assertEquals(R.string.dialog_are_you_there_title, AppHost.dialogTitle(dialog));
        // A current vehicle id of -1 shows that the stream has stopped.
        host.waitFor("stream paused", () -> host.binder.getCurrentVehicleId() == -1);
        // Changed while the stream is paused, so a reading of 50 proves the resumed stream sent
        // fresh data.
        s.batteryLevel = 50;
        host.answer(main, dialog, Activity.RESULT_OK);
        host.waitFor("stream resumed", () -> host.binder.getCurrentVehicleId() == 1001
                && host.binder.getChargeData(1001).batteryLevel == 50);
    }

    @Test
    public void j10_pickTheOtherCarFromTheDrawer() throws Exception {
        TeslaActivity main = signIn();
        waitForHome(main, 1001, "Red Arrow");
        // Waiting here keeps the car switch from reading a picture that is still being written.
        host.waitForSavedPictures(main);
        host.click(main.findViewById(R.id.drawerSwitchButton));
        host.waitFor("car list", () -> {
            ListView list = main.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        ListView list = main.findViewById(android.R.id.list);
        // Position 1 is the second entry in the list. No view is passed, only the position and its
        // item id.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        waitForHome(main, 1002, "Blue Falcon");
        // The choice must also be stored in the preference file, not only shown on screen.
        assertEquals(1002, main.getSharedPreferences(TeslaActivity.PREF_FILE_NAME, 0).getLong(TeslaActivity.PREF_CURRENT_VEHICLE_ID, -1));
    }
}
