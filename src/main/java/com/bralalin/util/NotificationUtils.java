/*
 * Posts and removes the app's status notifications through the system NotificationManager. The id
 * passed to showStatusNotification is the one to pass to cancelNotification, or to a later show
 * that replaces the text.
 */
package com.bralalin.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bralalin.boom.R;

public class NotificationUtils {

    /**
     * Shows text under the app name as notification id, replacing what that id showed before.
     * Updates make no sound.
     */
    public static void showStatusNotification(Context context, int id, String text) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build();
        getManager(context).notify(id, notification);
    }

    public static void cancelNotification(Context context, int id) {
        // Cancelling an id that is not showing does nothing.
        getManager(context).cancel(id);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
