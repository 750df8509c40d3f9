package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.Product;

/**
 * A product the shop made for a relation (reference and path of the host's trip), as
 * RenteroLibrary.loadRelationProduct hands it to the host.
 */
public class RenteRoMobileShopRelationProduct implements RenteRoMobileShopRelationData, Parcelable {

    private final Product product;
    private final String ref;
    private final String path;

    public RenteRoMobileShopRelationProduct(Product product, String ref, String path) {
        this.product = product;
        this.ref = ref;
        this.path = path;
    }

    protected RenteRoMobileShopRelationProduct(Parcel in) {
        product = in.readParcelable(Product.class.getClassLoader());
        ref = in.readString();
        path = in.readString();
    }

    public Product getProduct() {
        return product;
    }

    @Override
    public String getTMSReference() {
        return ref;
    }

    @Override
    public String getTMSPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        dest.writeString(ref);
        dest.writeString(path);
    }

    public static final Creator<RenteRoMobileShopRelationProduct> CREATOR = new Creator<RenteRoMobileShopRelationProduct>() {
        @Override
        public RenteRoMobileShopRelationProduct createFromParcel(Parcel in) {
            return new RenteRoMobileShopRelationProduct(in);
        }

        @Override
        public RenteRoMobileShopRelationProduct[] newArray(int size) {
            return new RenteRoMobileShopRelationProduct[size];
        }
    };
}
