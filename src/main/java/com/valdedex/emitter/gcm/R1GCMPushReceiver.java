/*
 * Handles incoming cloud-messaging broadcasts only while push is enabled and sorts them by message
 * type. Send errors and deleted-message notices go to their own R1PushNotificationManager
 * handlers. Every other type, including an ordinary message, is turned into a notification.
 */
package com.valdedex.emitter.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.push.R1PushPreferences;

public class R1GCMPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With push disabled, the intent is ignored and no result code is set.
        if (R1PushPreferences.getInstance(context).isPushEnabled()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                R1PushNotificationManager.getNotificationManager()
                        .messageError(context, intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                R1PushNotificationManager.getNotificationManager()
                        .messageDeleted(context, intent);
            } else {
                R1PushNotificationManager.getNotificationManager()
                        .createNotification(context, intent);
            }
            // RESULT_OK is set after whichever of the three handlers ran.
            setResultCode(Activity.RESULT_OK);
        }
    }
}
