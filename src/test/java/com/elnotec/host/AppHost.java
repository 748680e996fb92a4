/*
 * Builds a Robolectric environment in which the app's screens run against an owner API server,
 * whether one it starts itself or one at a given URL. The constructor points the
 * com.elnotec.api.url property at the server, then creates TeslaService and registers its binder
 * so that the app's bindService calls receive it. Activities brought up through launch or follow
 * are kept with their controllers, so close, dialog, answer and stop can drive their lifecycles.
 * The main looper's clock only moves in idle, which adds the real time passed since the previous
 * idle; runDue runs only what is due without moving the clock. Create a host with start or attach,
 * and call stop last.
 */
package com.elnotec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elnotec.data.VehiclePart;
import com.elnotec.service.ITeslaService;
import com.elnotec.service.TeslaService;
import com.elnotec.stubs.server.OwnerApiServer;
import com.elnotec.tesla.LoginActivity;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.tesla.TeslaDialog;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and the start example (Robolectric is the host): the stand-in
 * server on a free port with the API URL pointing at it, TeslaService created and its binder
 * registered for bindService, the main looper run while worker threads answer, and the
 * activities an activity starts brought up.
 *
 * <pre>
 * AppHost host = AppHost.start();              // in @Before; host.stop() in @After
 * LoginActivity login = host.launch(LoginActivity.class);
 * TeslaActivity main = host.signIn(login, OwnerApiServer.DEFAULT_EMAIL, OwnerApiServer.DEFAULT_PASSWORD, TeslaActivity.class);
 * host.waitFor("car streamed", () -> host.binder.getCurrentVehicleId() == 1001);
 * host.click(main.findViewById(R.id.drawerSignOutButton));
 * Intent dialog = host.dialog(main);           // a TeslaDialog the activity opened
 * host.answer(main, dialog, Activity.RESULT_OK);
 * </pre>
 */
public final class AppHost {
    /**
     * Real-time limit for each waitFor; once it passes, waitFor throws an AssertionError naming
     * what it waited for.
     */
    public static final long TIMEOUT_MS = 30000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final OwnerApiServer server;
    /**
     * Both service and binder are replaced on every startService call, so a test that restarts the
     * service must read host.binder again afterwards.
     */
    public TeslaService service;
    public ITeslaService.Stub binder;
    /**
     * Wall time of the last idle call. It starts at construction, so the first idle moves the
     * looper by all the time spent since then.
     */
    private long lastIdle = System.currentTimeMillis();
    /**
     * Keyed by object identity, so activities are matched by reference. Entries are added only in
     * bringUp and removed only in close.
     */
    private final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

    private AppHost(OwnerApiServer server, String url) {
        this.server = server;
        // Set before startService creates the service. stop never clears it.
        System.setProperty("com.elnotec.api.url", url);
        // Only a server this host started has its stream settings changed; a server reached
        // through attach is used as it is.
        if (server != null) {
            server.streamIntervalMs = 200;
            server.streamLines = 5;
        }
        startService();
    }

    /** The stand-in on a free port with its default account, and the service. */
    public static AppHost start() throws Exception {
        // Port 0 lets the server take any free port, and baseUrl then reports the URL for that
        // port.
        OwnerApiServer server = OwnerApiServer.start(0, OwnerApiServer.DEFAULT_EMAIL, OwnerApiServer.DEFAULT_PASSWORD);
        return new AppHost(server, server.baseUrl());
    }

    /** The service for an owner API already running at the given URL (server stays null). */
    public static AppHost attach(String url) {
        return new AppHost(null, url);
    }

    /** A new TeslaService (as after a restart of the app), registered for bindService. */
    public void startService() {
        // create() runs only onCreate. The earlier service, if there was one, is not destroyed
        // here.
        service = Robolectric.buildService(TeslaService.class).create().get();
        binder = (ITeslaService.Stub) service.onBind(new Intent(app, TeslaService.class));
        // From here on, bindService for this component hands out this binder, and a later call
        // replaces it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TeslaService.class), binder);
    }

