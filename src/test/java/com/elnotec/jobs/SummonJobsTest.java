/*
 * Robolectric tests for the summon screen and the title image button, run from sign-in against the
 * server's car 2002 over its autopark websocket. The socket settings in link decide how long a
 * move lasts, whether commands get answers, how long a stop may take and when connections drop.
 * Every test starts with openSummon, which saves the car as the current vehicle, grants location,
 * places the phone beside the car, signs in and waits on ready. Assertions read the car's recorded
 * commands, autopark state and last error, along with the dialogs the app starts. ready defines
 * the idle screen that every flow must return to.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnotec.host.AppHost;
import com.elnotec.stubs.server.AutoparkSocket;
import com.elnotec.stubs.server.Car;
import com.elnotec.stubs.server.OwnerApiServer;
import com.elnotec.tesla.LoginActivity;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.util.LocationUtil;
import com.elnotec.views.TeslaImageButton;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J35 summon and J36 HomeLink, from the app's start through AutoparkFragment, AutoparkManager and
 * its state machine to the stand-in's websocket; and the state machine's failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SummonJobsTest {
    /**
     * The command strings exactly as the car records them; the tests compare whole lists, so their
     * order matters.
     */
    private static final String FORWARD = "autopark:cmd_forward", REVERSE = "autopark:cmd_reverse",
            ABORT = "autopark:cmd_abort";
    private AppHost host;
    private AutoparkSocket.Settings link;
    private Car car;
    private TeslaActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        link = host.server.autopark;
        link.movingMs = 10000; // until stopped, but where a test lets it arrive
        car = host.server.car(2002); // the stand-in's car that is ready to summon
        // Reuses the server's host and port with the ws scheme, and must be set before sign-in so
        // the app connects there.
        System.setProperty("com.elnotec.streaming.url", host.server.baseUrl().replace("http:", "ws:") + "/connect/%s");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void j35_tapForwardStopAndReverse() {
        openSummon();
        host.tap(view(R.id.autopark_forward_button));
        waitShown(R.id.autopark_forward_arrow);
        host.tap(view(R.id.autopark_stop_button));
        // The stopping message shows while the abort is still pending, before the car reports
        // ready.
        host.waitFor("stopping", () -> texts().contains(main.getString(R.string.stopping_autopark)));
        waitReady();
        // Shortened so that the reverse move ends by itself within the wait; with 10000 it would
        // outlast the wait.
        link.movingMs = 1000;
        host.tap(view(R.id.autopark_reverse_button));
        waitShown(R.id.autopark_reverse_arrow);
        waitReady(); // arrived
        // No abort follows the reverse, because that move arrived on its own.
        assertEquals(Arrays.asList(FORWARD, ABORT, REVERSE), car.commands);
        assertNoDialog();
    }

    @Test
    public void j35_holdToMoveStopsOnRelease() {
        // With this style the car moves only while the button is held: the press sends forward and
        // the release sends abort.
        car.autoparkStyle = "dead_man";
        openSummon();
        View forward = view(R.id.autopark_forward_button);
        touch(forward, MotionEvent.ACTION_DOWN);
        waitShown(R.id.autopark_forward_arrow);
        assertEquals(main.getString(R.string.deadman_release_message), ((TextView) view(R.id.bottom_label)).getText().toString());
        touch(forward, MotionEvent.ACTION_UP);
        waitReady();
        assertEquals(Arrays.asList(FORWARD, ABORT), car.commands);
    }

    @Test
    public void j35_panicOverlay() {
        openSummon();
        host.click(view(R.id.autopark_reverse_button));
        waitShown(R.id.autopark_reverse_arrow);
        // The panic comes from the car's side in the middle of a move; the overlay shows the panic
        // text, hides itself again, and the screen returns to ready.
        link.panic(car);
        waitShown(R.id.full_screen_overlay);
        assertTrue(texts().contains(main.getString(R.string.autopark_panic_text)));
        host.waitFor("overlay gone", () -> view(R.id.full_screen_overlay).getVisibility() != View.VISIBLE);
        waitReady();
    }

    @Test
    public void j35_keyFobAwayGivesErrorDialog() {
        // With the key fob away, the forward command is refused by the car, and the app shows the
        // key fob error dialog.
        car.keyfobNearby = false;
        openSummon();
        host.click(view(R.id.autopark_forward_button));
        host.answer(main, assertDialog(R.string.autopark_error_keyfob_not_present), Activity.RESULT_OK);
        // the phone goes on reporting its position, as a device does, and the app checks again
        host.waitFor("ready to summon", () -> {
            phoneBesideTheCar();
            return ready();
        });
        // The car keeps the refusal it gave, even after the app has become ready again.
        assertEquals("keyfob_not_present", car.lastAutoparkError);
    }

    @Test
    public void j36_homeLink() {
        openSummon();
        TeslaImageButton homeLink = (TeslaImageButton) view(R.id.title_image_button);
        waitShown(R.id.title_image_button);
        host.click(homeLink);
        // Done once exactly one command is recorded and the button has stopped spinning.
        host.waitFor("HomeLink done", () -> car.commands.size() == 1 && !homeLink.isSpinning());
        assertEquals(Arrays.asList("homelink:cmd_trigger"), car.commands);
        assertNoDialog();
        car.homelinkNearby = false; // the car moved away and has not said so yet
        host.click(homeLink);
        // This refusal is checked by its message extra, not by its title.
        Intent dialog = host.dialog(main);
        assertEquals(R.string.homelink_error_no_homelink_nearby, dialog.getIntExtra(TeslaDialog.DIALOG_MESSAGE_EXTRA, -1));
    }

    @Test
    public void commandWithoutResultTimesOut() {
        // Shortens the time allowed for a stop, so the failure path is reached within the test's
        // waits.
        link.stopTimeoutMs = 1000;
        openSummon();
        // Switched off only after openSummon, so connecting succeeds but the forward command never
        // gets a result.
        link.answers = false;
        host.click(view(R.id.autopark_forward_button));
        assertDialog(R.string.autopark_error_communication_failure);
        waitShown(R.id.retry_button);
        assertTrue(texts().contains(main.getString(R.string.unable_to_connect_to_car)));
        // The car never left ready, because it received no command it acted on.
        assertEquals("ready", car.autoparkState);
    }

    @Test
    public void lostConnectionMidSummonThenRetry() {
        openSummon();
        host.click(view(R.id.autopark_forward_button));
        waitShown(R.id.autopark_forward_arrow);
        // Dropping the socket in the middle of a move gives the same communication-failure dialog;
        // tapping retry reconnects and the screen comes back to ready.
        link.dropConnections();
        assertDialog(R.string.autopark_error_communication_failure);
        waitShown(R.id.retry_button);
        host.click(view(R.id.retry_button));
        waitReady();
    }

    /** Signs in with the car last chosen and the phone beside it, taps Summon, waits for the ready screen. */
    private void openSummon() {
        // commit writes synchronously, so the app reads car 2002 as the current vehicle when it
        // starts.
        host.app.getSharedPreferences(TeslaActivity.PREF_FILE_NAME, 0).edit()
                .putLong(TeslaActivity.PREF_CURRENT_VEHICLE_ID, car.id).commit();
        // Location permission is granted before the first fix is delivered, so the app accepts the
        // phone's position.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phoneBesideTheCar();
        LoginActivity login = host.launch(LoginActivity.class);
        main = host.signIn(login, OwnerApiServer.DEFAULT_EMAIL, OwnerApiServer.DEFAULT_PASSWORD, TeslaActivity.class);
        waitShown(R.id.autopark_button);
        host.click(view(R.id.autopark_button));
        waitReady();
    }

    /** The phone's location service reports a fix about 20 m from the car. */
    private void phoneBesideTheCar() {
        Location fix = new Location("gps");
        // 0.0002 degrees of latitude is about 22 m (one degree is roughly 111 km), which is close
        // enough to summon.
        fix.setLatitude(car.latitude + 0.0002);
        fix.setLongitude(car.longitude);
        LocationUtil.get(host.app).onLocationChanged(fix);
    }

    private void waitReady() {
        host.waitFor("ready to summon", this::ready);
    }

    /** Both directions offered, nothing moving. */
    private boolean ready() {
        // Requires both the car's state and the screen: buttons visible and enabled, no arrow
        // showing and no status message.
        return "ready".equals(car.autoparkState)
                && view(R.id.autopark_forward_button).getVisibility() == View.VISIBLE
                && view(R.id.autopark_forward_button).isEnabled() && view(R.id.autopark_reverse_button).isEnabled()
                && view(R.id.autopark_forward_arrow).getVisibility() == View.GONE
                && view(R.id.autopark_reverse_arrow).getVisibility() == View.GONE
                && view(R.id.autopark_status_label).getVisibility() == View.GONE;
    }

    private void waitShown(int id) {
        // Uses the resource entry name as the wait's label, so a timeout names the view it waited
        // for.
        host.waitFor(main.getResources().getResourceEntryName(id), () -> view(id).getVisibility() == View.VISIBLE);
    }

    private Intent assertDialog(int message) {
        Intent dialog = host.dialog(main);
        // Every autopark failure shares one title, so the message extra tells the cases apart; -1
        // when the extra is missing makes the check fail.
        assertEquals(R.string.autopark_error_title, AppHost.dialogTitle(dialog));
        assertEquals(message, dialog.getIntExtra(TeslaDialog.DIALOG_MESSAGE_EXTRA, -1));
        return dialog;
    }

    private void assertNoDialog() {
        // Drains every activity started since the last check and fails on any that is the app's
        // dialog activity.
        for (Intent i; (i = host.nextStarted(main)) != null; ) {
            assertFalse(i.toString(), TeslaDialog.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    private void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same; the touch lands at (10, 10) inside the
        // button, and idle(0) runs what the touch queued.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        host.idle(0);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String texts() {
        return AppHost.visibleTexts(main);
    }
}
