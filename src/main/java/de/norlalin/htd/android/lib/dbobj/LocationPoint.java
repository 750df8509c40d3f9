/*
 * Adds to a place a flag telling whether it stands for the device's current position. Points made
 * from a Location take the localized current-location string as their name.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.location.Location;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;

/**
 * A journey end point; made from a position it stands for the current location.
 */
public class LocationPoint extends LocationEntry {
    private final boolean currentLocation;

    public LocationPoint(int id, String name, double latitude, double longitude) {
        super(id, name, latitude, longitude);
        currentLocation = false;
    }

    public LocationPoint(Location location, int id) {
        super(id, AppHelper.getContext().getString(R.string.aktueller_Ort), location.getLatitude(),
                location.getLongitude());
        currentLocation = true;
    }

    public boolean isCurrentLocation() {
        // This is also true for a point made by the first constructor when its name equals that
        // localized string.
        return currentLocation || name.equals(AppHelper.getContext().getString(R.string.aktueller_Ort));
    }
}
