/*
 * Empty interface with no methods, so implementations share only the type.
 */
package com.valdedex.beacon.client;

public interface BeaconDataFactory {
}
