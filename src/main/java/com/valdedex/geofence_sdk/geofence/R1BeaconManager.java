/*
 * Wraps one beacon-library manager as a process-wide consumer that monitors the beacon regions
 * held by the geofence manager. initR1BeaconService must run first to store the context and create
 * the library manager; bindConsumer then binds, and the library calls onIBeaconServiceConnect,
 * which starts monitoring and installs the entry and exit handlers. Each transition queues an
 * event, triggers a network send, shows a local notification and informs the SDK listener. cleanup
 * stops all monitoring and unbinds.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.RemoteException;

import com.valdedex.beacon.BeaconConsumer;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.beacon.MonitorNotifier;
import com.valdedex.beacon.Region;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.util.ArrayList;

/**
 * This class is used for handling operations for iBeacon service.
 * Also it gives the information for information whether the bluetooth is on/off and bound/unbound
 *
 */
public class R1BeaconManager implements BeaconConsumer {

    private static R1BeaconManager mInstance;

    volatile private boolean isBeaconServiceConnected;

    /**
     * Object of android.content.Context
     */
    private Context mContext;

    /**
     * Instance of iBeacon manager
     */
    private BeaconManager mIBeaconManager;
    static OutputLogger logger = new OutputLogger(R1BeaconManager.class.getName());

    public static synchronized R1BeaconManager getInstance() {
        if (mInstance == null){
            mInstance = new R1BeaconManager();
        }
        return mInstance;
    }

    private R1BeaconManager()
    {

    }

    /**
     * Does nothing until initR1BeaconService has created the library manager.
     */
    public void bindConsumer(){
       if (mIBeaconManager != null)
        mIBeaconManager.bind(this);
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * Only the first call creates the library manager; later calls replace the stored context but
     * keep the existing manager.
     */
    public void initR1BeaconService(Context context){
        this.mContext=context;

        if(mIBeaconManager==null){

            // Instantiating BeaconManager
            mIBeaconManager = BeaconManager.getInstanceForApplication(mContext);
        }
    }


    /**
     * Returns false before the library manager exists, otherwise the result of the library's
     * availability check.
     */
    public boolean isBluetoothOn()
    {
        if(mIBeaconManager != null)
        {
             return mIBeaconManager.checkAvailability();
        }

        return false;

    }

    public boolean isDeviceSupportingBeacon() {
        if (mIBeaconManager != null) {
            return mIBeaconManager.isDeviceSupported();
        }

        return false;
    }

    public boolean isBound()
    {
        if (mIBeaconManager != null) {
            return mIBeaconManager.isBound(this);
        }

        return false;
    }

    /**
     * Starts monitoring each region not yet marked as monitored and skips geofences without a
     * beacon region. It then passes the whole list, including regions already monitored, to the
     * SDK listener when one is set.
     */
    protected void monitorBeaconList(ArrayList<R1Geofence> beaconList){

        for (R1Geofence geofence: beaconList) {

            if ((geofence.getRegion() != null) && (!(geofence.getRegion().isMonitored()))) {

                logger.info("Beacon:Since service connected. Adding regions to be monitored " + geofence.getRegion().getUniqueId());
                startMonitorRegion(geofence.getRegion());

            }

        }

        if ((R1GeofenceSDKManager.getInstance().getR1GeofenceListener()) != null) {
            R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofencesAdded(beaconList);
        }

    }

    @Override
    public void onIBeaconServiceConnect() {

        isBeaconServiceConnected=true;
        logger.info("Beacon:Bluetooth Service Connected");
        // Runs on every connect, but regions already marked as monitored are skipped, so a
        // reconnect does not add them again.
        monitorBeaconList(R1GeofenceManager.getInstance().getBeaconList());
        // Setting up monitor notifier for entry and exit
        mIBeaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                // The region's unique id serves as the geofence id for the name lookup, the queued
                // event, the notification and the listener callback.
                logger.info("Beacon:Enter beacon region "+region.getProximityUuid());
                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition","Enter Fired:",R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName()));
                Location location = null;

                // The last known location is read only while the location client is connected;
                // otherwise the event is queued with a null location and keeps the previous
                // event's coordinates.
                if (R1LocationClient.getInstance().getLocationClient().isConnected()) {
                    location = R1LocationClient.getInstance().getLocationClient().getLastLocation();
                }

                // The event is queued before processRequest so the send that follows can include
                // it.
                R1EventManager.getInstance().addEventToList("Enter",region.getUniqueId(),location);

                R1NetworkManager.getInstance().processRequest();

                R1LocalNotification.getInstance().sendNotification(region.getUniqueId(), "Enter", R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName());

                if ((R1GeofenceSDKManager.getInstance().getR1GeofenceListener()) != null) {
                    R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofenceEntry(R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()));

                }


            }

            @Override
            public void didExitRegion(Region region) {

                // Mirrors the entry handler, with the type "Exit" and the exit callback.
                logger.info("Beacon:Exit from beacon region "+region.getProximityUuid());

                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Transition","Exit Fired:",R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName()));
                Location location = null;

                if (R1LocationClient.getInstance().getLocationClient().isConnected()) {
                    location = R1LocationClient.getInstance().getLocationClient().getLastLocation();
                }
                R1EventManager.getInstance().addEventToList("Exit",region.getUniqueId(),location);
                R1NetworkManager.getInstance().processRequest();

                R1LocalNotification.getInstance().sendNotification(region.getUniqueId(), "Exit", R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName());

                if ((R1GeofenceSDKManager.getInstance().getR1GeofenceListener()) != null) {
                    R1GeofenceSDKManager.getInstance().getR1GeofenceListener().onR1GeofenceExit(R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()));

                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }
        });

    }

    /**
     * Function to set notification scan in background mode
     */
    public void scanInBackgroundMode()
    {

        // Needs initR1BeaconService to have run, since the manager is used here without a null
        // check; the mode changes only when the availability check passes.
        if(mIBeaconManager.checkAvailability())
        {

        mIBeaconManager.setBackgroundMode(mInstance,true);

        }
    }

    /**
     * Function to set notification scan in foreground mode
     */
    public void scanInForegroundMode(){


        // Same precondition and availability check as scanInBackgroundMode, switching scanning
        // back to foreground mode.
        if(mIBeaconManager.checkAvailability())
        {
            mIBeaconManager.setBackgroundMode(mInstance, false);

        }

    }

    /**
     * Unbinds only while bound, so a second call does nothing.
     */
    public void unbindCosumer(){

        if(mIBeaconManager != null && mIBeaconManager.isBound(this))
        {

            mIBeaconManager.unBind(this);

        }

    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {

    }


    /**
     * Function to remove monitor for all the regions
     */
    public void cleanup()
    {
        // Monitored regions are removed while the consumer is still bound, before it is unbound.
        removeAllDevicesFromMonitor();
        unbindCosumer();
    }

    /**
     * Skips the library call when the region is already in the monitored set, but still marks it
     * as monitored.
     */
    private void startMonitorRegion(Region region) {

        try {
            if (!mIBeaconManager.getMonitoredRegions().contains(region)) {
                mIBeaconManager.startMonitoringBeaconsInRegion(region);
            }
            // Marked only once monitoring started, so a failed region is tried again on the next call.
            region.setMonitored(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before initR1BeaconService; a RemoteException from the library is printed and
     * not rethrown.
     */
    void removeAllDevicesFromMonitor() {

        if (mIBeaconManager != null) {

            try {
                mIBeaconManager.removeAllMonitoredRegions();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }


}
