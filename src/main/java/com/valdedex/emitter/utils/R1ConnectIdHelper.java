/*
 * Supplies device identifiers: the Play Services advertising id and its limit-tracking flag, the
 * Android id as a fallback, and a random identifier kept in the "r1_push_prefs" preferences. The
 * emitter's disable-all-advertising-ids switch suppresses both the advertising id and the Android
 * id.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;

import java.util.UUID;

public class R1ConnectIdHelper {

    /**
     * Reports the limit-ad-tracking setting from Play Services.
     */
    public static boolean getOptOut(Context context) {
        boolean result = false;
        // Any failure, including Play Services being absent, is swallowed and the result stays
        // false.
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient
                    .getAdvertisingIdInfo(context);
            result = info.isLimitAdTrackingEnabled();
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Method that return advertisement id of device
     *
     * @param context - application Context
     * @return advertisement id
     */
    public static String getAdvId(Context context) {
        String advId = null;
        // Returns null when the switch is on or the lookup throws for any reason.
        if (!R1Emitter.getInstance().isDisableAllAdvertisingIds()) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient
                        .getAdvertisingIdInfo(context);
                advId = info.getId();
            } catch (Throwable e) {

            }
        }
        return advId;
    }

    /**
     * Method that return androidId of device
     *
     * @param context - application Context
     * @return androidId
     */
    public static String getAid(Context context) {
        String aid = null;
        // The Android id is read only when no advertising id is available, which repeats the
        // advertising id lookup.
        if (getAdvId(context) == null
                && !R1Emitter.getInstance().isDisableAllAdvertisingIds()) {
            aid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return aid;
    }

    /**
     * Method that return device public id of device
     *
     * @param context - application Context
     * @return device public id
     */
    public synchronized static String getDpid(Context context) {
        // Prefers the advertising id and falls back to the Android id; both can be null.
        String dpid = getAdvId(context);
        if (dpid == null) {
            dpid = getAid(context);
        }
        return dpid;
    }

    public static String getR1Daid(Context context) {
        String r1DAID = null;
        if (context != null) {
            SharedPreferences sharedPreferences = context
                    .getSharedPreferences(
                            "r1_push_prefs",
                            Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                r1DAID = sharedPreferences.getString(
                        "com.valdedex.mobileconnect.android_id",
                        null);
                // Generated once as an upper-case random UUID and stored, so later calls and
                // restarts return the same value until the app data is cleared.
                if (r1DAID == null) {
                    r1DAID = UUID.randomUUID().toString().toUpperCase();
                    setR1Daid(context, r1DAID);
                }
            }
        }
        return r1DAID;
    }

    private static void setR1Daid(Context context, String r1Daid) {
        if (context != null) {
            SharedPreferences sharedPreferences = context
                    .getSharedPreferences(
                            "r1_push_prefs",
                            Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("com.valdedex.mobileconnect.android_id", r1Daid);
                    // commit writes synchronously, so the value is on disk before getR1Daid
                    // returns.
                    editor.commit();
                }
            }
        }
    }
}
