package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.item.BuyItem;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One product of the cart: the product id and the values of its form (group "fields", as the
 * form writes them), the cart item's guid, the product's payload and, for relational products,
 * ref and path. The shop's reply adds price, currency, errors and new field values; a preset
 * names the sub products chosen in its fields (field_matches: field name to {"product_id"}).
 */
public class TicketParameters implements Parcelable {

    private int product_id;
    private String guid;
    private JsonObject fields;
    private Map<String, String> payload;
    private HashMap<String, String> relation_data;
    private JsonObject field_matches;
    private JsonObject field_updates;
    private List<BuyItem> errors;
    private BigDecimal price;
    private String currency;
    private String currency_symbol;
    private boolean similar_purchase;
    private boolean similar_purchase_accepted;

    public int getProductId() {
        return product_id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public JsonObject getFields() {
        return fields;
    }

    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }

    public HashMap<String, String> getRelationData() {
        return relation_data;
    }

    public void setRelationData(HashMap<String, String> relationData) {
        this.relation_data = relationData;
    }

    public boolean isRelational() {
        return relation_data != null;
    }

    public JsonObject getFieldMatches() {
        return field_matches;
    }

    public boolean hasFieldUpdates() {
        return field_updates != null && field_updates.size() > 0;
    }

    public JsonObject getFieldUpdates() {
        return field_updates;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<BuyItem> getErrors() {
        return errors;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean isFree() {
        return price != null && price.signum() == 0;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean hasCurrencySymbol() {
        return currency_symbol != null;
    }

    public String getCurrencySymbol() {
        return currency_symbol;
    }

    /** The shop found a purchase like this one (e.g. a valid ticket of the same kind). */
    public boolean hasSimilarPurchase() {
        return similar_purchase;
    }

    public void flagSimilarPurchase() {
        similar_purchase = true;
    }

    public boolean isSimilarPurchaseAccepted() {
        return similar_purchase_accepted;
    }

    public void acceptSimilarPurchase() {
        similar_purchase_accepted = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<TicketParameters> CREATOR = ParcelUtils.jsonCreator(TicketParameters.class);
}
