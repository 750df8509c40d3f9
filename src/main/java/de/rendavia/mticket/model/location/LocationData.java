/*
 * Describes a location from the station search, including its coordinates. It can be read as a
 * JSON list through LIST_TYPE or passed between components as a Parcel. Coordinates of exactly 0,0
 * are taken to mean there is no position.
 */
package de.rendavia.mticket.model.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A station or place of the station search.
 */
public class LocationData implements Parcelable {

    /** For reading a JSON list of locations. */
    public static final Type LIST_TYPE = new TypeToken<List<LocationData>>() {
    }.getType();

    private int type;
    private String id;
    private String name;
    private String region;
    private double lat;
    private double lon;

    /**
     * Leaves lat and lon at 0, so hasGeoLocation and isValid are false until a position is set.
     */
    public LocationData() {
    }

    public LocationData(int type, String id, String name, String region, double lat, double lon) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.region = region;
        this.lat = lat;
        this.lon = lon;
    }

    public int getType() {
        return type;
    }

    public String getIdentifier() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    public boolean isValid() {
        // Needs both a name and a position; an empty name still passes, only a null name fails.
        return name != null && hasGeoLocation();
    }

    public boolean hasGeoLocation() {
        // Exactly 0,0 counts as no position. For example, lat 0 with lon 8.5 counts as having one,
        // because only one coordinate needs to be non-zero.
        return lat != 0 || lon != 0;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor below.
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }

    protected LocationData(Parcel in) {
        type = in.readInt();
        id = in.readString();
        name = in.readString();
        region = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
    }

    public static final Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };
}
