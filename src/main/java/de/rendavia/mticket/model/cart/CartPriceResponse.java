/*
 * Holds the shop's price for a cart, as read from its reply. The identity is that of the cart the
 * shop priced, and can be compared with the identity of the current request. Payment methods,
 * errors and restrictions are lists that may be missing. Only getRestrictions replaces a missing
 * list with an empty one. Parcelling goes through the JSON helpers of ParcelUtils.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.customer.BalanceInfo;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's price for a cart: the priced cart, the identity of the cart it priced, the payment
 * methods, errors and what the purchase still needs (customer data: balance and restrictions).
 */
public class CartPriceResponse implements Parcelable {

    private CartPriceData cart;
    /**
     * Compare this with CartPriceRequest.getIdentity to tell whether the reply still matches the
     * cart's current content.
     */
    private String identity;
    private JsonObject request_info;
    private List<Payment> payment_methods;
    private List<BuyItem> errors;
    private boolean requires_customer_data;
    private BalanceInfo balance;
    private List<BuyItem> restrictions;

    public CartPriceData getCart() {
        return cart;
    }

    public String getIdentity() {
        return identity;
    }

    public JsonObject getRequestInfo() {
        return request_info;
    }

    public boolean hasPaymentMethods() {
        return payment_methods != null && !payment_methods.isEmpty();
    }

    public List<Payment> getPaymentMethods() {
        // Returned as stored, so this may be null; use hasPaymentMethods first.
        return payment_methods;
    }

    public void setPaymentMethods(List<Payment> paymentMethods) {
        this.payment_methods = paymentMethods;
    }

    /** The payment method marked as the customer's default, or null. */
    public Payment getDefaultPayment() {
        // The first method marked as default wins in list order. The result is null when the list
        // is missing or empty, or when no method is marked.
        if (payment_methods != null) {
            for (Payment payment : payment_methods) {
                if (payment.isDefault()) {
                    return payment;
                }
            }
        }
        return null;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<BuyItem> getErrors() {
        return errors;
    }

    public void clearErrors() {
        // After this, hasErrors is false and getErrors returns null.
        errors = null;
    }

    public boolean requiresCustomerData() {
        return requires_customer_data;
    }

    public BalanceInfo getBalance() {
        return balance;
    }

    public List<BuyItem> getRestrictions() {
        // Returns a new empty list per call when the reply has none, so edits to it are lost.
        return restrictions != null ? restrictions : new ArrayList<BuyItem>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<CartPriceResponse> CREATOR = ParcelUtils.jsonCreator(CartPriceResponse.class);
}
