/*
 * Orders LocationData entries by straight-line distance from a given position, using
 * Location.distanceBetween for every comparison. The caller's list is left unchanged.
 */
package de.rendavia.mticket.common;

import android.location.Location;

import de.rendavia.mticket.model.location.LocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LocationSorter {

    private LocationSorter() {
    }

    /** A sorted copy, nearest to the given position first. */
    public static List<LocationData> sortByDistance(List<LocationData> locations, final Location position) {
        // Sorting a copy keeps the caller's list in its original order.
        List<LocationData> sorted = new ArrayList<>(locations);
        Collections.sort(sorted, new Comparator<LocationData>() {
            @Override
            public int compare(LocationData a, LocationData b) {
                // Distances are recomputed on each comparison rather than cached. Collections.sort
                // is stable, so entries at equal distance keep their input order.
                return Float.compare(distance(a, position), distance(b, position));
            }
        });
        return sorted;
    }

    private static float distance(LocationData data, Location position) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0], so the array needs at
        // least one slot.
        Location.distanceBetween(position.getLatitude(), position.getLongitude(),
                data.getLatitude(), data.getLongitude(), result);
        return result[0];
    }
}
