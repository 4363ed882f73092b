/*
 * Pairs a callback fixed at construction with a mutable set of beacons that callers add to, read
 * and clear.
 */
package com.valdedex.beacon.service;

import com.valdedex.beacon.Beacon;

import java.util.HashSet;
import java.util.Set;

public class RangeState {
    private Callback callback;
    /**
     * A HashSet, so adding a beacon equal to one already held leaves the set unchanged.
     */
    private Set<Beacon> beacons = new HashSet<Beacon>();

    public RangeState(Callback newCallback) {
        callback = newCallback;
    }

    public Callback getCallback() {
        return callback;
    }

    public void clearBeacons() {
        beacons.clear();
    }

    /**
     * Returns the live set rather than a copy, so changes through it show up here.
     */
    public Set<Beacon> getBeacons() {
        return beacons;
    }

    public void addBeacon(Beacon beacon) {
        beacons.add(beacon);
    }
}
