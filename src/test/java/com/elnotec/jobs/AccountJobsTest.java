/*
 * Tests the account flows through AppHost: the first screen, sign-in and its error dialogs, a
 * restart with a stored token, missing connectivity, and sign-out. Each test gets a new server and
 * service in setUp, and tearDown stops them. The tests check both the screens and the service
 * state reached through host.binder.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.elnotec.host.AppHost;
import com.elnotec.stubs.server.OwnerApiServer;
import com.elnotec.tesla.LoginActivity;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1-J5: start, sign in, stay signed in, no connectivity, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private TeslaActivity signIn() {
        return host.signInOwner();
    }

    @Test
    public void j1_splashThenFormWithLastEmail() {
        // commit writes synchronously, so the value is stored before the activity is created.
        host.app.getSharedPreferences(LoginActivity.LOGIN_PREFS, 0).edit()
                .putString(LoginActivity.LAST_LOGGED_IN_USER_PREF, "me@example.com").commit();
        LoginActivity login = host.launch(LoginActivity.class);
        View splash = login.findViewById(R.id.splash_layout);
        host.waitFor("splash gone", () -> splash.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertEquals("me@example.com", ((TextView) login.findViewById(R.id.loginEmailEditText)).getText().toString());
    }

    @Test
    public void j2_signInOpensMainScreenAndKeepsEmail() throws Exception {
        signIn();
        assertTrue(host.binder.isAuthenticated());
        // Two cars are what the server's default account reports.
        assertEquals(2, host.binder.getVehicles().size());
        assertEquals(OwnerApiServer.DEFAULT_EMAIL, host.app.getSharedPreferences(LoginActivity.LOGIN_PREFS, 0)
                .getString(LoginActivity.LAST_LOGGED_IN_USER_PREF, null));
    }

    @Test
    public void j2_wrongPasswordLockedAccountAndNoCarsGiveTheirDialogs() throws Exception {
        LoginActivity login = host.launch(LoginActivity.class);
        // Each row pairs with the title at the same index in titles.
        String[][] cases = {
                {OwnerApiServer.DEFAULT_EMAIL, "wrong"},
                {OwnerApiServer.LOCKED_EMAIL, OwnerApiServer.DEFAULT_PASSWORD},
                {OwnerApiServer.NO_CARS_EMAIL, OwnerApiServer.DEFAULT_PASSWORD}};
        int[] titles = {R.string.dialog_login_incorrect_title, R.string.dialog_account_lockout_title, R.string.dialog_no_cars_title};
        for (int i = 0; i < cases.length; i++) {
            host.submit(login, cases[i][0], cases[i][1]);
            Intent dialog = host.dialog(login);
            // The email is the assertion message, so a failure names the case it came from.
            assertEquals(cases[i][0], titles[i], AppHost.dialogTitle(dialog));
            // Answering resumes the form, so the next case is submitted to a resumed activity.
            host.answer(login, dialog, Activity.RESULT_OK);
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        // After the last case, the no-cars account, the service still counts as authenticated.
        assertTrue(host.binder.isAuthenticated());
    }

    @Test
    public void j3_storedTokenSkipsTheForm() throws Exception {
        TeslaActivity main = signIn();
        // what the first start asked for has come back (a late answer would reach the new start)
        host.waitFor("car list and referral data", () -> host.binder.getReferralData() != null
                && main.findViewById(R.id.drawerSwitchButtonLayout).getVisibility() == View.VISIBLE);
        // The old screen is closed before a new service replaces the binder, and nothing is
        // submitted afterwards. Reaching the main screen therefore relies only on what the first
        // run left behind.
        host.close(main); // the app is restarted
        host.startService();
        LoginActivity login = host.launch(LoginActivity.class);
        host.follow(login, TeslaActivity.class);
        assertTrue(host.binder.isAuthenticated());
        assertEquals(2, host.binder.getVehicles().size());
    }

    @Test
    public void j4_noConnectivityDialogWithRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is saved first, so it can be restored before the retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = host.launch(LoginActivity.class);
        Intent dialog = host.dialog(login);
        assertEquals(R.string.dialog_no_connectivity_title, AppHost.dialogTitle(dialog));
        // The button extra is read by its literal key.
        assertEquals(R.string.dialog_retry_button, dialog.getIntExtra("TeslaDialog.DialogButtonText", -1));
        // Connectivity comes back before the answer, so the retry finds a network.
        shadowOf(cm).setActiveNetworkInfo(network);
        host.answer(login, dialog, Activity.RESULT_OK);
        host.waitFor("sign-in form", () -> login.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void j5_signOutFromTheDrawer() throws Exception {
        TeslaActivity main = signIn();
        // Sign-out must end the service's session and clear its vehicle list, and must leave the
        // main screen finishing.
        host.click(main.findViewById(R.id.drawerSignOutButton));
        host.follow(main, LoginActivity.class);
        assertFalse(host.binder.isAuthenticated());
        assertTrue(host.binder.getVehicles().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void j5_expiredTokenSignsOut() throws Exception {
        TeslaActivity main = signIn();
        // The wait makes sure the first data round has come back before the tokens are expired.
        host.waitFor("home data", () -> host.binder.getCurrentVehicleId() == 1001);
        host.server.expireTokens();
        // No user action happens here. A request that fails on the expired token has to lead to
        // the sign-in screen on its own.
        LoginActivity login = host.follow(main, LoginActivity.class);
        assertFalse(host.binder.isAuthenticated());
        host.waitFor("sign-in form", () -> login.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
    }
}
