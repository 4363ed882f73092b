/*
 * Keeps one shared Play services LocationClient for the process and drives periodic high-accuracy
 * location updates through it. initLocationClient stores the context, builds the request and
 * starts connecting; when the connection completes, onConnected starts updates and asks
 * R1GeofenceManager to sync. Updates are delivered as broadcasts with the ACTION_RECEIVE_LOCATION
 * action, which ReceiveTransitionsIntentReceiver handles. The context, client, request and cached
 * PendingIntent live on the singleton, so initLocationClient has to run before the other methods
 * can do anything useful.
 */
package com.valdedex.geofence_sdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.valdedex.geofence_sdk.log.OutputLogger;

public class R1LocationClient implements GooglePlayServicesClient.OnConnectionFailedListener, ConnectionCallbacks {
	private LocationRequest mLocationRequest;

	private PendingIntent mLocationPendingIntent;
	private Context mContext;
	private LocationClient mLocationClient;
	private static R1LocationClient sInstance;
	private static OutputLogger logger = new OutputLogger(R1LocationClient.class.getName());

	public static synchronized R1LocationClient getInstance()
	{
		if(sInstance == null)
			sInstance = new R1LocationClient();
		return sInstance;
	}

	/**
	 * Only builds when the client or request is missing, so later calls do nothing and any
	 * different context they pass is ignored.
	 */
	public void initLocationClient(Context context)	
	{
		//Create location request to be passed to the official google api
		
		if(mLocationClient == null || mLocationRequest == null)
		{
			mLocationRequest = LocationRequest.create();
			mContext = context;

			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			
			//connect to locationclient
			mLocationClient = new LocationClient(mContext, this, this);
			logger.info("Going to connect to location client");		
			mLocationClient.connect();
		}
	}
	
	
	/**
	 * Returns the existing client, or builds one from the stored context without connecting it, so
	 * callers must still check isConnected.
	 */
	protected LocationClient getLocationClient()
	{
		if(mLocationClient != null)
			return mLocationClient;
		else
		{
			//connect to locationclient
			mLocationClient = new LocationClient(mContext, this, this);
			return mLocationClient;
		}
	}
	
	
	protected boolean isLocationClientConnected()
	{
		if(mLocationClient == null)
			return false;
		else
			return mLocationClient.isConnected();
	}
	
	
	/**
	 * Caches the PendingIntent so that stopPeriodicUpdates removes the same one that
	 * startPeriodicUpdates registered; request code 0 with FLAG_UPDATE_CURRENT reuses a matching
	 * system PendingIntent and replaces its extras.
	 */
	private PendingIntent createRequestPendingIntent() 
	{

		if(mLocationPendingIntent != null)
			return mLocationPendingIntent;
		else
		{
			Intent intent = new Intent("com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_LOCATION");
			return mLocationPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	//start periodic udpates
	public void startPeriodicUpdates() {
		// When not yet connected this only starts a connection; onConnected then calls back here,
		// so updates begin once the connection is up.
		if(mLocationClient != null)
		{
			if(mLocationClient.isConnected())
				mLocationClient.requestLocationUpdates(mLocationRequest, createRequestPendingIntent());   
			else
				mLocationClient.connect();
		}
	}

	//stop periodic updates
	public void stopPeriodicUpdates() {

		if(mLocationClient != null && mLocationClient.isConnected())
		{
			//Remove location updates
			mLocationClient.removeLocationUpdates(createRequestPendingIntent());      
		}
	}




	/**
	 * Called after connect() succeeds, on the first connection and on each later reconnect.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		logger.info("Location client connected");
		startPeriodicUpdates();
		R1GeofenceManager.getInstance().syncLocationClient();
	}

	@Override
	public void onDisconnected() {
		logger.info("Location client disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		logger.error("Connection failed");

	}
	
	
	/**
	 * Leaves mLocationClient set, so a later initLocationClient will not rebuild it, while
	 * startPeriodicUpdates will reconnect it.
	 */
	public void disconnectLocationClient()
	{
		if(mLocationClient != null && mLocationClient.isConnected())
			mLocationClient.disconnect();
	}
	

}
