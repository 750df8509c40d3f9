/*
 * Holds a shop location's type, identifier, name, region and optional geographic position, and
 * exposes them through the RenteRoMobileShopLocation getters. An instance is built from a
 * LocationData record, by copying another location, or from a Parcel. Parcelling writes and reads
 * the fields in one fixed order, with the position written last. A missing position stays null on
 * every path, so callers of getTMSGeoLocation must handle null.
 */
package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.location.LocationData;

public final class MobileShopLocation implements Parcelable, RenteRoMobileShopLocation {

    private int mType;
    private String mIdentifier;
    private String mName;
    private String mRegion;
    private Location mGeoLocation;

    public MobileShopLocation(LocationData locationData) {
        mType = locationData.getType();
        mIdentifier = locationData.getIdentifier();
        mName = locationData.getName();
        mRegion = locationData.getRegion();

        // A Location is built only when the record reports a position. Otherwise the position
        // stays null rather than being filled with zero coordinates.
        if (locationData.hasGeoLocation()) {
            // The provider string is only a label on the Location; latitude and longitude are the
            // only values copied from the record.
            Location geoLocation = new Location("mobileshop");
            geoLocation.setLatitude(locationData.getLatitude());
            geoLocation.setLongitude(locationData.getLongitude());

            mGeoLocation = geoLocation;
        } else {
            mGeoLocation = null;
        }
    }

    public MobileShopLocation(RenteRoMobileShopLocation location) {
        mType = location.getTMSType();
        mIdentifier = location.getTMSIdentifier();
        mName = location.getTMSName();
        mRegion = location.getTMSRegion();

        Location geoLocation = location.getTMSGeoLocation();
        if (geoLocation != null) {
            // Uses the Location copy constructor instead of sharing the reference, so later
            // changes to the source location's position do not alter this instance.
            mGeoLocation = new Location(geoLocation);
        } else {
            mGeoLocation = null;
        }
    }

    @Override
    public int getTMSType() {
        return mType;
    }

    @Override
    public String getTMSIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getTMSName() {
        return mName;
    }

    @Override
    public String getTMSRegion() {
        return mRegion;
    }

    @Override
    public Location getTMSGeoLocation() {
        return mGeoLocation;
    }

    // region of Parcelable

    public MobileShopLocation(Parcel in) {
        mType = in.readInt();
        mIdentifier = in.readString();
        mName = in.readString();
        mRegion = in.readString();

        // Mirrors writeToParcel's order. readParcelable returns null where null was written, so a
        // location without a position keeps a null position after the round trip.
        mGeoLocation = in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mIdentifier);
        dest.writeString(mName);
        dest.writeString(mRegion);

        dest.writeParcelable(mGeoLocation, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MobileShopLocation> CREATOR = new Creator<MobileShopLocation>() {
        @Override
        public MobileShopLocation createFromParcel(Parcel in) {
            return new MobileShopLocation(in);
        }

        @Override
        public MobileShopLocation[] newArray(int size) {
            return new MobileShopLocation[size];
        }
    };

    // endregion
}
