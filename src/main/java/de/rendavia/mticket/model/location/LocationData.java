package de.rendavia.mticket.model.location;

/**
 * A station or place of the station search.
 */
public class LocationData {

    private String name;
    private double lat;
    private double lon;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }
}
