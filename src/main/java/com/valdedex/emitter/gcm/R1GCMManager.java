/*
 * Registers the app with GoogleCloudMessaging on a background AsyncTask and stores the returned
 * registration id in R1PushConfig. getGcmManager must be called first with a context, because
 * register reads the static applicationContext that it sets. register starts a task only when a
 * sender id is set, push is enabled, Utils.checkPlayServices returns true, and no earlier task is
 * still pending or running.
 */
package com.valdedex.emitter.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.emitter.utils.Utils;

public class R1GCMManager {

    private static R1GCMManager gcmManager = new R1GCMManager();
    private static Context applicationContext;
    private static GoogleCloudMessaging gcm;
    private static AsyncTask<Void, Void, Boolean> registerAsyncTask;

    public static R1GCMManager getGcmManager(Context context) {
        // Only the first context is kept; later calls ignore their argument and return the same
        // instance.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
        return gcmManager;
    }

    public void register() {
        if (R1PushConfig.getInstance(applicationContext).getSenderId() != null
                && R1PushPreferences.getInstance(applicationContext).isPushEnabled()
                && Utils.checkPlayServices(applicationContext) && (
                registerAsyncTask == null || registerAsyncTask.isCancelled() || registerAsyncTask
                        .getStatus() == AsyncTask.Status.FINISHED)) {
            registerAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    String registrationId = null;
                    try {
                        // The preference is read again on the worker thread, so a task that runs
                        // after push was turned off does nothing.
                        if (R1PushPreferences.getInstance(applicationContext).isPushEnabled()) {
                            gcm = GoogleCloudMessaging.getInstance(applicationContext);
                            String senderId = R1PushConfig.getInstance(applicationContext).getSenderId();
                            if (TextUtils.isEmpty(senderId)) {
                                Log.e("{R1Emitter}", "R1Connect: YOU MUST SET sender_id IN r1connect.properties");
                            } else {
                                registrationId = gcm.register(senderId);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A null or empty id, left by an exception or an empty sender id, leaves the
                    // stored registration id unchanged.
                    if (!TextUtils.isEmpty(registrationId)) {
                        R1PushConfig.getInstance(applicationContext).setGCMRegistrationId(
                                registrationId);
                    }
                    return true;
                }

            };
            // Above API level GINGERBREAD_MR1 the task goes to the thread pool executor instead of
            // waiting behind other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                registerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null,
                        null);
            } else {
                registerAsyncTask.execute(null, null, null);
            }
        }
    }
}
