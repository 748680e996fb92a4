/*
 * Drives the controls, charge and climate tabs of the main activity under Robolectric. Each
 * command is checked twice: on the Car record that the host's server keeps for vehicle 1001, and
 * on the screen's buttons and texts. Every test follows one order: setUp starts a host, the test
 * may edit the Car's fields, open signs in and switches tab, then the test clicks and waits for
 * car state and view state together. A confirmation dialog starts from the intent the main screen
 * fires; show builds it as a TeslaDialog activity and tap feeds its result back to the main
 * activity. The last three tests cover commands that are declined or refused.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnotec.data.ChargeData;
import com.elnotec.data.DoorData;
import com.elnotec.host.AppHost;
import com.elnotec.stubs.server.Car;
import com.elnotec.stubs.server.OwnerApiServer;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;
import com.elnotec.util.ConversionUtil;
import com.elnotec.views.ChargeStateBarView;
import com.elnotec.views.TeslaButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J12-J20: the controls, charge and climate screens send their commands through the service and
 * client to the stand-in, then show the car's new state or the dialog for its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    /**
     * A new host for every test: setUp starts it and tearDown stops it, so no server or app state
     * carries from one test to the next.
     */
    private AppHost host;
    /**
     * The server's record for car 1001, the car that open waits for. Tests write its fields before
     * open, or inside synchronized (s), to change what the app later reads.
     */
    private Car s;
    /**
     * Set only by open, so the view helpers below work only after a test has opened a tab.
     */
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

    /** Signs in, waits for the home screen, then opens the tab and waits for its condition. */
    private void open(int tabButton, String what, AppHost.Check ready) {
        main = host.signInOwner();
        // The tab click must happen only once vehicle 1001 is current, its picture is shown and
        // its name is visible on the home screen.
        host.waitFor("home shown", () -> host.binder.getCurrentVehicleId() == 1001
                && main.findViewById(R.id.homeVehicleImageView).isShown() && AppHost.visibleTexts(main).contains("Red Arrow"));
        // The tab is clicked only after home is ready; the caller's condition then decides when
        // the tab counts as open.
        host.click(main.findViewById(tabButton));
        host.waitFor(what, ready);
    }

    /**
     * Unchecked generic cast: the caller's declared type picks T, so a wrong id throws
     * ClassCastException at the caller's assignment, not here.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private TeslaButton button(int id) {
        return view(id);
    }

    /**
     * True only while the title button is on screen and its label equals the given string
     * resource. It serves both as a wait condition and to tell which action the title button
     * offers now.
     */
    private boolean titleButtonSays(int text) {
        return button(R.id.title_button).isShown() && main.getString(text).equals(text(R.id.title_button));
    }

    /** The drawable the lock icon on the controls screen was decoded from. */
    private int lockIcon() {
        // Reads the Robolectric shadow of the image's bitmap to get the resource id it was decoded
        // from; a drawable that is not a BitmapDrawable throws ClassCastException.
        return shadowOf(((BitmapDrawable) ((ImageView) view(R.id.lock_status_image_view)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; the last argument 0 is the meta state, so no
        // modifier keys.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // Sent straight to the view rather than through the window; the pooled event is recycled
        // once the view has handled it.
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // ------------------------------------------------------------------ controls

    private void openControls() {
        // The controls tab counts as open once its lock group is shown.
        open(R.id.tabControlsButton, "controls shown", () -> view(R.id.controls_lock_group).isShown());
    }

    @Test
    public void j12_lockLocksTheCarAndTheButtonsFollow() {
        // Set before open, so the screen first shows the car unlocked and offers the lock button.
        s.locked = false;
        openControls();
        host.waitFor("lock offered", () -> button(R.id.controls_lock_button).isEnabled());
        host.click(view(R.id.controls_lock_button));
        // Checked right after the click, before the server has answered: unlock is already off.
        assertFalse(button(R.id.controls_unlock_button).isEnabled());
        // Waits for both sides: the server record is locked, and the two buttons have swapped with
        // the lock spinner stopped.
        host.waitFor("car locked and shown", () -> s.locked && !button(R.id.controls_lock_button).isSpinning()
                && button(R.id.controls_unlock_button).isEnabled() && !button(R.id.controls_lock_button).isEnabled());
        assertEquals(R.drawable.lock_lock, lockIcon());
    }

    @Test
    public void j13_unlockAsksFirstThenUnlocks() {
        // Nothing here sets s.locked, so this test relies on car 1001 starting out locked.
        openControls();
        host.waitFor("unlock offered", () -> button(R.id.controls_unlock_button).isEnabled());
        host.click(view(R.id.controls_unlock_button));
        // host.dialog gives the intent that the main screen started for its confirmation.
        Intent confirm = host.dialog(main);
        assertEquals(R.string.dialog_unlock_confirm_title, AppHost.dialogTitle(confirm));
        // The left button confirms; show builds the dialog from the intent and tap returns its
        // result to the main activity.
        tap(confirm, show(confirm), R.id.dialog_button_left); // Yes
        host.waitFor("car unlocked and shown", () -> !s.locked && !button(R.id.controls_unlock_button).isSpinning()
                && button(R.id.controls_lock_button).isEnabled() && !button(R.id.controls_unlock_button).isEnabled());
        assertEquals(R.drawable.lock_unlock, lockIcon());
    }

    @Test
    public void j14_honkAndFlash() {
        openControls();
        host.waitFor("horn and lights shown", () -> view(R.id.controls_honk_button).isShown() && view(R.id.controls_lights_button).isShown());
        host.click(view(R.id.controls_honk_button));
        host.click(view(R.id.controls_lights_button));
        // Each command is counted exactly once on the server.
        host.waitFor("honked and flashed", () -> s.honks == 1 && s.flashes == 1);
        // After idling 2000 ms the lights button must be enabled again.
        host.idle(2000);
        assertTrue(view(R.id.controls_lights_button).isEnabled());
    }

    @Test
    public void j15_sunroofVentsThenCloses() {
        openControls();
        // Labels come from resources, so the comparisons hold whatever the locale's strings are.
        String vent = main.getString(R.string.controls_roof_vent), close = main.getString(R.string.controls_roof_close);
        host.waitFor("vent offered", () -> view(R.id.controls_sun_roof_button).isShown() && vent.equals(text(R.id.controls_sun_roof_button)));
        host.click(view(R.id.controls_sun_roof_button));
        // The server's sunroof state becomes vent, and the same button flips its label to close
        // with its spinner stopped.
        host.waitFor("vented and close offered", () -> s.sunroofState.equals("vent") && close.equals(text(R.id.controls_sun_roof_button))
                && !button(R.id.controls_sun_roof_button).isSpinning());
        host.click(view(R.id.controls_sun_roof_button));
        // The second click on the same button reverses it: closed, and vent is offered again.
        host.waitFor("closed and vent offered", () -> s.sunroofState.equals("closed") && vent.equals(text(R.id.controls_sun_roof_button)));
    }

    /** The dialog a main-screen intent opens, brought up as on a device. */
    private TeslaDialog show(Intent ask) {
        // setup() runs the dialog activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(TeslaDialog.class, ask).setup().get();
    }

    /** The user taps a button of the dialog; its result goes back to the main screen. */
    private void tap(Intent ask, TeslaDialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // The click must finish the dialog; tap depends on the result the dialog set before
        // finishing.
        assertTrue(dialog.isFinishing());
        // Robolectric passes no result between these two activities on its own, so the dialog's
        // result code and data go into the main activity through its shadow.
        shadowOf(main).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // The main activity is resumed as after a dialog closes, then idle runs whatever handling
        // the result posted.
        host.controller(main).resume();
        host.idle(0);
    }

    /** Opens the remote start dialog from the title button; submits the password typed, or cancels on null. */
    private void remoteStart(String password) {
        // Remote start is offered on the title button of the controls tab.
        host.waitFor("remote start offered", () -> titleButtonSays(R.string.controls_title_button));
        host.click(view(R.id.title_button));
        Intent ask = host.dialog(main);
        assertEquals(R.string.dialog_remote_start_confirm_title, AppHost.dialogTitle(ask));
        TeslaDialog dialog = show(ask);
        View ok = dialog.findViewById(R.id.dialog_button_right);
        // Before any typing, OK must be off.
        assertFalse("OK is off while the password is empty", ok.isEnabled());
        // null stands for Cancel: the left button is tapped with nothing typed.
        if (password == null) {
            tap(ask, dialog, R.id.dialog_button_left);
            return;
        }
        ((TextView) dialog.findViewById(R.id.dialog_password_edittext)).setText(password);
        // Any typed text turns OK on; the dialog itself does not check the password.
        assertTrue(ok.isEnabled());
        tap(ask, dialog, R.id.dialog_button_right);
    }

    @Test
    public void j16_remoteStartWithThePasswordStartsTheCountdown() {
        openControls();
        // OwnerApiServer.DEFAULT_PASSWORD is the password the server accepts.
        remoteStart(OwnerApiServer.DEFAULT_PASSWORD);
        // The countdown bar is shown and its remaining-time text is filled in.
        host.waitFor("countdown shown", () -> view(R.id.remote_start_status_bar).isShown()
                && !text(R.id.remote_start_remaining_textview).isEmpty());
        // The activity's own countdown flag and the server's command log must agree.
        assertTrue(main.isRemoteStartCountdownActive() && s.commands.contains("remote_start_drive"));
    }

    // ------------------------------------------------------------------ charge

    @Test
    public void j17_openThePortThenStartAndStopCharging() {
        // The three fields change together under the Car's monitor for any reader that also
        // synchronizes on it.
        synchronized (s) {
            s.pluggedIn = false;
            s.chargePortOpen = false;
            s.chargingState = "Disconnected";
        }
        // Unplugged with the port shut, the charge tab's title button offers to open the port.
        open(R.id.tabChargeButton, "open port offered", () -> titleButtonSays(R.string.charge_button_open_port));
        host.click(view(R.id.title_button));
        // After the open, the title button offers to unlock the port and the status line reads
        // port open.
        host.waitFor("port open shown", () -> s.chargePortOpen && titleButtonSays(R.string.charge_button_unlock_port)
                && main.getString(R.string.charge_status_port_open).equals(text(R.id.charge_status_text_view)));
        synchronized (s) { // the owner plugs the cable in
            s.pluggedIn = true;
            s.chargingState = "Stopped";
        }
        // With the cable now plugged in on the server, the title button must change to Start
        // without any click.
        host.waitFor("start offered", () -> titleButtonSays(R.string.charge_button_start));
        host.click(view(R.id.title_button));
        // The title button toggles from Start to Stop, and the info section shows while charging.
        host.waitFor("charging shown", () -> s.chargingState.equals("Charging") && titleButtonSays(R.string.charge_button_stop)
                && view(R.id.charge_info_section).isShown());
        host.click(view(R.id.title_button));
        // The third click stops charging, and the status text must say stopped.
        host.waitFor("stopped shown", () -> s.chargingState.equals("Stopped")
                && main.getString(R.string.charge_status_stopped).equals(text(R.id.charge_status_text_view)));
    }

    /** Drags the charge limit slider from one percentage to another. */
    private void slide(ChargeStateBarView bar, int from, int to) throws Exception {
        // Reflection reaches the bar's private mapping from a percentage to an x coordinate and
        // its scale field, so the drag uses the bar's own geometry instead of fixed pixels.
        Method xFor = ChargeStateBarView.class.getDeclaredMethod("limitXForSOE", int.class);
        xFor.setAccessible(true);
        Field scale = ChargeStateBarView.class.getDeclaredField("scale");
        scale.setAccessible(true);
        // y is scale times 176, a fixed row in unscaled units; for example, at scale 2 the touch
        // lands at y 352.
        float x0 = (Float) xFor.invoke(bar, from), x1 = (Float) xFor.invoke(bar, to), y = (Float) scale.get(bar) * 176f;
        // Down at the old limit, move to the new one, up there: one full drag.
        touch(bar, MotionEvent.ACTION_DOWN, x0, y);
        touch(bar, MotionEvent.ACTION_MOVE, x1, y);
        touch(bar, MotionEvent.ACTION_UP, x1, y);
        // Runs whatever the drag posted.
        host.idle(0);
    }

    @Test
    public void j18_chargeLimitSliderSetsTheLimitOnceItRests() throws Exception {
        open(R.id.tabChargeButton, "charge bar shown", () -> view(R.id.charge_state_bar_view).isShown());
        // Kept so the later wait can tell by reference that a new ChargeData has replaced this
        // one.
        ChargeData shown = host.binder.getChargeData(1001);
        // The set-limit button is clicked before the bar is dragged.
        host.click(view(R.id.charge_set_limit_button));
        ChargeStateBarView bar = view(R.id.charge_state_bar_view);
        // The first drag is followed by only 500 ms of rest before the second one starts.
        slide(bar, 90, 80);
        host.idle(500);
        slide(bar, 80, 70);
        host.idle(1000); // a second after the last move
        // One second after the last drag the set-limit button is spinning.
        assertTrue(button(R.id.charge_set_limit_button).isSpinning());
        // The server holds 70, the spinner has stopped, and the service's ChargeData is a new
        // object whose limit is 70.
        host.waitFor("limit set and synced", () -> s.chargeLimit == 70 && !button(R.id.charge_set_limit_button).isSpinning()
                && host.binder.getChargeData(1001) != shown && host.binder.getChargeData(1001).chargeLimitSOC == 70);
        // Exactly one set_charge_limit for two drags: the 80 set by the first drag never reached
        // the server.
        assertEquals(1, Collections.frequency(s.commands, "set_charge_limit"));
    }

    // ------------------------------------------------------------------ climate

    private void openClimate() {
        // The climate tab counts as open when the title offers to turn climate on, so these tests
        // start with climate off.
        open(R.id.tabClimateButton, "climate shown", () -> titleButtonSays(R.string.climate_turn_on));
    }

    @Test
    public void j19_climateOnThenOff() {
        openClimate();
        host.click(view(R.id.title_button));
        // The middle title text must also switch between the climate-on and climate-off strings.
        host.waitFor("climate on shown", () -> s.conditioning && titleButtonSays(R.string.climate_turn_off)
                && main.getString(R.string.climate_on).equals(text(R.id.title_text_middle)));
        host.click(view(R.id.title_button));
        host.waitFor("climate off shown", () -> !s.conditioning && titleButtonSays(R.string.climate_turn_on)
                && main.getString(R.string.climate_off).equals(text(R.id.title_text_middle)));
    }

    @Test
    public void j20_temperatureUpSetsBothSidesAndStartsClimate() {
        openClimate();
        View rocker = view(R.id.climate_temp_rocker_view);
        // Touch coordinates depend on the view's size, so the test waits for a real layout first.
        host.waitFor("rocker laid out", () -> rocker.isShown() && rocker.getHeight() > 0);
        // x is half the width and y is 2 pixels, just below the top edge.
        touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f, 2); // the upper half: warmer
        touch(rocker, MotionEvent.ACTION_UP, rocker.getWidth() / 2f, 2);
        // 21.5 C shows as 71 F; one step up is 72 F
        host.waitFor("warmer and climate on", () -> s.passengerTemp == s.driverTemp && s.conditioning
                && Float.valueOf(s.driverTemp).equals(host.binder.getClimateData(1001).tempDriver)
                && titleButtonSays(R.string.climate_turn_off));
        // Math.round takes the nearest whole degree, so any driver temperature that converts to
        // within half a degree of 72 passes.
        assertEquals(72, Math.round(ConversionUtil.celsiusToFahrenheit(s.driverTemp)));
    }

    // ------------------------------------------------------------------ the refusals these jobs handle

    @Test
    public void unlockDeclinedSendsNothing() throws Exception {
        openControls();
        host.waitFor("unlock offered", () -> button(R.id.controls_unlock_button).isEnabled());
        host.click(view(R.id.controls_unlock_button));
        Intent confirm = host.dialog(main);
        // Captured before No, so the wait below can see a later DoorData by a change of reference.
        DoorData before = host.binder.getDoorData(1001);
        // In this dialog the right button is No.
        tap(confirm, show(confirm), R.id.dialog_button_right); // No
        // Declining must not start the spinner.
        assertFalse(button(R.id.controls_unlock_button).isSpinning());
        // One more sync gives any stray command time to reach the server before the check below.
        host.waitFor("next sync", () -> host.binder.getDoorData(1001) != before);
        // The car is still locked and no command at all was recorded.
        assertTrue(s.locked && s.commands.isEmpty());
    }

    @Test
    public void remoteStartCancelledOrWithAWrongPasswordGivesNoCountdown() {
        openControls();
        // Cancel first; the title button must not spin afterwards.
        remoteStart(null);
        assertFalse(button(R.id.title_button).isSpinning());

        // A wrong password gets past the dialog, because only an empty field turns OK off.
        remoteStart("not the password");
        // The refusal comes as a further dialog with the password-failure title.
        assertEquals(R.string.dialog_remote_start_password_fail_title, AppHost.dialogTitle(host.dialog(main)));
        // Across both attempts the server log holds exactly one remote_start_drive.
        assertEquals(Collections.singletonList("remote_start_drive"), s.commands);
        assertFalse(main.isRemoteStartCountdownActive() || button(R.id.title_button).isSpinning());
    }

    @Test
    public void climateWithADoorOpenOrALowBatteryGivesItsDialog() {
        // s.df is set to 1 before open; the climate click must then produce the doors-open dialog.
        s.df = 1;
        openClimate();
        host.click(view(R.id.title_button));
        Intent dialog = host.dialog(main);
        // The message extra carries a string resource id; getIntExtra returns -1 when it is
        // missing.
        assertEquals(R.string.dialog_climate_doors_open_message, dialog.getIntExtra(TeslaDialog.DIALOG_MESSAGE_EXTRA, -1));
        tap(dialog, show(dialog), R.id.dialog_button_left);
        // df goes back to 0 and the battery level drops to 10 together, under the Car's monitor.
        synchronized (s) {
            s.df = 0;
            s.batteryLevel = 10;
        }
        host.click(view(R.id.title_button));
        dialog = host.dialog(main);
        assertEquals(R.string.dialog_climate_low_soc_message, dialog.getIntExtra(TeslaDialog.DIALOG_MESSAGE_EXTRA, -1));
        // Neither attempt turned climate on at the server.
        assertFalse(s.conditioning);
    }
}
