/*
 * Runs push-related work off the main thread as an IntentService: startService builds an explicit
 * intent carrying the given action, and onHandleIntent dispatches on that action, either calling
 * R1Emitter's send or sending push parameters through R1Push. Intents are handled one at a time on
 * the service's worker thread, and unknown actions are ignored.
 */
package com.valdedex.emitter.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;

public class R1ConnectService extends IntentService {

    public R1ConnectService() {
        super("R1ConnectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.valdedex.r1connect.SEND_EVENTS".equals(action)) {
            R1Emitter.getInstance().send();
        } else if ("com.valdedex.r1connect.SEND_PARAMETERS".equals(action)) {
            // Parameters are sent only when a sender id is configured; otherwise the intent is
            // dropped silently.
            String senderId = R1PushConfig.getInstance(this).getSenderId();
            if (!TextUtils.isEmpty(senderId)) {
                R1Push.getInstance(getApplicationContext()).sendParameters(getApplicationContext());
            }
        }
    }

    /**
     * Starts the service to send push parameters
     * 
     * @param context
     * @return whether the service was started
     */
    public static boolean startService(Context context, String action) {
        // The started intent carries the given action (SEND_PARAMETERS or SEND_EVENTS).
        boolean success = false;
        if (context != null && action != null) {
            Intent intent = new Intent();

            intent.setAction(action);
            intent.setClass(context, R1ConnectService.class);

            ComponentName component;
            try {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                component = new ComponentName(packageName, R1ConnectService.class.getCanonicalName());

                if (pm != null) {
                    // getServiceInfo throws NameNotFoundException when the manifest does not
                    // declare this service, so the start is skipped and false is returned; a null
                    // PackageManager also returns false without starting.
                    pm.getServiceInfo(component, PackageManager.GET_META_DATA);

                    context.startService(intent);
                    success = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("MC", "AndroidManifest.xml must contain service " + R1ConnectService.class.getCanonicalName());
            }
        }

        return success;
    }
}
