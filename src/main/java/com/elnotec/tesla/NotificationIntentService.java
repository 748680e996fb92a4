/*
 * Turns a push message's extras into a TeslaNotification and delivers it one of two ways. While
 * the app is in the foreground, autopark messages go out as a local broadcast carrying tab,
 * vehicle, title, message resource id and a success flag; any other case posts a system
 * notification that opens TeslaActivity on the message's tab and vehicle. The work runs on
 * IntentService's worker thread, started by TeslaBroadcastReceiver under a wake lock that is
 * released after either path. The alert time is stored in a field by onHandleIntent before
 * sendNotification reads it.
 */
package com.elnotec.tesla;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elnotec.data.TeslaNotification;
import com.elnotec.util.ForegroundWatcherUtil;

public class NotificationIntentService extends IntentService {
    public static final String TAG = "TeslaIntentService";

    /**
     * Alert time in seconds; sendNotification multiplies it by 1000 because setWhen takes
     * milliseconds.
     */
    private long time;

    public NotificationIntentService() {
        super(TAG);
    }

    public NotificationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle bundle = intent.getExtras();

        TeslaNotification notification = new TeslaNotification(bundle);

        // "alert_time" must be a decimal string, or parseLong throws.
        time = Long.parseLong(bundle.getString("alert_time"));

        boolean inForeground = ForegroundWatcherUtil.get(getApplication()).getIsInForeground();

        // Only the seven autopark types take the broadcast route; anything else, or any type while
        // the app is in the background, becomes a system notification.
        if (inForeground &&
                (notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_FORWARD_STARTED) ||
                notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_REVERSE_STARTED) ||
                notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_COMPLETE_SUCCESS) ||
                notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_COMPLETE_FAILURE) ||
                notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_FAILED_PLUGGED_IN) ||
                notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_FAILED_GENERAL_ERROR) ||
                notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_PANIC)))
        {
            final String broadcastIntentName = "com.elnotec.tesla.teslactivity.notificationintentaction";

            Intent broadcastIntent = new Intent(broadcastIntentName);
            broadcastIntent.setAction(broadcastIntentName);
            broadcastIntent.putExtra("com.elnotec.tesla.teslactivity.notificationintenttabkey", notification.getTabName());
            broadcastIntent.putExtra("com.elnotec.tesla.teslactivity.notificationintentvehicleid", notification.getVehicleId());
            // The autopark dialog title string is appended directly after the message title.
            broadcastIntent.putExtra("com.elnotec.tesla.teslactivity.notificationintentbroadcasttitle",
                    notification.getTitle() + getResources().getString(R.string.dialog_autopark_title));
            // The extra is a string resource id, not text; the second argument tells
            // guiContentStringIDForType whether a range string is present.
            broadcastIntent.putExtra("com.elnotec.tesla.teslactivity.notificationintentbroadcastmessage",
                    TeslaNotification.NotificationType.guiContentStringIDForType(notification.getType(), notification.getRangeString() != null));
            // Only plugged-in failure, general error and panic make this false.
            boolean broadcastPositivity =
                    !(notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_FAILED_PLUGGED_IN
                    )
                    || notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_FAILED_GENERAL_ERROR)
                    || notification.getType().equals(TeslaNotification.NotificationType.AUTOPARK_PANIC));
            broadcastIntent.putExtra("com.elnotec.tesla.teslactivity.notificationintentbroadcastpositivity", broadcastPositivity);

            this.sendBroadcast(broadcastIntent);

        }else{
            sendNotification(notification);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        TeslaBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(TeslaNotification msg) {
        Log.d("notifications","sendNotification() called");

        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, TeslaActivity.class);
        intent.putExtra("com.elnotec.tesla.teslactivity.notificationintenttabkey", msg.getTabName());
        intent.putExtra("com.elnotec.tesla.teslactivity.notificationintentvehicleid", msg.getVehicleId());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is the notification's id, so each notification keeps its own
        // PendingIntent and opens its own tab and car.
        PendingIntent contentIntent = PendingIntent.getActivity(this, msg.toString().hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.tesla_logo)
                        .setColor(getResources().getColor(R.color.teslaNotificationColor))
                        .setContentTitle(msg.getTitle())
                        .setContentText(msg.getContent(getResources()))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getContent(getResources())))
                        .setPriority(msg.getPriority())
                        .setAutoCancel(true);
        // Only positive priorities get the default notification sound; zero or negative stay
        // silent.
        if (msg.getPriority() > 0) {
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setWhen(time * 1000);
        // Same value as the PendingIntent request code, so a message with an identical toString
        // replaces the earlier notification instead of adding another.
        int notificationHash = msg.toString().hashCode();
        mNotificationManager.notify(notificationHash, mBuilder.build());
    }
}
