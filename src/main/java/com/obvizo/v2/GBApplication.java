package com.obvizo.v2;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

/**
 * The manifest's application: gives the app context and resources to code that has no activity at hand.
 */
public class GBApplication extends Application {

	private static GBApplication sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static Context getAppContext() {
		return sInstance.getApplicationContext();
	}

	public static Resources getAppResources() {
		return sInstance.getResources();
	}
}
