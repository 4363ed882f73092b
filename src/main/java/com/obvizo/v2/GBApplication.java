package com.obvizo.v2;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushManager;

/**
 * The manifest's application: starts the SDKs, and gives the app context and resources to code that has no
 * activity at hand.
 */
public class GBApplication extends Application {

	private static GBApplication sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// Starts the SDKs in every process, also one that Android starts for a location update, a
		// geofence crossing or boot.
		R1PushConfig.getInstance(this);
		R1PushManager.getInstance().setIntentReceiver(GBPushReceiver.class);
	}

	public static Context getAppContext() {
		return sInstance.getApplicationContext();
	}

	public static Resources getAppResources() {
		return sInstance.getResources();
	}
}
