/*
 * Batches queued SDK events together with a device-info payload, posts them to the geofencing
 * server, and applies the regions and policies it returns. initNetworkManager creates the Volley
 * queue and starts connectivity listening; a reconnect, or any call to processRequest, schedules a
 * one-shot flush after the policy's flush time. The flush task calls emitEvent, and a busy flag
 * checked and set under a shared lock keeps at most one flush in flight until the response or
 * error handler clears it. A successful response with regions also reschedules a one-shot location
 * poll using the policy's poll frequency.
 */
package com.valdedex.geofence_sdk.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1NetworkManager implements R1NetworkChangeListener {

    private static R1NetworkManager sInstance;
    private Context mContext;
    private RequestQueue mRequestQueue;
    private String mAppId;
    /**
     * Each java.util.Timer runs its tasks on its own background thread; clearTimers cancels and
     * nulls both, after which no flushes or polls are scheduled.
     */
    private Timer mFlushTimer = new Timer("FirstTimer");
    private Timer mPollTimer = new Timer();
    static OutputLogger logger = new OutputLogger(R1NetworkManager.class.getSimpleName());
    /**
     * Written from the Volley callbacks and the region-update thread and read under the lock, so
     * volatile keeps each write visible across those threads.
     */
    private volatile boolean isBusyProcessing;
    /**
     * Static lock that makes the busy check and set in processRequest atomic, so two callers
     * cannot both schedule a flush.
     */
    private static Object networkBusy = new Object();
    private static final Integer BAD_REQUEST_CODE = 400;
    private PollTask pollTask;


    private R1NetworkManager() {

    }

    public static synchronized R1NetworkManager getInstance() {

        if (sInstance == null) {
            sInstance = new R1NetworkManager();
        }

        return sInstance;
    }

    /**
     * Must run before any flush: it supplies the context used by getQueue and createDeviceParams,
     * and registers this manager as the connectivity listener.
     */
    public void initNetworkManager(Context context, String appId) {

        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext);
        mAppId = appId;
        R1Connectivity.getInstance().setContext(mContext, this);
        R1Connectivity.getInstance().startListening();
    }

    /**
     * This method should be called when destroying application so that network manager will clean up timers and stop listen network
     */
    public void cleanup() {
        R1Connectivity.getInstance().stopListening();
        clearTimers();
    }

    /**
     * Reuses the existing queue, or builds one from mContext when none exists yet.
     */
    private RequestQueue getQueue() {
        RequestQueue requestQueue;
        if (mRequestQueue != null) {
            requestQueue = getInstance().mRequestQueue;
        } else {
            mRequestQueue = Volley.newRequestQueue(mContext);
            requestQueue = mRequestQueue;
        }
        return requestQueue;
    }


    /**
     * The payload has three keys: device_info from createDeviceParams, application_id, and events
     * from the event manager; a JSONException leaves the object partly filled.
     */
    private JSONObject createPostObject(Context context) {

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("device_info", new JSONObject(createDeviceParams(context)));
            postObject.put("application_id", mAppId);
            postObject.put("events", R1EventManager.getInstance().createJSONArrayFromEventList());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postObject;
    }


    /**
     * Runs on the flush timer's thread with the busy flag already set by processRequest; the
     * response path or the error handler below clears it.
     */
    private void emitEvent() {
        Context context = R1GeofenceSDKManager.getInstance().getApplicationContext();
        final JSONObject postData = createPostObject(context);
        int method = Request.Method.POST;

        // The path is appended directly to the configured base URL, so the base must end with a
        // slash.
        String url = R1PushConfig.getInstance(context).getGeofencingServerUrl() + "api/batch.json";
        try {
            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Server", "Send Events", postData.toString(1)));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(method, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Runs on every successful response, whether or not regions were returned.
                        R1EventManager.getInstance().updateListAfterResponse();
                        R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Server", "200 Server Response", null));
                        final JSONArray geofenceArr = response.optJSONArray("regions");
                        final JSONObject geofencePol = response.optJSONObject("policies");
                        if (geofenceArr != null) {
                            try {
                                R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Server", "Received Geofences" + geofenceArr.length(), response.toString(1)));
                                // Geofence and policy updates run on a separate thread, off the
                                // callback thread. The policy is applied after the regions and
                                // before the poll is rescheduled, so the poll uses the new poll
                                // frequency.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            R1GeofenceManager.getInstance().updateGeofencesFromResponse(geofenceArr);
                                            R1GeofencePolicy.getInstance().createPolicyForGeofence(geofencePol);
                                            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Server", "Received Policies", R1GeofencePolicy.getInstance().toString() + ""));
                                            scheduleLocateTask();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Also after a failed update, so flushing goes on.
                                            isBusyProcessing = false;
                                            processRequest(); // send what is still queued
                                        }

                                    }
                                });
                                t.start();

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            isBusyProcessing = false; // no regions to apply: free for the next flush
                        }


                        // With regions this usually does nothing: the background thread sends
                        // the rest once it has cleared the busy flag.
                        processRequest();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Error", "Server Error", error.getMessage()));
                        // The error path clears the busy flag but does not call processRequest, so
                        // the next flush waits for another trigger, such as a network reconnect.
                        isBusyProcessing = false;

                        // networkResponse is null when no HTTP response arrived, for example on a
                        // timeout, so only real status codes reach checkError.
                        if (error.networkResponse != null) {
                            checkError(error.networkResponse.statusCode);
                        }
                    }
                }
        );
        // Volley settings: a 20 s initial timeout, up to 3 retries and a backoff multiplier of 2,
        // so each timeout grows by twice itself: 20 s, 60 s, 180 s, 540 s.
        req.setRetryPolicy(new DefaultRetryPolicy(20000,
                3,
                2));
        // The tag lets queued requests be cancelled together through RequestQueue.cancelAll.
        req.setTag("Valdedex_request");
        getQueue().add(req);

    }

    private void checkError(int statusCode) {
        // A 400 response turns geofencing off through the SDK manager; other status codes have
        // only been logged by the caller.
        if (statusCode == BAD_REQUEST_CODE) {
            R1GeofenceSDKManager.getInstance().disableGeofencing();
        }
    }


    /**
     * A cancelled java.util.Timer cannot be scheduled again, so both are nulled, and later
     * scheduling checks for null.
     */
    private void clearTimers() {
        if (mPollTimer != null) {
            mPollTimer.cancel();
            mPollTimer = null;
        }
        if (mFlushTimer != null) {
            mFlushTimer.cancel();
            mFlushTimer = null;
        }

    }

    /**
     * Does nothing unless the user is authorized; the previous task and timer are cancelled so
     * that only one poll is pending.
     */
    private void scheduleLocateTask() {
        if (R1GeofenceSDKManager.getInstance().isUserAuthorized()) {
            // if there's already a poll task running, cancel it
            if (pollTask != null) {
                pollTask.cancel();
            }

            pollTask = new PollTask();
            // now set one up with the current values in the Policy
            if (mPollTimer != null) {
                mPollTimer.cancel();
                // A fresh Timer is needed because the old one was just cancelled; schedule with a
                // delay runs the poll once, not periodically.
                mPollTimer = new Timer();
                logger.info("Cancelling the timer and rescheduling the task");
                mPollTimer.schedule(pollTask, R1GeofencePolicy.getInstance().getPollFreq());
            }
        }
    }

    private void triggerFlushTimer() {


        // A new task is created each time because a TimerTask can be scheduled only once; it runs
        // once after the policy's flush time.
        FlushTask emitTask = new FlushTask();
        if (mFlushTimer != null)
            mFlushTimer.schedule(emitTask, R1GeofencePolicy.getInstance().getFlushTime());
    }


    /**
     * Entry point for sending, called on reconnect and after each successful response. It does
     * nothing for an unauthorized user, while a flush is in flight, or when no events are queued.
     */
    public void processRequest() {
        if (R1GeofenceSDKManager.getInstance().isUserAuthorized()) {
            synchronized (networkBusy) {
                logger.info("Is busy processing " + isBusyProcessing + "Events" + R1EventManager.getInstance().hasEventToProcess());
                if (!isBusyProcessing && R1EventManager.getInstance().hasEventToProcess()) {
                    isBusyProcessing = true;
                    triggerFlushTimer();
                }
            }
        }
    }


    /**
     * Keys are fixed server field names; values can be empty strings when the context is null, and
     * mac can be null without the Wi-Fi state permission.
     */
    private Map<String, String> createDeviceParams(Context context) {
        Map<String, String> deviceParams = new HashMap<String, String>();


        String networkOperator = R1DeviceInfo.getNetworkOperator(context);
        String os = R1DeviceInfo.getSDKVersionNumber();
        String mac = R1DeviceInfo.getMacAddress(context);
        String locale = R1DeviceInfo.getLocale();
        String countryCode = R1DeviceInfo.getNetworkCountryIso(context);
        String deviceType = "Android";
        String manufacturer = R1DeviceInfo.getManufacturer();
        String appPackage = R1DeviceInfo.getPackageName(context);
        String density = R1DeviceInfo.getScreenDensity(context);
        String live = String.valueOf(R1GeofenceSDKManager.getInstance().isSDKLive());
        String sdkVersion = "SDK_BUILD_NUMBER_THIS_VERSION_NOT_FROM_BUILD_SERVER";
        String model = R1DeviceInfo.getModel();
        String r1_daid = R1GeofenceSDKManager.getInstance().getGUUID();
        String bluetoothStatus = String.valueOf(R1BeaconManager.getInstance().isBluetoothOn());


        deviceParams.put("mobile_network_code", networkOperator);
        deviceParams.put("operating_system_version", os);
        deviceParams.put("mac", mac);
        deviceParams.put("locale", locale);
        deviceParams.put("mobile_country_code", countryCode);
        deviceParams.put("operating_system", deviceType);
        deviceParams.put("manufacturer", manufacturer);
        deviceParams.put("package", appPackage);
        deviceParams.put("density", density);
        deviceParams.put("live", live);
        deviceParams.put("sdk_build_number", sdkVersion);
        deviceParams.put("hardware_device_model", model);
        deviceParams.put("r1_daid", r1_daid);
        deviceParams.put("bluetooth_status", bluetoothStatus);

        // device_name is added only when both the host package and the configured app id equal
        // these two fixed strings.
        if (mContext.getPackageName().equals("com.valdedex.r1geofencedemo") && R1GeofenceSDKManager.getInstance().getAppId().equals("YOUR_APP_ID")) {
            deviceParams.put("device_name", R1DeviceInfo.getUsersName());
        }


        // The advertising id and its limit-ad-tracking flag are sent when available; otherwise
        // ANDROID_ID is sent as device_id, so one of the two kinds is always present.
        if (R1DeviceInfo.isAdIdImplemented(context)) {
            deviceParams.put("adv_id", R1DeviceInfo.getAdvertisementInfo(context).getId());
            deviceParams.put("opt_out", String.valueOf(R1DeviceInfo.getAdvertisementInfo(context).isLimitAdTrackingEnabled()));

        } else {
            deviceParams.put("device_id", R1DeviceInfo.getDeviceId(context));

        }
        try {
            String pkg = R1DeviceInfo.getPackageName(context);

            deviceParams.put("app_version", R1DeviceInfo.getVersionName(context, pkg));

        } catch (PackageManager.NameNotFoundException e) {
        }


        return deviceParams;
    }


    @Override
    public void onNetworkChange(NetworkInfo networkInfo) {
        // Only a connected network triggers processRequest; a disconnect is only logged.
        if (networkInfo.isConnected()) {

            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("App Events", "Network Connected", networkInfo.toString()));
            processRequest();
        } else {

            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("App Events", "Network Disconnected", networkInfo.toString()));

        }
    }

    /**
     * Run once by the flush timer; it delegates to the singleton's emitEvent, so the request is
     * built on the timer thread.
     */
    private class FlushTask extends TimerTask {

        @Override
        public void run() {
            R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent("Server", "Flush queue", null));
            R1NetworkManager.getInstance().emitEvent();
        }
    }

    /**
     * Static, so it holds no manager reference; it only restarts periodic location updates through
     * the location client.
     */
    private static class PollTask extends TimerTask {

        @Override
        public void run() {

            logger.info("Running Scheduled Task from Poll timer fired ");
            R1LocationClient.getInstance().startPeriodicUpdates();
        }
    }
}
