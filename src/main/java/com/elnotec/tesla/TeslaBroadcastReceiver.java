/*
 * Receives push-message broadcasts and hands each one, unchanged apart from its target component,
 * to NotificationIntentService through startWakefulService, so the device stays awake until the
 * service calls completeWakefulIntent.
 */
package com.elnotec.tesla;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class TeslaBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "TeslaBroadcastReceiver";
    /**
     * Static and mutable; while false, incoming broadcasts are dropped and no service is started.
     */
    public static boolean SHOULD_PROCESS_NOTIFICATIONS = true;

    public TeslaBroadcastReceiver(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp;

        Log.d(TAG, "Broadcast receiver just got a notification.");


        if (SHOULD_PROCESS_NOTIFICATIONS){
            comp = new ComponentName(context.getPackageName(),
                    NotificationIntentService.class.getName());
            // setComponent redirects the received intent itself, so all its extras reach the
            // service.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
