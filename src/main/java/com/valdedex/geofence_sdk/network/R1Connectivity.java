/*
 * Tracks device connectivity by registering a receiver for connectivity-change broadcasts and
 * relaying each one to a single listener. Callers pass a context and listener to setContext on the
 * shared instance, then call startListening; stopListening unregisters the receiver and clears the
 * cached extras. Each handled broadcast is stored in static fields and passed to the listener, and
 * the network type and state are then derived with the two static mapping helpers.
 */
package com.valdedex.geofence_sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;

class R1Connectivity {
	private Context mContext;
	private static R1Connectivity instance = null;
	/**
	 * Controls both registration and delivery: startListening and stopListening flip it, and
	 * onReceive ignores broadcasts while it is false.
	 */
	private static boolean mListening;
	private static NetworkInfo mNetworkInfo;
    private static NetworkInfo mOtherNetworkInfo;
    private static String mReason;
    private static boolean mIsFailover;
    private static NetworkType mNetworkType;
    /**
     * Set from the no-connectivity extra of each broadcast; it stays NOT_CONNECTED until the first
     * broadcast arrives.
     */
    static private NetworkState mState = NetworkState.NOT_CONNECTED;
    private static NetworkState mCurrentNetworkState = NetworkState.UNKNOWN;

    private static boolean connectionBroken = false;


    static public enum NetworkType {
		MOBILE, WIFI
	}
	static public enum NetworkState {
		CONNECTED, UNKNOWN, NOT_CONNECTED
	}
	
	static private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();
	private R1NetworkChangeListener mNetworkListener;

	static {
		// Type reported before any broadcast has been handled.
		mNetworkType = NetworkType.MOBILE;
	}
	
	public static synchronized R1Connectivity getInstance() {

		if (instance == null) {
			instance = new R1Connectivity();
		}
		return instance;

	}

	/**
	 * Must run before startListening, which does nothing while the context is null; the listener
	 * stored here is called on every handled broadcast.
	 */
	public void setContext(Context context, R1NetworkChangeListener r1NetworkListener) {
		mContext = context;
		this.mNetworkListener = r1NetworkListener;
	}

	/**
	 * Any type other than mobile or Wi-Fi, such as ethernet, falls through to MOBILE, so a
	 * NetworkType is returned for every input.
	 */
	public static NetworkType getNetworkType(final int type) {
		NetworkType nwType = null;
        switch (type){
            case ConnectivityManager.TYPE_MOBILE:
                nwType = NetworkType.MOBILE;
                break;
            case ConnectivityManager.TYPE_WIFI:
                nwType = NetworkType.WIFI;
                break;
            default:
                nwType = NetworkType.MOBILE;
        }
		return nwType;
	}

    /**
     * CONNECTED, and any state outside the five tested ones, maps to CONNECTED; for example
     * CONNECTING reaches the final else and counts as connected, while SUSPENDED or DISCONNECTING
     * counts as not connected.
     */
    public static NetworkState getNetworkState(final NetworkInfo.State state) {
        NetworkState nwState = NetworkState.CONNECTED;


        if (state.equals(NetworkInfo.State.CONNECTED)) {
            nwState = NetworkState.CONNECTED;
        } else if (state.equals(NetworkInfo.State.DISCONNECTING)) {
            nwState = NetworkState.NOT_CONNECTED;
        } else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
            nwState = NetworkState.NOT_CONNECTED;
        } else if (state.equals(NetworkInfo.State.UNKNOWN)) {
            nwState = NetworkState.NOT_CONNECTED;
        } else if (state.equals(NetworkInfo.State.SUSPENDED)) {
            nwState = NetworkState.NOT_CONNECTED;
        } else{
            nwState = NetworkState.CONNECTED;
        }

        return nwState;
    }

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive after stopListening has cleared the flag are dropped here, as
			// are intents with any other action.
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)||!mListening) {
                return;
            }
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			
			if (noConnectivity) {
				mState = NetworkState.NOT_CONNECTED;
                connectionBroken = true;
			} else {
				mState = NetworkState.CONNECTED;
			}

			// stopListening resets these cached extras, but the derived type and state below keep
			// their last values.
			mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            mOtherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			mReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            mIsFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            // The listener runs before the type and state below are updated, so at this point
            // those fields still hold the previous broadcast's values.
            mNetworkListener.onNetworkChange(mNetworkInfo);

            mNetworkType = getNetworkType(mNetworkInfo.getType());
            mCurrentNetworkState = getNetworkState(mNetworkInfo.getState());

		}
	}

	public synchronized void startListening() {
		// Registers at most once; a second call while already listening, or a call before
		// setContext, does nothing.
		if (mContext != null && !mListening) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mReceiver, filter);
			mListening = true;
		}
	}

	public synchronized void stopListening() {
		if (mContext != null && mListening) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; it
			// is ignored so the cached state is still reset.
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
			}
			mNetworkInfo = null;
            mOtherNetworkInfo = null;
            mIsFailover = false;
            mReason = null;
			mListening = false;
		}
	}
	
}
