/*
 * Reports whether the device has an active network connection, using the connectivity service when
 * the app may read network state.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Check internet connection
     * @param context - application context
     * @return true if internet connection is available
     */
    public static boolean checkInternetConnection(Context context) {
        if (context != null) {
            try {
                int permission = context
                        .checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE");
                // If the app lacks ACCESS_NETWORK_STATE the state cannot be read, so the check
                // reports a connection as available rather than blocking work.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager
                        .getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()
                        && networkInfo.isConnectedOrConnecting()) {
                    return true;
                } else {
                    return false;
                }

            } catch (Throwable ex) {
                // Any failure, including a missing connectivity service, is logged and reported as
                // no connection.
                ex.printStackTrace();
                return false;
            }
        }
        // A null context also reports no connection.
        return false;
    }

}
