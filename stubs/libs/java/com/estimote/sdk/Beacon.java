/* Stand-in for the Estimote beacon SDK, which no registry serves: a beacon seen by ranging. The host that plays the radio builds these and hands them to BeaconManager. */
package com.estimote.sdk;

/**
 * One beacon: its proximity UUID, major and minor.
 */
public class Beacon {

    private final String proximityUUID;
    private final int major;
    private final int minor;

    public Beacon(String proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
