/*
 * Robolectric tests that drive a started AppHost and its stub owner API server through the
 * notification settings, the choice of subscribed cars, and the referral pages. Each test
 * registers a fake contacts provider, starts the host, and signs in. It then clicks views and
 * polls conditions with host.waitFor before checking both the screen and the server's account
 * state. The referral tests build on one another in order: openReferralIntro waits for referral
 * broadcasts to settle, openContacts starts from its intro page, and writeMessage works on the
 * contacts chosen there.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnotec.host.AppHost;
import com.elnotec.service.TeslaService;
import com.elnotec.stubs.server.Account;
import com.elnotec.stubs.server.OwnerApiServer;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.views.TeslaFieldButton;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J27, J28: notification settings; J33, J34: the referral page and e-mail to chosen contacts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReferralJobsTest {
    /**
     * Set again for each test by setUp; main stays null until signIn runs.
     */
    private AppHost host;
    private Account owner;
    private TeslaActivity main;

    /** The device's contacts, as the host supplies them: 51 people with one address each. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 10; i <= 60; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    // The (Object) cast keeps the conditional's type as Object, so the id is
                    // stored as a Long instead of being mixed with the String branches.
                    row[c] = column.equals("data1") ? "friend" + i + "@example.com"
                            : column.equals("display_name") ? "Friend " + i
                            : column.equals("_id") ? (Object) (long) i
                            : column.equals("lookup") ? "key" + i : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing, since the app only reads contacts here.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the host starts, so the app's contact queries under
        // ContactsContract.AUTHORITY reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        host = AppHost.start();
        owner = host.server.owner;
    }

    @After
    public void tearDown() {
        // Stops the host so the next test's setUp starts from fresh server and app state.
        host.stop();
    }

    private void signIn() {
        main = host.signInOwner();
        // Later assertions read these values, so this waits until car 1001 is current, the
        // notification preferences have loaded, and both cars' subscription flags are known.
        host.waitFor("home", () -> host.binder.getCurrentVehicleId() == 1001 && host.binder.getNotificationPreferencesData() != null
                && host.binder.getVehicleData(1001).isSubscribed != null && host.binder.getVehicleData(1002).isSubscribed != null);
        host.waitForSavedPictures(main);
    }

    private void openFromDrawer(int button, int shown) {
        host.click(main.findViewById(button));
        host.waitFor("screen", () -> main.findViewById(shown) != null && main.findViewById(shown).isShown());
    }

    private TeslaFieldButton field(int id) {
        return main.findViewById(id);
    }

    /** The user taps a toggle row; the screen answers once the server has replied. */
    private void toggle(int id) {
        host.click(field(id).findViewById(R.id.fieldbutton_button));
        // The button being enabled again marks the end of the server round trip, so the checks
        // that follow see the stored result.
        host.waitFor("toggles enabled again", () -> field(id).findViewById(R.id.fieldbutton_button).isEnabled());
    }

    @Test
    public void j27_notificationPreferencesAreSentAndShown() throws Exception {
        // Set before sign-in so the screen must show the server's value; the alarm is left as the
        // stub provides it, which the next assertions expect to be on.
        owner.notificationPreferences.put("charging_complete", false);
        signIn();
        openFromDrawer(R.id.drawerNotificationsButton, R.id.notifications_button_security_alarm);
        assertTrue(field(R.id.notifications_button_security_alarm).isChecked());
        assertFalse(field(R.id.notifications_button_charging_complete).isChecked());
        // Two cars are on the account, 1001 and 1002.
        assertEquals("2", ((TextView) main.findViewById(R.id.notifications_number_vehicles_available)).getText().toString());

        toggle(R.id.notifications_button_security_alarm);
        // Charging_complete stays false after the alarm toggle, so changing one preference leaves
        // the other stored value as it was.
        assertFalse(owner.notificationPreferences.getBoolean("alarm"));
        assertFalse(owner.notificationPreferences.getBoolean("charging_complete"));
        assertFalse(field(R.id.notifications_button_security_alarm).isChecked());
    }

    @Test
    public void j28_carsThatSendNotifications() throws Exception {
        openCarList();
        // At the start only the first car, 1001, is subscribed.
        assertTrue(checkBox(0).isChecked());
        assertFalse(checkBox(1).isChecked());
        list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
        // Both ids are required, so subscribing 1002 must not drop 1001.
        host.waitFor("both cars subscribed", () -> owner.subscriptions.contains(1002L) && owner.subscriptions.contains(1001L));
        host.waitFor("shown as chosen", () -> checkBox(1).isChecked());
        assertTrue(host.binder.getVehicleData(1002).isSubscribed);
    }

    @Test
    public void carChoiceThatFailsToReachTheServerIsNotShownAsChosen() throws Exception {
        openCarList();
        // Stopped after the list is open and before the tap, so only the subscription request
        // fails.
        host.server.stop(); // the server can't be reached
        list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
        // The adapter enabling every item again marks the end of the failed request.
        host.waitFor("list takes taps again", () -> list().getAdapter().areAllItemsEnabled());
        assertFalse(checkBox(1).isChecked());
        assertFalse(host.binder.getVehicleData(1002).isSubscribed);
    }

    /** Signs in and opens the notification screen's list of cars. */
    private void openCarList() {
        signIn();
        openFromDrawer(R.id.drawerNotificationsButton, R.id.notifications_button_selected_vehicles);
        host.click(main.findViewById(R.id.notifications_button_selected_vehicles));
        // The count of 2 means both cars are listed before any row is touched.
        host.waitFor("car list", () -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() == 2);
    }

    private ListView list() {
        return main.findViewById(android.R.id.list);
    }

    private android.widget.CheckBox checkBox(int row) {
        // getChildAt returns null until the row has been laid out, so this waits for it first.
        host.waitFor("row " + row, () -> list().getChildAt(row) != null);
        return list().getChildAt(row).findViewById(R.id.account_car_checkbox);
    }

    // ------------------------------------------------------------------ referral

    private WebView openReferralIntro() {
        // the app asks for the referral data at its start; a result that came while the intro
        // page is being added would reach the page before it is attached (left alone)
        AtomicInteger results = new AtomicInteger();
        // Counts every INTENT_REFERRAL_DATA_RESULT broadcast, so the wait below can tell when
        // results stop arriving.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.incrementAndGet();
            }
        }, new IntentFilter(TeslaService.INTENT_REFERRAL_DATA_RESULT));
        signIn();
        // Index 0 holds the last count seen and index 1 the time it changed; an array lets the
        // lambda update them.
        long[] last = {0, 0};
        host.waitFor("referral button, referral results over", () -> {
            if (results.get() != last[0]) {
                last[0] = results.get();
                last[1] = System.currentTimeMillis();
            }
            // Passes only once more than 1000 ms have gone by with no new result. If no result
            // ever came, last[1] is still 0 and the time check passes at once.
            return host.binder.getReferralData().isAllDataAvailable() && main.findViewById(R.id.title_button).isShown()
                    && System.currentTimeMillis() - last[1] > 1000;
        });
        host.click(main.findViewById(R.id.title_button));
        // Waits until the web view exists and has been asked to load a URL.
        host.waitFor("intro page asked for", () -> main.findViewById(R.id.refer_intro_webview) != null
                && shadowOf((WebView) main.findViewById(R.id.refer_intro_webview)).getLastLoadedUrl() != null);
        return main.findViewById(R.id.refer_intro_webview);
    }

    @Test
    public void j33_introPageCarriesTheReferralToken() {
        WebView page = openReferralIntro();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("ref1", url.getQueryParameter("token"));
        assertEquals("true", url.getQueryParameter("is_android"));
        // The shadow web view loads nothing, so the client callback is called by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, url.toString()); // the page is in
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(main.getString(R.string.refer_choose_friends_button_text),
                ((TextView) main.findViewById(R.id.refer_intro_bottom_button)).getText().toString());
    }

    @Test
    public void j33_pageThatFailsGivesItsDialogAndGoesHome() {
        WebView page = openReferralIntro();
        // Reports a load error for the page's last URL, as the web view client would.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "no route", shadowOf(page).getLastLoadedUrl());
        Intent dialog = host.dialog(main);
        assertEquals(R.string.dialog_connect_failed_title, AppHost.dialogTitle(dialog));
        host.answer(main, dialog, Activity.RESULT_OK);
        host.waitFor("home again", () -> main.findViewById(R.id.homeVehicleImageView) != null);
    }

    /** Opens the contact list from the intro page and waits for the device's contacts. */
    private ListView openContacts() {
        openReferralIntro();
        host.click(main.findViewById(R.id.refer_intro_bottom_button));
        host.waitFor("contacts listed", () -> {
            ListView l = main.findViewById(R.id.refer_contact_listview);
            // 51 is every row the fake provider returns.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 51;
        });
        return main.findViewById(R.id.refer_contact_listview);
    }

    private void choose(ListView contacts, int row) {
        ListAdapter adapter = contacts.getAdapter();
        // A fresh row view from the adapter is used instead of a laid-out child, so rows off
        // screen can be tapped too; idle(0) then runs the tasks the tap queued.
        contacts.performItemClick(adapter.getView(row, null, contacts), row, adapter.getItemId(row));
        host.idle(0);
    }

    /** Taps the write-message button; returns the mail intent the chooser was given. */
    private Intent writeMessage() {
        host.click(main.findViewById(R.id.refer_write_message_button));
        Intent chooser;
        // Skips any activities started before the chooser; a null means nothing else was started.
        while ((chooser = host.nextStarted(main)) != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            // other activities started earlier
        }
        assertTrue(chooser != null);
        // Pauses the activity, as when the chooser covers it, before the chooser's result is
        // delivered.
        host.controller(main).pause();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A ride for you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected body joins the owner's name, the server's base URL, the referral path with
        // token ref1, and the language.
        assertEquals("Hello from owner Owner: " + host.server.baseUrl() + "/referral/ref1 (en)", mail.getStringExtra(Intent.EXTRA_TEXT));
        host.answer(main, chooser, Activity.RESULT_OK);
        return mail;
    }

    @Test
    public void j34_referralMailToFiftyContactsAtMost() throws Exception {
        ListView contacts = openContacts();
        // 51 taps are one more than the limit of 50, so the last tap brings up the limit dialog.
        for (int row = 0; row < 51; row++) {
            choose(contacts, row);
        }
        Intent limit = host.dialog(main);
        assertEquals(R.string.dialog_contact_limit_reached, AppHost.dialogTitle(limit));
        host.answer(main, limit, Activity.RESULT_OK);

        Intent mail = writeMessage();
        // With many contacts the To field holds only the default address, and the contacts go in
        // BCC.
        assertArrayEquals(new String[] {OwnerApiServer.DEFAULT_EMAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String[] bcc = mail.getStringArrayExtra(Intent.EXTRA_BCC);
        assertEquals(50, bcc.length);
        // Row 0 (Friend 10) made it in, while row 50 (Friend 60), the tap past the limit, did not;
        // each entry reads "address (name)".
        assertTrue(Arrays.asList(bcc).contains("friend10@example.com (Friend 10)"));
        assertFalse(Arrays.asList(bcc).contains("friend60@example.com (Friend 60)"));

        // After sending, the intro page comes back and its button offers to refer more friends.
        host.waitFor("intro again, as sent", () -> main.findViewById(R.id.refer_intro_bottom_button) != null
                && main.getString(R.string.refer_refer_more_friends_button_text).equals(
                        ((TextView) main.findViewById(R.id.refer_intro_bottom_button)).getText().toString()));
        assertTrue(host.binder.getReferralData().userHasSentReferral());
    }

    @Test
    public void j34_oneContactIsTheOnlyAddressee() {
        ListView contacts = openContacts();
        // Rows 2 and 3 are Friend 12 and Friend 13. Tapping row 3 a second time unchooses it,
        // leaving Friend 12 alone in the To field with no BCC.
        choose(contacts, 2);
        choose(contacts, 3);
        choose(contacts, 3); // chosen twice: left out again
        Intent mail = writeMessage();
        assertArrayEquals(new String[] {"friend12@example.com (Friend 12)"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_BCC));
    }
}
