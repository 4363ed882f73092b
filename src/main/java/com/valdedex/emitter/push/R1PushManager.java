package com.valdedex.emitter.push;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.gcm.R1GCMManager;

/**
 * Class that represent PushNotification flow
 */
public class R1PushManager {

    private static R1PushManager pushManager = new R1PushManager();

    private Class<?> intentReceiver;

    private R1PushManager() {
    }

    public static R1PushManager getInstance() {
        return pushManager;
    }

    public Class<?> getIntentReceiver() {
        return intentReceiver;
    }

    /**
     * Sets the app's receiver class that gets the OPENED broadcast when a push is opened.
     */
    public void setIntentReceiver(Class<?> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    /**
     * Registration starts only when no registration id is cached or stored. An empty id, for
     * example after the sender id changed, also triggers it.
     */
    public void init(Context c) {
        R1PushConfig config = R1PushConfig.getInstance(c);
        String regId = config.getGCMRegistationId();

        if (TextUtils.isEmpty(regId)) {
            R1GCMManager.getGcmManager(c).register();
        }
    }
}
