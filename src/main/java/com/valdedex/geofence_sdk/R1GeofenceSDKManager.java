package com.valdedex.geofence_sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1EventLogListener;
import com.valdedex.geofence_sdk.log.R1EventLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

/**
 * 
 * Central place for all R1GeofenceSDK data and objects.
 */

@SuppressLint("SimpleDateFormat")
public class R1GeofenceSDKManager{
	
	// Internal use code section
	private boolean isBluetoothDialogShown;
	/**
	 * Time of the last location update in epoch millis; 0 means none yet, which suppresses the
	 * restart in onStart.
	 */
	public volatile static long sLast_location_update = 0;
	private static R1GeofenceSDKManager sInstance = null;
	private R1GeofenceListener mR1GeofenceListener = null;
	private static boolean isInitCalled=false;
	private static boolean isDevApp = false;
	private boolean isSdkLive=false;
	private boolean mUserNotAuthorized;
	
	private static OutputLogger logger = new OutputLogger(R1GeofenceSDKManager.class.getName());
	private Context mApplicationContext=null;
	private R1LowBatteryReceiver receiver;
	private int resultCode;
	//SDK related section
	private R1EventLogListener mEventListener = R1EventLogger.getInstance();
	private String mApplicationId=null, mSecretKey = "", gUUID;
	final String DUMMY_ID = "dummy";
	private String bluetooth_msg_title = "Location Accuracy";
	private String bluetooth_msg_body = "Please turn on the bluetooth to improve location accuracy";
	
	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls get the same
	 * object.
	 */
	public static synchronized R1GeofenceSDKManager getInstance()
	{
		if(sInstance==null)
			sInstance = new R1GeofenceSDKManager();

		return sInstance;
	}	
	
	public Context getApplicationContext(){
		return mApplicationContext;
	}
	
	public String getAppId() {
		return mApplicationId;
	}
	
	/**
	 * True only for the demo secret; mSecretKey starts as "", so demo mode is off by default.
	 */
	public boolean getDemoMode(){
		return mSecretKey.equals("DEMO_SECRET_PLACEHOLDER");
	}
	
	public String getGUUID(){
		return gUUID;
	}
	
	/**
	 * @return -  All log events that are fired from Geofence sdk are sent to this listener.
	 */
	public R1EventLogListener getLogEventListener(){
		if(mEventListener==null)
			mEventListener = R1EventLogger.getInstance();
		return mEventListener;
	}
	public R1GeofenceListener getR1GeofenceListener(){
		return mR1GeofenceListener;
	}
	
	/**
	 * @return - whether Geofencing is initialized or not.
	 */
	public boolean isGeofencingSDKInitialized() {
		return isInitCalled;
	}
	
