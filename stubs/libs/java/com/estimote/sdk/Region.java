/* Stand-in for the Estimote beacon SDK, which no registry serves: a beacon region, as the app names it. */
package com.estimote.sdk;

/**
 * The beacons to range: one proximity UUID, and a major and minor that match every value when
 * null.
 */
public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Whether a beacon belongs to this region. The UUID is compared without case; a null UUID
     * matches every beacon.
     */
    boolean matches(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (major == null || major.intValue() == beacon.getMajor())
                && (minor == null || minor.intValue() == beacon.getMinor());
    }
}
