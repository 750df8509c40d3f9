package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.location.LocationData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * What the host app told the library of a ticket (RenteRoMobileShopBaseProductData), kept for the
 * product screen: the form is filled with it, and the shop's price is checked against it.
 */
public abstract class RenteroLibraryBaseProduct implements Parcelable {

    private final int quantity;
    private final Date validityBegin;
    private final ArrayList<String> tariffZoneIdentifiers;
    private final MobileShopLocation startLocation;
    private final ArrayList<MobileShopLocation> viaLocations;
    private final MobileShopLocation destinationLocation;
    private final BigDecimal price;
    private final Currency currency;

    protected RenteroLibraryBaseProduct(RenteRoMobileShopBaseProductData data) {
        quantity = data.getTMSQuantity();
        validityBegin = data.getTMSValidityBegin();
        tariffZoneIdentifiers = data.getTMSTariffZoneIdentifiers() == null ? null : new ArrayList<>(data.getTMSTariffZoneIdentifiers());
        startLocation = location(data.getTMSStartLocation());
        destinationLocation = location(data.getTMSDestinationLocation());
        if (data.getTMSViaLocations() != null) {
            viaLocations = new ArrayList<>();
            for (RenteRoMobileShopLocation via : data.getTMSViaLocations()) {
                viaLocations.add(location(via));
            }
        } else {
            viaLocations = null;
        }
        price = data.getTMSPrice();
        currency = data.getTMSCurrency();
    }

    protected RenteroLibraryBaseProduct(Parcel in) {
        quantity = in.readInt();
        long begin = in.readLong();
        validityBegin = begin == -1 ? null : new Date(begin);
        tariffZoneIdentifiers = (ArrayList<String>) in.readSerializable();
        startLocation = in.readParcelable(MobileShopLocation.class.getClassLoader());
        viaLocations = (ArrayList<MobileShopLocation>) in.readArrayList(MobileShopLocation.class.getClassLoader());
        destinationLocation = in.readParcelable(MobileShopLocation.class.getClassLoader());
        price = (BigDecimal) in.readSerializable();
        currency = (Currency) in.readSerializable();
    }

    private static MobileShopLocation location(RenteRoMobileShopLocation location) {
        return location == null ? null : new MobileShopLocation(location);
    }

    public int getQuantity() {
        return quantity;
    }

    public Date getValidityBegin() {
        return validityBegin;
    }

    public List<String> getTariffZoneIdentifiers() {
        return tariffZoneIdentifiers;
    }

    public MobileShopLocation getStartLocation() {
        return startLocation;
    }

    public List<MobileShopLocation> getViaLocations() {
        return viaLocations;
    }

    public MobileShopLocation getDestinationLocation() {
        return destinationLocation;
    }

    public boolean hasPrice() {
        return price != null;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean hasCurrency() {
        return currency != null;
    }

    public Currency getCurrency() {
        return currency;
    }

    /** A location of the host as a place of the location fields. */
    public static LocationData convertMobileShopLocationToBaseLocation(RenteRoMobileShopLocation location) {
        boolean geo = location.getTMSGeoLocation() != null;
        return new LocationData(location.getTMSType(), location.getTMSIdentifier(), location.getTMSName(),
                location.getTMSRegion(), geo ? location.getTMSGeoLocation().getLatitude() : 0,
                geo ? location.getTMSGeoLocation().getLongitude() : 0);
    }

    /** The product with the form values the host knows (quantity, zone, validity, trip). */
    public TicketParameters getCartProduct(long productId) {
        return GsonProvider.getGson().fromJson(cartProductJson(productId), TicketParameters.class);
    }

    protected JsonObject cartProductJson(long productId) {
        JsonObject fields = new JsonObject();
        if (quantity > 0) {
            fields.addProperty("quantity", String.valueOf(quantity));
        }
        if (validityBegin != null) {
            fields.add("validation_date", GsonProvider.getGson().toJsonTree(validityBegin));
        }
        if (tariffZoneIdentifiers != null && !tariffZoneIdentifiers.isEmpty()) {
            fields.addProperty("zones", tariffZoneIdentifiers.get(0));
        }
        putLocation(fields, "location", startLocation);
        putLocation(fields, "destination", destinationLocation);
        if (viaLocations != null) {
            JsonArray via = new JsonArray();
            for (MobileShopLocation location : viaLocations) {
                via.add(GsonProvider.getGson().toJsonTree(convertMobileShopLocationToBaseLocation(location)));
            }
            fields.add("via", via);
        }
        JsonObject json = new JsonObject();
        json.addProperty("product_id", productId);
        json.add("fields", fields);
        return json;
    }

    private static void putLocation(JsonObject fields, String name, MobileShopLocation location) {
        if (location != null) {
            fields.add(name, GsonProvider.getGson().toJsonTree(convertMobileShopLocationToBaseLocation(location)));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quantity);
        dest.writeLong(validityBegin == null ? -1 : validityBegin.getTime());
        dest.writeSerializable(tariffZoneIdentifiers);
        dest.writeParcelable(startLocation, flags);
        dest.writeList(viaLocations);
        dest.writeParcelable(destinationLocation, flags);
        dest.writeSerializable(price);
        dest.writeSerializable(currency);
    }
}
