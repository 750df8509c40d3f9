/*
 * Holds a place's id, name and coordinates and is serializable. The second constructor takes the
 * coordinates from an Android Location and gives the place an empty name.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.location.Location;

import java.io.Serializable;

/**
 * A stop, zone or position: its id, name and coordinates.
 */
public class LocationEntry implements Serializable {
    protected int id;
    protected String name;
    protected double latitude;
    protected double longitude;

    public LocationEntry(int id, String name, double latitude, double longitude) {
        this.id = id;
        // A null name becomes empty, which toString relies on when it calls name.length().
        this.name = name == null ? "" : name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationEntry(Location location, int id) {
        this(id, "", location.getLatitude(), location.getLongitude());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Without a name, the coordinates stand in: 50.1 and 8.6 print as "50.1,8.6".
        return name.length() > 0 ? name : latitude + "," + longitude;
    }
}
