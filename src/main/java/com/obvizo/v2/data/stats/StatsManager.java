package com.obvizo.v2.data.stats;

import com.valdedex.emitter.R1Emitter;

import java.util.HashMap;

/**
 * The app's analytics: each tracked event is emitted through R1Emitter.
 */
public class StatsManager {

	private static StatsManager sInstance;

	public static synchronized StatsManager getInstance() {
		if (sInstance == null)
			sInstance = new StatsManager();
		return sInstance;
	}

	/** Emits the event "category action" with the params category, action and label. */
	public void trackEvent(String category, String action, String label) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("category", category);
		params.put("action", action);
		params.put("label", label);
		R1Emitter.getInstance().emitEvent(category + " " + action, params);
	}
}
