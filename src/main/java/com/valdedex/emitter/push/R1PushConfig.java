/*
 * Holds the push SDK's process-wide settings: sender id, app id, client key, registration id,
 * device identifier and server URLs. A single eagerly built instance is handed out by getInstance,
 * which also captures the application context, opens the "r1_push_prefs" preferences, loads
 * defaults from the properties asset once, and obtains the database helper. Setters for sender id,
 * app id, client key and registration id write through to database parameters and flag them
 * changed when the value differs, unless the value came from the properties file. Getters prefer a
 * non-empty stored parameter over the in-memory field, while server URLs live only in memory and
 * fall back to fixed defaults.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.PropertiesLoader;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.emitter.utils.Utils;

public class R1PushConfig {

    /**
     * Shared by every caller; set from the first non-null context and not replaced afterwards.
     */
    private static Context applicationContext;
    private static SharedPreferences sharedPreferences;
    private static R1PushDBHelper helper;

    private static R1PushConfig config = new R1PushConfig();

    private String senderId;
    private String appId;
    private String clientKey;
    private String gcmRegistrationId;
    private String identifier;
    private String serverUrl;
    private String geofencingServerUrl;

    private static boolean inited = false;
    private boolean defaultLoaded = false;

    private int resId = -1;


    public static R1PushConfig getInstance(Context c) {
        if (c == null) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }

        if (applicationContext == null) {
            applicationContext = c.getApplicationContext();
        }

        if (sharedPreferences == null && applicationContext != null) {
            sharedPreferences = applicationContext.getSharedPreferences(
                    "r1_push_prefs", Context.MODE_PRIVATE);
        }

        if (!inited) {
            // Set before loading because the properties loader calls getInstance again while it
            // runs; with the flag already true, those nested calls return the instance instead of
            // starting another load.
            inited = true;
            config.loadDefaultIfNeed(c);
        }

        if (helper == null) {
            helper = R1PushDBHelper.getDBHelper(applicationContext);
        }

        return config;
    }

    public void setSenderId(String senderId, boolean fromProperties) {
        this.senderId = senderId;
        // Values coming from the properties file only update the field; only explicit calls reach
        // the database.
        if (senderId != null && !fromProperties) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "sender_id", null);
            if (p != null) {
                String old = p.getParameterValue();
                p.setParameterValue(senderId);
                // A different sender id makes the stored registration id stale, so it is blanked
                // to ""; R1PushManager.init then sees it empty and registers again.
                if (!senderId.equals(old)) {
                    p.setChanged(true);
                    getInstance(applicationContext).setGCMRegistrationId("");
                }
                p.insertOrUpdate(helper);
            }
        }
    }

    public String getSenderId() {
        R1PushDBParameter p = Utils.getParameter(helper, null, "sender_id", null);
        // A non-empty stored value wins over the field, so a sender id saved by an earlier
        // explicit call overrides one read from properties.
        if (p != null && !TextUtils.isEmpty(p.getParameterValue())) {
            senderId = p.getParameterValue();
        }
        return senderId;
    }

    private void setAppId(String appId, boolean fromProperties) {
        this.appId = appId;
        if (appId != null && !fromProperties) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "app_id", null);
            if (p != null) {
                String old = p.getParameterValue();
                p.setParameterValue(appId);
                if (!appId.equals(old)) {
                    p.setChanged(true);
                }
                p.insertOrUpdate(helper);
            }
        }
    }

    public String getAppId() {
        if (applicationContext != null) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "app_id", null);
            if (p != null && !TextUtils.isEmpty(p.getParameterValue())) {
                appId = p.getParameterValue();
            }
        }
        return appId;
    }

    public void setCredentials(Context c, String appId, String clientKey, boolean fromProperties) {
        // Old values are read before the setters run so the comparison below sees the previous
        // credentials.
        String oldAppId = getAppId();
        String oldClientKey = getClientKey();
        setAppId(appId, fromProperties);
        setClientKey(clientKey, fromProperties);
        R1Emitter.getInstance().startWithEmitterId(c, appId, fromProperties);
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientKey) && !fromProperties) {
            // All parameters are marked changed only when both values differ; for example, the
            // same app id with a new client key skips this but still starts the send service.
            if (!appId.equals(oldAppId) && !clientKey.equals(oldClientKey)) {
                Utils.setAllChanged(c);
            }
            // Runs for every explicit call with both values non-empty, whether or not anything
            // changed.
            R1ConnectService.startService(c, "com.valdedex.r1connect.SEND_PARAMETERS");
        }
    }

    private void setClientKey(String clientKey, boolean fromProperties) {
        this.clientKey = clientKey;
        if (clientKey != null && !fromProperties) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "client_key", null);
            if (p != null) {
                String old = p.getParameterValue();
                p.setParameterValue(clientKey);
                if (!clientKey.equals(old)) {
                    p.setChanged(true);
                }
                p.insertOrUpdate(helper);
            }
        }
    }

    public String getClientKey() {
        if (applicationContext != null) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "client_key", null);
            if (p != null && !TextUtils.isEmpty(p.getParameterValue())) {
                clientKey = p.getParameterValue();
            }
        }
        return clientKey;
    }

    public void loadDefaultIfNeed(Context c) {
        if (!defaultLoaded) {
            PropertiesLoader.loadDefaultProperties(c);
            defaultLoaded = true;
        }
    }

    /**
     * Base URL of the push and analytics server (push.server_url), always ending with "/".
     */
    public String getServerUrl() {
        return withSlash(serverUrl, "https://api.pushservice.example/");
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Base URL of the geofencing batch server (geofencing.server_url), always ending with "/".
     */
    public String getGeofencingServerUrl() {
        return withSlash(geofencingServerUrl, "https://sdk.service.example/");
    }

    public void setGeofencingServerUrl(String geofencingServerUrl) {
        this.geofencingServerUrl = geofencingServerUrl;
    }

    private static String withSlash(String url, String defaultUrl) {
        if (TextUtils.isEmpty(url)) {
            return defaultUrl;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public int getNotificationResourceId() {
        return resId;
    }

    public synchronized String getIdentifier() {
        // Fetched lazily once per process; the helper persists a generated value, so it stays the
        // same across restarts.
        if (applicationContext != null && identifier == null) {
            identifier = R1ConnectIdHelper.getR1Daid(applicationContext);
        }
        return identifier;
    }


    public String getGCMRegistationId() {
        // The database is consulted only while the field is null; once set, even to "", the cached
        // field is returned as is.
        if (applicationContext != null && gcmRegistrationId == null) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "push_id", null);
            if (p != null && !TextUtils.isEmpty(p.getParameterValue())) {
                gcmRegistrationId = p.getParameterValue();
            }
        }
        return gcmRegistrationId;
    }

    public void setGCMRegistrationId(String registrationId) {
        // A null id is not stored but still clears the field, so the next getter call reads the
        // database again.
        if (applicationContext != null && registrationId != null) {
            R1PushDBParameter p = Utils.getParameter(helper, null, "push_id", null);
            if (p != null) {
                String old = p.getParameterValue();
                p.setParameterValue(registrationId);
                if (!registrationId.equals(old)) {
                    p.setChanged(true);
                }
                p.insertOrUpdate(helper);
            }
        }
        this.gcmRegistrationId = registrationId;
    }
}
