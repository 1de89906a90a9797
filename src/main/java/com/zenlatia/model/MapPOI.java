package com.zenlatia.model;

/**
 * A point of interest shown on the map. The location is "lat,long" text, e.g. "48.85,2.35"; it is
 * split once here, so a location without a comma or with a non-numeric part throws at
 * construction.
 */
public class MapPOI {

    private String title;
    private String address;
    private String link;
    private double latitude;
    private double longitude;

    /**
     * A point known only by title and location, with an empty address and link.
     */
    public MapPOI(String title, String location) {
        this(title, location, "", "");
    }

    public MapPOI(String title, String location, String address, String link) {
        this.title = title;
        this.address = address;
        this.link = link;
        String[] coords = location.split(",");
        this.latitude = Double.parseDouble(coords[0].trim());
        this.longitude = Double.parseDouble(coords[1].trim());
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getLink() {
        return link;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
