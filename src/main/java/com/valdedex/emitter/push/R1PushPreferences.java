/*
 * Records whether the user enabled push notifications, keeping the choice as a one-time default
 * flag in the "r1_mobile_connect_prefs" preferences, as the "push_enabled" database parameter, and
 * as a static cached flag. getInstance must run first, since it captures the application context
 * and database helper the other methods use. The stored value is "true" or "false" when Play
 * Services are available and "system" otherwise, and isPushEnabled reads "system" as disabled.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.Utils;

/**
 * Class that called for save, change or get property related R1 push notifications
 */
public class R1PushPreferences {

    private static Context applicationContext;
    private static SharedPreferences sharedPreferences;
    private static R1PushDBHelper helper;

    private static R1PushPreferences preferences = new R1PushPreferences();

    /**
     * Static cache returned when no database parameter exists; starts as enabled.
     */
    private static boolean pushEnabled = true;
    private boolean locationEnable;


    public static R1PushPreferences getInstance(Context c) {
        if (c == null) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }

        if (applicationContext == null) {
            applicationContext = c.getApplicationContext();
        }

        if (sharedPreferences == null) {
            sharedPreferences = applicationContext
                    .getSharedPreferences(
                            "r1_mobile_connect_prefs",
                            Context.MODE_PRIVATE);
        }

        if (helper == null) {
            helper = R1PushDBHelper.getDBHelper(c);
        }

        return preferences;
    }

    /**
     * Method that save properties about enabling of push
     */
    public void pushEnable() {
        SharedPreferences prefs = applicationContext
                .getSharedPreferences(
                        "r1_mobile_connect_prefs",
                        Context.MODE_PRIVATE);
        // Written only if absent, so whichever of pushEnable or pushDisable runs first fixes this
        // flag; here it records false.
        if (!prefs.contains("com.valdedex.mobileconnect.default_push_false")) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("com.valdedex.mobileconnect.default_push_false", false);
            e.commit();
        }

        R1PushDBParameter p = Utils.getParameter(helper, null, "push_enabled", null);
        if (p != null) {
            String oldVal = p.getParameterValue();
            // Marked changed when the old value was not already enabled; for example, going from
            // "false" to "true" sets the flag.
            if (oldVal == null || "false".equalsIgnoreCase(oldVal) || "system".equalsIgnoreCase(oldVal)) {
                p.setChanged(true);
            }
            if (Utils.checkPlayServices(applicationContext)) {
                p.setParameterValue("true");
            } else {
                // Without Play Services the value stays "system"; if it already was "system",
                // nothing really changed, so the flag set above is cleared.
                if ("system".equalsIgnoreCase(oldVal)) {
                    p.setChanged(false);
                }
                p.setParameterValue("system");
            }
            p.insertOrUpdate(helper);
        }
        pushEnabled = true;
    }

    /**
     * Method that save properties about disabling of push
     */
    public void pushDisable() {
        SharedPreferences prefs = applicationContext
                .getSharedPreferences(
                        "r1_mobile_connect_prefs",
                        Context.MODE_PRIVATE);
        if (!prefs.contains("com.valdedex.mobileconnect.default_push_false")) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("com.valdedex.mobileconnect.default_push_false", true);
            e.commit();
        }


        R1PushDBParameter p = Utils.getParameter(helper, null, "push_enabled", null);
        if (p != null) {
            String oldVal = p.getParameterValue();
            // Mirror of pushEnable: any prior value other than "false" counts as a change.
            if (oldVal == null || "true".equalsIgnoreCase(oldVal) || "system".equalsIgnoreCase(oldVal)) {
                p.setChanged(true);
            }
            if (Utils.checkPlayServices(applicationContext)) {
                p.setParameterValue("false");
            } else {
                if ("system".equalsIgnoreCase(oldVal)) {
                    p.setChanged(false);
                }
                p.setParameterValue("system");
            }
            p.insertOrUpdate(helper);
        }
        pushEnabled = false;

    }

    /**
     * Method that check property about enabling of push
     *
     * @return true if push notification are enable for this app, false otherwise
     */
    public boolean isPushEnabled() {
        R1PushDBParameter p = Utils.getParameter(helper, null, "push_enabled", null);
        if (p != null) {
            String val = p.getParameterValue();
            // A parameter with no value counts as enabled and leaves the cached flag untouched.
            if (val == null) {
                return true;
            } else if ("false".equalsIgnoreCase(val) || "system".equalsIgnoreCase(val)) {
                // "system" counts as disabled, matching what pushEnable stores when Play Services
                // are missing.
                pushEnabled = false;
            } else {
                pushEnabled = true;
            }
        }
        // When no parameter exists, this is the flag left by the last pushEnable, pushDisable or
        // read.
        return pushEnabled;
    }

    public void setLocationEnable(boolean en) {
        // Held only in memory on the singleton; it is not written to preferences or the database.
        this.locationEnable = en;
    }

    public boolean isLocationEnable() {
        return locationEnable;
    }
}
