/*
 * Keeps one process-wide queue of events and turns its front into JSON batches for sending. Each
 * new event is cloned from the most recently added one, so fields a caller does not supply carry
 * over from it. Sending is a two-step cycle: createJSONArrayFromEventList flags the events it
 * serialises, and updateListAfterResponse then drops every flagged event. All list access is
 * synchronized on the list itself.
 */
package com.valdedex.geofence_sdk.event;

import android.location.Location;

import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.log.OutputLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for handling operations of event list which includes add, update and create JSON Array from event list.
 *
 */
public class R1EventManager {

    public OutputLogger logger = new OutputLogger(this.getClass().getName());

    /**
     * Singleton instance of R1 Event Manager
     */
    private static R1EventManager sInstance;
    /**
     * List of R1 Events
     */
    private ArrayList<R1Event> mR1EventList;
    /**
     * R1 Event
     */
    private volatile R1Event mR1CurrentEvent;

    private R1EventManager() {
        // Private constructor so instances are obtained through getInstance()
        mR1EventList = new ArrayList<>();
        // Starts as an empty event, so the first clone has null strings and zero coordinates.
        mR1CurrentEvent = new R1Event();

    }

    public static synchronized R1EventManager getInstance() {
        if (sInstance == null) {
            sInstance = new R1EventManager();
        }

        return sInstance;
    }

    /**
     * Builds an event of the given type from a copy of the last added event; the region id is
     * always carried over, and with a null location the position, speed, course and altitude
     * repeat the previous event's values. A null type logs an error and queues nothing.
     */
    public void addEventToList(String eventType, Location location) {

        if (eventType != null) {

            R1Event eventToAdd = mR1CurrentEvent.clone();
            eventToAdd.setType(eventType);

            if (location != null) {
                eventToAdd.setLatitude(location.getLatitude());
                eventToAdd.setLongitude(location.getLongitude());
                eventToAdd.setSpeed(String.valueOf(location.getSpeed()));
                eventToAdd.setTimeStamp(R1Utils.getFormattedTime());
                eventToAdd.setCourse(String.valueOf(location.getBearing()));
                eventToAdd.setAltitude(String.valueOf(location.getAltitude()));
            }

            // Every queued event gets a time stamp here, whether or not a location was given.
            eventToAdd.setTimeStamp(R1Utils.getFormattedTime());
            addR1Event(eventToAdd);

        } else {
            logger.error("Event not added to the list");
        }
    }

    /**
     * Same as the two-argument form but also sets the region id; a null type or region id logs an
     * error and queues nothing.
     */
    public void addEventToList(String eventType, String regionId, Location location) {

        if (eventType != null && regionId != null) {

            R1Event eventToAdd = mR1CurrentEvent.clone();
            eventToAdd.setType(eventType);
            eventToAdd.setRegionId(regionId);

            if (location != null) {
                eventToAdd.setLatitude(location.getLatitude());
                eventToAdd.setLongitude(location.getLongitude());
                eventToAdd.setSpeed(String.valueOf(location.getSpeed()));
                eventToAdd.setTimeStamp(R1Utils.getFormattedTime());
                eventToAdd.setCourse(String.valueOf(location.getBearing()));
                eventToAdd.setAltitude(String.valueOf(location.getAltitude()));
            }

            eventToAdd.setTimeStamp(R1Utils.getFormattedTime());
            addR1Event(eventToAdd);

        } else {
            logger.error("Event not added to the list");
        }
    }

    /**
     * Trims at most one entry per call before appending: with a maximum of 50, a list of 51 loses
     * its oldest event and grows back to 51. The appended event also becomes the template for the
     * next clone.
     */
    public void addR1Event(R1Event event) {

        synchronized (mR1EventList) {
            if (mR1EventList.size() > R1GeofencePolicy.getInstance().getMaxQueueSize()) {
                logger.debug("R1 Location queue is full. Deleting the first location object");
                mR1EventList.remove(0);
            }
            this.mR1CurrentEvent = event;
            mR1EventList.add(event);
        }
    }

    public JSONArray createJSONArrayFromEventList() {

        JSONObject jsonObj;
        JSONArray jsonArray = new JSONArray();

        // Limit the array to the policy's maximum batch size
        synchronized (mR1EventList) {

            // Takes events from the front, oldest first: with 7 queued and a batch size of 5,
            // events 0 to 4 are serialised and flagged while 5 and 6 wait for a later batch.
            int size = Math.min(mR1EventList.size(), R1GeofencePolicy.getInstance().getMaxBatchSize());

            for (int i = 0; i < size; i++) {
                mR1EventList.get(i).setInRequestQueue(true);
                jsonObj = new JSONObject();
                try {
                    jsonObj.put("course", mR1EventList.get(i).getCourse());
                    jsonObj.put("type", mR1EventList.get(i).getType());
                    jsonObj.put("happened_at", mR1EventList.get(i).getTimeStamp());
                    jsonObj.put("altitude", mR1EventList.get(i).getAltitude());
                    jsonObj.put("speed", mR1EventList.get(i).getSpeed());
                    jsonObj.put("lat", mR1EventList.get(i).getLatitude());
                    jsonObj.put("lng", mR1EventList.get(i).getLongitude());
                    jsonObj.put("region_id", mR1EventList.get(i).getRegionId());

                } catch (JSONException e) {
                    // If a put fails, the partly filled object is still added to the array below.
                    e.printStackTrace();
                }

                jsonArray.put(jsonObj);
            }
        }

        return jsonArray;
    }

    /**
     * True while any event is queued, including events already flagged and awaiting a response.
     */
    public boolean hasEventToProcess() {
        synchronized (mR1EventList) {
            if (mR1EventList.isEmpty()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Removes every event flagged by createJSONArrayFromEventList; events added after that call
     * are unflagged and stay for the next batch.
     */
    public void updateListAfterResponse() {

        synchronized (mR1EventList) {

            Iterator<R1Event> iter = mR1EventList.iterator();

            while (iter.hasNext()) {
                R1Event event = iter.next();
                if (event != null) {
                    if (event.isInRequestQueue()) {
                        iter.remove();
                    }
                }
            }
        }
    }

}
