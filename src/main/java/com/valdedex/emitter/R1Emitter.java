package com.valdedex.emitter;

import android.content.Context;
import android.util.Log;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.utils.R1PrefStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide analytics emitter. Events are stored in r1_emitter.db and posted in batches to
 * the analytics endpoint by R1ConnectService (action SEND_EVENTS).
 */
public class R1Emitter {

	private static R1Emitter emitter = new R1Emitter();

	private Context applicationContext;
	private String emitterId;
	private String applicationUserId;
	private boolean analyticsEnabled = true;
	private boolean engageEnabled = true;
	private boolean disableAllAdvertisingIds;
	/** Rows being posted. Kept in memory only, so rows whose post a process did not see end are posted again. */
	private final Set<Long> posting = new HashSet<Long>();

	private R1Emitter() {
	}

	public static R1Emitter getInstance() {
		return emitter;
	}

	/**
	 * Keeps the app id and the application context, and readies the tag storage.
	 */
	public void startWithEmitterId(Context context, String emitterId, boolean fromProperties) {
		if (context != null) {
			applicationContext = context.getApplicationContext();
			R1PrefStorage.getInstance().init(applicationContext);
		}
		this.emitterId = emitterId;
	}

	public void emitEvent(String eventName) {
		emitEvent(eventName, null);
	}

	/**
	 * Stores the event while analytics is enabled and asks R1ConnectService to send it.
	 */
	public void emitEvent(String eventName, Map<String, Object> parameters) {
		if (!analyticsEnabled || applicationContext == null) {
			return;
		}
		R1EmitterDbObject event = new R1EmitterDbObject();
		event.eventName = eventName;
		if (parameters != null) {
			event.parameters = new HashMap<String, Object>(parameters);
		}
		event.transactionId = UUID.randomUUID().toString().getBytes();
		event.timeStamp = System.currentTimeMillis();
		event.insertOrUpdate(EmitterDBHelper.getEmitterDBHelper(applicationContext));
		R1ConnectService.startService(applicationContext, "com.valdedex.r1connect.SEND_EVENTS");
	}

	/**
	 * Posts the unsent events as {"device_id":..., "events":[{"event", "transaction_id",
	 * "timestamp", "tries", "params"}]} to [push.server_url]events. On a 2xx reply the rows are
	 * deleted, otherwise each row's tries is counted up and a later send posts it again.
	 */
	public void send() {
		if (applicationContext == null) {
			return;
		}
		final EmitterDBHelper helper = EmitterDBHelper.getEmitterDBHelper(applicationContext);
		final R1EmitterDbObject[] unsent = R1EmitterDbObject.getR1EmitterDBObjects(helper, "is_sent=?",
				new String[] { "0" });
		// Rows still being posted by an overlapping send are left to that send.
		final List<R1EmitterDbObject> events = new ArrayList<R1EmitterDbObject>();
		synchronized (posting) {
			for (int i = 0; unsent != null && i < unsent.length; i++) {
				if (posting.add(unsent[i]._id)) {
					events.add(unsent[i]);
				}
			}
		}
		if (events.isEmpty()) {
			return;
		}
		R1PushConfig config = R1PushConfig.getInstance(applicationContext);
		try {
			JSONArray array = new JSONArray();
			for (R1EmitterDbObject event : events) {
				JSONObject json = new JSONObject();
				json.put("event", event.eventName);
				json.put("transaction_id", new String(event.transactionId));
				json.put("timestamp", event.timeStamp);
				json.put("tries", event.tries);
				if (event.parameters != null) {
					json.put("params", new JSONObject(event.parameters));
				}
				array.put(json);
			}
			JSONObject body = new JSONObject();
			body.put("device_id", config.getIdentifier());
			body.put("events", array);
			Request request = new Request(applicationContext, "POST", config.getServerUrl() + "events");
			request.setEntity(new StringEntity(body.toString(), "UTF-8"));
			RequestQueryHandler.getRequestHandler().send(applicationContext, request,
					new OnRequestFinishListener() {

						@Override
						public void onFinishOk() {
							for (R1EmitterDbObject event : events) {
								event.delete(helper);
							}
							release(events);
						}

						@Override
						public void onFinishError() {
							for (R1EmitterDbObject event : events) {
								event.tries++;
								event.insertOrUpdate(helper);
							}
							release(events);
						}
					});
		} catch (Exception e) {
			Log.e("{R1Emitter}", "events not sent", e);
			release(events);
		}
	}

	private void release(List<R1EmitterDbObject> events) {
		synchronized (posting) {
			for (R1EmitterDbObject event : events) {
				posting.remove(event._id);
			}
		}
	}

	public void setAnalyticsEnabled(boolean analyticsEnabled) {
		this.analyticsEnabled = analyticsEnabled;
	}

	public void setEngageEnabled(boolean engageEnabled) {
		this.engageEnabled = engageEnabled;
	}

	public void disableAllAdvertisingIds(boolean disable) {
		this.disableAllAdvertisingIds = disable;
	}

	public boolean isDisableAllAdvertisingIds() {
		return disableAllAdvertisingIds;
	}

	public String getApplicationUserId() {
		return applicationUserId;
	}
}