	/**
	 * Inits geofence sdk
	 * @param context - applicationcontext for all internal use
	 * @param appid - application id, not null for Geofencing SDK
	 */
	public void initGeofenceSDK(Context context,String appid){
		// Runs once until disableGeofencing resets the flag; repeat calls only log.
		if (!isInitCalled){
			if(context != null && appid != null ){
				mApplicationContext = context;
				mApplicationId = appid;
				R1BeaconManager.getInstance().initR1BeaconService(mApplicationContext);
				resultCode = R1Utils.isLocationServicesConnected(mApplicationContext);
				if ( resultCode == ConnectionResult.SUCCESS ) {
					// initiazing cache for guuid, networkmanager from local cache
					R1LocalCache.getInstance().init(mApplicationContext);
					// When the dummy id is passed, the cached app id is used; it may be null if
					// nothing was stored.
					if(mApplicationId.equals(DUMMY_ID)){
						// Started with the dummy id: restore the cached app id
						mApplicationId = R1LocalCache.getInstance().getAppId();
					}
					R1NetworkManager.getInstance().initNetworkManager(mApplicationContext,mApplicationId);
					//All periodic tasks happen here
					R1LocationClient.getInstance().initLocationClient(mApplicationContext);
					R1GeofenceManager.getInstance().initGeofenceManager(mApplicationContext);
					// Low battery broadcast receiver
					receiver= new R1LowBatteryReceiver();
					// initialize guuid from app credentials
					gUUID = R1LocalCache.getInstance().getGuuid();
					// On the first run the identifier is taken from the push config and saved with
					// the app id passed in.
					if(gUUID == null){
						gUUID = R1PushConfig.getInstance(mApplicationContext).getIdentifier();
						R1LocalCache.getInstance().storeAppCredentials(gUUID, appid);
					}
					// demo app check and Play Store installer check
					PackageManager packageManager = context.getPackageManager();
					String installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
					isDevApp = context.getPackageName().equals("com.valdedex.r1geofencedev");
					if(installerPackageName != null){
						// Live only when installed by the Play Store installer.
						if(installerPackageName.equals("com.android.vending"))
							isSdkLive=true;
					}
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_BATTERY_LOW);
					filter.addAction(Intent.ACTION_BATTERY_OKAY);
					mApplicationContext.registerReceiver(receiver, filter);
					// Set only on success, so a failed Play Services check lets a later call try
					// again.
					isInitCalled=true;
				}
				else {
					// Google play services is not available warning
					mEventListener.onLogEventReceived(new R1LogEvent("Error", "Google Play service is missing",null));
				}
			}
			else{
				logger.error("Please pass in approprate params as mentioned in R1GeofenceSDK docs to activate geofences");
			}
		}
		else logger.info("Init called twice");		
	}
	
	public boolean isSDKLive() {
		return this.isSdkLive;
	}
	
	/**
	 * @return - false once the credentials have been rejected, true otherwise
	 */
	public boolean isUserAuthorized(){
		return !mUserNotAuthorized;
	}

	/**
	 * @param context - context for activity or service
	 */
	public void onStart(Context context) {        
    	if(context instanceof R1GeofenceListener)
    		mR1GeofenceListener = (R1GeofenceListener)context;
    	Activity activity = null;
    	if(context instanceof Activity)
    		activity = (Activity)context;  		
			// geofencing cannot function with out google play service
			if ( resultCode != ConnectionResult.SUCCESS && context instanceof Activity && activity != null) {
		        showGooglePlayErrorDialog(activity,resultCode);
		    }
			//To show bluetooth setting dialog 
			if(activity != null)
				enableBluetoothDialog(activity);
			// Restart periodic location updates if the last one is older than 10 minutes
			long current_update_time = System.currentTimeMillis();
			long diff_in_update_time = current_update_time-R1GeofenceSDKManager.sLast_location_update;
			logger.info("Diff "+diff_in_update_time+"Location update time "+R1GeofenceSDKManager.sLast_location_update);
			// Restarts updates only when a previous update exists and is more than 600000 ms, ten
			// minutes, old.
			if(R1GeofenceSDKManager.sLast_location_update>0 && diff_in_update_time >0 && diff_in_update_time> 10*60*1000){
			 	R1LocationClient.getInstance().startPeriodicUpdates();
				R1GeofenceSDKManager.sLast_location_update = System.currentTimeMillis(); 
			} 
			R1BeaconManager.getInstance().scanInForegroundMode();
	}
	
	private void enableBluetoothDialog(final Activity context){
		// Shown at most once per manager instance, and only when the device supports beacons and
		// Bluetooth is off.
		if(isBluetoothDialogShown==false && !R1BeaconManager.getInstance().isBluetoothOn() && R1BeaconManager.getInstance().isDeviceSupportingBeacon()){
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.create();
			isBluetoothDialogShown = true;
			builder.setTitle(bluetooth_msg_title);
			builder.setMessage(bluetooth_msg_body);
			builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Intent btSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
					context.startActivity(btSettings);
				}
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showGooglePlayErrorDialog(Activity activity,int resultCode)
	{
		Dialog dialogError = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0);
		if(dialogError!=null)
		{
			// Create a new Error Fragment
			if(activity instanceof FragmentActivity)
			{
				FragmentActivity fActivity = (FragmentActivity)activity;
				// Get the Error Dialog, create and show the Fragment
				R1ErrorSupportDialog errorFragment = new R1ErrorSupportDialog();
				errorFragment.setDialog(dialogError);
				// The fragment hosts the Play Services dialog so that it follows the activity
				// lifecycle.
				errorFragment.show(fActivity.getSupportFragmentManager(), "");
			}
			else
			{
				R1ErrorSupportDialog.R1ErrorDialog errorFragment = new R1ErrorSupportDialog.R1ErrorDialog();
				errorFragment.setDialog(dialogError);
				errorFragment.show(activity.getFragmentManager(), "");
			}
		}
	}

	/**
	 * @param context- context for activity or service
	 */
	public void onStop(Context context) {
  		R1LocationClient.getInstance().disconnectLocationClient();
 		R1BeaconManager.getInstance().scanInBackgroundMode();
	}
	
	/**
	 * Makes the SDK look uninitialized and clears the stored credentials so that init can run
	 * again; mUserNotAuthorized stays true.
	 */
	public void disableGeofencing(){
		//Clear cache on invalid credentials
		if(mEventListener!=null && getApplicationContext()!=null)
			mEventListener.onLogEventReceived(new R1LogEvent("Error", "Invalid Credentials",null));
		mUserNotAuthorized = true;
		R1LocalCache.getInstance().clearAppCredentials();
		gUUID = null;
		isInitCalled = false;
		// Connects a client that onStop disconnected, so the removals below reach it.
		R1LocationClient.getInstance().startPeriodicUpdates();
  		R1GeofenceManager.getInstance().cleanup();
		R1LocationClient.getInstance().stopPeriodicUpdates();
		R1LocationClient.getInstance().disconnectLocationClient();
		R1BeaconManager.getInstance().cleanup();
		R1NetworkManager.getInstance().cleanup();
		// A later init registers a new one.
		if(receiver != null)
			mApplicationContext.unregisterReceiver(receiver);
		receiver = null;
	}
}
