package com.valdedex.beacon;

/**
 * One iBeacon as read from an advert. Two beacons with the same proximity uuid, major and minor
 * are equal, whatever their signal.
 */
public class Beacon {
	private String proximityUuid;
	private int major;
	private int minor;

	public Beacon(String proximityUuid, int major, int minor) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	@Override
	public int hashCode() {
		return (proximityUuid.hashCode() * 31 + major) * 31 + minor;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Beacon))
			return false;
		Beacon other = (Beacon) obj;
		return proximityUuid.equals(other.proximityUuid) && major == other.major && minor == other.minor;
	}

	@Override
	public String toString() {
		return "proximityUuid: " + proximityUuid + " major: " + major + " minor: " + minor;
	}
}
