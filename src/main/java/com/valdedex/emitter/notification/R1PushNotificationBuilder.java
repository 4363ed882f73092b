/*
 * Turns a push payload Intent into a system Notification: the "alert" extra is required, while
 * "title", "sound" and "r1deep" shape the title, sound defaults and tap action. Each notification
 * returned advances a private counter, which R1PushNotificationManager reads through
 * getLastNotificationId right after createNotification to choose the notification id and
 * PendingIntent request code. A missing context, intent or alert, or any exception while building,
 * yields null, so the caller posts nothing.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;

public class R1PushNotificationBuilder implements R1NotificationBuilder {

    /**
     * Starts at 0 per builder instance and is advanced only when a notification is returned, so
     * the first one built sees 1.
     */
    private int lastId;

    @Override
    public Notification createNotification(Context context, Intent intent) {
        Notification notification;

        if (context == null) {
            return null;
        }

        if (intent == null) {
            return null;
        }

        try {
            String alert = intent.getStringExtra("alert");
            String title = intent.getStringExtra("title");
            String sound = intent.getStringExtra("sound");

            String deepLink = intent.getStringExtra("r1deep");

            if (alert != null) {
                int icon = -1;

                String appLabel = null;
                ApplicationInfo applicationInfo = context.getApplicationInfo();

                if (applicationInfo != null) {
                    icon = applicationInfo.icon;

                    PackageManager packageManager = context.getPackageManager();

                    if (packageManager != null) {
                        appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                    }
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true).setTicker(alert).setContentText(alert).setWhen(System.currentTimeMillis());

                // Title falls back from the "title" extra to the app label and finally to a single
                // space, so it is never null or empty.
                if (!TextUtils.isEmpty(title)) {
                    builder.setContentTitle(title);
                } else if (appLabel != null) {
                    builder.setContentTitle(appLabel);
                } else {
                    builder.setContentTitle(" ");
                }

                // A missing or "default" sound uses every system default; "off" keeps vibration
                // and lights but no sound; any other value is looked up as a raw resource of the
                // app, e.g. "chime" matching res/raw/chime plays that file, while an unknown name
                // (id 0) falls back to the default sound.
                if (!TextUtils.isEmpty(sound) && !"default".equals(sound)) {
                    int flag = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

                    if (!"off".equals(sound)) {
                        int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());

                        if (soundId == 0) {
                            flag = flag | Notification.DEFAULT_SOUND;
                        } else {
                            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);

                            builder.setSound(soundUri);
                        }
                    }

                    builder.setDefaults(flag);
                } else {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }

                // A configured resource id wins; -1 means none is configured, and then the app
                // icon is used when it is nonzero.
                int smallIconId = R1PushConfig.getInstance(context).getNotificationResourceId();
                if (smallIconId != -1) {
                    builder.setSmallIcon(smallIconId);
                } else {
                    if (icon != 0) {
                        builder.setSmallIcon(icon);
                    }
                }

                notification = builder.build();

                // Open the deep link directly, except for sms, mailto and tel links
                if (!TextUtils.isEmpty(deepLink)) {
                    // sms, mailto and tel links, and links no installed activity resolves, keep
                    // contentIntent null, so the manager attaches its own broadcast intent
                    // instead.
                    if (!deepLink.startsWith("sms") && !deepLink.startsWith("mailto") && !deepLink.startsWith("tel")) {
                        Uri uri = Uri.parse(deepLink);

                        Intent uriIntent = new Intent(Intent.ACTION_VIEW);
                        uriIntent.setData(uri);

                        if (uriIntent.resolveActivity(context.getPackageManager()) != null) {
                            PendingIntent pendingNotif = PendingIntent.getActivity(R1Push.getInstance(context).getApplicationContext(), 0, uriIntent, PendingIntent.FLAG_ONE_SHOT);

                            if (pendingNotif != null) {
                                notification.contentIntent = pendingNotif;
                            }
                        }
                    }
                }

                // Only this success path advances the counter; null returns and exceptions leave
                // it unchanged.
                lastId++;

                return notification;
            } else {
                return null; // if alert is absent, then do nothing...
            }
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int getLastNotificationId() {
        return lastId;
    }
}
