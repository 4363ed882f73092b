/*
 * Keeps one process-wide R1Push that counts onStart/onStop calls, queues notification-opened
 * events, and sends changed device, user and app parameters to the server. getInstance stores the
 * application context, runs init once and registers the instance as a parameter-change listener;
 * every change then schedules, after a 2 s debounce, a start of R1ConnectService with the
 * send-parameters action. connect starts a looper thread whose handler refreshes location, checks
 * permissions and may start push registration. updateDataOnServer puts only changed parameters
 * into a JSON body, sends a PUT to devices/<identifier>, and on success marks those parameters
 * unchanged and saves them.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.emitter.utils.Utils;
import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.utils.R1PrefStorage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1Push implements R1PushDBParameter.OnChangeListener {
	
	/**
	 * Eager singleton; getInstance always returns this one object and also locks on it for
	 * first-time setup.
	 */
	private static R1Push r1Push = new R1Push();
	/**
	 * Static, shared by getInstance, connect and startUpdateLocations; getInstance and
	 * startUpdateLocations set it only while it is null, but connect replaces it whenever given a
	 * non-null context.
	 */
	private static Context applicationContext;
	/**
	 * Queue filled by notificationOpenedEvent and drained by sendPendingEvents; created on first
	 * use, so it stays null until a notification is opened.
	 */
	private  List<HashMap<String, Object>> openedEvents;
	/**
	 * Set when a notification is opened with no started activity; it makes the next onStart send
	 * the queued events instead of a fresh "Application Opened", and onStart then clears it.
	 */
	private boolean notificationStart;
	private R1Push(){}
	private Handler handler;
		
	public static R1Push getInstance(Context context) {
		if (applicationContext == null) {
			if (context != null) {
				applicationContext = context.getApplicationContext();
			}

		}
		
		// Any exception from config setup is swallowed here; a null context still ends in the
		// IllegalArgumentException below.
		try {
			R1PushConfig.getInstance(context);
		} catch (Exception e) {
			
		}
		
		if (context == null) {
			throw new IllegalArgumentException("Context can't be null");
		}
		
		// Under the lock, so two threads calling this for the first time at once run init and
		// register the listener only once.
		synchronized (r1Push) {
			if (!r1Push.inited) {
				r1Push.init(context);
				r1Push.inited = true;
				R1PushDBParameter.addChangeListener(r1Push);
			}
		}
		return r1Push;
	}
	
	private void init(Context context) {
		getTags(context);
	}
	public Context getApplicationContext() {
		return applicationContext;
	}
	
	/**
	 * Number of onStart calls not yet matched by onStop; onStop never takes it below zero.
	 */
	private volatile int activitiesCounter;
	/**
	 * Time in ms of the last onStop, or of the first onStart while still 0; onStart compares it
	 * against a 30 s window to tell a new launch from a quick return.
	 */
	private long lastActivityStop;
	private Thread looperThread;
	private String alarm;
	
	private boolean inited;	
	private boolean isConnected;
	
	public boolean isConnected() {
		return isConnected;
	}
	
	 /**
	 * Connect to the push notifications service
	 * @param context Context of application.
	 * */
	public void connect(Context context) {
		if (context != null) {
			applicationContext = context.getApplicationContext();
		}
		// isConnected is only ever set to true in this class, so the setup below runs once and
		// later calls only refresh applicationContext.
		if (!isConnected) {
			// A still-running looper thread is reused; a new one is made only when none exists or
			// the old one has ended.
			if (looperThread == null || !looperThread.isAlive()) {
				looperThread = createThread();
				looperThread.start();
			}
			isConnected = true;
			// Missing permissions are only logged; connect carries on regardless.
			if (!checkPermission("android.permission.INTERNET")) {
				Log.e("{R1Push}", "required permission  android.permission.INTERNET not set");
			}
	
			// GET_ACCOUNTS is reported only on API levels below JELLY_BEAN.
			if (!(checkPermission("android.permission.GET_ACCOUNTS")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Log.e("{R1Push}", "required permission android.permission.GET_ACCOUNTS not set");
			}
			
			// Either coarse or fine location permission is enough to switch location on in
			// preferences and create the LocationHelper.
			boolean locationNotAvailable = true;
			if (checkPermission("android.permission.ACCESS_COARSE_LOCATION")) {
				locationNotAvailable = false;
			}
				
			if (checkPermission("android.permission.ACCESS_FINE_LOCATION")) {
				locationNotAvailable = false;
			}
			if (locationNotAvailable == false) {
				R1PushPreferences.getInstance(context).setLocationEnable(true);
				LocationHelper.getLocationHelper(context);
				
			} 
		
			// Push registration starts only when a sender id is configured and the
			// default_push_false preference is not true; sendParameters uses the same gate.
			if(!TextUtils.isEmpty(R1PushConfig.getInstance(context).getSenderId())) {
				String senderId = R1PushConfig.getInstance(applicationContext)
						.getSenderId();
				if(!TextUtils.isEmpty(senderId)) {
					SharedPreferences pref = applicationContext
							.getSharedPreferences("r1_mobile_connect_prefs",
									Context.MODE_PRIVATE);
					boolean false_default_push = pref
							.getBoolean("com.valdedex.mobileconnect.default_push_false",
									false);
					if(!false_default_push)
						R1PushManager.getInstance().init(context);
				}
			} 	
		}

	}
	/**
	 * The looper thread builds the handler, so the handler stays null until the thread has run;
	 * delay() called before then would throw. Message 1 refreshes the location, first 3 s after
	 * the thread starts.
	 */
	private Thread createThread() {
		return new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Created after Looper.prepare with no Looper argument, so the handler binds to
				// this thread's looper and handleMessage runs on this thread.
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							if (applicationContext != null) {
								updateLocation();
							} else {
								LocationHelper.getLocationHelper(applicationContext).resetUpdateStarted();
							}
						}
					}
					
				};
				handler.sendEmptyMessageDelayed(1, 3000);
				Looper.loop();
			}
		};
	}
	
	/**
	 * Returns false when there is no application context, package manager or package name, or the
	 * permission is null, so every check fails before a context is known.
	 */
	private boolean checkPermission(String permission) {
		boolean result = false;
		if (applicationContext != null) {
			String packageName = applicationContext.getPackageName();
			PackageManager pm = applicationContext.getPackageManager();
			if (pm != null && packageName != null && permission != null) {
				result = pm.checkPermission(
						permission, packageName) == PackageManager.PERMISSION_GRANTED;
			}
		}
		return result;
	}
	/**
	 * Starts true and is not changed in this class; it gates all of onStart's connect and service
	 * work and the background-location test in onStop.
	 */
	private boolean r1PushAvailable = true;
	private R1PushDBParameter tagsParameter;
	
	/**
	 * Send changed device parameters to the server. 
	 * Parameters which are sent: 
	 * <ul>
	 * <li>push notification tokens</li>
	 * <li>device</li>
	 * <li>geolocation data</li>
	 * <li>advertising Id (if available)</li>
	 * <li>app info</li>
	 * <li>user Id</li>
	 * <li>tags</li>
	 * </ul>
	 * @param context Application context
	 */
	public void sendParameters(Context context) {
		// With no stored registration id and Play Services available, registration is started
		// instead of a send; otherwise, including when Play Services are missing, the stored
		// parameters are sent right away.
		String senderId = R1PushConfig.getInstance(context)
				.getSenderId();
		if (!TextUtils.isEmpty(senderId)) {
			SharedPreferences pref = applicationContext
					.getSharedPreferences("r1_mobile_connect_prefs",
							Context.MODE_PRIVATE);
			boolean false_default_push = pref
					.getBoolean("com.valdedex.mobileconnect.default_push_false",
							false);
			if(!false_default_push) {
				String regID = R1PushConfig.getInstance(context).getGCMRegistationId();
				if (TextUtils.isEmpty(regID) && Utils.checkPlayServices(context)) {
					R1PushManager.getInstance().init(context);
				}
				else {
					updateDataOnServer(context);
				}
			}
		}
	}
	
	
	@SuppressWarnings("static-access")
	private static void updateDataOnServer(Context context) {
		if (context != null) {
			final Context applicationContext = context.getApplicationContext();
			R1PushDBHelper dbHelper = R1PushDBHelper
					.getDBHelper(applicationContext);
			// Keyed by parameter name and holding every parameter put in the body; final because
			// the success callback reads it after the request finishes.
			final Map<String, R1PushDBParameter> parametersMap = new HashMap<String, R1PushDBParameter>();
			String identifier = R1PushConfig.getInstance(context)
					.getIdentifier();
			// Nothing is sent without a device identifier; the URL is the server URL plus
			// "devices/" plus the identifier with no separator added, so a server URL ending in
			// "/" gives .../devices/<id>.
			if (!TextUtils.isEmpty(identifier)) {
				String url = R1PushConfig.getInstance(context).getServerUrl() + "devices/" + identifier
						+ "";

				final Request request = new Request(applicationContext, "PUT",
						url);
				String language = null;
				String country = null;
				Locale locale = Locale.getDefault();
				if (locale != null) {
					language = locale.getLanguage();
					country = locale.getCountry();
				}
				JSONObject jsonObject = new JSONObject();
				// Turns true once any top-level field or any non-empty nested object is added; a
				// body with nothing changed is never sent.
				boolean requestNotEmpty = false;
				R1PushDBParameter parameter;
				try {
					parameter = Utils.getParameter(dbHelper, null, "ptype", "gcm");
					if (parameter != null && parameter.isChanged()) {
						jsonObject
								.put("ptype", parameter.getParameterValue());
						parametersMap.put(parameter.getParameterName(),
								parameter);
						requestNotEmpty = true;
					}

					R1PushDBParameter osParam = Utils.getParameter(dbHelper, null, "os", "Android");
					if (osParam != null && osParam.isChanged()) {
						jsonObject.put("os", osParam.getParameterValue());
						parametersMap.put(osParam.getParameterName(), osParam);
						requestNotEmpty = true;
					}
					JSONObject deviceJsonObject = new JSONObject();
					// Device fields go into a nested "device" object, attached only when at least
					// one of them was added.
					boolean deviceNotEmpty = false;
					R1PushDBParameter modelParam = Utils.getParameter(dbHelper, null, "model", android.os.Build.MODEL);
					if (osParam != null && osParam.isChanged()) {
						deviceJsonObject.put("model", modelParam.getParameterValue());
						parametersMap.put(modelParam.getParameterName(), modelParam);
						deviceNotEmpty = true;
					}
					
					R1PushDBParameter pushStatus = Utils.getParameter(dbHelper, null, "push_enabled", null);
					if (pushStatus != null && pushStatus.isChanged() && pushStatus.getParameterValue() != null){

						String pushStatusString = pushStatus.getParameterValue().trim();
						// Only "true", "false" or "system" (trimmed, any case) are sent: with Play
						// Services false maps to disabled "api", true to disabled false and system
						// to "system"; without Play Services every one is sent as "system". Any
						// other value is neither sent nor marked.
						if ("true".equalsIgnoreCase(pushStatusString) || "false".equalsIgnoreCase(pushStatusString) || "system".equalsIgnoreCase(pushStatusString)) {
							if(Utils.checkPlayServices(applicationContext)) {
								if ("false".equalsIgnoreCase(pushStatusString)) {
									jsonObject.put("disabled","api");
								} else if("true".equalsIgnoreCase(pushStatusString)) {
									jsonObject.put("disabled",false);
								}
								else
									jsonObject.put("disabled", "system");
							}
							else
								jsonObject.put("disabled", "system");

							parametersMap.put(pushStatus.getParameterName(), pushStatus);
							requestNotEmpty = true;
						}
					}
					// Build version
					R1PushDBParameter osVerParam = Utils.getParameter(dbHelper, null, "os_ver", String.valueOf(Build.VERSION.SDK_INT));
					if (osVerParam != null && osVerParam.isChanged()) {
						deviceJsonObject.put("os_ver", osVerParam.getParameterValue());
						parametersMap.put(osVerParam.getParameterName(), osVerParam);
						deviceNotEmpty = true;
					}
					String advId = R1ConnectIdHelper.getAdvId(applicationContext);
					String aid = R1ConnectIdHelper.getAid(applicationContext);
					
					// The advertising id is compared with the stored value, not via isChanged;
					// advId wins and aid is used only when advId is null, e.g. advId null and aid
					// "x" differing from the stored id sends id "x".
					if (!R1Emitter.getInstance().isDisableAllAdvertisingIds()){
						R1PushDBParameter advertiserIdParam = Utils.getParameter(dbHelper, null, "advertiser_id");
						if (advertiserIdParam != null) {
							if (advId != null) {
								if (!advId.equals(advertiserIdParam.getParameterValue())) {
									deviceJsonObject.put("id", advId);
									advertiserIdParam.setParameterValue(advId);
									parametersMap.put(advertiserIdParam.getParameterName(),
											advertiserIdParam);
									deviceNotEmpty = true;
								}
							} else if (aid != null) {
								if (!aid.equals(advertiserIdParam.getParameterValue())) {
									deviceJsonObject.put("id", aid);
									advertiserIdParam.setParameterValue(aid);
									parametersMap.put(advertiserIdParam.getParameterName(),
											advertiserIdParam);
									deviceNotEmpty = true;
								}
							}
						}
					}
					// The opt-out flag is compared as the text "true" or "false" with the stored
					// value, so it is sent whenever the two differ.
					boolean idOptOut = R1ConnectIdHelper.getOptOut(applicationContext);
					R1PushDBParameter limitTrackingParam = Utils.getParameter(dbHelper,null,"limit_tracking");
					if (limitTrackingParam != null){
						if (!String.valueOf(idOptOut).equals(limitTrackingParam.getParameterValue())) {
							deviceJsonObject.put("ad_opt_out", idOptOut);
							limitTrackingParam.setParameterValue(String.valueOf(idOptOut));
							parametersMap.put(limitTrackingParam.getParameterName(),limitTrackingParam);
							deviceNotEmpty = true;
						}
					}
					if (language != null && language.length() > 0) {
						R1PushDBParameter langParam = Utils.getParameter(
								dbHelper, null, "language", language);
						if (langParam != null && langParam.isChanged()) {
							if (!TextUtils.isEmpty(langParam.getParameterName())) {
								deviceJsonObject.put("lang", langParam.getParameterValue());
								parametersMap.put(langParam.getParameterName(),
										langParam);
								deviceNotEmpty = true;
							}
						}
					}
					if (country != null && country.length() > 0) {
						R1PushDBParameter countryParam = Utils.getParameter(
								dbHelper, null, "country", country);
						if (countryParam != null && countryParam.isChanged()) {
							if (!TextUtils.isEmpty(countryParam
									.getParameterName())) {
								deviceJsonObject.put("country",
										countryParam.getParameterValue());
								parametersMap.put(
										countryParam.getParameterName(),
										countryParam);
								deviceNotEmpty = true;
							}
						}
					}
					R1PushDBParameter pushIdParam = Utils.getParameter(dbHelper, null,
							"push_id", R1PushConfig.getInstance(context).getGCMRegistationId());
					if (pushIdParam != null && pushIdParam.isChanged()) {
						if (!TextUtils.isEmpty(pushIdParam.getParameterName())) {
							// An empty registration id is only logged and left out, so push_id
							// stays changed and is tried again next time.
							if (TextUtils.isEmpty(pushIdParam.getParameterValue())) {
								Log.e("{R1Emitter}", "R1Connect: Not set registration id");
							} else {
								jsonObject.put("push_id", pushIdParam.getParameterValue());
								parametersMap.put(pushIdParam.getParameterName(),
										pushIdParam);
								requestNotEmpty = true;
							}
						}
					}
					// tags
					R1PushDBParameter tagsParam = Utils.getParameter(dbHelper, null, "tags", "");
					if(tagsParam!=null&&tagsParam.isChanged()){
						String value = tagsParam.getParameterValue();
						JSONArray tagsJSONArray = new JSONArray();
						if(value!=null){
							// Tags are stored as comma-separated text; empty pieces are dropped,
							// so "a,,b" becomes ["a","b"], and a changed null value still sends an
							// empty array.
							String[] array = value.split(",");
							for(String sTag:array)
								if(!TextUtils.isEmpty(sTag))
									tagsJSONArray.put(sTag);
						}
						jsonObject.put("tags", tagsJSONArray);
						parametersMap.put(tagsParam.getParameterName(), tagsParam);
						requestNotEmpty = true;
					}
					
					if (deviceNotEmpty) {
						jsonObject.put("device", deviceJsonObject);
						requestNotEmpty = true;

					}
					// Zone plus DST offset in ms divided by 3,600,000 gives hours, e.g. UTC+5:30
					// gives 19800000 / 3600000 = 5.5.
					float timeZone = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar
							.getInstance().get(Calendar.DST_OFFSET))
							/ (3600.0f * 1000.0f);

					R1PushDBParameter timeZoneParam = Utils.getParameter(
							dbHelper, null, "timezone", "" + timeZone);
					if (timeZoneParam != null && timeZoneParam.isChanged()) {
						// If the stored text parses neither as a float nor as an int, tz stays 0
						// and 0 is sent.
						float tz = 0;
						try {
							tz = Float.parseFloat(timeZoneParam
									.getParameterValue());
						} catch (NumberFormatException e) {
							try {
								tz = new Integer(
										Integer.parseInt(timeZoneParam
												.getParameterValue()))
										.floatValue();
							} catch (NumberFormatException e1) {

							}
						}

						jsonObject.put("tz", tz);
						
						parametersMap.put(timeZoneParam.getParameterName(),
								timeZoneParam);
						requestNotEmpty = true;

					}
					JSONObject userJsonObject = new JSONObject();
					boolean userNotEmpty = false;
				
				
					R1PushDBParameter userIdParam = Utils.getParameter(dbHelper, null, "user_id",null);
					
					String newApplicationUserId = R1Emitter.getInstance()
							.getApplicationUserId();
					String oldApplicationUserId = null;
					
					if(userIdParam!=null)
						oldApplicationUserId = userIdParam.getParameterValue();
					// Utils.getParameter makes a new user_id parameter when none is stored, so
					// userIdParam is never null here.
					if (!TextUtils.isEmpty(newApplicationUserId)
							&& !newApplicationUserId
									.equals(oldApplicationUserId)) {
						userIdParam.setParameterValue(newApplicationUserId);
						userJsonObject.put("user_id", userIdParam.getParameterValue());
						parametersMap.put(userIdParam.getParameterName(),
								userIdParam);
						userNotEmpty = true;
					}
					
					R1PushDBParameter geoLocationParam = Utils.getParameter(
							dbHelper, null,
							"location", null);
					if (geoLocationParam != null && geoLocationParam.isChanged()
							&& !TextUtils.isEmpty(geoLocationParam.getParameterValue())) {

						String location = geoLocationParam
								.getParameterValue();
						// Stored as "lon,lat" text and needs exactly two pieces, e.g. "13.4,52.5"
						// becomes loc [13.4, 52.5]; a piece that fails to parse is left at 0, so
						// the zero check below skips the whole location.
						String[] splittedCurrentLocation = location
								.split(",");
						if (splittedCurrentLocation.length == 2) {
							JSONArray geoLocationArray = new JSONArray();
							double lon = 0;
							try {
								lon = Double
										.parseDouble(splittedCurrentLocation[0]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							double lat = 0;
							try {
								lat = Double
										.parseDouble(splittedCurrentLocation[1]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							// zero coordinates are treated as unknown and not sent
							if (Double.compare(lon, 0) != 0
									&& Double.compare(lat, 0) != 0) {
								geoLocationArray
										.put(lon);
								geoLocationArray
										.put(lat);

								userJsonObject.put("loc",
										geoLocationArray);
								parametersMap.put(
										geoLocationParam
												.getParameterName(),
										geoLocationParam);
								userNotEmpty = true;
							}

						}
					}
					
					if(userNotEmpty){
						jsonObject.put("user", userJsonObject);
						requestNotEmpty = true;
					}
					JSONObject appJsonObject = new JSONObject();
					boolean appNotEmpty = false;
					// If reading the package name throws, the bundle id stays null; it is stored
					// under the parameter name bunble_id and sent as bundle_id.
					String bundleId = null;
					try{
						bundleId = applicationContext
								.getApplicationInfo().packageName;
	
					}
					catch(Exception e){
						
					}
					R1PushDBParameter bundleIdParam = Utils.getParameter(dbHelper, null,
							"bunble_id", bundleId);
					if (bundleIdParam != null && bundleIdParam.isChanged()) {
						appJsonObject.put("bundle_id", bundleIdParam.getParameterValue());
						parametersMap.put(bundleIdParam.getParameterName(), bundleIdParam);
						appNotEmpty = true;
					}
					R1PushDBParameter sdkVerParam = Utils.getParameter(dbHelper, null, "sdk_ver");
					// Sent when marked changed or when the stored value is not "2.3.0", after
					// which the parameter holds "2.3.0".
					if (sdkVerParam != null) {
						// The SDK version is saved as unchanged only after a 2xx reply, with the
						// other sent parameters, so a failed send retries it.
						if(sdkVerParam.isChanged() || !"2.3.0".equals(sdkVerParam.getParameterValue())) {
							
							appJsonObject.put("sdk_ver", "2.3.0");
							sdkVerParam.setParameterValue("2.3.0");
							parametersMap.put(sdkVerParam.getParameterName(), sdkVerParam);
							appNotEmpty = true;
						}											
					}
				
					if(appNotEmpty){
						jsonObject.put("app", appJsonObject);
						requestNotEmpty = true;
					}
					
					// The body is first built as UTF-8; if that throws a RuntimeException it is
					// built again with the default charset, and the request goes out only if one
					// attempt succeeds.
					boolean requestIsReady = true;
					
					try {
						request.setEntity(new StringEntity(jsonObject
								.toString(), "UTF-8"));
					} catch (RuntimeException e1) {
						requestIsReady = false;
						try {
							request.setEntity(new StringEntity(jsonObject
									.toString()));
							requestIsReady = true;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					if (requestIsReady && requestNotEmpty) {
						RequestQueryHandler.getRequestHandler().send(
								applicationContext, request,
								new OnRequestFinishListener() {

									@Override
									public void onFinishOk() {
										// Each sent parameter is marked unchanged and written
										// back, so the next call skips it until it changes again;
										// onFinishError does nothing, leaving them changed for a
										// retry.
										Collection<R1PushDBParameter> values = parametersMap.values();
										if (values != null) {
											Iterator<R1PushDBParameter> iterator = values.iterator();
											if (iterator != null) {
												while(iterator.hasNext()) {
													R1PushDBParameter next = iterator.next();
													next.setChanged(false);
													next.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
												}
											}
										}
										
									}

									@Override
									public void onFinishError() {

									}
								});

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}
	
	/**
	 * A start more than 30 s after the last stop and not caused by a notification counts as a new
	 * launch: with no started activity it emits "Application Opened", and on the very first start
	 * it stamps lastActivityStop. Otherwise queued events are sent, e.g. a stop at t and a start
	 * at t+10 s only sends pending events.
	 */
	public void onStart() {
		boolean first = false;
		if(System.currentTimeMillis() - lastActivityStop > 30*1000) {
			first = true;
		}
		if(!notificationStart && first) {
			if(activitiesCounter == 0)
				openedEvent();
			if(lastActivityStop == 0)
				lastActivityStop = System.currentTimeMillis();
		} else {
			sendPendingEvents();
		}
		
		alarm = null;
		// Each start connects if needed, counts the activity, clears notificationStart, starts the
		// location service and asks R1ConnectService to send parameters.
		if (r1PushAvailable) {
			if (!isConnected)
				connect(applicationContext);
			activitiesCounter++;
			if(notificationStart)
				notificationStart = false;
			LocationService.startService(applicationContext);
			
						
			R1ConnectService.startService(applicationContext, EMIT_SEND_PARAMETERS);
			
		}
	}
	public void onStop() {

		// The location service stops only when the last started activity stops and background
		// location or r1PushAvailable is off.
		if (activitiesCounter > 0) {
			activitiesCounter--;
		}
		lastActivityStop = System.currentTimeMillis();
		if (!(LocationPreferences.getLocationPreferences(applicationContext)
				.isBackgroundEnabled() && r1PushAvailable)) {

			if (activitiesCounter == 0) {
				LocationService.stopService(applicationContext);
			}
		}

	}
	
	public void delay(Runnable runnable, int timeout) {
		// Runs the runnable on the looper thread after timeout milliseconds.
		handler.postDelayed(runnable, timeout);
	}
	
	private void updateLocation() {
		LocationHelper.getLocationHelper(applicationContext).updateLocation();
	}
	
	private final static String EMIT_SEND_PARAMETERS = "com.valdedex.r1connect.SEND_PARAMETERS";
	private ScheduledFuture<?> scheduled;
	private ScheduledExecutorService executor = Executors
			.newScheduledThreadPool(1);
	private HashSet<String> tags;
	
	@Override
	public void onParameterChanged(long id, String parameterName,
			String newParameterValue) {
		// Debounce: each change cancels the pending task without interrupting it and schedules a
		// new one 2 s out, so changes at 0, 1 and 1.5 s lead to one service start at 3.5 s.
		if (scheduled != null) {
			scheduled.cancel(false);
		}
		scheduled = executor.schedule(new Runnable() {
			
			@Override
			public void run() {
				R1ConnectService.startService(applicationContext, EMIT_SEND_PARAMETERS);
			}
		}, 2, TimeUnit.SECONDS);
		
	}
	
	public String[] getTags(Context context){
		// Tags are read from the database only once and cached; later calls return a fresh array
		// of the cache whatever context is passed. The HashSet drops duplicates and order, so
		// "a,b,a" gives two tags.
		if(tags==null){
			tagsParameter = R1PushDBParameter.getMobileConnectDBParameter(
					R1PushDBHelper.getDBHelper(context), "parameter_name=?",
					new String[] { "tags" }, -1);
			if(tagsParameter==null){
				tagsParameter = new R1PushDBParameter();
				tagsParameter
						.setParameterName("tags");
			}
			if(!TextUtils.isEmpty(tagsParameter.getParameterValue())){
				String[] array = tagsParameter.getParameterValue().split(",");
				tags = new HashSet<String>(Arrays.asList(array));
			}
			else{
				tags = new HashSet<String>();
			}
		}
		String[] result = new String[tags.size()];
		tags.toArray(result);
		return result;
	}
	
	public void notificationOpenedEvent(Intent intent) {
		// Queued only while no activity is started; the alert text is passed through Utils.md5 and
		// stored under "push", and notificationStart makes the next onStart send the queue.
		if(activitiesCounter==0){
		String alert = intent.getStringExtra("alert");
		if(!TextUtils.isEmpty(alert)){
			notificationStart = true;
			HashMap<String, Object> extraParams = new HashMap<String, Object>();
			alert = Utils.md5(alert);
			if (!TextUtils.isEmpty(alert)) {
				extraParams.put("push", alert);
				if (openedEvents == null) {
					openedEvents = new ArrayList<HashMap<String,Object>>();
				}
				synchronized (R1Push.this) {
					openedEvents.add(extraParams);
				}
			}
		}
		}
	}
	
	public void openedEvent() {
		// The last launch time is stored before the event is emitted.
		R1PrefStorage.getInstance().storeTag("last_launch_time", R1Utils.getFormattedTime());
		R1Emitter.getInstance().emitEvent("Application Opened");
	}
	public void startUpdateLocations(Context context) {
		if (applicationContext == null) {
			if (context != null) {
				applicationContext = context.getApplicationContext();
			}

		}
		if (looperThread == null || !looperThread.isAlive()) {
			looperThread = createThread();
			looperThread.start();
		}
		// An existing handler gets a location refresh 1 s out; a thread started just above may not
		// have built its handler yet, leaving only its own 3 s refresh.
		if(handler != null) {
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	/**
	 * The loop and the clear hold the lock that add uses, so an event added meanwhile waits and
	 * is sent the next time.
	 */
	public void sendPendingEvents() {
		if (openedEvents != null) {
			synchronized (R1Push.this) {
				for (HashMap<String, Object> extra : openedEvents) {
					R1Emitter.getInstance().emitEvent("Application Opened", extra);
				}
				openedEvents.clear();
			}

		}
	}
}
