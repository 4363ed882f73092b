/*
 * Callback the connectivity receiver uses to hand on each new NetworkInfo.
 */
package com.valdedex.geofence_sdk.network;

import android.net.NetworkInfo;

interface R1NetworkChangeListener {

    public void onNetworkChange(NetworkInfo networkInfo);

}
