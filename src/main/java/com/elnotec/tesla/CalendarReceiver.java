/*
 * Starts a calendar sync for the stored vehicle when a broadcast arrives. It reads the current
 * vehicle id from the "tesla_client" preferences and passes it, with the broadcast's force-sync
 * flag, to CalendarSyncService.
 */
package com.elnotec.tesla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elnotec.service.CalendarSyncService;

public class CalendarReceiver extends BroadcastReceiver {
    private static final String TAG = "CalendarReceiver";

    public static final String CALENDAR_SYNC_ACTION = "com.elnotec.service.TeslaService.calendarsync";

    public static final String EXTRA_FORCE_SYNC = "forceSync";

    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("tesla_client", Context.MODE_PRIVATE);
        long vid = prefs.getLong("com.elnotec.tesla.teslactivity.currentvehicleid", -1);
        // -1 is the default given to getLong, so it means no vehicle id has been saved; no sync is
        // started then.
        if (vid == -1) {
            Log.w(TAG,"ignoring calendar change, no stored id");
        } else {
            // The flag defaults to false when the broadcast does not carry EXTRA_FORCE_SYNC.
            boolean forceSync = intent.getBooleanExtra(EXTRA_FORCE_SYNC, false);
            Log.i(TAG,"starting calendar sync");
            Intent serviceIntent = new Intent(context, CalendarSyncService.class);
            serviceIntent.putExtra("com.elnotec.service.CalendarSyncService.EXTRA_VID", vid);
            serviceIntent.putExtra("com.elnotec.service.CalendarSyncService.EXTRA_FORCE_SYNC", forceSync);
            context.startService(serviceIntent);
        }
    }
}
