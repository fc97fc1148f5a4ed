/*
 * Posts a notification that was built elsewhere, once its broadcast arrives. The intent carries
 * the Notification, its id and a package name. The receiver attaches a tap action that launches
 * that package, then hands the notification to NotificationManager.
 */
package com.bradero.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra keys that the sender of the broadcast must use when it fills the intent.
     */
    public static String NOTIFICATION ="notification";
    public static String NOTIFICATION_ID ="notification-id";
    public static String NOTIFICATION_BUNDLEID = "bundle-id";

    public static String OPENED_FROM_PUSH = "push_notification_event";
    public AlarmReceiver() {
    }

    @Override
    public void onReceive( Context context, Intent intent ) {

        // The package name comes from the broadcast, and a missing or unknown package gives a null
        // launch intent.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage( intent.getStringExtra(NOTIFICATION_BUNDLEID ));

        if (notificationIntent != null) {
            notificationIntent.setPackage(null);
            // NEW_TASK is needed because a receiver's context has no activity task to start into.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The launched activity can check this extra to tell a notification tap from a normal
            // launch.
            notificationIntent.putExtra(OPENED_FROM_PUSH, "opened_from_push_notification");
        }

        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0, so notifications
        // already posted still open the game; without a launch intent there is no tap action.
        PendingIntent contentIntent = notificationIntent == null ? null :
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        notification.contentIntent = contentIntent;

        // Without an id extra, 1 is used, so notifications sent without ids replace each other.
        int id = intent.getIntExtra(NOTIFICATION_ID, 1);
        notificationManager.notify(id, notification);
    }
}
