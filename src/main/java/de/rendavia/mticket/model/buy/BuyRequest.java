package de.rendavia.mticket.model.buy;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cart.CartPriceData;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.item.BuyItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchase of the priced cart: the cart (or the tickets the summary form gave), the identity
 * of the price reply, its items, request and cart info, and the payment (its id and the
 * parameters the payment method asks for, e.g. done_url) under the summary form's group
 * payment_method.
 */
public class BuyRequest implements Parcelable {

    private CartPriceData cart;
    private List<TicketParameters> tickets;
    private String identity;
    private List<BuyItem> items;
    private Map<String, String> payment_method = new HashMap<>();
    private JsonObject request_info;
    private JsonObject cart_info;

    public void setCart(CartPriceData cart) {
        this.cart = cart;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setItems(List<BuyItem> items) {
        this.items = items;
    }

    public void setRequestInfo(JsonObject requestInfo) {
        this.request_info = requestInfo;
    }

    public void setCartInfo(JsonObject cartInfo) {
        this.cart_info = cartInfo;
    }

    public void addPaymentParameter(String name, String value) {
        if (payment_method == null) {
            payment_method = new HashMap<>();
        }
        payment_method.put(name, value);
    }

    public void addPaymentParameters(Map<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            addPaymentParameter(entry.getKey(), entry.getValue());
        }
    }

    /** Tickets were given by the summary form. */
    public boolean hasParameters() {
        return tickets != null && !tickets.isEmpty();
    }

    /** The tickets to buy: the form's, else the cart's. */
    public List<TicketParameters> getTickets() {
        if (hasParameters()) {
            return tickets;
        }
        return cart != null ? cart.getTickets() : new ArrayList<TicketParameters>();
    }

    /** The cart's total price, or null. */
    public BigDecimal getPrice() {
        return cart != null && cart.getTotal() != null ? cart.getTotal().getAmount() : null;
    }

    /** The address the payment page returns to (the done_url parameter), or null. */
    public Uri getDoneUri() {
        String done = payment_method == null ? null : payment_method.get("done_url");
        return done == null ? null : Uri.parse(done);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<BuyRequest> CREATOR = ParcelUtils.jsonCreator(BuyRequest.class);
}
