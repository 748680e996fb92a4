/*
 * Keeps a vehicle's calendar current: onCreate registers a calendar-provider observer and binds
 * TeslaService, onStartCommand turns each start carrying EXTRA_VID into a sync, and sync reads the
 * provider through readCalendar and hands the result to sendCalendar. Starts that arrive before
 * the binding completes are queued in pendingSyncs and replayed in arrival order by
 * onServiceConnected. Service, ServiceConnection and observer callbacks all run on the main
 * thread, so the queue and the teslaService field are shared without locking.
 */
package com.elnotec.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.elnotec.data.CalendarData;
import com.elnotec.tesla.CalendarReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the device's calendars and upcoming events to a vehicle through {@link TeslaService}.
 * Started without extras it only watches the calendar provider and announces each change with the
 * {@link CalendarReceiver#CALENDAR_SYNC_ACTION} broadcast; started with {@link #EXTRA_VID} it sends
 * the calendar to that vehicle, unless the user turned sync off.
 */
public class CalendarSyncService extends Service {
    private static final String TAG = "CalendarSyncService";

    public static final String EXTRA_VID = "com.elnotec.service.CalendarSyncService.EXTRA_VID";
    /**
     * Read only by sync. A true value is passed on as useCache false, and an absent extra counts
     * as false, so unforced syncs let sendCalendar use its cache.
     */
    public static final String EXTRA_FORCE_SYNC = "com.elnotec.service.CalendarSyncService.EXTRA_FORCE_SYNC";
    /**
     * Boolean in the calendar.prefs file. A missing entry counts as on, so sync runs until false
     * is explicitly stored.
     */
    public static final String PREF_CALENDAR_SYNC_ENABLED = "com.elnotec.service.CalendarSyncService.PREF_CALENDAR_SYNC_ENABLED";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. onStartCommand checks
     * it to choose between queueing a request and syncing at once.
     */
    private ITeslaService.Stub teslaService;
    /**
     * Sync requests that arrive before the service connection.
     */
    private final List<Intent> pendingSyncs = new ArrayList<Intent>();

    /**
     * Built during construction, so its Handler belongs to the main thread and onChange runs
     * there. The broadcast carries no extras, so within this service the calendar is only sent
     * again by a later start with EXTRA_VID.
     */
    private final ContentObserver calendarObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            sendBroadcast(new Intent(CalendarReceiver.CALENDAR_SYNC_ACTION));
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because TeslaService runs in this process and hands back its own
            // Stub. A proxy binder from another process would throw ClassCastException here.
            teslaService = (ITeslaService.Stub) binder;
            // Replays the starts queued before the binding, oldest first. Clearing afterwards
            // keeps a later reconnect from sending them twice.
            for (Intent intent : pendingSyncs) {
                sync(intent);
            }
            pendingSyncs.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later starts are queued again until the system reconnects, which BIND_AUTO_CREATE
            // allows.
            teslaService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing true also reports changes to URIs below Events.CONTENT_URI, such as single
        // events.
        getContentResolver().registerContentObserver(Events.CONTENT_URI, true, calendarObserver);
        // Binding is asynchronous: teslaService stays null until onServiceConnected, which is why
        // onStartCommand may have to queue.
        bindService(new Intent(this, TeslaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service. Such starts, and
        // starts without a vehicle id, only keep the observer alive.
        if (intent != null && intent.hasExtra(EXTRA_VID)) {
            if (teslaService == null) {
                pendingSyncs.add(intent);
            } else {
                sync(intent);
            }
        }
        // START_STICKY makes the system recreate the service after it is killed, and onCreate then
        // registers the observer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes both steps of onCreate. Without unregistering, the resolver would keep calling
        // the observer of a destroyed service.
        getContentResolver().unregisterContentObserver(calendarObserver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sync(Intent intent) {
        // Mode 0 is MODE_PRIVATE. The check runs at send time, so requests queued while sync was
        // on are dropped if it was turned off before the binding completed.
        if (!getSharedPreferences("calendar.prefs", 0).getBoolean(PREF_CALENDAR_SYNC_ENABLED, true)) {
            Log.i(TAG, "calendar sync is off");
            return;
        }
        // The -1 default is not reached through onStartCommand, which passes on only intents that
        // carry EXTRA_VID.
        long vid = intent.getLongExtra(EXTRA_VID, -1);
        boolean forceSync = intent.getBooleanExtra(EXTRA_FORCE_SYNC, false);
        try {
            teslaService.sendCalendar(vid, readCalendar(), !forceSync);
        } catch (RemoteException e) {
            Log.e(TAG, "sendCalendar", e);
        }
    }

    /**
     * Reads the calendar list, then the events that have not ended, into one CalendarData. Without
     * calendar permission the provider throws SecurityException; the data is then returned marked
     * access-disabled, keeping whatever was read before the failure.
     */
    private CalendarData readCalendar() {
        CalendarData data = new CalendarData();
        ContentResolver resolver = getContentResolver();
        try {
            Cursor calendars = resolver.query(Calendars.CONTENT_URI,
                    new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR},
                    null, null, null);
            if (calendars != null) {
                while (calendars.moveToNext()) {
                    data.addCalendar(calendars.getInt(0), calendars.getString(1), colorString(calendars.getInt(2)));
                }
                calendars.close();
            }
            // Selection arguments are strings. The provider compares this one with the millisecond
            // values in DTEND and LAST_DATE.
            String now = String.valueOf(System.currentTimeMillis());
            // Keeps events ending now or later. Recurring events have no DTEND, so they are kept
            // when LAST_DATE is unset (no last occurrence) or still ahead. At now = 1000: DTEND
            // 900 is dropped, DTEND 1500 is kept, and DTEND null with LAST_DATE null is kept.
            Cursor events = resolver.query(Events.CONTENT_URI,
                    new String[]{Events.CALENDAR_ID, Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND,
                            Events.ALL_DAY, Events.EVENT_LOCATION, Events.DISPLAY_COLOR, Events.ORGANIZER,
                            Events.STATUS, Events.DESCRIPTION},
                    "(" + Events.DTEND + " >= ? OR (" + Events.DTEND + " IS NULL AND (" + Events.LAST_DATE
                            + " IS NULL OR " + Events.LAST_DATE + " >= ?)))",
                    new String[]{now, now}, null);
            if (events != null) {
                while (events.moveToNext()) {
                    // Indexes follow the projection order. ALL_DAY is stored as 0 or 1 and becomes
                    // a boolean. DISPLAY_COLOR goes through colorString like the calendar colour.
                    data.addEvent(events.getInt(0), events.getLong(1), events.getString(2), events.getLong(3),
                            events.getLong(4), events.getInt(5) != 0, events.getString(6),
                            colorString(events.getInt(7)), events.getString(8), events.getInt(9), events.getString(10));
                }
                events.close();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no calendar access", e);
            data.setAccessDisabled(true);
        }
        return data;
    }

    /**
     * Drops the alpha byte and prints the RGB part as six upper-case hex digits: 0xFF3366CC
     * becomes #3366CC, and 0 becomes #000000.
     */
    private static String colorString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
