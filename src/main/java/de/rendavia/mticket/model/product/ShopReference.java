/*
 * Value object made of a ref string and a path string, either of which may be null. equals and
 * hashCode compare both fields, so two instances with the same pair are interchangeable as map
 * keys or set members. Instances can be built directly, from a RenteRoMobileShopRelationData, or
 * from a Parcel. The Parcel form holds ref first, then path.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.RenteRoMobileShopRelationData;

public class ShopReference implements Parcelable {

    private String ref;
    private String path;

    public ShopReference(String ref, String path) {
        this.ref = ref;
        this.path = path;
    }

    /**
     * Copies the two values from the relation when constructed. Later changes to the relation do
     * not reach this object.
     */
    public ShopReference(RenteRoMobileShopRelationData relation) {
        this.ref = relation.getTMSReference();
        this.path = relation.getTMSPath();
    }

    public final String getRef() {
        return this.ref;
    }

    public final String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ShopReference.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ShopReference that = (ShopReference)o;

        if (this.ref != null ? !this.ref.equals(that.ref) : that.ref != null) {
            return false;
        }
        return (this.path != null) ? this.path.equals(that.path) : that.path == null;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0. For example, ref null and path null give 0, and ref null with
        // path "x" gives 31*0 + "x".hashCode(). Values that are equal under equals therefore
        // always share a hash.
        int result = (this.ref != null) ? this.ref.hashCode() : 0;
        result = 31 * result + ((this.path != null) ? this.path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return ShopReference.class.getSimpleName() + "{" +
                "ref=" + this.ref +
                " path=" + this.path +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ref before path; the Parcel constructor reads them in that same order.
        dest.writeString(this.ref);
        dest.writeString(this.path);
    }

    protected ShopReference(Parcel in) {
        this.ref = in.readString();
        this.path = in.readString();
    }

    public static final Parcelable.Creator<ShopReference> CREATOR = new Parcelable.Creator<ShopReference>() {
        public ShopReference createFromParcel(Parcel source) {
            return new ShopReference(source);
        }

        public ShopReference[] newArray(int size) {
            return new ShopReference[size];
        }
    };
}
