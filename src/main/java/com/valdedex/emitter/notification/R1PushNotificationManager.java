/*
 * Posts push notifications through the system NotificationManager using a lazily attached
 * R1PushNotificationBuilder. When the builder leaves no tap action, the manager wraps the push
 * extras in an explicit broadcast to R1PushBroadcastReceiver with an internal OPENED action. The
 * shared instance should be obtained from getNotificationManager, which attaches the builder;
 * until then builder is null and createNotification posts nothing.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;

/**
 * Manager class for notifications.
 */
public class R1PushNotificationManager {

    /**
     * Created in the static initializer, so it exists as soon as the class is loaded.
     */
    private static R1PushNotificationManager instance;

    private R1NotificationBuilder builder;

    static {
        instance = new R1PushNotificationManager();
    }

    /**
     * Returns the manager instance.
     */
    public static R1PushNotificationManager getNotificationManager() {
        if (instance != null) {
            if (instance.builder == null) {
                instance.builder = new R1PushNotificationBuilder();
            }
        }

        return instance;
    }

    /**
     * Create new notifications using builder.
     */
    public void createNotification(Context context, Intent data) {
        if (builder != null) {
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = builder.createNotification(context, data);

                if (notification != null) {
                    if (notification.contentIntent == null) {
                        Intent broadcastIntent = getNotificationManager().getPendingIntent(context, data);

                        if (context != null) {
                            // The builder already advanced its counter inside createNotification,
                            // so request code and notification id share the new value, e.g. 1 for
                            // the first push; distinct request codes keep each notification's
                            // PendingIntent and extras apart, and FLAG_ONE_SHOT lets it fire once.
                            PendingIntent pendingNotif = PendingIntent.getBroadcast(R1Push.getInstance(context).getApplicationContext(), builder.getLastNotificationId(), broadcastIntent,
                                    PendingIntent.FLAG_ONE_SHOT);

                            if (pendingNotif != null) {
                                notification.contentIntent = pendingNotif;
                            }
                        }
                    }

                    // Distinct ids make each push a separate entry instead of replacing the
                    // previous one.
                    notificationManager.notify(builder.getLastNotificationId(), notification);
                }
            }
        }
    }

    public void messageError(Context context, Intent data) {
    }

    public void messageDeleted(Context context, Intent data) {
    }

    public Intent getPendingIntent(Context context, Intent data) {
        Intent broadcastIntent = new Intent("com.valdedex.r1push.OPENED_INTERNAL");

        broadcastIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);

        if (data.getExtras() != null) {
            broadcastIntent.putExtras(data.getExtras());
        }

        return broadcastIntent;
    }
}
