package com.bradero.delicious15;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns an alarm broadcast from scheduleLocalNotification into a posted notification whose tap
 * relaunches the app named in the intent's extras.
 */
public class AlarmReceiver extends BroadcastReceiver 
{
    /* ID for the initial notification that was created */
    public static String NOTIFICATION_ID = "notification-id";

    /* Bundle ID of the game (from Manifest etc) */
    public static String NOTIFICATION_BUNDLEID = "bundle-id";
    
    /* The actual notification, in case of a very basic notification */
    public static String NOTIFICATION = "notification";
    public static String OPENED_FROM_PUSH = "push_notification_event";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	// The package name comes from the alarm's extras, so the launcher activity of whichever
    	// package was stored at scheduling time is opened.
    	Intent gameIntent = context.getPackageManager().getLaunchIntentForPackage(intent.getStringExtra(NOTIFICATION_BUNDLEID));
    	if (gameIntent != null) 
    	{
    		gameIntent.setPackage(null);
            // NEW_TASK is required to start an activity from a receiver context;
            // RESET_TASK_IF_NEEDED brings an existing game task to the front in its launch state.
            gameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Marks the launch so the game can tell it was opened from a local notification.
            gameIntent.putExtra(OPENED_FROM_PUSH, "opened_from_push_notification");
    	}
    	
    	// FLAG_UPDATE_CURRENT with request code 0 gives every notification posted here one shared
    	// PendingIntent, still valid for the older ones; without a launch intent there is no tap action.
    	PendingIntent activity = gameIntent == null ? null : PendingIntent.getActivity(context, 0, gameIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The whole Notification was built and parcelled in by the scheduler; only its tap action
        // is attached here.
        Notification notification  = intent.getParcelableExtra(NOTIFICATION);       
        notification.contentIntent = activity;
        
        // Reusing the scheduled id means a later alarm with the same id replaces the earlier
        // notification; 1 is used when the extra is absent.
        int id = intent.getIntExtra(NOTIFICATION_ID, 1);
        notificationManager.notify(id, notification);
    }
}