    /** Ends the activities brought up (their timers and pollers too), the requests, the server. */
    public void stop() {
        runDue(); // what is queued reaches the screens while they are still there
        // Each close is guarded on its own, so one failing activity does not keep the others, the
        // request cancel or the server stop from running.
        for (ActivityController<?> controller : controllers.values()) {
            try {
                controller.close();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        try {
            binder.cancelAllRequests();
        } catch (Exception e) {
            // nothing to cancel
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The activity is built with a default intent. setup takes it through create, start and resume
     * and makes it visible.
     */
    public <T extends Activity> T launch(Class<T> activityClass) {
        return bringUp(Robolectric.buildActivity(activityClass));
    }

    private <T extends Activity> T bringUp(ActivityController<T> controller) {
        T activity = controller.setup().get();
        // The activity is registered before runDue, so work it posted during setup runs while it
        // is already known to the host.
        controllers.put(activity, controller);
        runDue();
        return activity;
    }

    /** The controller of an activity this host brought up (to pause, resume or destroy it). */
    public ActivityController<?> controller(Activity activity) {
        // Returns null for an activity this host never brought up, or one it has already closed.
        return controllers.get(activity);
    }

    /** A condition to wait for; it may call the service's binder. */
    public interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds, and once
     * more after.
     */
    public void waitFor(String what, Check condition) {
        // The deadline is fixed once, so the whole wait, and not each single poll, is limited to
        // TIMEOUT_MS.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle(0);
            boolean holds;
            try {
                holds = condition.holds();
            } catch (Exception e) {
                // A condition that throws, for example on a binder call, fails the wait at once;
                // it is not retried on the next poll.
                throw new AssertionError(what, e);
            }
            if (holds) {
                idle(0); // what the worker threads posted meanwhile
                return;
            }
            // The deadline is checked only after a false result, so a condition that holds exactly
            // at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            // A real sleep, so that worker threads and the server get time to answer between
            // looper runs.
            sleep(10);
        }
    }

    /** Runs the main looper for the given time more (plus the real time since the last run). */
    public void idle(long ms) {
        long now = System.currentTimeMillis();
        // Example: with the last idle at 1000, now 1250 and ms 500, the looper moves 750 ms.
        // lastIdle becomes now and not now plus ms, so those 500 ms keep the looper clock ahead of
        // wall time from then on. max(0, …) covers a wall clock that has gone backwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle) + ms));
        lastIdle = now;
    }

    /** The intent of the next activity the given one started, or null. */
    public Intent nextStarted(Activity from) {
        // Each call takes the next intent off the shadow's queue, so an intent read here is gone
        // for every later reader.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the given activity to start another of the given class, and brings it up. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Activity from, Class<T> activityClass) {
        final Intent[] next = new Intent[1];
        waitFor("start of " + activityClass.getSimpleName(), () -> {
            Intent i;
            // Intents for other classes are dropped while the queue is drained. The loop stops at
            // the first match, so later intents stay queued.
            while ((i = nextStarted(from)) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activityClass.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The old activity is closed before the new one is brought up, so its queued work runs
        // before it pauses.
        if (from.isFinishing()) {
            close(from); // as the system does with an activity that finished
        }
        // The new activity is built with the captured intent, so it receives the extras the
        // starter put there.
        return bringUp(Robolectric.buildActivity(activityClass, next[0]));
    }

    /** Closes an activity (paused, stopped, destroyed) once what is queued for it has run. */
    public void close(Activity activity) {
        runDue();
        // remove gives null for an activity that was not brought up here or was already closed,
        // and then pause throws. The runDue between stop and destroy lets work posted by onPause
        // and onStop run before onDestroy.
        ActivityController<?> closing = controllers.remove(activity).pause().stop();
        runDue();
        closing.destroy();
    }

    /**
     * Waits for the given activity to open a TeslaDialog, which pauses it as on a device; returns
     * the dialog's intent.
     */
    public Intent dialog(Activity from) {
        // Only the dialog's intent is returned; the dialog activity itself is never brought up.
        final Intent[] next = new Intent[1];
        waitFor("a dialog", () -> {
            Intent i;
            while ((i = nextStarted(from)) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(TeslaDialog.class.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Only onPause runs here, and the activity stays paused until answer resumes it.
        controllers.get(from).pause();
        runDue();
        return next[0];
    }

    /** The title resource of a TeslaDialog intent. */
    public static int dialogTitle(Intent dialog) {
        // Returns -1 when the intent has no title extra.
        return dialog.getIntExtra(TeslaDialog.DIALOG_TITLE_EXTRA, -1);
    }

    /**
     * The user taps a dialog button: the dialog closes, its result goes back to the activity if it
     * asked for one, and the activity resumes.
     */
    public void answer(Activity from, Intent dialog, int resultCode) {
        try {
            // The result goes back under the request code the activity used to start this intent,
            // with an empty data intent.
            shadowOf(from).receiveResult(dialog, resultCode, new Intent());
        } catch (RuntimeException notForResult) {
            // a dialog started without a request code
        }
        // The activity resumes whether or not a result was delivered. It resumes after the result,
        // so onActivityResult runs before onResume.
        controllers.get(from).resume();
        runDue();
    }

    /** Types e-mail and password into the sign-in form and submits it; returns the main screen. */
    public <T extends Activity> T signIn(LoginActivity login, String email, String password, Class<T> main) {
        // If sign-in ends in a dialog instead of the main screen, follow fails once TIMEOUT_MS has
        // passed.
        submit(login, email, password);
        return follow(login, main);
    }

    /**
     * Waits until the car pictures the app saves in the background are written (the host's bitmap
     * decoder throws on a half-written file, where a device's gives null).
     */
    public void waitForSavedPictures(Activity activity) {
        // A save file can already exist while it is still being written, which is why a second
        // wait follows.
        waitFor("pictures saving", () -> binder.getVehicles().stream()
                .allMatch(vd -> activity.getFileStreamPath(VehiclePart.getSideViewFullStateSaveName(vd)).exists()));
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so once the latch reaches zero,
        // everything queued on it before this task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        waitFor("pictures saved", () -> saved.getCount() == 0);
    }

    /** Starts the app and signs in with the stand-in's own account; returns the main screen. */
    public TeslaActivity signInOwner() {
        return signIn(launch(LoginActivity.class), OwnerApiServer.DEFAULT_EMAIL, OwnerApiServer.DEFAULT_PASSWORD, TeslaActivity.class);
    }

    /**
     * Unlike signIn, this does not wait for the outcome. The caller picks what follows, such as
     * dialog or follow.
     */
    public void submit(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.loginEmailEditText)).setText(email);
        TextView passwordField = login.findViewById(R.id.loginPasswordEditText);
        passwordField.setText(password);
        // Submits through the password field's editor action, the same path as the keyboard's done
        // key, and not through a button.
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runDue();
    }

    /** Clicks a view as a user would; what the click posts for now runs, the clock stays. */
    public void click(View view) {
        // performClick calls the listener directly, and runDue then runs only what is due now;
        // delayed work stays queued.
        view.performClick();
        runDue();
    }

    /** Taps as a finger would: down and up at the view's centre, dispatched on its window. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the centre. Example: a view at (100, 200) that is 80 by 40 gives x
        // 140 and y 220.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The root view receives window coordinates. Both events share one down time, and the up
        // comes 100 ms later, which makes it a short tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        runDue();
    }

    private static void runDue() {
        // idle() runs the tasks due at the looper's current time and never advances its clock,
        // unlike idle(ms).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts (or, for empty fields, the hints) of the shown text views, one a line. */
    public static String visibleTexts(Activity activity) {
        // The output lists texts depth-first from the decor view, in the order children appear in
        // their parents.
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so a visible
        // child of an invisible parent never shows up.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field with a hint contributes its hint; a field with neither text nor hint
            // contributes nothing.
            CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (shown != null && shown.length() > 0) {
                sb.append(shown).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, but waitFor keeps polling until its condition holds
            // or the timeout passes.
            Thread.currentThread().interrupt();
        }
    }
}
