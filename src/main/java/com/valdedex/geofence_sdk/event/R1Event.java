/*
 * Holds one location or region event as a serializable bean: position, speed, course, altitude,
 * time stamp, region id and event type, plus a flag telling whether the event is part of a batch
 * being sent. The event manager clones the latest event, overwrites its fields, queues the copy,
 * and later removes the copies that carry the flag.
 */
package com.valdedex.geofence_sdk.event;

import java.io.Serializable;

/**
 * This class provides event object used for adding, processing on event list array.
 * Also it contains the getter and setter methods for all the filed parameters of event object.
 *
 */
public class R1Event implements Serializable {

    /**
     * Altitude, course and speed are kept as text; the event manager fills them from numeric
     * location readings through String.valueOf.
     */
    private String mAltitude;
    private String mCourse;
    private double mLatitude;
    private double mLongitude;
    private String mRegionId;
    private String mSpeed;
    private String mTimeStamp;
    private String mType;

    /**
     * Set to true when the event is written into an outgoing JSON batch; events flagged this way
     * are the ones dropped once the response is handled.
     */
    private boolean inRequestQueue;

    /**
     * Copies every field except the type and the request-queue flag, so a copy starts with no type
     * and outside any batch, and callers set the type themselves.
     */
    public R1Event clone() {
        R1Event clonedR1Event = new R1Event();
        clonedR1Event.setAltitude(this.mAltitude);
        clonedR1Event.setCourse(this.mCourse);
        clonedR1Event.setLatitude(this.mLatitude);
        clonedR1Event.setRegionId(this.mRegionId);
        clonedR1Event.setSpeed(this.mSpeed);
        clonedR1Event.setTimeStamp(this.mTimeStamp);
        clonedR1Event.setLongitude(this.mLongitude);
        return  clonedR1Event;
    }

    public String getAltitude() {
        return mAltitude;
    }

    public String getCourse() {
        return mCourse;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public String getSpeed() {
        return mSpeed;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public String getType() {
        return mType;
    }

    public boolean isInRequestQueue() {
        return inRequestQueue;
    }

    public void setAltitude(String mAltitude) {
        this.mAltitude = mAltitude;
    }

    public void setCourse(String mCourse) {
        this.mCourse = mCourse;
    }

    public void setInRequestQueue(boolean inRequestQueue) {
        this.inRequestQueue = inRequestQueue;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setRegionId(String mRegionId) {
        this.mRegionId = mRegionId;
    }

    public void setSpeed(String mSpeed) {
        this.mSpeed = mSpeed;
    }

    public void setTimeStamp(String mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

}
