package com.valdedex.geofence_sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local cache for geofence sdk
 *
 */
public class R1LocalCache {
	private SharedPreferences mR1Prefs;
	private static final String SHARED_PREFERENCE_NAME = R1LocalCache.class.getSimpleName();
	private  static R1LocalCache sInstance=null;
	
	public static synchronized R1LocalCache getInstance() {
		if(sInstance == null)
			sInstance = new R1LocalCache();
		return sInstance;
	}
	private R1LocalCache(){}
	
	
	/**
	 * Clear the shared preferences 
	 */
	public void clearAppCredentials(){
		// A no-op before init.
		if(mR1Prefs != null){
			SharedPreferences.Editor e = mR1Prefs.edit();
			e.remove("com.valdedex.geofence_sdk.KEY_GUUID");
			e.remove("com.valdedex.geofence_sdk.KEY_APP_TOKEN");
			e.commit();
		}
	}

	/**
	 * @return Appid for this application
	 */
	public String getAppId(){
		// Needs init first, or this throws a NullPointerException; returns null when nothing is
		// stored.
		return mR1Prefs.getString("com.valdedex.geofence_sdk.KEY_APP_TOKEN",null);
	}

	/**
	 * @return guuid for this application
	 */
	public String getGuuid(){
		// Needs init first; null means no guuid has been stored yet.
		return mR1Prefs.getString("com.valdedex.geofence_sdk.KEY_GUUID",null);
	}
	
	/**
	 * @return shared pref
	 */
	public SharedPreferences getSharedPrefInstance(){
		return mR1Prefs;
	}
	
	/**
	 * initialization shared preference
	 * @param context for accessing shared pref
	 */
	public void init(Context context){
		mR1Prefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Store credentials like appid, guuid
	 * @param guuid - guuid 
	 * @param appid - application id
	 */
	public void storeAppCredentials(String guuid,String appid)
	{
		SharedPreferences.Editor e = mR1Prefs.edit();
		if(guuid!=null)
			e.putString("com.valdedex.geofence_sdk.KEY_GUUID", guuid);
		if(appid!=null)
			e.putString("com.valdedex.geofence_sdk.KEY_APP_TOKEN", appid);
		e.commit();
	}

}
