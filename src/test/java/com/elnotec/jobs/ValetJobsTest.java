/*
 * Robolectric tests for the valet screen and its PIN keypad, run against car 1001 on AppHost's
 * server. s is that car's server-side record: tests seed it (PIN, shift state, valet mode, sleep,
 * queued refusals) before acting and read it afterwards. openValet signs in and waits for the
 * car's data and the drawer's valet entry before opening the screen; typeNewPin goes on from there
 * for a car that has no PIN. waitForShown checks the title and the clear-PIN label together,
 * because both follow the car's state. As the sent() counts show, each queued refusal answers one
 * set_valet_mode request.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elnotec.host.AppHost;
import com.elnotec.stubs.server.Car;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24-J26: valet mode on and off, a new PIN, clearing the PIN, and the car's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ValetJobsTest {
    private AppHost host;
    /**
     * The server's record of car 1001; the tests write to it to change what the car reports and
     * read it to see what the app did.
     */
    private Car s;
    private TeslaActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        s = host.server.car(1001);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in, waits for the car's state and opens the valet screen from the drawer. */
    private void openValet() {
        main = host.signInOwner();
        // The drawer's valet entry becomes visible only once the car's state is known, and the tap
        // below needs it visible.
        host.waitFor("car state", () -> host.binder.getCurrentVehicleId() == 1001 && host.binder.getDriveData(1001) != null
                && host.binder.getVehicleData(1001).isInValetMode != null
                && main.findViewById(R.id.drawerValetButtonLayout).getVisibility() == View.VISIBLE);
        host.click(main.findViewById(R.id.drawerValetButton));
        host.waitFor("valet screen", () -> main.findViewById(R.id.valet_enabled_or_disabled_textview) != null);
    }

    private void waitForShown(int title, int clearText) {
        // Both labels must match at once, so a screen that has updated only one of them is not
        // taken as settled.
        host.waitFor(main.getString(title), () -> main.getString(title).equals(text(R.id.valet_enabled_or_disabled_textview))
                && main.getString(clearText).equals(text(R.id.valet_clear_pin_textbutton)));
    }

    private String text(int id) {
        TextView t = main.findViewById(id);
        // Returns null while the view is absent, so waits can poll before the screen exists.
        return t == null ? null : t.getText().toString();
    }

    private void tap(int id) {
        host.click(main.findViewById(id));
    }

    @Test
    public void j24_valetOnAndOffInPark() {
        // With a PIN already set, enabling goes straight to the car with no keypad, and the screen
        // shows the clear-PIN label rather than no-PIN.
        s.valetPin = "1234";
        openValet();
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        tap(R.id.valet_enable_button);
        host.waitFor("valet on in the car", () -> s.valetMode);
        waitForShown(R.string.valet_enabled_title, R.string.valet_clear_pin_button);
        // Clearing the PIN is disabled while valet mode is on.
        assertFalse(main.findViewById(R.id.valet_clear_pin_textbutton).isEnabled());

        tap(R.id.valet_disable_button);
        host.waitFor("valet off in the car", () -> !s.valetMode);
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        // Turning valet off keeps the PIN the car had.
        assertEquals("1234", s.valetPin);
    }

    @Test
    public void j24_carOutOfParkRefusesWithItsDialog() {
        s.valetPin = "1234";
        openValet();
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        s.shiftState = "D"; // the car leaves park before the screen hears of it
        tap(R.id.valet_enable_button);
        Intent dialog = host.dialog(main);
        assertEquals(R.string.valet_car_must_be_in_park, AppHost.dialogTitle(dialog));
        // Answered with 0; the enable button then turns off, since the screen now knows the car is
        // out of park.
        host.answer(main, dialog, 0);
        assertFalse(s.valetMode);
        host.waitFor("enable off out of park", () -> !main.findViewById(R.id.valet_enable_button).isEnabled());
    }

    /** Opens the valet screen of a car with no PIN, taps Enable and types 0427 on the keypad; returns the keypad. */
    private View typeNewPin() {
        openValet();
        waitForShown(R.string.valet_disabled_title, R.string.valet_no_pin_set);
        tap(R.id.valet_enable_button);
        host.waitFor("PIN keypad", () -> main.findViewById(R.id.valet_pin_enable_button) != null);
        // The digit buttons are found by their tags from the root view, starting from any view the
        // keypad is known to hold.
        View keypad = main.findViewById(R.id.valet_zero_button).getRootView();
        for (String digit : new String[] {"0", "4", "2", "7"}) {
            host.click(keypad.findViewWithTag(digit));
        }
        return keypad;
    }

    @Test
    public void j25_newPinEnablesValet() {
        View keypad = typeNewPin();
        // With four digits typed, the digit buttons no longer take input, so the PIN cannot grow
        // past four.
        assertFalse(keypad.findViewWithTag("5").isEnabled());
        tap(R.id.valet_pin_enable_button);
        host.waitFor("valet on with the PIN", () -> s.valetMode && "0427".equals(s.valetPin));
        waitForShown(R.string.valet_enabled_title, R.string.valet_clear_pin_button);
    }

    @Test
    public void j26_clearPin() {
        s.valetPin = "1234";
        openValet();
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        tap(R.id.valet_clear_pin_textbutton);
        Intent confirm = host.dialog(main);
        assertEquals(R.string.dialog_valet_clear_pin_confirmation, AppHost.dialogTitle(confirm));
        host.answer(main, confirm, 1); // yes
        // Answering yes sends the clear request, and the car's PIN becomes null.
        host.waitFor("PIN cleared in the car", () -> s.valetPin == null);
        waitForShown(R.string.valet_disabled_title, R.string.valet_no_pin_set);
    }

    @Test
    public void valetScreenWaitsWhileTheCarSleeps() {
        openValet();
        s.wakes = false;
        s.state = "asleep";
        // While the car sleeps and will not wake, the binder drops the car's drive data.
        host.waitFor("car data cleared", () -> host.binder.getDriveData(1001) == null);
        host.controller(main).pause(); // away and back: the car list is synced again
        host.controller(main).resume();
        // Gives the sync run by the resume time to find the car still asleep before it is woken.
        host.idle(1500);
        s.wakes = true;
        s.state = "online";
        host.controller(main).pause();
        host.controller(main).resume();
        host.waitFor("car data back", () -> host.binder.getDriveData(1001) != null);
        // The car never had a PIN in this test, so the screen comes back showing no PIN set.
        waitForShown(R.string.valet_disabled_title, R.string.valet_no_pin_set);
    }

    // ------------------------------------------------------------------ the car's answers each screen handles

    private long sent(String command) {
        // Reads the car's command list under a lock on s and counts only exact matches for the
        // command.
        synchronized (s) {
            return s.commands.stream().filter(command::equals).count();
        }
    }

    private void answerDialog(int title) {
        Intent dialog = host.dialog(main);
        // Compares the title texts rather than the ids, so two resources with the same text both
        // pass.
        assertEquals(main.getString(title), main.getString(AppHost.dialogTitle(dialog)));
        host.answer(main, dialog, 0);
    }

    @Test
    public void valetScreenHandlesTheCarsAnswers() {
        s.valetPin = "1234";
        openValet();
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        s.valetMode = true; // turned on at the car: VALET_MODE_ON keeps the PIN
        tap(R.id.valet_clear_pin_textbutton);
        host.answer(main, host.dialog(main), 1);
        // Valet mode is on at the car, so the car refuses to clear the PIN; the screen then shows
        // valet on and keeps the PIN.
        answerDialog(R.string.dialog_valet_unable_to_clear_pin);
        waitForShown(R.string.valet_enabled_title, R.string.valet_clear_pin_button);
        assertEquals("1234", s.valetPin);

        for (int i = 0; i < 4; i++) {
            s.refusals.add("not_acceptable"); // any other answer: three retries, then the dialog
        }
        tap(R.id.valet_disable_button);
        answerDialog(R.string.dialog_valet_disable_failure);
        // The first try plus three retries makes 4 sends, one for each queued refusal, before the
        // failure dialog.
        assertEquals(4, sent("set_valet_mode"));

        s.refusals.add("temporarily_unavailable"); // retried 5 s later
        tap(R.id.valet_disable_button);
        host.waitFor("valet off after the retry", () -> !s.valetMode);
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        // One refused send and one accepted retry bring the total from 4 to 6.
        assertEquals(6, sent("set_valet_mode"));
    }

    @Test
    public void carUnavailableForOverAMinuteGivesTheFailureDialog() {
        s.valetPin = "1234";
        openValet();
        waitForShown(R.string.valet_disabled_title, R.string.valet_clear_pin_button);
        for (int i = 0; i < 20; i++) {
            s.refusals.add("temporarily_unavailable"); // retried every 5 s for a minute
        }
        tap(R.id.valet_enable_button);
        // At one retry every 5 s, 4 sends take about twenty seconds and 8 about forty; the failure
        // dialog comes after a minute, while refusals are still queued.
        host.waitFor("twenty seconds of retries", () -> sent("set_valet_mode") >= 4);
        host.waitFor("forty seconds of retries", () -> sent("set_valet_mode") >= 8);
        answerDialog(R.string.dialog_valet_enable_failure);
        // Refusals still queued are dropped, so the next tap is accepted.
        s.refusals.clear();
        tap(R.id.valet_enable_button); // the screen takes taps again
        host.waitFor("valet on in the car", () -> s.valetMode);
    }

    @Test
    public void pinScreenHandlesTheCarsAnswers() {
        View keypad = typeNewPin();
        s.refusals.add("car_not_in_park");
        tap(R.id.valet_pin_enable_button);
        // The first press is refused as out of park, which counts as one send.
        answerDialog(R.string.valet_car_must_be_in_park);

        tap(R.id.valet_delete_button); // the keypad takes a new last digit
        // Delete and 8 turn the typed PIN 0427 into 0428.
        host.click(keypad.findViewWithTag("8"));
        for (int i = 0; i < 4; i++) {
            s.refusals.add("not_acceptable");
        }
        tap(R.id.valet_pin_enable_button);
        answerDialog(R.string.dialog_valet_enable_failure);
        // The out-of-park refusal plus 4 sends for the not_acceptable refusals makes 5.
        assertEquals(5, sent("set_valet_mode"));

        tap(R.id.valet_delete_button);
        host.click(keypad.findViewWithTag("9"));
        s.refusals.add("valet_mode_off");
        tap(R.id.valet_pin_enable_button);
        // The valet_mode_off refusal also brings up the must-be-in-park dialog, and the screen
        // returns to disabled with no PIN; the car keeps no PIN.
        answerDialog(R.string.valet_car_must_be_in_park);
        waitForShown(R.string.valet_disabled_title, R.string.valet_no_pin_set);
        assertNull(s.valetPin);
    }
}
