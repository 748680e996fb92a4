/*
 * Checks that an event from the device calendar reaches the current car on the server only while
 * sync is on. A ContentProvider registered under the calendar authority answers the app's queries
 * with one calendar and one event. Robolectric only records startService calls, so runStartedSyncs
 * takes the recorded intents and runs CalendarSyncService for them. The test switches the drawer
 * toggle off, checks that a send does not reach the car, then switches it on and waits for the
 * event again.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.host.AppHost;
import com.elnotec.service.CalendarSyncService;
import com.elnotec.stubs.server.Car;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J30: device calendar events are sent to the current car while sync is on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobTest {
    private AppHost host;
    private CalendarSyncService syncService;

    /** The device's calendar provider, as the host supplies it: one calendar with one event tomorrow. */
    public static class DeviceCalendar extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are added by position, so a projection with a different column count than a row
            // makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The event starts 24 hours from now and lasts one hour.
            long tomorrow = System.currentTimeMillis() + 86400000L;
            // Any other path is treated as an event query, and its first selection argument is
            // parsed as a millisecond time. The event is returned only if that time is no later
            // than the event's end. Example: now passes, and now plus two days gives an empty
            // cursor.
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[]{1, "Work", 0xff0000});
            } else if (Long.parseLong(args[0]) <= tomorrow + 3600000L) {
                cursor.addRow(new Object[]{1, 7L, "Dentist", tomorrow, tomorrow + 3600000L, 0, "Main St", 0x00ff00, "me@example.com", 1, "check-up"});
            }
            return cursor;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The provider is set up before the host starts, so the first sync already finds it.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The host runs the calendar service that the app starts. */
    private void runStartedSyncs() {
        Intent started;
        // Each read takes the intent off the queue, so started services of other classes are
        // dropped here.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(CalendarSyncService.class.getName())) {
                // A single instance is reused for every start, the way a running service keeps its
                // instance. The start id is always 1.
                if (syncService == null) {
                    syncService = Robolectric.buildService(CalendarSyncService.class, started).create().get();
                }
                syncService.onStartCommand(started, 0, 1);
            }
        }
        // Lets work posted by the sync runs reach the looper.
        host.idle(0);
    }

    private void waitForCalendarOn(Car car) {
        host.waitFor("calendar sent", () -> {
            // Runs inside the condition, so syncs started during the wait are handled on every
            // poll.
            runStartedSyncs();
            return car.calendar != null && car.calendar.toString().contains("Dentist");
        });
    }

    /**
     * The events go straight to the view, in its own coordinates, at height 1 and the given x.
     */
    private void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
        host.idle(0);
    }

    @Test
    public void j30_calendarIsSentWhileTheSwitchIsOn() throws Exception {
        Car car = host.server.car(1001);
        TeslaActivity main = host.signInOwner();
        waitForCalendarOn(car);

        host.click(main.findViewById(R.id.drawerCalendarButton));
        View toggle = main.findViewById(R.id.calendar_sync_toggle_switch);
        // A tap on the left edge (x 1); after it, a send must not reach the car.
        touch(toggle, 1);
        runStartedSyncs();
        Thread.sleep(1000); // earlier sends land
        // Cleared only after the pause, so any earlier send that arrives late cannot set it again.
        car.calendar = null;
        main.sendCalendar();
        runStartedSyncs();
        Thread.sleep(500); // time for a request that should not be made
        host.idle(0);
        assertNull(car.calendar);

        // A tap on the right edge, after which the event must be sent again.
        touch(toggle, toggle.getWidth() - 1);
        waitForCalendarOn(car);
    }
}
