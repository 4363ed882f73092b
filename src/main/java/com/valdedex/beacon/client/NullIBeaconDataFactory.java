/*
 * Empty implementation of BeaconDataFactory that adds no behavior or state.
 */
package com.valdedex.beacon.client;

public class NullIBeaconDataFactory implements BeaconDataFactory {
}
