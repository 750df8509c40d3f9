/*
 * Wraps a host app's ticket, named by product identifier, owner and sub products, on top of the
 * base product's data. It is built either from shop product data or from a Parcel, and the Parcel
 * order written by writeToParcel must match the Parcel constructor's reads. getCartProduct turns
 * the product into TicketParameters: it takes the base class's cart JSON, adds the matched sub
 * products, and lets Gson map the result.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.cart.TicketParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ticket of the host app named by product identifier, owner and sub products (see
 * ProductMatcher, which finds the shop's product for it).
 */
public class RenteroLibraryProduct extends RenteroLibraryBaseProduct {

    private final String productIdentifier;
    private final String productOwnerIdentifier;
    private final ArrayList<String> subProducts;

    public RenteroLibraryProduct(RenteRoMobileShopProductData data) {
        super(data);
        productIdentifier = data.getTMSProductIdentifier();
        productOwnerIdentifier = data.getTMSProductOwnerIdentifier();
        // The sub product list is copied into this object's own ArrayList, and a null list stays
        // null.
        subProducts = data.getTMSSubProducts() == null ? null : new ArrayList<>(data.getTMSSubProducts());
    }

    /**
     * Reads in exactly the order writeToParcel writes: the superclass first, then identifier,
     * owner and sub products. A null sub product list comes back as null.
     */
    protected RenteroLibraryProduct(Parcel in) {
        super(in);
        productIdentifier = in.readString();
        productOwnerIdentifier = in.readString();
        subProducts = in.createStringArrayList();
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getProductOwnerIdentifier() {
        return productOwnerIdentifier;
    }

    public List<String> getSubProducts() {
        return subProducts;
    }

    /** The product with the known values and the matched sub products (field name to product). */
    public TicketParameters getCartProduct(long productId, HashMap<String, JsonObject> subProductMatches) {
        // The JSON from cartProductJson must hold a "fields" object, because each match is added
        // into it below.
        JsonObject json = cartProductJson(productId);
        JsonObject matches = new JsonObject();
        for (Map.Entry<String, JsonObject> match : subProductMatches.entrySet()) {
            matches.add(match.getKey(), match.getValue());
            // Each match goes to two places, for example key "zone": under fields.zone and under
            // field_matches.zone. An empty map adds no fields and leaves field_matches empty.
            json.getAsJsonObject("fields").add(match.getKey(), match.getValue());
        }
        json.add("field_matches", matches);
        return GsonProvider.getGson().fromJson(json, TicketParameters.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Any change to these writes must be mirrored in the Parcel constructor.
        dest.writeString(productIdentifier);
        dest.writeString(productOwnerIdentifier);
        dest.writeStringList(subProducts);
    }

    public static final Parcelable.Creator<RenteroLibraryProduct> CREATOR = new Parcelable.Creator<RenteroLibraryProduct>() {
        @Override
        public RenteroLibraryProduct createFromParcel(Parcel parcel) {
            return new RenteroLibraryProduct(parcel);
        }

        @Override
        public RenteroLibraryProduct[] newArray(int size) {
            return new RenteroLibraryProduct[size];
        }
    };
}
