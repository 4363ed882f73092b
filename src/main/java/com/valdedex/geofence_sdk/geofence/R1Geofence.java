package com.valdedex.geofence_sdk.geofence;

import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.valdedex.beacon.Region;

/**
 * This class provides methods which are used for set or get parameters of Geofence or Beacons.
 *
 */
public class R1Geofence {

    /**
     * This field represents the beacon of gms geofence id and assigned in constructor of R1Geofence
     */
    private String mId;

    /**
     * This field represents the geofence of latitude coordinate and assigned in constructor of R1Geofence
     */
    private double mLatitude;

    /**
     * This field represents the geofence of longitude coordinate and assigned in constructor of R1Geofence
     */
    private double mLongitude;

    /**
     * This field represents the geofence of radius and assigned in constructor of R1Geofence
     */
    private float mRadius;

    /**
     * This field represents the geofence of transition type ENTER, EXIT, DWELL etc. and assigned in constructor of R1Geofence
     */
    private int mTransitionType;


    /**
     * This field represents the region type e.g. Geofence, Beacon etc
     */
    private String mType;

    /**
     * This field represents the beacon of com.valdedex.beacon.Region instance and assigned in constructor of R1Geofence
     */
    private Region mRegion;

    private String mName;

    /**
     * A flag that the owning code sets; clone copies it, and it plays no part in equality.
     */
    private boolean dirty;

    private Geofence mGeofence;

    /**
     * This constructor is used for assigning values to its field members
     * @param id represents id of beacons or geofences
     * @param latitude represents latitude of geofence
     * @param longitude represents longitude of geofence
     * @param radius represents radius of geofence
     * @param type represents type of geofence or beacon
     * @param uuid represents uuid of beacon
     * @param minor represents minor value of beacon
     * @param major represents major value of beacon
     * @param name represents name
     */
    public R1Geofence(String id, double latitude, double longitude, float radius, String type,String uuid,String minor,String major,String name) {

        this.mId = id;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        // Every geofence watches both entry and exit; dwell is never requested.
        this.mTransitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        this.mType = type;
        this.mName = name;

        // The type must not be null. For "Beacon", major and minor must parse as integers or a
        // NumberFormatException is thrown.
        if (type.equals("Beacon")) {

            this.mRegion = new Region(mId, uuid, Integer.parseInt(major), Integer.parseInt(minor));
            Log.i("", "RegionCreated " + mRegion.toString());

        }

    }

    public R1Geofence()
    {

    }

    /**
     * The type, transition type and built Geofence are not copied, so a clone has a null type and
     * a transition type of zero. The beacon Region object is shared, not duplicated.
     */
    public R1Geofence clone() {
        R1Geofence clonedGeofence = new R1Geofence();
        clonedGeofence.mId = this.mId;
        clonedGeofence.mLatitude = this.mLatitude;
        clonedGeofence.mLongitude = this.mLongitude;
        clonedGeofence.mName = this.mName;
        clonedGeofence.mRadius = this.mRadius;
        clonedGeofence.mRegion = this.mRegion;
        clonedGeofence.dirty = this.dirty;
        return clonedGeofence;
    }

    /**
     * Class getter method for identification of geofence
     * @return Returns geofence’s identification
     */
    public String getId() {
        return this.mId;
    }

    /**
     * Class getter method for latitude of geofence
     * @return Returns latitude of geofence
     */
    public double getLatitude() {
        return this.mLatitude;
    }

    /**
     * Class getter method for longitude of geofence
     * @return Returns longitude of geofence
     */
    public double getLongitude() {
        return this.mLongitude;
    }

    /**
     * Class getter method for radius of geofence
     * @return Returns radius of geofence
     */
    public float getRadius() {
        return this.mRadius;
    }

    /**
     * Class getter method for transition type of geofence or beacon
     * @return Returns transition type of geofence or beacon
     */
    public int getTransitionType() {
        return this.mTransitionType;
    }

    /**
     * This method builds a geofence with required parameters for adding to google's api
     * @return Geofence object with required parameters to add to google api of geofence
     */
    public Geofence toGeofence() {

        // The geofence never expires. The built object is cached in
        // mGeofence and replaced on every call.
        mGeofence = new Geofence.Builder().setRequestId(this.getId())
                .setTransitionTypes(this.mTransitionType)
                .setCircularRegion(this.getLatitude(), this.getLongitude(), this.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();

        return mGeofence;
    }

    /**
     * Class getter method for region of beacons
     * @return Returns region of beacons
     */
    public Region getRegion() {

        return mRegion;

    }

    /**
     * Class getter method for type of geofence
     * @return Returns type of geofence
     */
    public String getType() {
        return mType;
    }


    /**
     * Class getter method for name of geofence
     * @return Returns name of geofence
     */
    public String getName() {
        return mName;
    }

    /**
     * Identity is the id alone, so two geofences with the same id but different coordinates count
     * as equal in sets and in contains checks.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        R1Geofence other = (R1Geofence) obj;
        if (mId == null) {
            if (other.mId != null)
                return false;
        } else if (!mId.equals(other.mId))
            return false;
        return true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
