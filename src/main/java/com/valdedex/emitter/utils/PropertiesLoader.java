/*
 * Reads the optional "r1connect.properties" asset at startup and applies each recognised key to
 * the push configuration, emitter, location, push preference and geofencing singletons. Lines are
 * processed top to bottom, so keys take effect in file order, and database parameter listeners are
 * switched off while they are applied. App id and client key are collected during the scan and
 * passed together to setCredentials at the end with the properties flag set, which keeps them out
 * of the database. Unknown keys, comments and malformed lines are ignored, and any exception is
 * logged without stopping the app.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class PropertiesLoader {

    public static void loadDefaultProperties(Context c) {
        if (c != null) {
            InputStream is = null;
            try {
                // The asset list is checked first so a missing file is skipped quietly instead of
                // failing in open.
                List<String> assets = Arrays.asList(c.getResources().getAssets().list(""));
                if (assets.contains("r1connect.properties")) {
                    is = c.getAssets().open("r1connect.properties");
                }
                if (is != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    String appId = null;
                    String clientkey = null;
                    // Suppresses parameter listeners during the bulk load; they are switched back
                    // on only after credentials are applied.
                    R1PushDBParameter.disableListeners();
                    for (String line = reader.readLine(); line != null; line = reader
                            .readLine()) {
                        // Lines whose first non-blank character is # are comments.
                        if (!line.trim().startsWith("#")) {

                            String[] propParts = line.split("=");
                            // Only lines with exactly one '=' are used: "a=b=c" splits into three
                            // parts and "key=" into one, because trailing empty strings are
                            // dropped, so both are skipped, as is any value containing '='.
                            if (propParts.length == 2) {
                                String key = propParts[0];
                                if (key != null) {
                                    key = key.trim();
                                }
                                if (propParts[1] != null) {
                                    String value = propParts[1].trim();
                                    if ("push.sender_id".equals(key)) {
                                        // Passing true keeps the sender id in memory only, without
                                        // touching the database or the registration id.
                                        R1PushConfig.getInstance(c).setSenderId(value, true);
                                    } else if ("app_id".equals(key)) {
                                        appId = value;
                                        // The emitter starts as soon as app_id is seen, before
                                        // credentials are set at the end.
                                        R1Emitter.getInstance().startWithEmitterId(c, appId, true);
                                    } else if ("push.server_url".equals(key)) {
                                        R1PushConfig.getInstance(c).setServerUrl(value);
                                    } else if ("geofencing.server_url".equals(key)) {
                                        R1PushConfig.getInstance(c).setGeofencingServerUrl(value);
                                    } else if ("push.client_key".equals(key)) {
                                        clientkey = value;
                                    } else if ("disableAllAdvertisingIds".equals(key)) {
                                        // Advertising ids are only ever turned off here; "false"
                                        // does not re-enable them.
                                        if (value.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().disableAllAdvertisingIds(true);
                                        }

                                    } else if ("analytics.disable_sdk_location".equals(key)) {
                                        // Like the advertising switch, only "true" acts, and it
                                        // stops all SDK location work.
                                        if (value.equalsIgnoreCase("true")) {
                                            LocationPreferences.getLocationPreferences(c).stopAll(c);
                                        }
                                    } else if ("analytics.enable_gps".equals(key)) {
                                        LocationPreferences.getLocationPreferences(c)
                                                .setEnableGPSLocation(convertToBoolean(value));
                                    } else if ("analytics.location_in_background".equals(key)) {
                                        LocationPreferences.getLocationPreferences(c)
                                                .setBackgroundEnabled(convertToBoolean(value));
                                    } else if ("analytics.location_update_time".equals(key)) {
                                        LocationPreferences.getLocationPreferences(c)
                                                .setUpdateLocationTimeout(convertToInt(value));
                                    } else if ("analytics.location_update_distance".equals(key)) {
                                        LocationPreferences.getLocationPreferences(c)
                                                .setUpdateLocationDistance(convertToInt(value));
                                    } else if ("push.enable".equals(key)) {
                                        // Only "true" or "false" act; other values leave push
                                        // preferences unchanged.
                                        if (value.equalsIgnoreCase("true")) {
                                            R1PushPreferences.getInstance(c).pushEnable();
                                        } else if (value.equalsIgnoreCase("false")) {
                                            R1PushPreferences.getInstance(c).pushDisable();
                                        }
                                    } else if ("geofencing.enable".equals(key)) {
                                        if (value.equalsIgnoreCase("true")) {
                                            // Uses the app id read so far, so geofencing.enable
                                            // must come after app_id in the file or it gets null.
                                            R1GeofenceSDKManager.getInstance().initGeofenceSDK(c.getApplicationContext(), appId);
                                        } else if (value.equalsIgnoreCase("false")) {
                                            R1GeofenceSDKManager.getInstance().disableGeofencing();
                                        }
                                    } else if ("engage.enable".equals(key)) {
                                        // Any value other than "true" in any letter case disables
                                        // engage; the same holds for analytics.enable below.
                                        if (value.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().setEngageEnabled(true);
                                        } else {
                                            R1Emitter.getInstance().setEngageEnabled(false);
                                        }
                                    } else if ("analytics.enable".equals(key)) {
                                        if (value.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().setAnalyticsEnabled(true);
                                        } else {
                                            R1Emitter.getInstance().setAnalyticsEnabled(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs if either value was found; the missing one is passed as null.
                    if (appId != null || clientkey != null) {
                        R1PushConfig.getInstance(c).setCredentials(c, appId, clientkey, true);
                    }
                    R1PushDBParameter.enableListeners();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not parsing failed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static int convertToInt(String value) {
        // Fallback used when parsing fails: "abc" gives 100, null gives 0 and "30" gives 30.
        int ret = 100;
        try {
            ret = value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException nfe) {

        }
        return ret;
    }

    private static boolean convertToBoolean(String value) {
        // Only "true" in any letter case yields true; null and every other string give false.
        return value == null ? false : Boolean.parseBoolean(value);
    }
}
