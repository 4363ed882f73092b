/*
 * Pairs an id with a beacon filter. Lists and maps find a region by id alone, because the filter
 * fields play no part in equality or hashing.
 */
package com.valdedex.beacon;

/**
 * A set of beacons to monitor. A null proximity uuid, major or minor matches any value. Regions
 * are equal when their unique ids are.
 */
public class Region {
	private String uniqueId;
	private String proximityUuid;
	private Integer major;
	private Integer minor;
	private boolean monitored;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public boolean isMonitored() {
		return monitored;
	}

	public void setMonitored(boolean monitored) {
		this.monitored = monitored;
	}

	/**
	 * Each set field must match; for example, a filter of uuid "AB-CD" and major 5 matches a
	 * beacon "ab-cd" with major 5 and minor 9.
	 */
	public boolean matchesBeacon(Beacon beacon) {
		if (proximityUuid != null && !proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
			return false;
		if (major != null && major.intValue() != beacon.getMajor())
			return false;
		return minor == null || minor.intValue() == beacon.getMinor();
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0 and equals only another null id, which keeps hashCode consistent
		// with equals.
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Region))
			return false;
		String otherId = ((Region) obj).uniqueId;
		return uniqueId == null ? otherId == null : uniqueId.equals(otherId);
	}

	@Override
	public String toString() {
		return "id: " + uniqueId + " proximityUuid: " + proximityUuid + " major: " + major + " minor: " + minor;
	}
}
