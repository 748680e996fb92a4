/*
 * Runs the app's launcher activity as a single JUnit test and prints the texts its first screen
 * shows. The activity is found through a package manager query for the launcher intent, not by
 * naming a class. The test either starts a server through AppHost.start or attaches to the URL in
 * com.elnotec.api.url. When start.email is set, it also signs in and prints the main screen.
 * host.stop runs in finally, so the server and activities are shut down even when a wait fails.
 */
package com.elnotec.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.elnotec.tesla.LoginActivity;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from the manifest's launcher under Robolectric and prints what its first screen
 * shows (README, section Start). Not part of the test run:
 * mvn -Dtest=StartApp -Dcom.elnotec.api.url=http://127.0.0.1:8089 test
 * Without com.elnotec.api.url it starts a stand-in server itself; with start.email and
 * start.password it also signs in and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("com.elnotec.api.url");
        AppHost host = url == null ? AppHost.start() : AppHost.attach(url);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            // get(0) takes the first match and throws if no launcher activity is declared.
            ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Activity first = host.launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
            // The splash view turning GONE is the signal that the form is ready. If it never does,
            // waitFor fails after 30 s.
            host.waitFor("sign-in form", () -> first.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
            // AppHost sets this property in both cases, so the URL printed is also that of a
            // server the host started itself.
            System.out.println("== " + info.activityInfo.name + " (owner API " + System.getProperty("com.elnotec.api.url") + ")");
            System.out.println(AppHost.visibleTexts(first));
            String email = System.getProperty("start.email");
            if (email != null) {
                // The cast assumes the launcher activity is LoginActivity. Without start.password,
                // an empty password is submitted.
                TeslaActivity main = host.signIn((LoginActivity) first, email, System.getProperty("start.password", ""), TeslaActivity.class);
                // The main screen is printed only once the vehicle image is shown, so its texts
                // include the car's data.
                host.waitFor("car data", () -> main.findViewById(R.id.homeVehicleImageView).isShown());
                System.out.println("== " + main.getClass().getName());
                System.out.println(AppHost.visibleTexts(main));
            }
        } finally {
            host.stop();
        }
    }
}
