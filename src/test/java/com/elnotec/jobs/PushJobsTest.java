/*
 * Sends push broadcasts into the app and checks what they lead to. Most messages become a system
 * notification; tapping one switches the main activity to the right car and tab. A summon result
 * shown while the app is in front becomes a dialog over the main screen instead. setUp resets the
 * foreground watcher singleton, starts the host, signs in and waits for home. push broadcasts a
 * message, then runs the notification service that its receiver started.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elnotec.host.AppHost;
import com.elnotec.tesla.NotificationIntentService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.util.ForegroundWatcherUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J31, J32: a push message becomes a system notification, or the in-app summon dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private AppHost host;
    private TeslaActivity main;

    @Before
    public void setUp() throws Exception {
        // the watcher is a singleton; each test has a new application to watch
        Field instance = ForegroundWatcherUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field: the target object is null, and so is the value written.
        instance.set(null, null);
        host = AppHost.start();
        main = host.signInOwner();
        shown(R.id.homeVehicleImageView);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The push service delivers a message to the app's receiver; the host runs the service it starts. */
    private void push(String alertId, String vehicleId, String args) {
        // The action on which the push service delivers messages to the app's receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("alert_id", alertId);
        message.putExtra("alert_time", "1500000000");
        message.putExtra("vehicle_id", vehicleId);
        message.putExtra("alert_args", args);
        host.app.sendBroadcast(message);
        // Idle so the receiver runs and queues its service start.
        host.idle(0);
        Intent started;
        // Skips any other services the broadcast started until the notification service's intent
        // comes up.
        do {
            started = shadowOf(host.app).getNextStartedService();
        } while (!NotificationIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run started services itself, so this one is built and given a
        // single start command with id 1.
        Robolectric.buildService(NotificationIntentService.class, started).create().startCommand(0, 1);
    }

    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] found = new Notification[1];
        // Every check scans all posted notifications; if several share the text, the last one
        // matching wins.
        host.waitFor("notification " + text, () -> {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            for (Notification n : all) {
                if (text.equals(shadowOf(n).getContentText().toString())) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void tap(Notification n) {
        // The content PendingIntent's saved intent must target the main activity; it is delivered
        // as a new intent, as a tap would.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TeslaActivity.class.getName(), opened.getComponent().getClassName());
        host.controller(main).newIntent(opened);
    }

    private void shown(int id) {
        host.waitFor("tab shown", () -> main.findViewById(id) != null && main.findViewById(id).isShown());
    }

    @Test
    public void j31_messagesBecomeNotificationsThatOpenTheirTabAndCar() {
        push("ALERT_CHARGING_COMPLETE", "1002", "[\"Blue Falcon\",\"10:00\",\"210 mi\"]");
        push("ALERT_ALARM", "1001", "[\"Red Arrow\",\"10:05\",\"210 mi\"]");
        // The expected text is the resource with its range placeholder replaced by the third alert
        // argument.
        String charged = main.getString(R.string.notification_charging_complete).replace("%range_string%", "210 mi");
        Notification charge = notification(charged);
        Notification alarm = notification(main.getString(R.string.notification_alarm));
        assertEquals("Blue Falcon", shadowOf(charge).getContentTitle().toString());
        // Charging complete is posted at priority 0, the default, and the alarm at 2, the maximum.
        assertEquals(0, charge.priority);
        assertEquals(2, alarm.priority);
        // the account's car list has arrived (two cars: the drawer offers to switch)
        host.waitFor("car list", () -> main.findViewById(R.id.drawerSwitchButtonLayout).getVisibility() == View.VISIBLE);
        // Before any tap the activity is still on car 1001.
        assertEquals(1001, main.getCurrentVehicleId());

        // Tapping the charge notification must switch to car 1002 and open its charge tab.
        tap(charge);
        shown(R.id.charge_limit_shield_layout);
        assertEquals(1002, main.getCurrentVehicleId());
        // Car 1002's charge tab must offer to open the port before the next tap.
        host.waitFor("car 1002's charge data", () -> AppHost.visibleTexts(main).contains(main.getString(R.string.charge_button_open_port)));
        // The alarm notification brings back car 1001 on the home screen.
        tap(alarm);
        shown(R.id.homeVehicleImageView);
        assertEquals(1001, main.getCurrentVehicleId());
    }

    @Test
    public void j32_summonMessageInFrontShowsTheDialog() {
        push("ALERT_AUTOPARK_COMPLETED_SUCCESS", "1001", "[\"Red Arrow\",\"10:00\",\"\"]");
        Intent dialog = host.dialog(main);
        // The expected title is the car name joined directly to the dialog title resource.
        assertEquals("Red Arrow" + main.getString(R.string.dialog_autopark_title), dialog.getStringExtra(TeslaDialog.DIALOG_TITLE_STRING_EXTRA));
    }
}
