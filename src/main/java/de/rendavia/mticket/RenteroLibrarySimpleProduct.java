/*
 * Adds an identifier string to the fields of RenteroLibraryBaseProduct and carries it through
 * Parcel writes and reads. The identifier is copied from the source data's getTMSIdentifier when
 * an instance is built, and the base class handles all other fields.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RenteRo Library simple product
 */
public class RenteroLibrarySimpleProduct extends RenteroLibraryBaseProduct {

    private String mIdentifier;

    public RenteroLibrarySimpleProduct(RenteRoMobileShopSimpleProductData simpleProductData) {
        super(simpleProductData);
        mIdentifier = simpleProductData.getTMSIdentifier();
    }

    /**
     * Lets the base class read its fields first, then reads the identifier; this matches
     * writeToParcel, which writes the base fields before it.
     */
    protected RenteroLibrarySimpleProduct(Parcel source) {
        super(source);

        mIdentifier = source.readString();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String toString() {
        return "RenteroLibrarySimpleProduct [mIdentifier=" + mIdentifier + ", getQuantity()=" + getQuantity()
            + ", getValidityBegin()=" + getValidityBegin() + ", getTariffZoneIdentifiers()="
            + getTariffZoneIdentifiers() + ", getStartLocation()=" + getStartLocation() + ", getViaLocations()="
            + getViaLocations() + ", getDestinationLocation()=" + getDestinationLocation() + ", getPrice()="
            + getPrice() + ", getCurrency()=" + getCurrency() + "]";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        // Must stay last, after the base fields, to match the read order in the Parcel
        // constructor.
        dest.writeString(mIdentifier);
    }

    /**
     * Rebuilds instances from a Parcel through the protected constructor; Parcel readers look it
     * up by this public static name.
     */
    public static final Parcelable.Creator<RenteroLibrarySimpleProduct> CREATOR =
        new Parcelable.Creator<RenteroLibrarySimpleProduct>() {
            @Override
            public RenteroLibrarySimpleProduct createFromParcel(Parcel parcel) {
                return new RenteroLibrarySimpleProduct(parcel);
            }

            @Override
            public RenteroLibrarySimpleProduct[] newArray(int size) {
                return new RenteroLibrarySimpleProduct[size];
            }
        };
}
