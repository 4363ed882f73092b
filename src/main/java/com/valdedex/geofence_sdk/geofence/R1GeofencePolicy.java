package com.valdedex.geofence_sdk.geofence;

import org.json.JSONObject;

/**
 * Queue, batch and timer settings for the geofence sdk. The defaults hold until a batch reply
 * carries a "policies" object: {"max_queue_size": int, "max_batch_size": int,
 * "poll_freq": milliseconds, "flush_time": milliseconds}. Missing keys keep their current value.
 */
public class R1GeofencePolicy {

	private static R1GeofencePolicy sInstance;
	private volatile int mMaxQueueSize = 100;
	private volatile int mMaxBatchSize = 20;
	private volatile long mPollFreq = 10 * 60 * 1000;
	private volatile long mFlushTime = 10 * 1000;

	public static synchronized R1GeofencePolicy getInstance() {
		if (sInstance == null)
			sInstance = new R1GeofencePolicy();
		return sInstance;
	}

	private R1GeofencePolicy() {
	}

	public int getMaxQueueSize() {
		return mMaxQueueSize;
	}

	public int getMaxBatchSize() {
		return mMaxBatchSize;
	}

	/**
	 * @return delay in milliseconds before the poll task restarts the location updates
	 */
	public long getPollFreq() {
		return mPollFreq;
	}

	/**
	 * @return delay in milliseconds between the first queued event and the batch post
	 */
	public long getFlushTime() {
		return mFlushTime;
	}

	/**
	 * @param policies - the "policies" object of a batch reply; null keeps the current values
	 */
	public void createPolicyForGeofence(JSONObject policies) {
		if (policies != null) {
			mMaxQueueSize = policies.optInt("max_queue_size", mMaxQueueSize);
			mMaxBatchSize = policies.optInt("max_batch_size", mMaxBatchSize);
			mPollFreq = policies.optLong("poll_freq", mPollFreq);
			mFlushTime = policies.optLong("flush_time", mFlushTime);
		}
	}

	@Override
	public String toString() {
		return "max_queue_size " + mMaxQueueSize + " max_batch_size " + mMaxBatchSize + " poll_freq " + mPollFreq + " flush_time " + mFlushTime;
	}
}
