/*
 * Receives broadcasts from Location Services and routes each one: intents carrying an error are
 * only logged, broadcasts with the location action become location updates, and everything else is
 * treated as a geofence transition. Both the location and transition paths record an R1LogEvent,
 * call the SDK's geofence listener when one is set, queue an event with R1EventManager and finally
 * call R1NetworkManager.processRequest. Transitions also post one local notification per
 * triggering geofence.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.util.List;

public class ReceiveTransitionsIntentReceiver extends BroadcastReceiver{
	private static OutputLogger logger = new OutputLogger(ReceiveTransitionsIntentReceiver.class.getName());
	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// The error check runs before the action match, so an error intent never reaches either
		// handler.
		logger.info("Intent action " + intent.getAction());

		//Log error if applicable
		if(LocationClient.hasError(intent))
			handleError(intent);
		else if(intent.getAction().equals("com.valdedex.geofence_sdk.geofence.ACTION_RECEIVE_LOCATION"))
			updateLocation(intent);
		//A geofence event has occurred
		else
		{	
			// Any other action lands here; handleEnterExit logs "Invalid event" unless the
			// transition is enter or exit.
			handleEnterExit(intent);

		}
	}

	/**
	 * Any transition other than enter or exit maps to "Unknown".
	 */
	private String getTransitionString(int transitionType) 
	{
		String transitionTypeString = "Unknown";

		switch(transitionType) 
		{
		case Geofence.GEOFENCE_TRANSITION_ENTER:
			transitionTypeString = "Enter";
			break;
		case Geofence.GEOFENCE_TRANSITION_EXIT:
			transitionTypeString = "Exit";
			break;
		}
		return transitionTypeString;
	}

	private void handleError(Intent intent) {
		logger.error("Location Services error " + LocationClient.getErrorCode(intent));

	}

	/**
	 * Reads the Location stored under KEY_LOCATION_CHANGED, stamps the SDK's last-update time,
	 * then logs, notifies, queues a "Locate" event and processes requests in that order.
	 */
	public void updateLocation(Intent intent)
	{

		Location location = (Location) intent.getExtras().get(LocationClient.KEY_LOCATION_CHANGED);
		logger.info("Location is" + location);
		R1GeofenceSDKManager.sLast_location_update = System.currentTimeMillis();		
		// The detail text runs together, e.g. latitude 12.5 and longitude 3.4 give "Lat
		// 12.5Lng3.4".
		R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Location Updated", "Lat " +  location.getLatitude() + "Lng" + location.getLongitude()));
		
		if(R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null)
			R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1LocationUpdate(location);
		
		R1EventManager.getInstance().addEventToList("Locate", location);		
		R1NetworkManager.getInstance().processRequest();
	}


	private void handleEnterExit(Intent intent)
	{
		int transition = LocationClient.getGeofenceTransition(intent);

		// Test that a valid transition was reported

		if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER) || (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {

			List <Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);

			final String transitionType = getTransitionString(transition);

			// The last known location is attached only while the client is connected; otherwise
			// every event in this batch carries null.
			Location loc = null;
			if(R1LocationClient.getInstance().getLocationClient().isConnected())
				loc = R1LocationClient.getInstance().getLocationClient().getLastLocation();


			//Launch notifcation, asking user to enter app
			for(int i = 0; i < triggerList.size(); i++)
			{
				String id = triggerList.get(i).getRequestId();

				// The branch is chosen by the label from getTransitionString, so an enter code
				// gives "Enter" and an exit code falls to the else.
				if(transitionType.equals("Enter"))
				{
					R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Enter Fired:", id));
					R1EventManager.getInstance().addEventToList("Enter", id, loc);					
					if(R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null)
						R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofenceEntry(R1GeofenceManager.getInstance().getR1Geofence(id));
				}
				else
				{
					R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition", "Exit Fired:", id));
					R1EventManager.getInstance().addEventToList("Exit", id, loc);
					if(R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null)
						R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofenceExit(R1GeofenceManager.getInstance().getR1Geofence(id));
				}

				// Looks the geofence up by request id to put its name in the notification.
				R1LocalNotification.getInstance().sendNotification(id, transitionType, R1GeofenceManager.getInstance().getR1Geofence(id).getName());
			}

			// Called once after all triggering geofences have been queued, not once per geofence.
			R1NetworkManager.getInstance().processRequest();
			logger.debug("Click notification to return to app");
		}
		else
		{
			logger.error("Invalid event");
		}
	}
}
